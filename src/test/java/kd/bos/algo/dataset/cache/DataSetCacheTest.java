/*
 * Tests saving a data set into a Redis hash with a CachedDataSet. The hash holds one entry for
 * each page of rows plus a meta entry, and has an expiry. The tests read back any row range, with
 * or without gzip pages, and build the cache row by row. They also check that closing removes the
 * hash, and that the storage retries, fails and returns pooled clients as expected. The Redis URL
 * comes from the RedisStorage.urlConfigKey system property. setUp sets a page size of 3 rows, and
 * tearDown restores every property the test changed.
 */
package kd.bos.algo.dataset.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.storage.CacheWriter;
import kd.bos.algo.storage.redis.RedisStorage;
import kd.bos.exception.KDException;
import redis.clients.jedis.Jedis;

public class DataSetCacheTest {

	private static final RowMeta META = new RowMeta(new Field[] { new Field("i", DataType.IntegerType),
			new Field("s", DataType.StringType), new Field("l", DataType.LongType),
			new Field("d", DataType.BigDecimalType), new Field("b", DataType.BooleanType),
			new Field("dt", DataType.DateType), new Field("ts", DataType.TimestampType),
			new Field("n", DataType.NullType) });

	private Environment env;
	private Jedis jedis;
	/**
	 * Holds each changed property's value from before the test, with null meaning it was unset.
	 */
	private Map<String, String> saved = new HashMap<>();

	@Before
	public void setUp() {
		env = new Environment("test");
		jedis = new Jedis(URI.create(System.getProperty(RedisStorage.urlConfigKey)));
		setProperty("algo.datasetcache.pagesize", "3");
	}

	@After
	public void tearDown() {
		for (Map.Entry<String, String> e : saved.entrySet()) {
			if (e.getValue() == null) {
				System.clearProperty(e.getKey());
			} else {
				System.setProperty(e.getKey(), e.getValue());
			}
		}
		jedis.close();
		env.close();
	}

	private void setProperty(String key, String value) {
		// putIfAbsent keeps the first saved value, so a key set twice still restores its value
		// from before the test.
		saved.putIfAbsent(key, System.getProperty(key));
		System.setProperty(key, value);
	}

