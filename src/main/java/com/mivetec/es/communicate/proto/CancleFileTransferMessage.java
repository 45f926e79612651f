/*
 * Message that cancels a file transfer for a given project. Its body carries an int body length,
 * then a cause string and project ID, each written with an int length before its UTF-8 bytes, with
 * one inner error byte between them. The header's message type comes from the MessageType passed
 * in, so the same class can carry different cancel kinds.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class CancleFileTransferMessage implements ReqRecord, RespRecord {
	private Header header;
	private int bodyLen;
	private String cause;
	private byte innerError;
	private String projectID;

	public CancleFileTransferMessage() {

	}

	// 目标用户默认为 "_0"
	public CancleFileTransferMessage(byte maxLengthOfUserID, int messageID, String srcUserID, MessageType cancelType,
			String cause, byte innerError, String projID) {
		// Fills in "_0" as the destination and delegates to the full constructor.
		this(maxLengthOfUserID, messageID, srcUserID, "_0", cancelType, cause, innerError, projID);
	}

	public CancleFileTransferMessage(byte maxLengthOfUserID, int messageID, String srcUserID, String groupID,
			MessageType cancelType, String cause, byte innerError, String projID) {
		this.header = new Header(maxLengthOfUserID);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xff);
		this.header.setUserID(srcUserID);
		this.header.setDestUserID(groupID);
		this.header.setMessageID(messageID);
		this.header.setMessageType(cancelType.getType());
		this.cause = cause;
		this.innerError = innerError;
		this.projectID = projID;
	}

	@Override
	public void deserialize(ByteBuf dataBuf) throws IOException {
		this.bodyLen = dataBuf.readInt();
		this.cause = SerializeUtils.readStrIntLen(dataBuf);
		this.innerError = dataBuf.readByte();
		this.projectID = SerializeUtils.readStrIntLen(dataBuf);
	}

	public String getCause() {
		return this.cause;
	}

	@Override
	public Header getHeader() {
		return this.header;
	}

	public byte getInnerError() {
		return this.innerError;
	}

	public String getProjectID() {
		return this.projectID;
	}

	@Override
	public ByteBuf serialize() throws IOException, Exception {
		ByteBuf byteBuf = BufferUtils.newBuffer();

		// cause and projectID must both be non-null here, since their bytes are taken without a
		// check.
		byte[] cause = this.cause.getBytes("utf-8");
		byte[] project = this.projectID.getBytes("utf-8");

		// Each string costs its bytes plus a 4-byte length, plus 1 for innerError. A 5-byte cause
		// and 8-byte project ID give 5+4+1+4+8 = 22, and the header gets 26 to cover the
		// body-length int.
		this.bodyLen = (cause.length + 4) + 1 + 4 + project.length;
		byteBuf.writeInt(this.bodyLen);
		SerializeUtils.writeDataWithIntLen(byteBuf, cause);
		byteBuf.writeByte(this.innerError);
		SerializeUtils.writeDataWithIntLen(byteBuf, project);

		this.header.setMessageBodyLen(this.bodyLen + 4);
		ByteBuf headbBuf = this.header.serialize();
		headbBuf.writeBytes(byteBuf);
		return headbBuf;

	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}

	public void setInnerError(byte innerError) {
		this.innerError = innerError;
	}

	public void setProjectID(String projID) {
		this.projectID = projID;
	}

}
