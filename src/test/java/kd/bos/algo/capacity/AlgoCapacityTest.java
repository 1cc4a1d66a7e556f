/*
 * Tests two guards on in-memory collection datasets, each switched on by system properties: a
 * global cell limit and a check against reading from another thread. The properties are cleared in
 * finally so that later tests run without them.
 */
package kd.bos.algo.capacity;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.exception.AlgoCrossThreadAccessDataSetException;
import kd.bos.algo.exception.AlgoExceedCollectionAllowMaxCellsException;

public class AlgoCapacityTest {

	private static final RowMeta META = new RowMeta(new Field[] { new Field("a", DataType.IntegerType),
			new Field("b", DataType.IntegerType) });

	private static List<Object[]> rows(int n) {
		// Every row is the same two-cell array, so n rows count as 2n cells.
		return Collections.nCopies(n, new Object[] { 1, 2 });
	}

	@Test
	public void collectionPastTheCellLimitFails() {
		Environment env = new Environment("capacity");
		System.setProperty("algo.oom.opt.enable", "true");
		System.setProperty("algo.collection.globalMaxCells", "5");
		try {
			// Two rows are four cells, within the limit of five; because this dataset is closed,
			// the next one counts 6 cells, not 10.
			new CollectionDataSet(env, rows(2), META).close();
			try {
				new CollectionDataSet(env, rows(3), META);
				fail();
			} catch (AlgoExceedCollectionAllowMaxCellsException e) {
				// Three rows are six cells, one over the limit of five.
				assertTrue(e.toString().contains("allow max cells: 5,currentCellsCount:6"));
			}
			// Closing gives the cells back, so the next collection fits again.
			env.close();
			new CollectionDataSet(env, rows(1), META);
			env.close();
		} finally {
			System.clearProperty("algo.oom.opt.enable");
			System.clearProperty("algo.collection.globalMaxCells");
		}
	}

	@Test
	public void readingFromAnotherThreadFails() throws Exception {
		Environment env = new Environment("crossthread");
		System.setProperty("algo.dataset.crossthread.check", "true");
		try {
			DataSet ds = new CollectionDataSet(env, rows(1), META);
			AtomicReference<Throwable> error = new AtomicReference<>();
			Thread t = new Thread(() -> {
				try {
					// The call runs on the new thread, and its exception is stored there because
					// it would not reach the test thread.
					ds.hasNext();
				} catch (Throwable e) {
					error.set(e);
				}
			});
			t.start();
			// join makes sure the thread has finished and its stored error is visible before the
			// assertion.
			t.join();
			assertTrue(error.get() instanceof AlgoCrossThreadAccessDataSetException);
		} finally {
			System.clearProperty("algo.dataset.crossthread.check");
			env.close();
		}
	}
}
