/*
 * Request for the friend list, sent to destination "_0" behind a REQ_OR_RESP_FRIENDS Header, with
 * the same body as the contacts request: a flag byte and an int-length content string. The boolean
 * constructor maps refreshLocal to flag 1 or 0 and leaves content null; the string constructor
 * keeps the content and leaves the flag at 0.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;
import com.mivetec.es.communicate.utils.StringUtils;

import io.netty.buffer.ByteBuf;

public class ReqFriends implements ReqRecord {

	private Header header;
	private byte flag;
	private String content;

	public ReqFriends(byte uuidLen, int messageID, String fromUserID,
			boolean refreshLocal) {
		this.header = new Header(uuidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xFF);
		this.header.setUserID(fromUserID);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.REQ_OR_RESP_FRIENDS.getType());
		if (refreshLocal)
			this.flag = 1;
		else
			this.flag = 0;
	}

	public ReqFriends(byte uuidLen, int messageID, String fromUserID,
			String content) {
		this.header = new Header(uuidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xFF);
		this.header.setUserID(fromUserID);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.REQ_OR_RESP_FRIENDS.getType());
		this.content = content;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf buffer = BufferUtils.newBuffer();

		// Unless StringUtils.isNotBlank accepts the content, the array stays empty and only a zero
		// length is sent.
		byte contentBytes[] = new byte[0];
		if (StringUtils.isNotBlank(this.content))
			contentBytes = this.content.getBytes("utf-8");

		// Adds 1 for the flag and 4 for the content length: content "x" gives 1+1+4 = 6, so the
		// Header gets 10.
		int messageBodyLen = contentBytes.length + 1 + 4;
		buffer.writeInt(messageBodyLen);
		buffer.writeByte(this.flag);
		SerializeUtils.writeDataWithIntLen(buffer, contentBytes);

		header.setMessageBodyLen(messageBodyLen + 4);
		ByteBuf headerBuffer = header.serialize();
		headerBuffer.writeBytes(buffer);

		// Trims the capacity to the bytes written.
		headerBuffer.capacity(headerBuffer.writerIndex());
		return headerBuffer;
	}

	@Override
	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

}
