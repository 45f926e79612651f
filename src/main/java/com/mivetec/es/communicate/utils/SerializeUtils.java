/*
 * Each reader consumes exactly the bytes its matching writer produced, so both sides must pick the
 * same layout for a field.
 */
package com.mivetec.es.communicate.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * Strings on the wire: an int32 length then UTF-8 bytes, or (user IDs) a length byte then a
 * zero-padded field of fixed length.
 */
public class SerializeUtils {

	public static void writeDataWithIntLen(ByteBuf buffer, byte[] data) {
		buffer.writeInt(data.length);
		buffer.writeBytes(data);
	}

	/**
	 * data.length must not exceed fixedLen, since writeZero rejects a negative count; "ab" with
	 * fixedLen 5 gives length byte 2, the two bytes, then three zeros, six bytes in all.
	 */
	public static void writeDataWithByteLenFillZeo(ByteBuf buffer, byte[] data, int fixedLen) {
		buffer.writeByte(data.length);
		buffer.writeBytes(data);
		buffer.writeZero(fixedLen - data.length);
	}

	public static String readStrIntLen(ByteBuf buffer) throws IOException {
		int len = buffer.readInt();
		// A zero or negative length yields "" without reading any payload bytes.
		if (len <= 0) {
			return "";
		}
		byte[] bytes = new byte[len];
		buffer.readBytes(bytes);
		return new String(bytes, "utf-8");
	}

	/**
	 * Always consumes one length byte plus fixedLen bytes; the string is cut to the stored length,
	 * clamped to fixedLen.
	 */
	public static String readStrByteLenFixLen(ByteBuf buffer, int fixedLen) throws IOException {
		int len = buffer.readUnsignedByte();
		byte[] bytes = new byte[fixedLen];
		buffer.readBytes(bytes);
		return new String(bytes, 0, Math.min(len, fixedLen), "utf-8");
	}
}
