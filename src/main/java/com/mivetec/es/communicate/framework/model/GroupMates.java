/*
 * Holds a group's members split into two lists of IDs, online and offline. The setters keep the
 * caller's list object rather than a copy.
 */
package com.mivetec.es.communicate.framework.model;

import java.util.List;

/**
 * 
 * 分组 成员
 */
public class GroupMates {

	private List<String> onlineMates;
	private List<String> offlineMates;

	public List<String> getOnlineMates() {
		return onlineMates;
	}

	public void setOnlineMates(List<String> onSubscribesOnline) {
		this.onlineMates = onSubscribesOnline;
	}

	public List<String> getOfflineMates() {
		return offlineMates;
	}

	public void setOfflineMates(List<String> offSubscribesOnline) {
		this.offlineMates = offSubscribesOnline;
	}
}
