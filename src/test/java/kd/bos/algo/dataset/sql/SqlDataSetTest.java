/*
 * Runs SQL against a five-row in-memory table, named t in the statements, through
 * DataSet.executeSql. Each result row is compared by its toString, and a malformed statement must
 * yield a parse message with line, column and the text near the error.
 */
package kd.bos.algo.dataset.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;

public class SqlDataSetTest {

	private Environment env = new Environment("test");

	@After
	public void tearDown() {
		env.close();
	}

	/**
	 * Row 5 has a null amt, which the where filter and count tests rely on.
	 */
	private DataSet ds() {
		RowMeta meta = new RowMeta(new Field[] { new Field("id", DataType.IntegerType),
				new Field("g", DataType.StringType), new Field("amt", DataType.IntegerType) });
		return new CollectionDataSet(env, Arrays.asList(new Object[] { 1, "a", 10 }, new Object[] { 2, "b", 20 },
				new Object[] { 3, "a", 30 }, new Object[] { 4, "b", 3 }, new Object[] { 5, "c", null }), meta);
	}

	private static List<String> rows(DataSet ds) {
		List<String> rows = new ArrayList<String>();
		for (Row row : ds) {
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void executeSql() {
		// Trace: amt > 5 drops ids 4 (3) and 5 (null). Group a sums 10 + 30 = 40 over 2 rows and
		// group b has 20 over 1, so ordering by total puts b before a, and c is gone.
		assertEquals(Arrays.asList("[g=b, total=20, n=1, k=1, top=20]", "[g=a, total=40, n=2, k=2, top=30]"),
				rows(ds().executeSql("select g, sum(amt) as total, count(*) as n, count(distinct id) as k, "
						+ "max(amt) as top from t where amt > 5 group by g order by total")));
		assertEquals(Arrays.asList("[g=c]", "[g=b]", "[g=a]"),
				rows(ds().executeSql("SELECT DISTINCT g FROM t ORDER BY g DESC")));
		// count(x) skips nulls; count(*) counts every row.
		assertEquals(Arrays.asList("[c=4, d=4, n=5]"),
				rows(ds().executeSql("select count(amt) as c, count(distinct amt) as d, count(*) as n from t")));
		String sql = "SELECT id, amt * 2 AS dbl FROM t WHERE g = 'b' ORDER BY dbl DESC";
		// Only ids 2 and 4 have g = 'b'; doubling gives 40 and 6, listed descending.
		assertEquals(Arrays.asList("[id=2, dbl=40]", "[id=4, dbl=6]"), rows(ds().executeSql(sql)));
		// A default SqlHint must give the same rows as the call without one.
		assertEquals(rows(ds().executeSql(sql)), rows(ds().executeSql(sql, new SqlHint())));
	}

	@Test
	public void malformedStatementSaysWhere() {
		try {
			ds().executeSql("SELECT g,\n FROM t");
			fail();
		} catch (AlgoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("line 2, column 2 near 'FROM t': an expression expected"));
		}
	}
}
