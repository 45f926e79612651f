/*
 * Record of one interrupted transfer that wraps the TransferingProject being sent. It adds the
 * time of the interruption and a byte count. Both values are kept apart from the project's own
 * counters.
 */
package com.mivetec.es.communicate.framework.model;

import java.util.Date;

/**
 * 
 * 文件传输 中断记录实体
 */
public class ResumedProjectItem {

	private Date disrupttedTime;
	private TransferingProject transferingProject;
	private long transferSize;

	/**
	 * disrupttedTime stays null and transferSize stays 0 until their setters are called.
	 */
	public ResumedProjectItem(TransferingProject transferingProject) {
		super();
		this.transferingProject = transferingProject;
	}

	public Date getDisrupttedTime() {
		return disrupttedTime;
	}

	public TransferingProject getTransferingProject() {
		return transferingProject;
	}

	public long getTransferSize() {
		return transferSize;
	}

	public void setDisrupttedTime(Date disrupttedTime) {
		this.disrupttedTime = disrupttedTime;
	}

	public void setTransferingProject(TransferingProject transferingProject) {
		this.transferingProject = transferingProject;
	}

	public void setTransferSize(long transferSize) {
		this.transferSize = transferSize;
	}
}
