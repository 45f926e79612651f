/*
 * Pairs an outgoing request with the record meant to hold its reply, plus a finished flag; the
 * listener and queue are public fields for callers to set.
 */
package com.mivetec.es.communicate.proto;

import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.BlockingQueue;

public class Packet {

	public ChannelFutureListener channelFutureListener;
	public BlockingQueue<RespRecord> responseHandle;

	private ReqRecord request;
	private RespRecord response;
	/**
	 * 完成标志
	 */
	private boolean finished;

	public Packet(ReqRecord request, RespRecord response) {
		this.request = request;
		this.response = response;
	}

	public ReqRecord getRequest() {
		return request;
	}

	public void setRequest(ReqRecord request) {
		this.request = request;
	}

	public RespRecord getResponse() {
		return response;
	}

	public void setResponse(RespRecord response) {
		this.response = response;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	@Override
	public String toString() {
		String ufinished = " finished:" + finished;
		String urequest = " request:: " + request;
		String uresponse = " response:: " + response;
		// Replaces each run of carriage returns and newlines in the combined text with one space,
		// so "a\r\n\nb" becomes "a b" and a packet logs on one line.
		return (ufinished + urequest + uresponse).replaceAll("\r*\n+", " ");
	}

}
