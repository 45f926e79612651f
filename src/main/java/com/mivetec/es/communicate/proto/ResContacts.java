/*
 * Decodes a response body that holds a counted list of strings into userList. deserialize does not
 * read the header; the header is supplied through setHeader. The buffer must therefore already be
 * positioned at the start of the body.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResContacts implements RespRecord {
	private Header header;
	private List<String> userList;
	private int bodyLen;

	public ResContacts() {
	}

	@Override
	public void deserialize(ByteBuf buf) throws IOException {
		this.bodyLen = buf.readInt();
		// The element count follows bodyLen. A count of zero or less skips the loop and leaves an
		// empty list.
		int size = buf.readInt();
		userList = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			// Each read advances the buffer's reader index. If there are too few bytes, Netty
			// throws IndexOutOfBoundsException partway through the list.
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
