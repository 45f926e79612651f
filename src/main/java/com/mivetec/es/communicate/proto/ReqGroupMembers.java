/*
 * Builds the request for a group's members: a header plus a body that carries the group ID. The
 * constructor fixes the client type, start token and destination "_0". serialize encodes the body
 * into its own buffer, stores the body size in the header, and then appends the body after the
 * serialized header.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

public class ReqGroupMembers implements ReqRecord{
	private Header header;
	private String groupId;
	
	public ReqGroupMembers(byte protocolVersion, int messageID,
			String senderUserID, String groupId) {
	this.header = new Header(protocolVersion);
	header.setClientType(ClientType.ANDROID.getType());
	header.setStartToken((byte) 0xFF);
	header.setUserID(senderUserID);
	header.setDestUserID("_0");
	header.setMessageID(messageID);
	header.setMessageType(MessageType.REQ_OR_RESP_GROUP_MEMBERS.getType());
	this.groupId = groupId;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf body = BufferUtils.newBuffer();
		
		// A null groupId makes getBytes throw NullPointerException here, before any bytes are
		// written.
		byte[] groupIdBytes = groupId.getBytes("utf-8");
		
		// The 4 covers the int length prefix placed before the group ID bytes. For groupId "g1"
		// this is 4 + 2 = 6. The count is in UTF-8 bytes, so a multi-byte character adds more than
		// one.
		int bodyLen = 4 + groupIdBytes.length;
		
		body.writeInt(bodyLen);
		
		SerializeUtils.writeDataWithIntLen(body, groupIdBytes);
		
		// Adds 4 for the bodyLen int written first, so the example's 6 becomes 10. It is set
		// before header.serialize() so that the header carries it when written.
		header.setMessageBodyLen(4 + bodyLen);
		
		ByteBuf buf = header.serialize();
		
		buf.writeBytes(body);
		return buf;
	}

	@Override
	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

}
