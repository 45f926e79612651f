/*
 * Request sent to the server at destination "_0" carrying one string of user IDs, behind a
 * REQ_RESP_CONTACTMATE Header; it can only be serialized.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

public class ReqContactMembers implements ReqRecord {
	private Header header;
	private String userIDs;
	
	public ReqContactMembers(byte uuidLen, int messageID, String fromUserID,String userIDs){
		this.header = new Header(uuidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xFF);
		this.header.setUserID(fromUserID);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.REQ_RESP_CONTACTMATE.getType());
		this.userIDs = userIDs;
	}
	
	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf buffer = BufferUtils.newBuffer();
		byte userIDsBytes[] = this.userIDs.getBytes("utf-8");
		// Counts the string bytes plus the 4-byte length written before them: "abc" gives 7, and
		// the Header gets 11 once the leading length int is added.
		int messageBodyLen = userIDsBytes.length + 4;
		buffer.writeInt(messageBodyLen);
		SerializeUtils.writeDataWithIntLen(buffer, userIDsBytes);
		header.setMessageBodyLen(messageBodyLen + 4);
		// Throws if fromUserID is longer than the Header's ID limit.
		ByteBuf headerBuffer = header.serialize();
		headerBuffer.writeBytes(buffer);
		return headerBuffer;
	}
	
	@Override
	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}
}
