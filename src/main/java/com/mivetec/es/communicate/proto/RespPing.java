/*
 * Ping response with no body: deserialize consumes nothing, and the message consists only of the
 * header set through setHeader.
 */
package com.mivetec.es.communicate.proto;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class RespPing implements RespRecord {
	private Header header;
	
	public RespPing() {
	}

	@Override
	public void deserialize(ByteBuf buf) throws IOException {}

	@Override
	public Header getHeader() {
		return this.header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header; 
	}
}
