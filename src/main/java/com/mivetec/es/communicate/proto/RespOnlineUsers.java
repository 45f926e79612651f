/*
 * Decodes the online-users response: bodyLen, then a count, then that many length-prefixed strings
 * collected into userList. The header is not read here, so the buffer must already be at the body.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RespOnlineUsers implements RespRecord {
	private Header header;
	private List<String> userList;
	private int bodyLen;

	public RespOnlineUsers() {
	}

	@Override
	public void deserialize(ByteBuf buf) throws IOException {
		this.bodyLen = buf.readInt();
		// A count of zero or less yields an empty list, and each call replaces any earlier list.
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
