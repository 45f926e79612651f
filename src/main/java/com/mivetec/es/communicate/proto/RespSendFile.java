/*
 * Builds and parses the body of a file-offer reply. The eight-argument constructor fills a header
 * addressed from srcUserID to destUserID. serialize writes the body into a scratch buffer first so
 * its length is known, stores that length in the header, then returns the header bytes followed by
 * the body. deserialize reads only the body, in the same field order, and expects the header to be
 * attached through setHeader.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * The receiver's answer to a file offer: agree (1) or refuse, the project, the index to resume
 * from and a cause.
 */
public class RespSendFile implements ReqRecord, RespRecord {
	private Header header;
	/**
	 * Byte count of the body after this int itself; set by serialize or read by deserialize.
	 */
	private int bodyLen;
	private byte agree;
	private String projectID;
	private long resumedIndex;
	private String cause;

	public RespSendFile() {

	}

	public RespSendFile(byte maxLengthOfUserID, int messageID, String srcUserID, String destUserID, byte agree,
			String projectID, long resumedIndex, String cause) {
		this.header = new Header(maxLengthOfUserID);
		this.header.setClientType(ClientType.ANDROID.getType());
		// Every message built by this constructor starts with token 0xff.
		this.header.setStartToken((byte) 0xff);
		this.header.setUserID(srcUserID);
		this.header.setDestUserID(destUserID);
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.FILE_REJECT_OR_ACCEPT_REQ.getType());
		this.agree = agree;
		this.projectID = projectID;
		this.resumedIndex = resumedIndex;
		this.cause = cause;
	}

	@Override
	public void deserialize(ByteBuf dataBuf) throws IOException {
		// Reads the body only, in exactly the order serialize writes it; the header is not read
		// here.
		this.bodyLen = dataBuf.readInt();
		this.agree = dataBuf.readByte();
		this.projectID = SerializeUtils.readStrIntLen(dataBuf);
		this.resumedIndex = dataBuf.readLong();
		this.cause = SerializeUtils.readStrIntLen(dataBuf);
	}

	@Override
	public ByteBuf serialize() throws IOException, Exception {
		ByteBuf byteBuf = BufferUtils.newBuffer();

		// Encoded to UTF-8 first so the length prefixes count bytes rather than characters;
		// projectID and cause must be non-null.
		byte[] project = this.projectID.getBytes("utf-8");
		byte[] cause = this.cause.getBytes("utf-8");

		// One agree byte, each string's 4-byte length plus its bytes, and the 8-byte index; for
		// project "P1" and an empty cause that is 1 + 6 + 8 + 4 = 19.
		this.bodyLen = 1 + (project.length + 4) + 8 + (cause.length + 4);
		byteBuf.writeInt(this.bodyLen);
		byteBuf.writeByte(this.agree);
		SerializeUtils.writeDataWithIntLen(byteBuf, project);
		byteBuf.writeLong(this.resumedIndex);
		SerializeUtils.writeDataWithIntLen(byteBuf, cause);

		// The header's body length also counts the 4-byte bodyLen field, so 19 becomes 23.
		this.header.setMessageBodyLen(this.bodyLen + 4);
		// Header bytes come first, and the body is appended to that same buffer.
		ByteBuf headbBuf = this.header.serialize();
		headbBuf.writeBytes(byteBuf);
		return headbBuf;
	}

	public byte getAgree() {
		return this.agree;
	}

	public String getProjectID() {
		return this.projectID;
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
