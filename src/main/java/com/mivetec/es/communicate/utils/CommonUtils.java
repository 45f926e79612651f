/*
 * Two independent atomic counters hand out ids; concurrent callers never receive the same value
 * until a counter wraps.
 */
package com.mivetec.es.communicate.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide ids: replies are matched to their request by message id.
 */
public class CommonUtils {

	private static final AtomicInteger messageId = new AtomicInteger();
	private static final AtomicInteger blobId = new AtomicInteger();

	public static int generateMessageId() {
		// incrementAndGet makes the first id 1; after Integer.MAX_VALUE the counter wraps to
		// Integer.MIN_VALUE.
		return messageId.incrementAndGet();
	}

	public static int generateBlobId() {
		return blobId.incrementAndGet();
	}
}
