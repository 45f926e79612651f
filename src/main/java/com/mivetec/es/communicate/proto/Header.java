/*
 * Fixed-size header shared by the message classes here: start token, client type, short message
 * type, message ID, body length, and the sender and receiver IDs. Each ID is passed with
 * maxLengthOfUserID to writeDataWithByteLenFillZeo. The constructor derives that slot size and the
 * total header length from the requested ID length, rounded to 4 bytes. Message classes set the
 * body length, call serialize and append their body to the returned buffer. deserialize reads the
 * same layout and needs a Header built with the sender's uuidLen so the slot sizes match.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * 协议头
 * 
 *    1位标识 + 1位clientType + 2位消息类型 + 4位消息ID + 4位消息体长度 + 发送端userID + 接收端userID
 */
public class Header {

	private Logger logger = Logger.getLogger(Header.class);

	/** 消息类型，类请求等 */
	private short messageType;

	/** 消息id标识 */
	private int messageID;

	/** 消息体长度 */
	private int messageBodyLen;

	/** 发送端uuid */
	private String userID;

	/** 接收端uuid */
	private String destUserID;

	/** uuid最大长度 */
	private byte maxLengthOfUserID = 11;

	/** 协议头总长度 */
	private int messageHeaderLength = 36;

	/** 标识符,客户端发送的消息前需要加这个标志-1 */
	private byte startToken = (byte) (-1);

	/** 客户端类型 */
	private byte clientType = ClientType.ANDROID.getType();

	public Header(byte uuidLen) {
		// uuidLen must be positive; zero or a negative value throws before any field is changed.
		if (uuidLen <= 0) {
			throw new RuntimeException("maxLen must be greater than 0 !");
		} else if (uuidLen > 255) {
			throw new RuntimeException("maxLen must be less than 255 !");
		}

		// 头长度按4字节对齐
		int totalLen = 2 * uuidLen + 12 + 2;
		// Rounds 2*uuidLen+14 up to a multiple of 4, where 14 is the 12 fixed bytes (1+1+2+4+4)
		// plus 2. uuidLen 11 gives 36 unchanged, uuidLen 10 gives 34 rounded to 36, and uuidLen 12
		// gives 38 rounded to 40.
		totalLen = (totalLen / 4) * 4 + (totalLen % 4 > 0 ? 4 : 0);
		this.messageHeaderLength = totalLen;

		// Gives any padding back to the ID slots: 36 yields 11 and 40 yields 13, so uuidLen 10
		// still allows 11-character IDs.
		this.maxLengthOfUserID = (byte) ((totalLen - 14) / 2);
	}

	public byte getMaxLengthOfUserID() {
		return maxLengthOfUserID;
	}

	public ByteBuf serialize() throws Exception {
		// Checks each ID's character count against maxLengthOfUserID and throws before any byte is
		// written; a null ID fails here with NullPointerException.
		if (this.userID.length() > this.maxLengthOfUserID) {
			throw new Exception("Length of UserID " + this.userID
					+ " exceed limited !");
		} else if (this.destUserID.length() > this.maxLengthOfUserID) {
			throw new Exception("Length of destUserID " + this.destUserID
					+ " exceed limited !");
		}
		ByteBuf buffer = BufferUtils.newBuffer();
		// Writes the 12 fixed bytes counted in the constructor: token, client type, 2-byte type,
		// 4-byte ID and 4-byte body length.
		buffer.writeByte(startToken);
		buffer.writeByte(this.clientType);
		buffer.writeShort(this.messageType);
		buffer.writeInt(this.messageID);
		buffer.writeInt(this.messageBodyLen);

		SerializeUtils.writeDataWithByteLenFillZeo(buffer,
				this.userID.getBytes("utf-8"), this.maxLengthOfUserID);

		SerializeUtils.writeDataWithByteLenFillZeo(buffer,
				this.destUserID.getBytes("utf-8"), this.maxLengthOfUserID);
		return buffer;
	}

	public void deserialize(ByteBuf buffer) throws IOException {
		this.startToken = buffer.readByte();
		this.clientType = buffer.readByte();
		this.messageType = buffer.readShort();
		this.messageID = buffer.readInt();
		this.messageBodyLen = buffer.readInt();
		// Reads both ID slots using this instance's maxLengthOfUserID, so it must equal the
		// sender's or every later field is misaligned.
		this.userID = SerializeUtils.readStrByteLenFixLen(buffer,
				(int) this.maxLengthOfUserID);
		this.destUserID = SerializeUtils.readStrByteLenFixLen(buffer,
				(int) this.maxLengthOfUserID);
	}

	public byte getStartToken() {
		return startToken;
	}

	public void setStartToken(byte startToken) {
		this.startToken = startToken;
	}

	public byte getClientType() {
		return clientType;
	}

	public void setClientType(byte clientType) {
		this.clientType = clientType;
	}

	public short getMessageType() {
		return messageType;
	}

	public void setMessageType(short messageType) {
		this.messageType = messageType;
	}

	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	public int getMessageBodyLen() {
		return messageBodyLen;
	}

	public void setMessageBodyLen(int messageBodyLen) {
		this.messageBodyLen = messageBodyLen;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getDestUserID() {
		return destUserID;
	}

	public void setDestUserID(String destUserID) {
		this.destUserID = destUserID;
	}

	/**
	 * hashCode and equals cover the seven wire fields but not the slot size or header length, so
	 * Headers built with different uuidLen can be equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + clientType;
		result = prime * result
				+ ((destUserID == null) ? 0 : destUserID.hashCode());
		result = prime * result + messageBodyLen;
		result = prime * result + messageID;
		result = prime * result + messageType;
		result = prime * result + startToken;
		result = prime * result + ((userID == null) ? 0 : userID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Header other = (Header) obj;
		if (clientType != other.clientType)
			return false;
		if (destUserID == null) {
			if (other.destUserID != null)
				return false;
		} else if (!destUserID.equals(other.destUserID))
			return false;
		if (messageBodyLen != other.messageBodyLen)
			return false;
		if (messageID != other.messageID)
			return false;
		if (messageType != other.messageType)
			return false;
		if (startToken != other.startToken)
			return false;
		if (userID == null) {
			if (other.userID != null)
				return false;
		} else if (!userID.equals(other.userID))
			return false;
		return true;
	}

	public int getMessageHeaderLength() {
		return this.messageHeaderLength;
	}

	@Override
	public String toString() {
		return "Type:" + messageType + " startToken:" + startToken
				+ "clientType:" + clientType + "messageID" + messageID
				+ "messageBodyLen" + messageBodyLen + "userID" + userID
				+ "destUserID" + destUserID;
	}
}
