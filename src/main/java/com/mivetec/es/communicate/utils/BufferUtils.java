/*
 * Every buffer made here is little-endian, so writeInt and readInt on it use that byte order
 * rather than Netty's default big-endian.
 */
package com.mivetec.es.communicate.utils;

import com.mivetec.es.communicate.common.Consts;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;

/**
 * Growable, little-endian heap buffers: array() starts at offset 0.
 */
public class BufferUtils {

	public static ByteBuf newBuffer() {
		return newBuffer(Consts.DYNAMIC_BUFFER_LEN);
	}

	/**
	 * ByteBuf.order is deprecated in Netty, hence the suppressed warning; the heap buffer grows
	 * past initialCapacity as writes need.
	 */
	@SuppressWarnings("deprecation")
	public static ByteBuf newBuffer(int initialCapacity) {
		return Unpooled.buffer(initialCapacity).order(ByteOrder.LITTLE_ENDIAN);
	}

	@SuppressWarnings("deprecation")
	public static ByteBuf wrappedBuffer(byte[] bytes) {
		return Unpooled.wrappedBuffer(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}
}
