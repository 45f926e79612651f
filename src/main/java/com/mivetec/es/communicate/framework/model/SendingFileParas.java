/*
 * Settings for sending a file in pieces: the size of each piece and a pause between sends in
 * milliseconds.
 */
package com.mivetec.es.communicate.framework.model;

/**
 * 
 * 待发送的文件参数对象
 */
public class SendingFileParas {

	//发送 待续传的文件 片段大小
	private int filePackageSize = 2 * 1024;
	
	//发送 待续传的文件 的发送间隔 
	private int sendingSpanInMSecs = 0;
	
	/**
	 * Keeps the defaults of 2 * 1024 = 2048 bytes per piece and a 0 ms interval.
	 */
	public SendingFileParas() {
		
	}
	
	public SendingFileParas(int filePackageSize,int sendingSpanInMSecs) {
		this.filePackageSize = filePackageSize;
		this.sendingSpanInMSecs = sendingSpanInMSecs;
	}

	public int getFilePackageSize() {
		return filePackageSize;
	}

	public int getSendingSpanInMSecs() {
		return sendingSpanInMSecs;
	}

	public void setFilePackageSize(int filePackageSize) {
		this.filePackageSize = filePackageSize;
	}

	public void setSendingSpanInMSecs(int sendingSpanInMSecs) {
		this.sendingSpanInMSecs = sendingSpanInMSecs;
	}
	
	
}
