/*
 * Carries a broadcast to a group: a busy-channel action code, a content byte array, the group ID
 * and an int information type, behind a Header of type REQ_OR_NOTIFY_BROADCAST. The constructor
 * uses the group ID as the Header's destination, so a group ID longer than the Header's ID limit
 * makes serialize throw. serialize measures the body before writing the Header. deserialize reads
 * the fields back in write order and maps the action code through getActionTypeByCode.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ActionTypeOnChannelIsBusy;
import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class GroupMessage implements ReqRecord, RespRecord {

	private int bodyLen;
	private Header header;
	private ActionTypeOnChannelIsBusy action;
	private byte[] content;
	private String groupID;
	private int informationType;

	public GroupMessage() {
	}

	public GroupMessage(byte uuidLen, int messageID, String fromUserID,
			ActionTypeOnChannelIsBusy action, byte[] content, String groupID,
			int informationType) {
		this.header = new Header(uuidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xFF);
		this.header.setUserID(fromUserID);
		this.header.setDestUserID(groupID);
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.REQ_OR_NOTIFY_BROADCAST
				.getType());

		this.action = action;
		this.content = content;
		this.groupID = groupID;
		this.informationType = informationType;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf buffer = BufferUtils.newBuffer();

		byte[] groupIDBytes = this.groupID.getBytes("utf-8");

		// Counts the action int, the informationType int, and a 4-byte length before each of
		// content and group ID. Six content bytes with group ID "g1" give 6+4+2+4+4+4 = 24.
		int messageBodyLen = this.content.length + 4 + groupIDBytes.length + 4 + 4
				+ 4;

		buffer.writeInt(messageBodyLen);
		buffer.writeInt(this.action.getValue());
		SerializeUtils.writeDataWithIntLen(buffer, this.content);
		SerializeUtils.writeDataWithIntLen(buffer, groupIDBytes);
		buffer.writeInt(this.informationType);

		// Adds the leading length int, so the Header reports the whole body (28 in the example).
		this.header.setMessageBodyLen(messageBodyLen + 4);
		ByteBuf headerBuffer = this.header.serialize();

		headerBuffer.writeBytes(buffer);
		return headerBuffer;
	}

	@Override
	public void deserialize(ByteBuf buffer) throws IOException {
		// Keeps the leading length here; serialize recomputes the length and does not read this
		// field.
		this.bodyLen = buffer.readInt();
		this.action = ActionTypeOnChannelIsBusy.getActionTypeByCode(buffer
				.readInt());
		this.content = buffer.readBytes(buffer.readInt()).array();
		this.groupID = SerializeUtils.readStrIntLen(buffer);
		this.informationType = buffer.readInt();
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public ActionTypeOnChannelIsBusy getAction() {
		return action;
	}

	public void setAction(ActionTypeOnChannelIsBusy action) {
		this.action = action;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public int getInformationType() {
		return informationType;
	}

	public void setInformationType(int informationType) {
		this.informationType = informationType;
	}

	@Override
	public Header getHeader() {
		return this.header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}

}
