/*
 * Header-only request with message type REQ_OR_RESP_ONLINE_USERS, built with the Android client
 * type, start token 0xFF and destination "_0". serialize hands back just the serialized header,
 * with no body attached.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;

import io.netty.buffer.ByteBuf;

public class ReqOnlineUsers implements ReqRecord{
	private Header header;

	public ReqOnlineUsers(byte protocolVersion, int messageID,
			String senderUserID) {
	this.header = new Header(protocolVersion);
	header.setClientType(ClientType.ANDROID.getType());
	header.setStartToken((byte) 0xFF);
	header.setUserID(senderUserID);
	header.setDestUserID("_0");
	header.setMessageID(messageID);
	header.setMessageType(MessageType.REQ_OR_RESP_ONLINE_USERS.getType());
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
