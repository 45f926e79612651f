/*
 * Describes one file to transfer and reads it piece by piece for sending. Either constructor fixes
 * the project ID, path, sender, target and comment. The second constructor measures the file on
 * disk, while the first takes the size from its caller. getNextData then reads consecutive slices
 * starting at transferSize and advances that offset. It sets finish once the whole file has been
 * read. A wrapping short index is bumped on every piece, and the piece size comes from
 * SendingFileParas, which is never left null.
 */
package com.mivetec.es.communicate.framework.model;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 
 * 待传输项目
 */
public class  TransferingProject{
	/**
	 * Piece counter advanced by getNextData: it reads 1 after the first piece, counts up to 255,
	 * then goes back to 0.
	 */
	private short index;
	public short getIndex() {
		return index;
	}

	private long transferSize;
	private String localSavePath;
	private boolean finish = false;

	private String projectId;
	private String fileName;
	private long fileSize;
	
	private String filePath;
	private String comment;
	private String target;
	private String sender;
	private SendingFileParas sendingFileParas;
	public TransferingProject(String projectId, String filePath, String sender,String target,
			long fileSize, String comment) throws FileNotFoundException, IOException {
		this.projectId = projectId;
		this.filePath = filePath;
		this.sender = sender;
		this.target = target;
		this.comment = comment;
		// Takes the name after the last "/" if the path has one, otherwise after the last "\\". So
		// "C:\\dir\\a.bin" gives "a.bin", and a bare "a.bin" is kept whole because lastIndexOf
		// returns -1.
		if(filePath.contains("/")) {
			this.fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		}
		else {
			this.fileName = filePath.substring(filePath.lastIndexOf("\\") + 1);
		}
		// No parameters object is passed to this constructor, so the default 2048-byte piece size
		// always applies here.
		if(this.sendingFileParas == null) {
			this.sendingFileParas = new SendingFileParas();
		}
		this.fileSize = fileSize;
	}

	/**
	 * 读模式打开
	 * 
	 * @throws FileNotFoundException
	 */
	public TransferingProject(String projectId, String filePath, String sender,String target,
			String comment,SendingFileParas sendingFileParas) throws IOException {
		this.projectId = projectId;
		this.filePath = filePath;
		this.sender = sender;
		this.target = target;
		this.comment = comment;
		this.sendingFileParas = sendingFileParas;
		if(this.sendingFileParas == null) {
			this.sendingFileParas =new SendingFileParas();
		}
		// Opens the file read-only only to learn its length, so the file must already exist or the
		// constructor fails. Sizes above Integer.MAX_VALUE are rejected before being stored.
		RandomAccessFile accessFile = new RandomAccessFile(this.filePath, "r");
		long size = accessFile.length();
		accessFile.close();
		if(size >Integer.MAX_VALUE)
		{
			throw new RuntimeException("The file is too large");
		}
		this.fileSize = (int)size;
	}
	
	
	public String getComment() {
		return comment;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getLocalSavePath() {
		return this.localSavePath;
	}

	public void setLocalSavePath(String localSavePath) {
		this.localSavePath = localSavePath;
	}

	public long getTransferSize() {
		return transferSize;
	}

	public void setTransferSize(long transferSize) {
		this.transferSize = transferSize;
	}

	public boolean isFinish() {
		return finish;
	}

	/**
	 * Each call reads min(remaining, filePackageSize) bytes at offset transferSize, reopening and
	 * closing the file every time. For a 5000-byte file with 2048-byte pieces the calls return
	 * 2048, 2048 and 904 bytes. The fourth call then returns an empty array and sets finish.
	 */
	public byte[] getNextData() throws IOException {
		if (this.fileSize == this.transferSize) {
			finish = true;
			return new byte[0];
		}
		long remainSize = this.fileSize - this.transferSize;
		int packageSize = (int)remainSize;
		if(packageSize > this.sendingFileParas.getFilePackageSize()) {
			packageSize = this.sendingFileParas.getFilePackageSize();
		}
		byte[] buff = new byte[packageSize];

		RandomAccessFile accessFile = new RandomAccessFile(this.filePath, "r");
		// The seek to the saved offset is what lets a transfer continue after transferSize was
		// restored through setTransferSize.
		accessFile.seek(this.transferSize);

		accessFile.readFully(buff);
		// The offset only advances after readFully has filled the whole buffer, so a failed read
		// leaves transferSize unchanged.
		this.transferSize += packageSize;
		accessFile.close();
		if(this.index >= 255 ) {
			this.index = 0;
		}
		else {
			this.index ++ ;
		}
		return buff;
	}

}
