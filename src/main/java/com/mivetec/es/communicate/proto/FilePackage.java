/*
 * Builds and parses a file-chunk message: a Header followed by a body holding the chunk bytes, a
 * one-byte index, an int package type and the project ID. The constructors give the Header the
 * Android client type, start token 0xFF and type FILE_PACKAGE; the short forms set packageType to
 * 0, and one also sets the destination to "_0". serialize builds the body first to measure it,
 * then writes the Header and appends the body. deserialize reads only the body, so the Header must
 * come through setHeader.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class FilePackage implements ReqRecord, RespRecord {
	private byte[] data;
	private byte index;
	private int packageType = 0;

	/** 文件对应的projectID */
	private String projectID;

	private Header header;

	public byte[] getData() {
		return data;
	}

	@Override
	public Header getHeader() {
		return header;
	}

	public byte getIndex() {
		return index;
	}

	public int getPackageType() {
		return packageType;
	}

	public String getProjectID() {
		return projectID;
	}

	public FilePackage() {
	}

	public FilePackage(byte uuidLen, int messageID, String fromUserID,
			String destUserID, byte[] data, byte index, int packageType,
			String projectID) {
		this.header = new Header(uuidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xFF);
		this.header.setUserID(fromUserID);
		this.header.setDestUserID(destUserID);
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.FILE_PACKAGE.getType());
		this.data = data;
		this.index = index;
		this.packageType = packageType;
		this.projectID = projectID;
	}

	public FilePackage(byte uuidLen, int messageID, String fromUserID,
			byte[] data, byte index, String projectID) {
		this(uuidLen, messageID, fromUserID, "_0", data, index, 0, projectID);
	}

	public FilePackage(byte uuidLen, int messageID, String fromUserID,
			String destUserID, byte[] data, byte index, String projectID) {
		this(uuidLen, messageID, fromUserID, destUserID, data, index, 0,
				projectID);
	}

	@Override
	public ByteBuf serialize() throws IOException, Exception {

		ByteBuf buffer = BufferUtils.newBuffer();

		byte projectIDBytes[] = this.projectID.getBytes("utf-8");

		// Counts every body byte after the leading length int: the chunk and the 4-byte length
		// before it, 1 for index, 4 for packageType, and the 4-byte length before the project ID.
		// A 10-byte chunk with projectID "p1" gives 10+4+1+4+4+2 = 25.
		int messageBodyLenTemp = data.length + 4 + 1 + 4 + 4
				+ projectIDBytes.length;

		buffer.writeInt(messageBodyLenTemp);
		SerializeUtils.writeDataWithIntLen(buffer, data);
		buffer.writeByte(index);
		buffer.writeInt(packageType);
		SerializeUtils.writeDataWithIntLen(buffer, projectIDBytes);

		// Adds the 4 bytes of the leading length int, so the Header reports the full body (29 in
		// the example); this must happen before header.serialize writes the length.
		header.setMessageBodyLen(messageBodyLenTemp + 4);
		ByteBuf headerBuffer = header.serialize();
		headerBuffer.writeBytes(buffer);

		return headerBuffer;
	}

	@Override
	public void deserialize(ByteBuf buffer) throws IOException {
		// Discards the leading body length; the fields are then read in the order serialize writes
		// them.
		buffer.readInt();
		this.data = buffer.readBytes(buffer.readInt()).array();
		this.index = buffer.readByte();
		this.packageType = buffer.readInt();
		this.projectID = SerializeUtils.readStrIntLen(buffer);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	public void setPackageType(int packageType) {
		this.packageType = packageType;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

}
