/*
 * Contract for incoming messages: deserialize decodes the body from a ByteBuf, while the header is
 * attached separately through setHeader.
 */
package com.mivetec.es.communicate.proto;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public interface RespRecord {

	public void deserialize(ByteBuf buf) throws IOException;

	public Header getHeader();

	public void setHeader(Header header);
}
