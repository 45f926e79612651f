/*
 * Server notice with no body; deserialize reads nothing, so only the Header set through setHeader
 * gives it meaning.
 */
package com.mivetec.es.communicate.proto;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class NotifyKickOut implements RespRecord {

	private Header header;

	@Override
	public Header getHeader() {
		return header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}

	@Override
	public void deserialize(ByteBuf buffer) throws IOException {

	}
}
