/*
 * Describes a file about to be sent: comment, folder flag, last-modified time, source path,
 * project ID and total size, placed behind a Header of type FILE_TRANSFER. The constructors set up
 * the Header for an Android client with start token 0xFF and destination "_0"; the longer
 * constructor then overwrites the destination. serialize writes the body into its own buffer to
 * measure it, stores that size in the Header, serializes the Header and appends the body.
 * deserialize reads the body fields back in the same order and gets its Header from setHeader.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.IOException;

public class FileTransferMessage implements ReqRecord, RespRecord {
	@SuppressWarnings("unused")
	private int bodyLen;
	private String comment;

	/**
	 * Stays 0 unless deserialize reads another value, because no constructor or setter changes it.
	 */
	private byte isFolder = 0;
	private long lastUpdateTime;
	private String originPath;
	private Header header;

	/** 文件对应的projectID */
	private String projectID;
	private long totalSize;

	@Override
	public void deserialize(ByteBuf buffer) throws IOException {
		this.bodyLen = buffer.readInt();
		this.comment = SerializeUtils.readStrIntLen(buffer);
		this.isFolder = buffer.readByte();
		this.lastUpdateTime = buffer.readLong();
		this.originPath = SerializeUtils.readStrIntLen(buffer);
		this.projectID = SerializeUtils.readStrIntLen(buffer);
		this.totalSize = buffer.readLong();
	}

	public FileTransferMessage() {
	}

	public FileTransferMessage(byte uuidLen, int messageID, String fromUserID,
			String originPath, String projectID, long totalSize, String comment) {
		this.header = new Header(uuidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xFF);
		this.header.setUserID(fromUserID);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.FILE_TRANSFER.getType());
		this.comment = comment;
		this.originPath = originPath;
		this.projectID = projectID;
		this.totalSize = totalSize;

		File checkFile = new File(this.originPath);
		// File.lastModified returns 0 when the path does not exist or cannot be read, so a missing
		// source file is sent with a zero time.
		this.lastUpdateTime = checkFile.lastModified();
	}

	public FileTransferMessage(byte uuidLen, int messageID, String fromUserID,
			String destUserID, String originPath, String projectID,
			long totalSize, String comment) {
		this(uuidLen, messageID, fromUserID, originPath, projectID, totalSize,
				comment);
		this.header.setDestUserID(destUserID);
	}

	public String getComment() {
		return comment;
	}

	@Override
	public Header getHeader() {
		return header;
	}

	public byte getIsFolder() {
		return isFolder;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public String getOriginPath() {
		return originPath;
	}

	public String getProjectID() {
		return projectID;
	}

	public long getTotalSize() {
		return totalSize;
	}

	@Override
	public ByteBuf serialize() throws IOException, Exception {
		ByteBuf buffer = BufferUtils.newBuffer();

		byte[] commentBytes = this.comment.getBytes("UTF-8");
		byte[] originPathBytes = this.originPath.getBytes("UTF-8");
		byte[] projectIDBytes = this.projectID.getBytes("UTF-8");

		// Body bytes after the leading length int: a 4-byte length before each of the three
		// strings (comment, path, project ID), 1 for isFolder, and 8 for each of the two longs. An
		// empty comment, path "a.txt" and project "p1" give 0+4+1+8+4+5+4+2+8 = 36.
		this.bodyLen = commentBytes.length + 4 + 1 + 8 + 4
				+ originPathBytes.length + 4 + projectIDBytes.length + 8;
		buffer.writeInt(this.bodyLen);

		SerializeUtils.writeDataWithIntLen(buffer, commentBytes);
		buffer.writeByte(this.isFolder);
		buffer.writeLong(this.lastUpdateTime);
		SerializeUtils.writeDataWithIntLen(buffer, originPathBytes);
		SerializeUtils.writeDataWithIntLen(buffer, projectIDBytes);
		buffer.writeLong(this.totalSize);

		// Adds 4 for the length int itself (40 in the example); it must be set before the Header
		// is serialized.
		this.header.setMessageBodyLen(this.bodyLen + 4);
		ByteBuf headerBuffer = this.header.serialize();

		headerBuffer.writeBytes(buffer);
		return headerBuffer;

	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public void setOriginPath(String originPath) {
		this.originPath = originPath;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
}
