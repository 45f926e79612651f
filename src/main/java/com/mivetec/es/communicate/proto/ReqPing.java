/*
 * Header-only ping request of type REQ_PING. Its two constructors differ only in the destination:
 * one fixes it to "_0", the other takes it from the caller. serialize returns the serialized
 * header without a body.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;

import io.netty.buffer.ByteBuf;

public class ReqPing implements ReqRecord {
	private Header header;
	
	/**
	 * The destination is fixed to "_0", as in the other requests in this package.
	 */
	public ReqPing(byte protocolVersion, int messageID, 
			String senderUserId) {
		this.header = new Header(protocolVersion);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte)0xFF);
		this.header.setUserID(senderUserId);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.REQ_PING.getType());
	}
	
	/**
	 * Lets the caller address the ping to a specific destination user instead of "_0".
	 */
	public ReqPing(byte protocolVersion, int messageID, 
			String senderUserId, String destUserId) {
		this.header = new Header(protocolVersion);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte)0xFF);
		this.header.setUserID(senderUserId);
		this.header.setDestUserID(destUserId);
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.REQ_PING.getType());
	}

	@Override
	public ByteBuf serialize() throws Exception {
		return this.header.serialize();
	}

	@Override
	public Header getHeader() {
		return this.header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

}
