/*
 * Runs the dataset API end to end on two small in-memory tables. main hands run() to a thread pool
 * and waits for it; run() applies one operator per step and prints each result, then caches the
 * employee rows and reads a range back. A dataset is read once and print closes it, so every step
 * builds a fresh employees(env). The Environment is closed last, in finally, even when a step
 * throws.
 */
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.thread.ThreadPools;

/**
 * Uses the library as a host program does: its work runs on a managed thread (through the
 * kd.bos.thread stand-in), and the dataset cache lives in Redis (algo.storage.redis.url).
 */
public class AlgoExample {

	public static void main(String[] args) throws Exception {
		ThreadPools.submit(() -> {
			run();
			return null;
		}).get();
	}

	private static void run() {
		Environment env = new Environment("example");
		try {
			// Cid (3900) is dropped; Ann (5200), Bob (4100) and Dee (4700) remain.
			print("filter: salary > 4000", employees(env).filter("salary > 4000"));
			print("select with a function", employees(env).select("name", "upper(dept) as dept"));
			// dev gives 5200 + 4100 = 9300 with 2 people; ops (3900) and sales (4700) give one
			// person each.
			print("groupBy dept: sum and count",
					employees(env).groupBy(new String[] { "dept" }).sum("salary").count("people").finish());
			// Dee's dept "sales" has no matching code in depts, so the LEFT join keeps her row
			// with no title.
			print("left join on dept",
					employees(env).join(depts(env), JoinType.LEFT).on("dept", "code")
							.select(new String[] { "name", "dept" }, new String[] { "title" }).finish());
			print("orderBy salary desc", employees(env).orderBy(new String[] { "salary desc" }));
			// id > 1 drops Ann, leaving the totals ops 3900, dev 4100 and sales 4700, in that
			// ascending order.
			print("executeSql", employees(env).executeSql(
					"select dept, sum(salary) as total from employees where id > 1 group by dept order by total"));

			// The cache is read back as a range: start 1, limit 2.
			CachedDataSet cached = employees(env).cache(new CacheHint());
			print("cache round trip through Redis: " + cached.getRowCount() + " rows under " + cached.getCacheId(),
					cached.toDataSet(env, 1, 2));
			// print has already read and closed the range dataset, so the cache is removed only
			// after its last use.
			cached.close();
		} finally {
			env.close();
		}
	}

	private static DataSet employees(Environment env) {
		RowMeta meta = new RowMeta(new Field[] { new Field("id", DataType.IntegerType),
				new Field("name", DataType.StringType), new Field("dept", DataType.StringType),
				new Field("salary", DataType.IntegerType) });
		List<Object[]> rows = Arrays.asList(new Object[] { 1, "Ann", "dev", 5200 },
				new Object[] { 2, "Bob", "dev", 4100 }, new Object[] { 3, "Cid", "ops", 3900 },
				new Object[] { 4, "Dee", "sales", 4700 });
		return new CollectionDataSet(env, rows, meta);
	}

	private static DataSet depts(Environment env) {
		RowMeta meta = new RowMeta(
				new Field[] { new Field("code", DataType.StringType), new Field("title", DataType.StringType) });
		List<Object[]> rows = Arrays.asList(new Object[] { "dev", "Development" },
				new Object[] { "ops", "Operations" });
		return new CollectionDataSet(env, rows, meta);
	}

	private static void print(String title, DataSet ds) {
		System.out.println("== " + title);
		// false asks for no copy, because the dataset is closed on the next line and never read
		// again.
		ds.print(false);
		ds.close();
	}
}
