/*
 * Server notice with no body: deserialize reads nothing, so only the Header given through
 * setHeader describes the message.
 */
package com.mivetec.es.communicate.proto;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class NotifyForceOut implements RespRecord {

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
	public void deserialize(ByteBuf buffer) throws IOException {
	}
}
