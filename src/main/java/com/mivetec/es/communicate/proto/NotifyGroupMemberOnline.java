/*
 * Receive-only notice naming a group member who came online, with the same body as the offline
 * notice: a length int followed by the member ID.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class NotifyGroupMemberOnline implements RespRecord{
	private Header header;
	private int bodyLen;
	private String memberID;
	
	@Override
	public void deserialize(ByteBuf buffer) throws IOException {
		this.bodyLen = buffer.readInt();
		
		// Reads the ID as an int-length string right after the body length.
		this.memberID = SerializeUtils.readStrIntLen(buffer);
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public String getMemberID() {
		return memberID;
	}

	public void setMemberID(String memberID) {
		this.memberID = memberID;
	}

	@Override
	public Header getHeader() {
		return header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}
	
}