	/**
	 * Ten rows of eight fields. Rows 3 and 7 are all null. The others hold a non-ASCII string,
	 * longs beyond the int range (i * 10^10), two-place decimals, dates and timestamps.
	 */
	private static List<Object[]> rows() {
		List<Object[]> rows = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			rows.add(i % 4 == 3 ? new Object[8]
					: new Object[] { i, "s" + i + "\u4e2d", i * 10000000000L, new BigDecimal(i + ".50"), i % 2 == 0,
							new Date(86400000L * i), new Timestamp(1000000L + i), null });
		}
		return rows;
	}

	private DataSet dataSet() {
		return new CollectionDataSet(env, rows(), META);
	}

	private static CacheHint hint(String compress) {
		CacheHint hint = new CacheHint();
		// A 60000 ms timeout, which the checks below expect as a TTL of at most 60 seconds.
		hint.setTimeout(60000);
		hint.setCompress(compress);
		return hint;
	}

	private void assertRange(CachedDataSet cached, int start, int limit) {
		// The expected rows are clipped at row 10, so a limit past the end compares only the rows
		// that exist.
		List<Object[]> expected = rows().subList(start, Math.min(start + limit, 10));
		List<Object[]> actual = new ArrayList<>();
		for (Row row : cached.toDataSet(env, start, limit)) {
			Object[] values = new Object[8];
			for (int i = 0; i < 8; i++) {
				values[i] = row.get(i);
			}
			actual.add(values);
		}
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < actual.size(); i++) {
			assertArrayEquals(expected.get(i), actual.get(i));
		}
	}

	@Test
	public void cacheSavesPagesWithExpiryAndReadsAnyRange() {
		CachedDataSet cached = dataSet().cache(hint(null));
		// Caching reads up the source data set, so the environment holds none afterwards.
		assertEquals(0, env.getDataSetSize());
		assertEquals(10, cached.getRowCount());
		String id = cached.getCacheId();
		assertEquals(5L, jedis.hlen(id)); // 4 pages of at most 3 rows, and the meta
		// The expiry is in seconds: above 0 and at most the 60 set by the hint.
		long ttl = jedis.ttl(id);
		assertTrue(ttl > 0 && ttl <= 60);
		assertEquals(8, cached.getRowMeta().getFieldCount());
		assertRange(cached, 0, 10);
		assertRange(cached, 2, 5);
		assertRange(cached, 7, 100);
		// A start at the row count gives an empty range.
		assertRange(cached, 10, 5);
		// The range ends at start + limit = 3, and the negative start reads from row 0.
		assertEquals(3, cached.toDataSet(env, -2, 5).count("i", false)); // rows 0 to 2, none twice
		cached.close();
	}

	@Test
	public void zipStoresGzipPages() {
		CachedDataSet cached = dataSet().cache(hint("zip"));
		Map<byte[], byte[]> stored = jedis.hgetAll(cached.getCacheId().getBytes());
		assertEquals(5, stored.size());
		for (Map.Entry<byte[], byte[]> e : stored.entrySet()) {
			// Gzip output begins with bytes 0x1f 0x8b, so every page entry must begin with them
			// and the meta entry must not.
			boolean gzip = e.getValue()[0] == (byte) 0x1f && e.getValue()[1] == (byte) 0x8b;
			assertEquals(!"meta".equals(new String(e.getKey())), gzip);
		}
		assertRange(cached, 1, 7);
		cached.close();
		// After close, reading from the cache fails with "does not exist".
		try {
			cached.toDataSet(env, 0, 10).next();
			fail();
		} catch (AlgoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
		}
	}

	@Test
	public void builderGivesTheSame() {
		DataSet ds = dataSet();
		// Appending each row to a builder gives the same cache as cache().
		CachedDataSet.Builder builder = ds.cacheBuilder(hint(null));
		for (Row row : ds) {
			builder.append(row);
		}
		CachedDataSet cached = builder.build();
		assertEquals(10, cached.getRowCount());
		assertRange(cached, 0, 10);
		cached.close();
	}

	@Test
	public void closeRemovesTheCache() {
		CachedDataSet cached = dataSet().cache(hint(null));
		DataSetCacheSpi spi = DataSetCacheSpiFactory.getSpi();
		// The SPI reads the row count from the meta entry while the cache exists.
		assertEquals(10, spi.openMeta(cached.getCacheId()).getRowCount());
		cached.close();
		assertFalse(jedis.exists(cached.getCacheId()));
		try {
			spi.openMeta(cached.getCacheId());
			fail();
		} catch (AlgoException expected) {
		}
	}

	@Test
	public void unreachableRedisFailsAfterRetries() throws Exception {
		int port;
		// Port 0 picks a free port, and the socket closes at once, so nothing listens there.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String host = URI.create(System.getProperty(RedisStorage.urlConfigKey)).getHost();
		setProperty(RedisStorage.urlConfigKey, "redis://" + host + ":" + port);
		setProperty("algo.datasetcache.retrycount", "3");
		long begin = System.currentTimeMillis();
		try {
			// Each of the three tries fails to connect before the KDException.
			new RedisStorage().exists("x");
			fail();
		} catch (KDException expected) {
		}
		// Three tries wait 100 ms twice between them.
		assertTrue(System.currentTimeMillis() - begin >= 200);
	}

	@Test
	public void failedFlushReturnsEachClientToThePool() throws Exception {
		// A pool of its own: database 9 of the same Redis, where the cache key holds a string.
		URI uri = URI.create(System.getProperty(RedisStorage.urlConfigKey));
		// Database 9 makes a separate pool that the same Redis server serves.
		setProperty(RedisStorage.urlConfigKey, "redis://" + uri.getHost() + ":" + uri.getPort() + "/9");
		setProperty("algo.datasetcache.retrycount", "3");
		// The plain jedis client plants a string value under the key in database 9, then goes back
		// to database 0 for the later checks.
		jedis.select(9);
		jedis.set("notAHash", "x");
		jedis.select(0);
		CacheWriter writer = new RedisStorage().create("notAHash", 60000);
		// Writing a hash field onto a string key fails inside flush, for every retry.
		writer.put("page", new byte[] { 1 });
		try {
			writer.flush();
			fail();
		} catch (KDException expected) {
		} finally {
			jedis.select(9);
			jedis.del("notAHash");
			jedis.select(0);
		}
		// Each failed HMSET gave its client back, so the three tries shared one connection.
		assertEquals(1, jedis.clientList().split(" db=9 ", -1).length - 1);
	}
}
