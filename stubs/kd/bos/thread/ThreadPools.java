/*
 * Stand-in for the platform's thread pools: runs a task on a managed (daemon) pool thread, calling
 * every ThreadLifeCycleListener's start() before it and end() after it, then dropping the thread's
 * values of the thread-locals made by ThreadLocals.
 */
package kd.bos.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.util.ThreadLocals;

public final class ThreadPools {

	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "managed-thread");
		t.setDaemon(true);
		return t;
	});

	private ThreadPools() {
	}

	public static <T> Future<T> submit(Callable<T> task) {
		return pool.submit(() -> {
			ManagedThreadFeature.managed.set(Boolean.TRUE);
			try {
				ThreadLifeCycleManager.getListeners().forEach(ThreadLifeCycleListener::start);
				return task.call();
			} finally {
				try {
					ThreadLifeCycleManager.getListeners().forEach(ThreadLifeCycleListener::end);
				} finally {
					ThreadLocals.clear();
					ManagedThreadFeature.managed.set(Boolean.FALSE);
				}
			}
		});
	}
}
