/*
 * Tests how datasets built from in-memory rows are ordered. It covers a multi-key sort and sorts
 * that spill to temp files and merge them in tiers. It also covers a union feeding a spilling
 * sort, the iterate deadline, refusal past the merge-tier cap, interrupts during store writes,
 * topBy, and order-store copies. Tests change engine settings only through set, which records each
 * key's earlier value once, and tearDown puts those values back and closes the shared Environment.
 * Expected orders are usually taken from a plain in-memory sort run before any limiting property
 * is set.
 */
package kd.bos.algo.dataset.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Iterators;

import java.io.File;
import java.nio.file.Files;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.algo.exception.AlgoTimeOutException;

public class OrderDataSetTest {

	/**
	 * Rows are identified by the unique "id" column, sorted on the nullable string "k" and the
	 * nullable integer "v".
	 */
	private static final RowMeta META = new RowMeta(new Field[] { new Field("id", DataType.IntegerType),
			new Field("k", DataType.StringType), new Field("v", DataType.IntegerType) });

	private Environment env = new Environment("test");
	private Map<String, String> oldProps = new HashMap<String, String>();

	@After
	public void tearDown() {
		env.close();
		for (Map.Entry<String, String> e : oldProps.entrySet()) {
			if (e.getValue() == null)
				System.clearProperty(e.getKey());
			else
				System.setProperty(e.getKey(), e.getValue());
		}
	}

	/**
	 * Only the first earlier value of a key is kept, which may be null for an unset property, so
	 * setting a key twice in one test still restores what was there before the test.
	 */
	private void set(String key, Object value) {
		if (!oldProps.containsKey(key))
			oldProps.put(key, System.getProperty(key));
		System.setProperty(key, String.valueOf(value));
	}

	private DataSet ds(Collection<Object[]> rows) {
		return new CollectionDataSet(env, rows, META);
	}

