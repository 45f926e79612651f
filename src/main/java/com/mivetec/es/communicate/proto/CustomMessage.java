/*
 * General-purpose message carrying a byte payload tagged with an information type. Constructors
 * set the header's IDs and choose the message type, either from flags, from an explicit
 * MessageType, or as asynchronous by default. A missing destination becomes "_0". The body is an
 * int body length, an int content length, the content and an int information type, which is the
 * same layout BinaryInformation parses. That lets the byte-array constructor and buildResp lift
 * content and type out of such bytes. buildResp turns a received message into the reply by
 * swapping its IDs in place.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class CustomMessage implements ReqRecord, RespRecord {
	private Header header;
	private int bodyLen;
	private byte[] content;
	/**
	 * Information type that sorts custom payloads into kinds.
	 */
	private int informationType; // 自定义包的划分类型

	/**
	 * Only one type is chosen, checked in order: querySync wins over ackReq, which wins over
	 * asyncMessage. With none set the message is a synchronous normal message. The destination is
	 * always "_0" here.
	 */
	public CustomMessage(byte maxLengthOfUserID, int messageID, String srcUserID, int infoTypeInt, byte[] twoBuffer, boolean querySync, boolean ackReq,
			boolean asyncMessage) {
		this.header = new Header(maxLengthOfUserID);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xff);
		this.header.setUserID(srcUserID);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		if (querySync)
			this.header.setMessageType(MessageType.QUERY_SYNC.getType());
		else if (ackReq)
			this.header.setMessageType(MessageType.ACK_REQ.getType());
		else if (asyncMessage)
			this.header.setMessageType(MessageType.NORMAL_MESSAGE_ASYNC.getType());
		else
			this.header.setMessageType(MessageType.NORMAL_MESSAGE_SYNC.getType());
		this.informationType = infoTypeInt;
		this.content = twoBuffer;
	}

	// 信息是二进制
	public CustomMessage(byte maxLengthOfUserID, int messageID, String srcUserID, String destUserId, int infoTypeInt, byte[] twoBuffer) {
		this.header = new Header(maxLengthOfUserID);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setUserID(srcUserID);
		this.header.setDestUserID(destUserId == null ? "_0" : destUserId);
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.NORMAL_MESSAGE_ASYNC.getType());
		this.informationType = infoTypeInt;
		this.content = twoBuffer;
	}
	
	public CustomMessage(byte maxLengthOfUserID, int messageID, String srcUserID, String destUserId, int infoTypeInt, byte[] twoBuffer,MessageType messageType) {
		this.header = new Header(maxLengthOfUserID);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setUserID(srcUserID);
		this.header.setDestUserID(destUserId == null ? "_0" : destUserId);
		this.header.setMessageID(messageID);
		this.header.setMessageType(messageType.getType());
		this.informationType = infoTypeInt;
		this.content = twoBuffer;
	}

	public CustomMessage(byte maxLengthOfUserID, int messageID, String srcUserID, String destUserId, int infoTypeInt, byte[] twoBuffer, boolean querySync,
			boolean ackReq, boolean asyncMessage) {
		// Delegates so the type is picked from the flags, then replaces the "_0" destination with
		// destUserId when one is given.
		this(maxLengthOfUserID, messageID, srcUserID, infoTypeInt, twoBuffer, querySync, ackReq, asyncMessage);
		header.setDestUserID(destUserId == null ? "_0" : destUserId);
	}

	public CustomMessage() {

	}

	/**
	 * Takes only content and type from the BinaryInformation layout; the header stays null until
	 * setHeader is called.
	 */
	public CustomMessage(byte[] twobytes) {
		BinaryInformation binary = new BinaryInformation(twobytes);
		this.content = binary.getContent();
		this.informationType = binary.getInformationType();
	}

	@Override
	public Header getHeader() {
		return header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public int getInformationType() {
		return informationType;
	}

	public void setInformationType(int informationType) {
		this.informationType = informationType;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf buf = BufferUtils.newBuffer();
		// A null payload counts as zero bytes in the body length, but it is flagged on the wire by
		// a content length of -1, while an empty array writes 0. A 6-byte payload gives body 14
		// and header length 18.
		int contentLength = content == null ? 0 : content.length;
		int bodyLEn = contentLength + 4 + 4; // int(content-len)+content+int(informationType)
		buf.writeInt(bodyLEn);
		buf.writeInt(this.content == null ? -1 : this.content.length);
		if (contentLength > 0)
			buf.writeBytes(this.content);
		buf.writeInt(informationType);

		header.setMessageBodyLen(bodyLEn + 4);
		ByteBuf headByteBuf = this.header.serialize();
		headByteBuf.writeBytes(buf);
		return headByteBuf;
	}

	@Override
	public void deserialize(ByteBuf dataBuf) throws IOException {
		this.bodyLen = dataBuf.readInt();
		int theContetLength = dataBuf.readInt();
		// Any length of zero or less, including the -1 written for a null payload, reads no bytes
		// and leaves content as it was.
		if (theContetLength > 0) {
			if (theContetLength > dataBuf.readableBytes()) {
				throw new IndexOutOfBoundsException("content length " + theContetLength + " exceeds readable bytes " + dataBuf.readableBytes());
			}
			this.content = new byte[theContetLength];
			dataBuf.readBytes(this.content);
		}

		this.informationType = dataBuf.readInt();
	}

	/**
	 * Changes this object instead of creating a new one. The new header swaps source and
	 * destination and keeps the message ID. Only a QUERY_SYNC request is turned into QUERY_RESP;
	 * any other type is left as the new Header sets it. twobuffers must be in the
	 * BinaryInformation layout, and its content and type replace the current ones.
	 */
	public CustomMessage buildResp(byte[] twobuffers) {
		Header respHeader = new Header(this.header.getMaxLengthOfUserID());
		respHeader.setUserID(this.header.getDestUserID());
		respHeader.setDestUserID(this.header.getUserID());

		if (this.header.getMessageType() == MessageType.QUERY_SYNC.getType()) {
			respHeader.setMessageType(MessageType.QUERY_RESP.getType());
		}
		respHeader.setMessageID(this.getHeader().getMessageID());
		BinaryInformation binary = new BinaryInformation(twobuffers);
		this.content = binary.getContent();
		this.informationType = binary.getInformationType();
		this.header = respHeader;
		return this;
	}
}
