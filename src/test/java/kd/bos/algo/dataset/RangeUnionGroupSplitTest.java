/*
 * Tests slicing with top and range, joining inputs with union, aggregating with groupBy, and
 * splitting one input by group or by filter. Each test builds a new five-row data set. It has
 * three "a" rows, one "b" row and one null group, and one row has a null amount. Two tests set a
 * size limit through a system property and clear it in a finally block.
 */
package kd.bos.algo.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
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
import kd.bos.algo.env.Environment;

public class RangeUnionGroupSplitTest {

	private Environment env = new Environment("test");

	@After
	public void tearDown() {
		env.close();
	}

	/**
	 * Groups: a for ids 1, 3 and 5, b for id 2, null for id 4. Amount is null for id 5. Field n
	 * holds x three times, y once and z once.
	 */
	private DataSet ds() {
		RowMeta meta = new RowMeta(new Field[] { new Field("id", DataType.IntegerType), new Field("g", DataType.StringType),
				new Field("amt", DataType.IntegerType), new Field("n", DataType.StringType) });
		List<Object[]> rows = Arrays.asList(new Object[] { 1, "a", 10, "x" }, new Object[] { 2, "b", 20, "y" },
				new Object[] { 3, "a", 30, "x" }, new Object[] { 4, null, 40, "x" }, new Object[] { 5, "a", null, "z" });
		return new CollectionDataSet(env, rows, meta);
	}

	private static List<Object> ids(DataSet ds) {
		List<Object> ids = new ArrayList<Object>();
		for (Row row : ds) {
			ids.add(row.get("id"));
		}
		return ids;
	}

	private static List<String> rows(DataSet ds) {
		List<String> rows = new ArrayList<String>();
		for (Row row : ds) {
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void topAndRange() {
		assertEquals(Arrays.asList(1, 2), ids(ds().top(2)));
		// range(start, limit) skips 1 row and takes 2, which gives ids 2 and 3.
		assertEquals(Arrays.asList(2, 3), ids(ds().range(1, 2)));
		// A start past the last row gives no rows rather than an error.
		assertEquals(Arrays.asList(), ids(ds().range(9, 2)));
		try {
			ds().range(0, -1);
			fail();
		} catch (AlgoException e) {
			// refused
		}
	}

	@Test
	public void union() {
		// The other input's rows take the first input's field names.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 11, 12, 13, 14, 15),
				ids(ds().union(ds().select("id + 10 as k", "g", "amt", "n"))));
		// Three five-row inputs give 15 rows.
		assertEquals(15, ids(ds().union(ds(), ds())).size());
		try {
			// An input with one field cannot join four-field inputs.
			ds().union(ds(), ds().select("id"));
			fail();
		} catch (AlgoException e) {
			// field counts differ
		}
	}

	@Test
	public void groupBy() {
		DataSet ds = ds().groupBy(new String[] { "g" }).sum("amt").count().min("amt", "mn").max("amt", "mx")
				.avg("amt", "av").countDistinct("n", "cd").finish();
		// Summing integers gives a Long field at index 1, and the average at index 5 is a
		// BigDecimal.
		assertEquals(DataType.LongType, ds.getRowMeta().getField(1).getDataType());
		assertEquals(DataType.BigDecimalType, ds.getRowMeta().getField(5).getDataType());
		// Nulls make a group and sort first; null arguments are skipped.
		assertEquals(Arrays.asList("[g=null, amt=40, count=1, mn=40, mx=40, av=40, cd=1]",
				"[g=a, amt=40, count=3, mn=10, mx=30, av=20, cd=2]", "[g=b, amt=20, count=1, mn=20, mx=20, av=20, cd=1]"),
				rows(ds));
		// With no key fields the whole input is one group: 10 + 20 + 30 + 40 = 100, over 5 rows.
		assertEquals(Arrays.asList("[amt=100, count=5]"), rows(ds().groupBy().sum("amt").count().finish()));
		// The true flag sorts that key in descending order, so b comes first.
		assertEquals("[g=b, c=1]",
				rows(ds().groupBy(new String[] { "g" }, new boolean[] { true }).count("c").finish()).get(0));
		// countDistinct keeps at most that many values a group, not for the whole input.
		System.setProperty("algo.countdistinct.trie.maxsize", "1");
		try {
			// Group a still counts its two names, x and z, under a limit of 1.
			assertEquals(Arrays.asList("[g=null, cd=1]", "[g=a, cd=2]", "[g=b, cd=1]"),
					rows(ds().groupBy(new String[] { "g" }).countDistinct("n", "cd").finish()));
		} finally {
			System.clearProperty("algo.countdistinct.trie.maxsize");
		}
		// Keys 1.50, 1.5 and 1.500 make one group, where one name counts once.
		RowMeta meta = new RowMeta(new Field[] { new Field("amount", DataType.BigDecimalType),
				new Field("name", DataType.StringType) });
		List<Object[]> scaled = Arrays.asList(new Object[] { new BigDecimal("1.50"), "Ann" },
				new Object[] { new BigDecimal("1.5"), "Ann" }, new Object[] { new BigDecimal("1.500"), "Ann" });
		// The group keeps the first key's scale, 1.50.
		assertEquals(Arrays.asList("[amount=1.50, cd=1]"), rows(new CollectionDataSet(env, scaled, meta)
				.groupBy(new String[] { "amount" }).countDistinct("name", "cd").finish()));
	}

	@Test
	public void splitByGroupAndFilter() {
		// The groups follow key order null, a, b, so groups[1] holds the "a" rows.
		DataSet[] groups = ds().splitByGroup(new String[] { "g" });
		assertEquals(3, groups.length);
		assertEquals(Arrays.asList(1, 3, 5), ids(groups[1]));
		String[] filters = { "amt > 25", "g = 'b'" };
		// With false there is one data set for each filter: ids 3 and 4 have amt over 25, and only
		// id 2 has g = 'b'.
		DataSet[] parts = ds().splitByFilter(filters, false);
		assertEquals(2, parts.length);
		assertEquals(Arrays.asList(3, 4), ids(parts[0]));
		assertEquals(Arrays.asList(2), ids(parts[1]));
		// With true a third data set gathers the rows no filter kept: id 1, and id 5 whose null
		// amount fails amt > 25.
		assertEquals(Arrays.asList(1, 5), ids(ds().splitByFilter(filters, true)[2]));
	}

	@Test
	public void splitByGroupRefusesTooManyGroups() {
		// A limit of 2 is below the three groups, so splitByGroup refuses the input.
		System.setProperty("algo.split.bygroup.maxsize", "2");
		try {
			ds().splitByGroup(new String[] { "g" });
			fail();
		} catch (AlgoException e) {
			// three groups
		} finally {
			System.clearProperty("algo.split.bygroup.maxsize");
		}
	}
}
