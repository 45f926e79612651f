/*
 * One fragment of a larger binary blob, sent as a BLOB-typed message after a Header. The
 * constructor fills in the header: ANDROID client type, 0xff start token, source and destination
 * IDs and message ID. It also stores the blob ID, fragment bytes, fragment index, information type
 * and a last-fragment flag. serialize builds the body and then the header carrying its length.
 * deserialize expects a buffer positioned just past the header.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.ClientType;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.utils.BufferUtils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class BlobMessage implements ReqRecord, RespRecord {
	private Header header;
	private int bodyLen;
	private int blobID;
	private byte[] fragment;
	private int fragmentIndex;
	private int informationType;
	private byte isLast;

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

	public int getBlobID() {
		return blobID;
	}

	public void setBlobID(int blobID) {
		this.blobID = blobID;
	}

	public byte[] getFragment() {
		return fragment;
	}

	public void setFragment(byte[] fragment) {
		this.fragment = fragment;
	}

	public int getFragmentIndex() {
		return fragmentIndex;
	}

	public void setFragmentIndex(int fragmentIndex) {
		this.fragmentIndex = fragmentIndex;
	}

	public int getInformationType() {
		return informationType;
	}

	public void setInformationType(int informationType) {
		this.informationType = informationType;
	}

	public byte getIsLast() {
		return isLast;
	}

	public void setIsLast(byte isLast) {
		this.isLast = isLast;
	}

	/**
	 * The boolean isLast is stored as byte 1 or 0 because it goes on the wire as a single byte.
	 */
	public BlobMessage(byte maxLengthOfUserID, int messageID, String srcUserID, String destID, int infoTypeInt, int blobID, byte[] fragment,
			int fragIndex, boolean isLast) {
		this.header = new Header(maxLengthOfUserID);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xff);
		this.header.setUserID(srcUserID);
		this.header.setDestUserID(destID);
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.BLOB.getType());
		this.blobID = blobID;
		this.fragment = fragment;
		this.fragmentIndex = fragIndex;
		this.informationType = infoTypeInt;
		if (isLast)
			this.isLast = 1;
		else {
			this.isLast = 0;
		}
	}

	public BlobMessage() {

	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf buf = BufferUtils.newBuffer();

		// 17 fixed bytes: four ints (blob ID, fragment length, index, information type) and one
		// flag byte. A 100-byte fragment gives 117.
		int bodyLEn = this.fragment.length + 8 + 4 + 4 + 1; // int(blobID)+int(fragment-len)+fragment
																	// +int(fragment-index)+int(inforType)
																	// +byte(isLast)
		buf.writeInt(bodyLEn);
		buf.writeInt(this.blobID);
		buf.writeInt(this.fragment.length);
		buf.writeBytes(this.fragment);
		buf.writeInt(this.fragmentIndex);
		buf.writeInt(this.informationType);
		buf.writeByte(this.isLast);

		// The header length adds the 4 bytes of the leading body-length int itself, so 117 becomes
		// 121. It must be set before header.serialize is called.
		header.setMessageBodyLen(bodyLEn + 4);
		ByteBuf headByteBuf = this.header.serialize();
		headByteBuf.writeBytes(buf);
		return headByteBuf;
	}

	@Override
	public void deserialize(ByteBuf dataBuf) throws IOException {
		// Reads fields in exactly the order serialize writes them; the fragment length int says
		// how many bytes to take.
		this.bodyLen = dataBuf.readInt();
		this.blobID = dataBuf.readInt();

		ByteBuf tempBuf = dataBuf.readBytes(dataBuf.readInt());
		this.fragment = tempBuf.array();

		this.fragmentIndex = dataBuf.readInt();
		this.informationType = dataBuf.readInt();
		this.isLast = dataBuf.readByte();
	}
}
