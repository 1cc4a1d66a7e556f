/*
 * Tests the operators that change rows one at a time or as a whole input. These are select,
 * adding, updating and removing fields, distinct, map and reduceGroup. It also checks the errors
 * for unknown or duplicated field names. Each test starts from a new three-row data set with ids 1
 * to 3, groups a, b, a and amounts 10, 20, 30.
 */
package kd.bos.algo.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;

public class RowOperatorsTest {

	private Environment env = new Environment("test");

	/**
	 * A one-field result meta that the map and reduce functions below return.
	 */
	private static final RowMeta X = new RowMeta(new Field[] { new Field("x", DataType.IntegerType) });

	@After
	public void tearDown() {
		env.close();
	}

	private DataSet ds() {
		RowMeta meta = new RowMeta(new Field[] { new Field("id", DataType.IntegerType),
				new Field("g", DataType.StringType), new Field("amt", DataType.IntegerType) });
		List<Object[]> rows = Arrays.asList(new Object[] { 1, "a", 10 }, new Object[] { 2, "b", 20 },
				new Object[] { 3, "a", 30 });
		return new CollectionDataSet(env, rows, meta);
	}

	private static List<String> rows(DataSet ds) {
		List<String> result = new ArrayList<String>();
		for (Row row : ds) {
			result.add(row.toString());
		}
		return result;
	}

	@Test
	public void select() {
		// "g as n" renames the field in the output.
		assertEquals(Arrays.asList("[id=1, n=a]", "[id=2, n=b]", "[id=3, n=a]"), rows(ds().select("id", "g as n")));
		// Commas inside parentheses and quotes do not split the list.
		assertEquals(Arrays.asList("[k=2, c=a,]", "[k=3, c=b,]", "[k=4, c=a,]"),
				rows(ds().select("id + 1 as k, concat(g, ',') as c")));
		// The true flag makes the selection distinct, so three rows give two.
		assertEquals(Arrays.asList("[g=a]", "[g=b]"), rows(ds().select(true, "g")));
	}

	@Test
	public void addUpdateAndRemoveFields() {
		// Worked for id 1: dbl = 20, s = 1 + 10 = 11, and bal is the running amount total (10,
		// then 30, then 60). Then amt becomes 10 + 20 = 30, and dbl and x are removed. Fields
		// added later keep their order.
		DataSet ds = ds().addField("amt * 2", "dbl")
				.addFields(new String[] { "id + amt", "'x'" }, new String[] { "s", "x" })
				.addNullField("n1").addNullField("n2", "n3")
				.addBalanceField("amt", "bal")
				.updateFields(new String[] { "amt" }, new String[] { "amt + dbl" })
				.removeFields("dbl", "x");
		assertEquals(Arrays.asList(
				"[id=1, g=a, amt=30, s=11, n1=null, n2=null, n3=null, bal=10]",
				"[id=2, g=b, amt=60, s=22, n1=null, n2=null, n3=null, bal=30]",
				"[id=3, g=a, amt=90, s=33, n1=null, n2=null, n3=null, bal=60]"), rows(ds));
	}

	@Test
	public void distinctMapAndReduceGroup() {
		// Selecting g and then taking distinct rows gives the two groups.
		assertEquals(Arrays.asList("[g=a]", "[g=b]"), rows(ds().select("g").distinct()));
		// BigDecimals equal in value are one value, whatever their scale.
		RowMeta d = new RowMeta(new Field[] { new Field("d", DataType.BigDecimalType) });
		assertEquals(1, rows(new CollectionDataSet(env, Arrays.asList(new Object[] { new BigDecimal("1.0") },
				new Object[] { new BigDecimal("1.00") }), d).distinct()).size());
		// The function returns one value for each row, laid out by the meta it gives.
		assertEquals(Arrays.asList("[x=10]", "[x=20]", "[x=30]"), rows(ds().map(new MapFunction() {
			public Object[] map(Row row) {
				return new Object[] { (Integer) row.get("id") * 10 };
			}

			public RowMeta getResultRowMeta() {
				return X;
			}
		})));
		// With no grouping, the whole input reaches reduce as one iterator and gives one row
		// counting three.
		assertEquals(Arrays.asList("[x=3]"), rows(ds().reduceGroup(new ReduceGroupFunction() {
			public List<Object[]> reduce(Iterator<Row> rows) {
				int n = 0;
				for (; rows.hasNext(); rows.next()) {
					n++;
				}
				return Arrays.<Object[]>asList(new Object[] { n });
			}

			public RowMeta getResultRowMeta() {
				return X;
			}
		})));
		// The collector lets one call emit any number of rows, here only the "a" amounts 10 and
		// 30.
		assertEquals(Arrays.asList("[x=10]", "[x=30]"), rows(ds().reduceGroup(new ReduceGroupFunctionWithCollector() {
			public void reduce(Iterator<Row> rows, Collector collector) {
				while (rows.hasNext()) {
					Row row = rows.next();
					if ("a".equals(row.get("g"))) {
						collector.collect(new Object[] { row.get("amt") });
					}
				}
			}

			public RowMeta getResultRowMeta() {
				return X;
			}
		})));
	}

	@Test
	public void refusesUnknownAndDuplicatedFields() {
		// The error message names the unknown field.
		assertFails("nope", () -> ds().removeFields("id", "nope"));
		assertFails("nope", () -> ds().updateFields(new String[] { "nope" }, new String[] { "1" }));
		// Field names clash without regard to case, and the message repeats the name as given.
		assertFails("Duplicated fields :ID", () -> ds().addField("amt", "ID"));
	}

	/**
	 * Passes only on an AlgoException whose message contains the text. The AssertionError from
	 * fail() is not caught, so a call that succeeds fails the test.
	 */
	private static void assertFails(String text, Runnable r) {
		try {
			r.run();
			fail("no error, expected " + text);
		} catch (AlgoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}
}
