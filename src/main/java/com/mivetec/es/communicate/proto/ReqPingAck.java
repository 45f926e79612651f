/*
 * Header-only reply to a ping, sent with message type RESP_PING_ACK to a destination the caller
 * supplies, usually the sender of the ping being acknowledged. serialize returns only the
 * serialized header.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;

import io.netty.buffer.ByteBuf;

public class ReqPingAck implements ReqRecord {
	private Header header;
	
	public ReqPingAck(byte protocolVersion, int messageID, 
			String senderUserId, String destUserId) {
		this.header = new Header(protocolVersion);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte)0xFF);
		this.header.setUserID(senderUserId);
		this.header.setDestUserID(destUserId);
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.RESP_PING_ACK.getType());
	}

	@Override
	public Header getHeader() {
		return this.header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		return this.header.serialize();
	}
}
