/*
 * Heartbeat request made of a header alone, with the Android client type, destination "_0" and the
 * REQ_HEART_BEAT message type. serialize returns only the serialized header, and this class never
 * sets a body length.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;

import io.netty.buffer.ByteBuf;

public class ReqHeartBeat implements ReqRecord{
	private Header header;

	public ReqHeartBeat(byte protocolVersion, int messageID,
			String senderUserID) {
	this.header = new Header(protocolVersion);
	header.setClientType(ClientType.ANDROID.getType());
	header.setStartToken((byte) 0xFF);
	header.setUserID(senderUserID);
	header.setDestUserID("_0");
	header.setMessageID(messageID);
	header.setMessageType(MessageType.REQ_HEART_BEAT.getType());
	}

	@Override
	public ByteBuf serialize() throws Exception {
		return header.serialize();
	}

	@Override
	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

}
