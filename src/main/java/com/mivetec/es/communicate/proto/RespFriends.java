/*
 * Decodes a response body of a counted list of strings into userList, in the order received. The
 * header is not read here; callers attach it with setHeader, and the buffer must start at the
 * body.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RespFriends implements RespRecord {
	private Header header;
	private List<String> userList;
	private int bodyLen;

	public RespFriends() {
	}

	@Override
	public void deserialize(ByteBuf buf) throws IOException {
		this.bodyLen = buf.readInt();
		// The count comes after bodyLen. Zero or a negative count produces an empty list, and
		// bodyLen is stored but not used to limit the reads.
		int size = buf.readInt();
		userList = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			userList.add(SerializeUtils.readStrIntLen(buf));
		}
	}
	

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public List<String> getUserList() {
		return userList;
	}

	public void setUserList(List<String> userList) {
		this.userList = userList;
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
