/*
 * Builds the request asking whether a given user is online: the header names the sender, and the
 * body carries the user ID being queried. serialize writes the body into a separate buffer,
 * records its size in the header, and appends the body after the serialized header. A change made
 * through setUserID takes effect only if it is made before serialize.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

public class ReqIfUserOnline implements ReqRecord{
	private Header header;
	private String userID;
	
	public ReqIfUserOnline(byte protocolVersion, int messageID,
			String senderUserID,String userID) {
	this.header = new Header(protocolVersion);
	header.setClientType(ClientType.ANDROID.getType());
	header.setStartToken((byte) 0xFF);
	header.setUserID(senderUserID);
	header.setDestUserID("_0");
	header.setMessageID(messageID);
	header.setMessageType(MessageType.REQ_OR_RESP_IF_USER_ONLINE.getType());
	this.userID = userID;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf body = BufferUtils.newBuffer();
		
		byte[] userIDBytes = userID.getBytes("utf-8");
		
		// Four bytes for the int length prefix plus the UTF-8 bytes of the ID. User ID "u7" gives
		// 6 here, and 10 as the header's body length.
		int bodyLen = 4 + userIDBytes.length;
		
		body.writeInt(bodyLen);
		
		SerializeUtils.writeDataWithIntLen(body, userIDBytes);
		
		// Includes the bodyLen int itself, and is set before the header is serialized just below.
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
