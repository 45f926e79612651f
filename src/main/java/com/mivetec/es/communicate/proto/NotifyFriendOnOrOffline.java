/*
 * Receive-only notice that a friend's connection state changed; it has no serialize, and its
 * Header arrives through setHeader.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class NotifyFriendOnOrOffline implements RespRecord{
	private Header header;
	private int bodyLen;
	private byte connected;
	private String friendUserID;
	
	@Override
	public void deserialize(ByteBuf buffer) throws IOException {
		// Reads the body length, a one-byte connected flag and the friend's ID as an int-length
		// string, in that order; the flag's values are not interpreted here.
		this.bodyLen = buffer.readInt();
		this.connected = buffer.readByte();
		this.friendUserID = SerializeUtils.readStrIntLen(buffer);
	}

	@Override
	public Header getHeader() {
		return header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public byte getConnected() {
		return connected;
	}

	public void setConnected(byte connected) {
		this.connected = connected;
	}

	public String getFriendUserID() {
		return friendUserID;
	}

	public void setFriendUserID(String friendUserID) {
		this.friendUserID = friendUserID;
	}
	
}
