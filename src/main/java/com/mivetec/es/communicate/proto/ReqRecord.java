/*
 * Contract for outgoing messages: serialize encodes the whole message into a ByteBuf, and
 * getHeader exposes its header.
 */
package com.mivetec.es.communicate.proto;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public interface ReqRecord {

	public ByteBuf serialize() throws IOException, Exception;

	public Header getHeader();
	
}
