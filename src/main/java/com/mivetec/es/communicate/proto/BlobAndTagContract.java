/*
 * Pairs a binary message with a text tag for the wire. The layout is an int total, an int message
 * length, the message bytes, an int tag length, then the tag's UTF-8 bytes. The two-argument
 * constructor works out the lengths once, and serialize writes them unchanged. deserialize reads
 * the same order back into the fields.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;
import com.mivetec.es.communicate.utils.StringUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class BlobAndTagContract {
	private byte[] msg;
	private String tag;

	public byte[] getMsg() {
		return msg;
	}

	public void setMsg(byte[] msg) {
		this.msg = msg;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * msg must be non-null because its length is read here. A blank tag, or one whose encoding
	 * fails, is counted as 0 bytes. The total is msg length + 8 (the two length ints) + tag bytes,
	 * so a 10-byte message with tag "ab" gives 20.
	 */
	public BlobAndTagContract(byte[] msg, String tag) {
		this.msg = msg;
		this.tag = tag;
		int tagLen = 0;
		try {
			tagLen = tag.getBytes("UTF8").length;
		} catch (Exception ex) {

		}
		this.msgLength = msg.length;
		this.tagLength = StringUtils.isBlank(tag) ? 0 : tagLen;
		this.totalLength = (this.msg.length + 8) + this.tagLength;
	}

	public BlobAndTagContract() {
	}

	private int totalLength; // 4
	private int msgLength; // 4
	private int tagLength; // 4

	public ByteBuf serialize() throws Exception {
		ByteBuf byteBuf = BufferUtils.newBuffer();
		byteBuf.writeInt(this.totalLength);
		byteBuf.writeInt(this.msgLength);
		byteBuf.writeBytes(this.msg);
		byteBuf.writeInt(this.tagLength);
		// The tag bytes are written only when the stored tag length is positive, so a blank tag
		// leaves just the zero length int.
		if (this.tagLength > 0) {
			byte[] tags = this.tag.getBytes("UTF8");
			byteBuf.writeBytes(tags);
		}

		return byteBuf;
	}

	public void deserialize(ByteBuf byteBuf) throws IOException {
		this.totalLength = byteBuf.readInt();
		this.msgLength = byteBuf.readInt();
		// A zero message length keeps the current msg; a length beyond the readable bytes is
		// rejected before allocating.
		if (this.msgLength > 0) {
			if (this.msgLength > byteBuf.readableBytes()) {
				throw new IndexOutOfBoundsException("msg length " + this.msgLength + " exceeds readable bytes " + byteBuf.readableBytes());
			}
			this.msg = new byte[this.msgLength];
			byteBuf.readBytes(this.msg);
		}

		this.tag = SerializeUtils.readStrIntLen(byteBuf);
	}

}
