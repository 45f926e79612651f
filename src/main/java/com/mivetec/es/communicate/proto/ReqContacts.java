/*
 * Request for contacts sent to destination "_0" behind a REQ_RESP_CONTACT Header. One constructor
 * sets a refresh flag and leaves content null; the other sets content and leaves the flag at 0.
 * serialize writes the flag and content into a measured body, then returns the Header followed by
 * the body.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;
import com.mivetec.es.communicate.utils.StringUtils;

import io.netty.buffer.ByteBuf;

public class ReqContacts implements ReqRecord {

	private Header header;
	private byte flag;
	private String content;

	public ReqContacts(byte uuidLen, int messageID, String fromUserID,
			boolean refreshLocal) {
		this.header = new Header(uuidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xFF);
		this.header.setUserID(fromUserID);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.REQ_RESP_CONTACT.getType());
		if (refreshLocal)
			this.flag = 1;
		else
			this.flag = 0;
	}

	public ReqContacts(byte uuidLen, int messageID, String fromUserID,
			String content) {
		this.header = new Header(uuidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xFF);
		this.header.setUserID(fromUserID);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.REQ_RESP_CONTACT.getType());
		this.content = content;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf buffer = BufferUtils.newBuffer();

		// Keeps the empty array unless StringUtils.isNotBlank accepts the content, in which case a
		// zero length is written instead.
		byte contentBytes[] = new byte[0];
		if (StringUtils.isNotBlank(this.content))
			contentBytes = this.content.getBytes("utf-8");

		// Flag byte plus the 4-byte content length plus the content: with no content this is 0+1+4
		// = 5, and the Header gets 9.
		int messageBodyLen = contentBytes.length + 1 + 4;
		buffer.writeInt(messageBodyLen);
		buffer.writeByte(this.flag);
		SerializeUtils.writeDataWithIntLen(buffer, contentBytes);

		header.setMessageBodyLen(messageBodyLen + 4);
		ByteBuf headerBuffer = header.serialize();
		headerBuffer.writeBytes(buffer);

		// Shrinks the capacity to the bytes written, so the returned buffer has no spare room.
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
