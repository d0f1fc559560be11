/*
 * Hands out increasing ints from a shared atomic counter, so concurrent callers never get the same
 * value; the first is 1.
 */
package com.ixtato.naywamitegovuanguosept;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique ints for this process, used as PendingIntent request codes.
 */
public final class IdGenerator {
	private static final AtomicInteger counter = new AtomicInteger(0);

	private IdGenerator() {
	}

	public static int next() {
		return counter.incrementAndGet();
	}
}
