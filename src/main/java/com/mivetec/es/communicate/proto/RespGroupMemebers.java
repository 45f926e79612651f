/*
 * Decodes the group-member response, whose body holds two counted string lists one after the
 * other: online members first, then offline members. deserialize does not read the header; it
 * comes through setHeader. Each list is replaced with a new ArrayList on every call.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RespGroupMemebers implements RespRecord{
	private Header header;
	private List<String> membersOnline;
	private int bodyLen;
	private List<String> membersOffline;
	
	@Override
	public void deserialize(ByteBuf buf) throws IOException {
		this.bodyLen = buf.readInt();
		
		// Count of the first (online) list. A value of zero or less leaves that list empty.
		int length = buf.readInt();
		
		/******************获取在线清单**********************/
		membersOnline = new ArrayList<String>();
		for (int i = 0; i < length ; i++) {
			String member = SerializeUtils.readStrIntLen(buf);
			membersOnline.add(member);
		}
		
		// The second count is read only after all online entries have been consumed. If the online
		// count is wrong, this read lands inside string data.
		length = buf.readInt();
		membersOffline = new ArrayList<String>();
		for (int i = 0; i < length ; i++) {
			String member = SerializeUtils.readStrIntLen(buf);
			membersOffline.add(member);
		}	
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}


	public List<String> getMembersOnline() {
		return membersOnline;
	}


	public void setMembersOnline(List<String> membersOnline) {
		this.membersOnline = membersOnline;
	}


	public List<String> getMembersOffline() {
		return membersOffline;
	}


	public void setMembersOffline(List<String> membersOffline) {
		this.membersOffline = membersOffline;
	}

	@Override
	public Header getHeader() {
		return this.header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}
}
