/*
 * Acknowledgement built from a request's header: it answers the sender with the same message ID
 * and has no body.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.MessageType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class CustomAck implements ReqRecord {
	private Header header;

	@Override
	public Header getHeader() {
		return header;
	}


	/**
	 * Source and destination are swapped so the ack goes back to whoever sent the request. Message
	 * ID and user-ID width are copied, and the type is ACK_RESP.
	 */
	public CustomAck(Header requestHeader) {

		this.header = new Header(requestHeader.getMaxLengthOfUserID());
		
		header.setMessageType(MessageType.ACK_RESP.getType());
		header.setUserID(requestHeader.getDestUserID());
		header.setDestUserID(requestHeader.getUserID());
		header.setMessageID(requestHeader.getMessageID());
		
	}

	@Override
	public ByteBuf serialize() throws IOException, Exception {
		// Only the header is written, since the ack has no body.
		return header.serialize();
	}
}
