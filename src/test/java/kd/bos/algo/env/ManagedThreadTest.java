/*
 * Checks three things with bos.checkThreadContext on. Creating a dataset on a plain thread is
 * refused. An Environment left open at the end of a pool task is reported in ThreadContext's
 * static pendingMessages. The pool thread's next task starts without that Environment. The
 * property's earlier value is restored before the assertions on the pool.
 */
package kd.bos.algo.env;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.thread.ThreadPools;

public class ManagedThreadTest {

	private static final RowMeta META = new RowMeta(new Field[] { new Field("id", DataType.IntegerType) });
	private static final List<Object[]> ROWS = Arrays.asList(new Object[][] { { 1 } });

	@Test
	public void dataSetsNeedAManagedThreadAndLeftoversAreReported() throws Exception {
		String old = System.getProperty("bos.checkThreadContext");
		System.setProperty("bos.checkThreadContext", "true");
		Environment env = new Environment("unmanaged");
		try {
			new CollectionDataSet(env, ROWS, META);
			fail();
		} catch (AlgoException e) {
			assertTrue(e.getMessage().contains("managed thread"));
		}
		Thread[] worker = new Thread[1];
		try {
			// The task returns its Environment with one dataset still open, which is what the
			// pendingMessages entry records. The test closes it afterwards.
			env = ThreadPools.submit(() -> {
				worker[0] = Thread.currentThread();
				Environment e = new Environment("managedLeft");
				new CollectionDataSet(e, ROWS, META);
				return e;
			}).get();
		} finally {
			env.close();
			if (old == null) {
				System.clearProperty("bos.checkThreadContext");
			} else {
				System.setProperty("bos.checkThreadContext", old);
			}
		}
		// Reflection reads the private static field; get(null) works because the field is static.
		java.lang.reflect.Field pending = ThreadContext.class.getDeclaredField("pendingMessages");
		pending.setAccessible(true);
		assertTrue(pending.get(null).toString().contains("managed-thread:{managedLeft=1}"));

		// The next task on that pool thread starts with a fresh context. Each probe holds its thread
		// until one has run on the worker, so every idle pool thread takes one in turn.
		CountDownLatch release = new CountDownLatch(1);
		BlockingQueue<Object[]> seen = new LinkedBlockingQueue<>();
		// Each probe records its thread and blocks on the latch, keeping its thread busy so the
		// next submit lands on another idle thread, until one runs on the saved worker. If no
		// probe starts within 5 s, poll gives null and the loop fails the test.
		Callable<Void> probe = () -> {
			seen.add(new Object[] { Thread.currentThread(), ThreadContext.getCurrent().getEnv("managedLeft") });
			release.await();
			return null;
		};
		Object[] last;
		do {
			ThreadPools.submit(probe);
			last = seen.poll(5, TimeUnit.SECONDS);
		} while (last[0] != worker[0]);
		// Frees every probe still waiting on the latch.
		release.countDown();
		assertNull(last[1]);
	}
}
