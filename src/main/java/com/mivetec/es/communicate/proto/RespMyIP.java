/*
 * Decodes a response body holding bodyLen, a length-prefixed IP string and then an int port. The
 * header comes through setHeader rather than from this buffer.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class RespMyIP implements RespRecord{
	private Header header;
	private String ip;
	private int bodyLen;
	private int port;

	@Override
	public void deserialize(ByteBuf buf) throws IOException {
		this.bodyLen = buf.readInt();

		this.ip = SerializeUtils.readStrIntLen(buf);
		
		// The port is read as a full 4-byte int, after the variable-length IP string.
		this.port = buf.readInt();
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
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
