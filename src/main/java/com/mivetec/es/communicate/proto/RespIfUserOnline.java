/*
 * Decodes a response body that holds bodyLen followed by a single status byte, kept unchanged in
 * online.
 */
package com.mivetec.es.communicate.proto;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class RespIfUserOnline  implements RespRecord{
	private Header header;
	private int bodyLen;
	private byte online;
	
	@Override
	public void deserialize(ByteBuf buf) throws IOException {
		this.bodyLen = buf.readInt();
		// The raw byte is stored without conversion; callers compare it themselves.
		online = buf.readByte();	
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public byte getOnline() {
		return online;
	}

	public void setOnline(byte online) {
		this.online = online;
	}

	@Override
	public Header getHeader() {
		return this.header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}	
}
