/*
 * Wraps an AtomicInteger that starts at zero and is read through getValue.
 */
package kd.bos.algo.dataset.store.mm.allocator;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A count of memory quotes, shared between threads.
 */
public class AtomicQuoteValue {

	private final AtomicInteger value = new AtomicInteger();

	public int getValue() {
		return value.get();
	}
}
