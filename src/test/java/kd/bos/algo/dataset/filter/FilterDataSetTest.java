/*
 * Tests filtering a data set by an expression string, optionally with named parameters, by a row
 * predicate, and by an expression already parsed against the row meta. Each check runs on a new
 * four-row data set whose last row has null group and amount.
 */
package kd.bos.algo.dataset.filter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;

public class FilterDataSetTest {

	private Environment env = new Environment("test");

	private static final RowMeta META = new RowMeta(new Field[] { new Field("id", DataType.IntegerType),
			new Field("g", DataType.StringType), new Field("amt", DataType.IntegerType) });

	@After
	public void tearDown() {
		env.close();
	}

	/**
	 * Row 4 has a null g and a null amt.
	 */
	private AbstractDataSet ds() {
		return new CollectionDataSet(env, Arrays.asList(new Object[] { 1, "ab", 10 }, new Object[] { 2, "b", 20 },
				new Object[] { 3, "ac", 30 }, new Object[] { 4, null, null }), META);
	}

	private static List<Object> ids(DataSet ds) {
		List<Object> ids = new ArrayList<Object>();
		for (Row row : ds) {
			ids.add(row.get("id"));
		}
		return ids;
	}

	@Test
	public void filter() {
		// Row 1 fails because its amt of 10 is not above 10. Row 3 has amt 30 and a g starting
		// with 'a'.
		assertEquals(Arrays.asList(3), ids(ds().filter("amt > 10 and g like 'a%'")));
		// Row 4 passes on its null group, and rows 1 and 2 pass on the in-list.
		assertEquals(Arrays.asList(1, 2, 4), ids(ds().filter("g is null or id in (1, 2)")));
		// A null condition drops the row, as false does.
		assertEquals(Arrays.asList(1, 3), ids(ds().filter("not (amt = 20) and g <> 'x'")));
		Map<String, Object> params = new HashMap<String, Object>();
		// Names in the expression bind to these values: row 2 meets amt >= 20 but "b" fails like
		// 'a%', so only row 3 passes.
		params.put("min", 20);
		params.put("pattern", "a%");
		assertEquals(Arrays.asList(3), ids(ds().filter("amt >= min and g like pattern", params)));
		// A predicate on Row keeps the rows for which it returns true.
		assertEquals(Arrays.asList(2, 4), ids(ds().filter(row -> (Integer) row.get("id") % 2 == 0)));
		// The expression is parsed once against META and then passed as the condition.
		assertEquals(Arrays.asList(4), ids(ds().filter(new ExprParser(META).parse("amt is null"))));
	}
}
