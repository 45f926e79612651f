/*
 * Mutable record of an interrupted file transfer that can be resumed. It keeps who sent and
 * received the file and under which project ID. It keeps the bytes already transferred, the source
 * path and its last update time, and where the final and temporary local copies go. It also holds
 * a chunk size and an index counter. Every field is set independently through setters. Only
 * getFileName derives a value: it fills the file name from the source path when none was set.
 */
package com.mivetec.es.communicate.framework.model;

import java.io.File;
import java.util.Date;

/**
 *  断点续传文件
 */
public class ResumedFileItem {

	private Long fileSize;
	private String fileName;
	private String localFileSavePath;

	// 下载文件 上一次传输位置
	private long transferSize;
	private String projectID;
	private String senderID;
	private String acceptID;
	// 文件上一次传输  的源文件路径
	private String originFilePath;

	// 文件上一次传输  的发送 文件的 更新时间
	private Date originFileLastUpdateTime;

	// 文件传输 上次中断时间
	private Date disrupttedTime = new Date();

	/**
	 * Defaults to 20 * 1024 = 20480 unless a caller overrides it through setFileItemSize.
	 */
	private int fileItemSize = 20 * 1024;

	// 本地临时文件保存路径
	private String localTempFileSavePath;
	/**
	 * Starts at 1 and changes only through setIndex; nothing here advances it.
	 */
	private int index = 1;

	public String getAcceptID() {
		return acceptID;
	}

	public Date getDisrupttedTime() {
		return disrupttedTime;
	}

	public int getFileItemSize() {
		return fileItemSize;
	}

	/**
	 * When no name was set, this caches the part of originFilePath after the last platform
	 * separator, so originFilePath must be set first. With "/" as separator, "/data/a.txt" gives
	 * "a.txt". A path with no separator yields the whole string, because lastIndexOf returns -1
	 * and the substring then starts at 0.
	 */
	public String getFileName() {
		if (fileName == null) {
			fileName = this.originFilePath.substring(this.originFilePath.lastIndexOf(File.separator) + 1);
		}
		return fileName;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public int getIndex() {
		return index;
	}

	public String getLocalFileSavePath() {
		return localFileSavePath;
	}

	public String getLocalTempFileSavePath() {
		return localTempFileSavePath;
	}

	public Date getOriginFileLastUpdateTime() {
		return originFileLastUpdateTime;
	}

	public String getOriginFilePath() {
		return originFilePath;
	}

	public String getProjectID() {
		return projectID;
	}

	public String getSenderID() {
		return senderID;
	}

	public long getTransferSize() {
		return transferSize;
	}

	public void setAcceptID(String acceptID) {
		this.acceptID = acceptID;
	}

	public void setDisrupttedTime(Date disrupttedTime) {
		this.disrupttedTime = disrupttedTime;
	}

	public void setFileItemSize(int fileItemSize) {
		this.fileItemSize = fileItemSize;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLocalFileSavePath(String localFileSavePath) {
		this.localFileSavePath = localFileSavePath;
	}

	public void setLocalTempFileSavePath(String localTempFileSavePath) {
		this.localTempFileSavePath = localTempFileSavePath;
	}

	public void setOriginFileLastUpdateTime(Date originFileLastUpdateTime) {
		this.originFileLastUpdateTime = originFileLastUpdateTime;
	}

	public void setOriginFilePath(String originFilePath) {
		this.originFilePath = originFilePath;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public void setTransferSize(long transferSize) {
		this.transferSize = transferSize;
	}

}
