/*
 * Runs sort tasks on one shared pool sized by configuration. A SynchronousQueue holds no tasks, so
 * each task needs an idle thread or a new one.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.config.AlgoConfiguration;

/**
 * The threads of the external sort. They are daemons, so a program that sorts still ends.
 */
public class SortThreadPools {

	private static final AtomicInteger threadNumber = new AtomicInteger();

	private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(
			AlgoConfiguration.SORT_THREADPOOL_CORESIZE.getInt(),
			AlgoConfiguration.SORT_THREADPOOL_MAXSIZE.getInt(),
			60, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
				Thread t = new Thread(r, "Algo-Sort-" + threadNumber.incrementAndGet());
				t.setDaemon(true);
				return t;
			});

	public static void execute(Runnable runnable) {
		// Once all SORT_THREADPOOL_MAXSIZE threads are busy, ThreadPoolExecutor's default handler
		// rejects the task with RejectedExecutionException.
		pool.execute(runnable);
	}
}
