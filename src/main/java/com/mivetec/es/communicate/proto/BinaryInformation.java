/*
 * Encodes and decodes a plain byte payload tagged with an information type. The layout is an int
 * bodyLen, an int content length, the content bytes, then an int information type. The byte-array
 * constructor parses that layout, and serialize writes it back out. CustomMessage uses the parsed
 * content and type as its own.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.BufferUtils;

import io.netty.buffer.ByteBuf;

public class BinaryInformation {

	private int bodyLen; // 4
	private byte[] content;
	private int contentLength;
	private int informationType;

	/**
	 * A content length of zero or less leaves content null and goes straight to the type. A length
	 * larger than the bytes left is rejected before anything is allocated.
	 */
	public BinaryInformation(byte[] bytes) {
		ByteBuf buffer = BufferUtils.wrappedBuffer(bytes);
		this.bodyLen = buffer.readInt();
		this.contentLength = buffer.readInt();
		if (this.contentLength > 0) {
			if (this.contentLength > buffer.readableBytes()) {
				throw new IndexOutOfBoundsException("content length " + this.contentLength + " exceeds readable bytes " + buffer.readableBytes());
			}
			this.content = new byte[this.contentLength];
			buffer.readBytes(this.content);
		}

		this.informationType = buffer.readInt();
	}

	public BinaryInformation(byte[] twoBuffers, int iType) {
		this.informationType = iType;
		// With no payload the body is fixed at 8, the two ints for the content length and the
		// type.
		if (twoBuffers == null) {
			this.bodyLen = 8;
			this.contentLength = 0;
		} else {
			this.content = twoBuffers;
			this.contentLength = this.content.length;
		}

	}

	public byte[] getContent() {
		return this.content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public int getInformationType() {
		return this.informationType;
	}

	public void setInformationType(int informationType) {
		this.informationType = informationType;
	}

	public int getBodyLen() {
		return this.bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public byte[] serialize() {
		ByteBuf buf = BufferUtils.newBuffer();
		buf.writeInt(this.bodyLen);
		buf.writeInt(this.contentLength);
		if (this.content != null) {
			buf.writeBytes(this.content);
		}
		buf.writeInt(this.informationType);
		// Trims capacity to the bytes written so the returned array has no unused tail. For 3
		// content bytes that is 4 + 4 + 3 + 4 = 15 bytes.
		buf.capacity(buf.writerIndex());
		return buf.array();
	}
}