	/**
	 * The fixed seed 7 makes every call with the same n return equal rows, so two datasets built
	 * from rows(n) hold the same data. Every id divisible by 7 (0, 7, 14, ...) gets a null k.
	 */
	private static List<Object[]> rows(int n) {
		Random random = new Random(7);
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int i = 0; i < n; i++) {
			rows.add(new Object[] { i, i % 7 == 0 ? null : "k" + random.nextInt(20), random.nextInt(1000) });
		}
		return rows;
	}

	private static List<Object> ids(Iterator<Row> iter) {
		List<Object> ids = new ArrayList<Object>();
		while (iter.hasNext()) {
			ids.add(iter.next().get("id"));
		}
		return ids;
	}

	@Test
	public void orderByFieldsAscDescNullsFirst() {
		List<Object[]> rows = Arrays.asList(new Object[] { 1, "b", 5 }, new Object[] { 2, null, 3 },
				new Object[] { 3, "a", 7 }, new Object[] { 4, "b", 9 }, new Object[] { 5, "a", null });
		// Trace: the null k sorts first (id 2), then "a" with v 7 (id 3) before v null (id 5)
		// under "v desc", then "b" with v 9 (id 4) before v 5 (id 1).
		assertEquals(Arrays.asList(2, 3, 5, 4, 1), ids(ds(rows).orderBy(new String[] { "k", "v desc" }).iterator()));
	}

	@Test
	public void spillSortInMemoryManagedStore() throws Exception {
		spillSort(true, "normal");
	}

	@Test
	public void spillSortInHeapLimitedStore() throws Exception {
		spillSort(false, "gzip");
	}

	/**
	 * The trailing "id" key makes the order total, so the spilled result can be compared exactly
	 * with the in-memory one taken before the small buffer and row limits are set.
	 */
	private void spillSort(boolean mm, String compress) throws Exception {
		String[] order = { "k desc", "v", "id" };
		List<Object[]> rows = rows(2000);
		List<Object> expected = ids(ds(rows).orderBy(order).iterator());
		File dir = Files.createTempDirectory("spill").toFile();
		set("algo.io.tmp.dirs", dir);
		set("algo.io.dirs.compress", compress);
		set("algo.mm.enable", mm);
		set("algo.sort.sortmerge.buffer.size", 100);
		set("algo.heapcache.sortMaxRows", 500);
		// Four spill files merge into a tier, so the sort goes through two tiers of merges.
		set("algo.sort.sortmerge.merge.threshold", 4);
		set("algo.sort.sortmerge.merge.unit", 2);
		// The same seeded rows are sorted again, now under the spilling settings.
		DataSet sorted = ds(rows).orderBy(order);
		Iterator<Row> iter = sorted.iterator();
		List<Object> ids = new ArrayList<Object>();
		// One row is read before the directory is checked, so spill files must exist while the
		// iterator is open. The check after close then proves that closing the dataset removes
		// them.
		ids.add(iter.next().get("id"));
		assertTrue(dir.list().length > 0);
		ids.addAll(ids(iter));
		assertEquals(expected, ids);
		sorted.close();
		assertEquals(0, dir.list().length);
		dir.delete();
	}

	@Test
	public void unionFeedsASpillingSortUnderTheCrossThreadCheck() {
		set("algo.dataset.crossthread.check", true);
		set("algo.sort.sortmerge.buffer.size", 100);
		set("algo.heapcache.sortMaxRows", 500);
		// Both inputs are the same 600 seeded rows, so ids repeat. Only the count of 1200 is
		// checked, and 1200 is past the 500-row heap limit, so the sort spills.
		DataSet union = ds(rows(600)).union(ds(rows(600)));
		assertEquals(1200, ids(union.orderBy(new String[] { "v" }).iterator()).size());
	}

	@Test
	public void sortPastDeadlineTimesOut() {
		set("algo.sort.sortmerge.buffer.size", 100);
		List<Object[]> rows = rows(300);
		// The input stalls 1.5 s in the middle; the sort's deadline is 1 s.
		Collection<Object[]> slow = new AbstractCollection<Object[]>() {
			@Override
			public Iterator<Object[]> iterator() {
				return Iterators.transform(rows.iterator(), row -> {
					// The stall falls on id 150, halfway through the input, so the sort is still
					// reading when its deadline passes.
					if ((Integer) row[0] == 150) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							// Restores the interrupt flag that catching the exception cleared.
							Thread.currentThread().interrupt();
						}
					}
					return row;
				});
			}

			@Override
			public int size() {
				return rows.size();
			}
		};
		DataSet sorted = ds(slow).orderBy(new String[] { "v" });
		sorted.setIterateTimeout(1);
		try {
			ids(sorted.iterator());
			fail();
		} catch (AlgoTimeOutException e) {
		}
	}

	@Test
	public void sortPastMergeTierCapIsRefused() {
		set("algo.sort.sortmerge.buffer.size", 100);
		set("algo.sort.sortmerge.merge.threshold", 2);
		set("algo.sort.sortmerge.merge.unit", 2);
		try {
			// With two files per merge tier and 100-row buffers, 2000 rows must end in a refusal
			// rather than a sorted result.
			ids(ds(rows(2000)).orderBy(new String[] { "v" }).iterator());
			fail();
		} catch (AlgoExceedAllowMaxRows4SortException e) {
		}
	}

	@Test(timeout = 20000)
	public void interruptedSpillSortFailsInsteadOfLosingRowsOrWaiting() {
		set("algo.sort.sortmerge.buffer.size", 100);
		set("algo.heapcache.sortMaxRows", 500);
		// The store is driven directly, without a DataSet around it. The JUnit timeout fails the
		// test if a write or size call waits instead of failing.
		Store store = StoreFactory.createOrderStore(META, OrderItem.parse(META, new String[] { "v" }));
		try {
			Thread.currentThread().interrupt();
			try {
				// An interrupted spilling write must throw AlgoException and leave the interrupt
				// flag set, which Thread.interrupted then reads and clears.
				store.write(ds(rows(2000)).iterator());
				fail();
			} catch (AlgoException e) {
				assertTrue(Thread.interrupted());
			}
			// After the failed write, with the flag cleared, the same store still accepts rows.
			store.write(ds(rows(10)).iterator());
			Thread.currentThread().interrupt();
			try {
				store.size();
				fail();
			} catch (AlgoException e) {
				assertTrue(Thread.interrupted());
			}
		} finally {
			// Clears any leftover flag so that close and later tests do not run interrupted.
			Thread.interrupted();
			store.close();
		}
	}

	@Test
	public void topByInHeapAndThroughOrderStore() {
		String[] order = { "v desc", "id" };
		List<Object[]> rows = rows(50);
		// The top five ids of the full sort; "id" breaks ties on v so the five are fixed.
		List<Object> expected = ids(ds(rows).orderBy(order).iterator()).subList(0, 5);
		assertEquals(expected, ids(ds(rows).topBy(5, order).iterator()));
		set("algo.sort.topby.ordertop.threshold", 0);
		// The same five must come back once the threshold is 0, which the test's name ties to the
		// order-store path.
		assertEquals(expected, ids(ds(rows).topBy(5, order).iterator()));
	}

	@Test
	public void copiedOrderStoreOutlivesItsSource() {
		Store store = StoreFactory.createOrderStore(META, OrderItem.parse(META, new String[] { "v" }));
		store.write(ds(rows(10)).iterator());
		Store copy = store.copy();
		// The source is closed before the copy is read, so all ten rows must come from the copy
		// alone. A closed copy refuses to give an iterator.
		store.close();
		assertEquals(10, ids(copy.getRowIterator()).size());
		copy.close();
		try {
			copy.getRowIterator();
			fail();
		} catch (AlgoException e) {
		}
	}
}
