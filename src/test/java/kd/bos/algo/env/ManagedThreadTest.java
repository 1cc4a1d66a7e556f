package kd.bos.algo.env;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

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
		try {
			env = ThreadPools.submit(() -> {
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
		java.lang.reflect.Field pending = ThreadContext.class.getDeclaredField("pendingMessages");
		pending.setAccessible(true);
		assertTrue(pending.get(null).toString().contains("managed-thread:{managedLeft=1}"));
	}
}
