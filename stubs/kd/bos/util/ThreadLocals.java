/*
 * Stand-in for the platform's thread-local factory: a ThreadLocal with an initial value. As on the
 * platform, ThreadPools drops the values of every thread-local made here once a managed task ends,
 * so the next task on that thread starts with fresh ones.
 */
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class ThreadLocals {

	private static final List<ThreadLocal<?>> created = new CopyOnWriteArrayList<>();

	private ThreadLocals() {
	}

	public static <T> ThreadLocal<T> create(Supplier<? extends T> supplier) {
		ThreadLocal<T> local = ThreadLocal.withInitial(supplier);
		created.add(local);
		return local;
	}

	/**
	 * Drops the current thread's value of every thread-local made here.
	 */
	public static void clear() {
		created.forEach(ThreadLocal::remove);
	}
}
