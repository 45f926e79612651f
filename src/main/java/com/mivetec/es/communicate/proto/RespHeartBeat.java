/*
 * Heartbeat response with no body: deserialize reads nothing and leaves the buffer untouched, so
 * only the header set through setHeader is carried.
 */
package com.mivetec.es.communicate.proto;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class RespHeartBeat implements RespRecord{
	private Header header;

	@Override
	public Header getHeader() {
		return this.header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}

	@Override
	public void deserialize(ByteBuf buf) throws IOException {
	}
}
