/*
 * Tests the data sets that stream from a Java collection and from a JDBC result set. The tests
 * cover reading each row once, counting, printing, the iterate timeout, and copies that each read
 * every row. They also check when closing fires listeners, and that closing an environment or the
 * thread context closes data sets left open. Every test shares one Environment, which tearDown
 * closes after each test.
 */
package kd.bos.algo.dataset;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.dataset.streamsource.ResultSetDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.exception.AlgoTimeOutException;

public class DataSetSourceTest {

	private static final RowMeta META = new RowMeta(new Field[] { new Field("id", DataType.IntegerType),
			new Field("name", DataType.StringType) });

	private Environment env = new Environment("test");

	@After
	public void tearDown() {
		env.close();
	}

	/**
	 * Each call builds a new three-row data set in the shared environment, with the second row's
	 * name null.
	 */
	private AbstractDataSet rows() {
		List<Object[]> rows = Arrays.asList(new Object[] { 1, "a" }, new Object[] { 2, null }, new Object[] { 3, "a" });
		return new CollectionDataSet(env, rows, META);
	}

	/**
	 * Counts only the rows still unread, so a partly read data set gives the rest.
	 */
	private static int drain(DataSet ds) {
		int n = 0;
		for (; ds.hasNext(); ds.next()) {
			n++;
		}
		return n;
	}

	@Test
	public void collectionDataSetIsReadOnce() {
		DataSet ds = rows();
		// isEmpty does not use up a row: the first row is still returned by next().
		assertFalse(ds.isEmpty());
		assertTrue(ds.hasNext());
		Row row = ds.next();
		assertEquals(1, row.get("id"));
		assertEquals("a", row.get(1));
		// One of three rows was read, so two remain.
		assertEquals(2, drain(ds));
		// A drained data set refuses a second iterator with an AlgoException.
		try {
			ds.iterator();
			fail();
		} catch (AlgoException e) {
			assertTrue(e.getMessage().contains("iterated twice"));
		}
		// The flag picks distinct: the non-null names "a" and "a" count 2, or 1 as distinct
		// values.
		assertEquals(2, rows().count("name", false));
		assertEquals(1, rows().count("name", true));

		// System.out is swapped to capture print output, and the finally block puts it back so
		// later output still reaches the console.
		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos));
		try {
			rows().print(false);
		} finally {
			System.setOut(out);
		}
		// The header holds the tab-separated field names, and a null value prints as "null".
		assertTrue(bos.toString().startsWith("id\tname\t"));
		assertTrue(bos.toString().contains("2\tnull\t"));
	}

	@Test
	public void resultSetDataSetIsTypedAndTimesOut() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:src"); Statement st = c.createStatement()) {
			st.execute("create table t(id int, amt decimal(10,2), name varchar(10))");
			st.execute("insert into t values (1, 2.50, 'x'), (2, null, 'y')");
			// The row meta comes from the result set: the decimal column maps to BigDecimalType,
			// and field names come in the case H2 reports (ID, AMT).
			DataSet ds = new ResultSetDataSet(env, st.executeQuery("select id, amt, name from t order by id"));
			assertEquals(DataType.BigDecimalType, ds.getRowMeta().getField(1).getDataType());
			assertFalse(ds.isEmpty());
			assertTrue(ds.hasNext());
			Row row = ds.next();
			assertEquals(1, row.get("ID"));
			assertEquals(new BigDecimal("2.50"), row.get(1));
			// next() alone moves the cursor too.
			assertNull(ds.next().get("AMT"));
			assertFalse(ds.hasNext());

			ResultSet rs = c.createStatement().executeQuery("select id from t");
			DataSet slow = new ResultSetDataSet(env, rs);
			// The timeout is one unit that the 1100 ms sleep below runs past, so the next hasNext
			// fails.
			slow.setIterateTimeout(1);
			slow.hasNext();
			slow.next();
			Thread.sleep(1100);
			try {
				slow.hasNext();
				fail();
			} catch (AlgoTimeOutException e) {
			}
			// The timeout also closes the underlying result set.
			assertTrue(rs.isClosed());
			// A timeout past Integer.MAX_VALUE ms sets a deadline far ahead.
			DataSet patient = new ResultSetDataSet(env, c.createStatement().executeQuery("select id from t"));
			patient.setIterateTimeout(Integer.MAX_VALUE);
			assertEquals(2, drain(patient));
		}
	}

	@Test
	public void copyAndOriginalEachReadAllRows() {
		// The copy and the original each return all three rows.
		DataSet ds = rows();
		DataSet copy = ds.copy();
		assertEquals(3, drain(copy));
		assertEquals(3, drain(ds));

		// Two consumers of one data set each read their own range, and the rows are then held in a
		// store.
		AbstractDataSet shared = rows();
		DataSet a = shared.top(5);
		DataSet b = shared.top(2);
		assertEquals(3, drain(a));
		assertEquals(2, drain(b));
		assertNotNull(shared.getStore());

		// Rows an isEmpty() probe left unread still reach both consumers.
		AbstractDataSet probed = rows();
		assertFalse(probed.isEmpty());
		DataSet c = probed.top(5);
		DataSet d = probed.top(2);
		assertEquals(3, drain(c));
		assertEquals(2, drain(d));
	}

	@Test
	public void closingReachesListenersInputsAndLeftovers() {
		// The listener records isClosed inside each callback, so the order of close events can be
		// checked.
		AbstractDataSet ds = rows();
		List<String> events = new ArrayList<>();
		ds.addListener(new DataSet.Listener() {
			@Override
			public void beforeClosed() {
				events.add("before" + ds.isClosed());
			}

			@Override
			public void afterClosed() {
				events.add("after" + ds.isClosed());
			}
		});
		DataSet top = ds.top(1);
		ds.close();
		// close() on the source does not close it while its top(1) consumer is still open.
		assertFalse(ds.isClosed());
		top.close();
		// The data set closes only when its last consumer closes: beforeClosed sees it open, and
		// afterClosed sees it closed.
		assertEquals(Arrays.asList("beforefalse", "aftertrue"), events);

		AbstractDataSet left = rows();
		try {
			// An unread data set makes checkAllClosed throw an error that names an Iterator.
			left.checkAllClosed();
			fail();
		} catch (AlgoException e) {
			assertTrue(e.getMessage().contains("Iterator"));
		}
		// Closing the environment closes the leftover data set and leaves the environment holding
		// none.
		env.close();
		assertTrue(left.isClosed());
		assertEquals(0, env.getDataSetSize());

		// This environment is never closed directly: ThreadContext.clear closes its data set and
		// runs the closeables added to the current context.
		Environment other = new Environment("other");
		AbstractDataSet d = new CollectionDataSet(other, new ArrayList<>(), META);
		boolean[] closed = { false };
		ThreadContext.getCurrent().addCloseable(() -> closed[0] = true);
		ThreadContext.clear();
		assertTrue(d.isClosed());
		assertTrue(closed[0]);
	}
}
