/*
 * Parses the body of a contact online or offline notice; getUserID has a value only after
 * deserialize.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * A contact came online or went offline: an int body length, then the user ID with an int length
 * prefix.
 */
public class UserContract {
	private int bodyLen;
	private String userID;

	public void deserialize(ByteBuf buffer) throws IOException {
		// Read only to move past the length field; the ID follows directly.
		this.bodyLen = buffer.readInt();
		this.userID = SerializeUtils.readStrIntLen(buffer);
	}

	public String getUserID() {
		return userID;
	}
}
