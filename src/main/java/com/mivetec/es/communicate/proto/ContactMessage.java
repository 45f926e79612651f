/*
 * Message that carries binary content to a group, with an action enum, an information type and a
 * text tag. The body starts with an int length, then the action's int value. Content, group ID and
 * tag are each written as an int length followed by bytes. The information type sits between the
 * group ID and the tag. The group ID is also the header's destination, and deserialize reads the
 * body back in the same order.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ActionTypeOnChannelIsBusy;
import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.SerializeUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class ContactMessage implements ReqRecord, RespRecord {
	private Header header;
	
	private int bodyLen; // 4
	private ActionTypeOnChannelIsBusy action; // 4
	private byte[] content; // (xx)
	private String groupID; // (xx)
	private int informationType; // 4
	/**
	 * Defaults to empty so serialize can always encode it; the constructor also turns a null tag
	 * into "".
	 */
	private String tag = "";

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public ContactMessage() {

	}

	/**
	 * groupID goes both into the header's destination and into the body.
	 */
	public ContactMessage(byte maxLengthOfUserID, int messageID, short msgType, String userID, ActionTypeOnChannelIsBusy action, byte[] content, String groupID,
			int infoType, String tag) {
		this.header = new Header(maxLengthOfUserID);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xff);
		this.header.setUserID(userID);
		this.header.setDestUserID(groupID);
		this.header.setMessageID(messageID);
		this.header.setMessageType(msgType);
		this.action = action;
		this.content = content;
		this.groupID = groupID;
		this.informationType = infoType;
		this.tag = tag == null ? "" : tag;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf byteBuf = BufferUtils.newBuffer();
		byte[] groupIDBuf = this.groupID.getBytes("utf-8");
		byte[] tagBuf = this.tag.getBytes("utf-8");
		// Fixed part is 20 bytes: action, content length, group ID length, information type and
		// tag length, plus the variable bytes. A 10-byte content, group "g1" and empty tag give
		// 20+10+2+0 = 32. content, groupID and action must be non-null at this point.
		int cachedPosition = 4 + 4 + this.content.length + 4 + groupIDBuf.length + 4 + 4+tagBuf.length; // int(action)+int(content-len)+
																												// content+int(groupID-len)+groupID+
																												// int(infoType)+int(tag-len)+tag
		byteBuf.writeInt(cachedPosition);
		byteBuf.writeInt(this.action.getValue());
		SerializeUtils.writeDataWithIntLen(byteBuf, this.content);
		SerializeUtils.writeDataWithIntLen(byteBuf, groupIDBuf);
		byteBuf.writeInt(this.informationType);
		SerializeUtils.writeDataWithIntLen(byteBuf, tagBuf);
		// Adds 4 for the leading body-length int itself, so 32 becomes 36 in the header.
		header.setMessageBodyLen(cachedPosition + 4);
		ByteBuf headByteBuf = this.header.serialize();
		headByteBuf.writeBytes(byteBuf);
		return headByteBuf;
	}

	@Override
	public void deserialize(ByteBuf dataBuf) throws IOException {
		this.bodyLen = dataBuf.readInt();
		// The action int is mapped back to its enum through getActionTypeByCode.
		this.action = ActionTypeOnChannelIsBusy.getActionTypeByCode(dataBuf.readInt());
		ByteBuf tempBuf = dataBuf.readBytes(dataBuf.readInt());

		// The array is sized from the slice that readBytes returned, which holds exactly the
		// content length read just before.
		this.content = new byte[tempBuf.capacity()];
		tempBuf.readBytes(this.content);

		this.groupID = SerializeUtils.readStrIntLen(dataBuf);
		this.informationType = dataBuf.readInt();
		this.tag = SerializeUtils.readStrIntLen(dataBuf);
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
		return header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;
	}

}
