/*
 * Builds the kick-out request, whose body names the user to remove, while the header carries the
 * sender and the fixed destination "_0". serialize measures the UTF-8 user ID and writes bodyLen
 * and the length-prefixed ID to a body buffer. It then sets the header's body length, and only
 * after that serializes the header and appends the body.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

public class ReqKickOut implements ReqRecord{
	private Header header;
	private String userID;
	
	public ReqKickOut(byte protocolVersion, int messageID,
			String senderUserID,String userID) {
	this.header = new Header(protocolVersion);
	header.setClientType(ClientType.ANDROID.getType());
	header.setStartToken((byte) 0xFF);
	header.setUserID(senderUserID);
	header.setDestUserID("_0");
	header.setMessageID(messageID);
	header.setMessageType(MessageType.REQ_KICK_OUT.getType());
	this.userID = userID;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf body = BufferUtils.newBuffer();
		
		// A null userID throws NullPointerException here, so nothing is written.
		byte[] userIDBytes = userID.getBytes("utf-8");
		
		// Same sizing as the other single-string requests: "abc" gives 4 + 3 = 7, and the header
		// records 11.
		int bodyLen = 4 + userIDBytes.length;
		
		body.writeInt(bodyLen);
		
		SerializeUtils.writeDataWithIntLen(body, userIDBytes);
		
		header.setMessageBodyLen(4 + bodyLen);
		
		ByteBuf buf = header.serialize();
		
		buf.writeBytes(body);
		return buf;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	@Override
	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}
}
