/*
 * Stores dataset caches in Redis hashes, with one hash per dataset id and one field per alias.
 * create returns a RedisWriter that buffers entries in memory and writes them with HMSET, then
 * sets the hash's expiry. open returns a RedisReader that reads fields with HGET or HMGET. Each
 * Redis operation fetches a client, retries up to DATASETCACHE_RETRY_COUNT times with a 100 ms
 * pause between attempts, and releases the client in a finally block. It throws KDException after
 * the last failed attempt.
 */
package kd.bos.algo.storage.redis;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.storage.CacheReader;
import kd.bos.algo.storage.CacheWriter;
import kd.bos.algo.storage.KVStorage;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.util.SafeEncoder;

public class RedisStorage implements KVStorage {
	/**
	 * 5 MiB, which is 5,242,880 bytes. It applies unless "algo.storage.redis.writeFlushThreshold"
	 * overrides it.
	 */
	private static final int DEFAULT_WRITE_FLUSH_THRESHOLD = 5 * 1024 * 1024;
	public static final String urlConfigKey = "algo.storage.redis.url";
	private int writeFlushThreshold = -1;
	private static Logger logger = LoggerFactory.getLogger(RedisStorage.class);

	public RedisStorage() {
		writeFlushThreshold = ConfigurationUtil.getInteger("algo.storage.redis.writeFlushThreshold",
				DEFAULT_WRITE_FLUSH_THRESHOLD);
	}

	/**
	 * A failure while closing is logged rather than thrown, so it cannot replace the caller's
	 * result or exception.
	 */
	protected void release(JedisClient jedis, boolean isBroken) {
		if (jedis != null) {
			try {
				jedis.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * The URL is resolved from system properties in order: the algo-specific key, then the
	 * sessionless key for "algo", then the general sessionless key. The first non-null value is
	 * used.
	 */
	private JedisClient getJedis() {
		String url = System.getProperty(urlConfigKey);
		if (url == null) {
			String configKey = CacheConfigKeys.getSessionlessConfigKey("algo");
			url = System.getProperty(configKey);
		}

		if (url == null) {
			String configKey = CacheConfigKeys.getSessionlessConfigKey(null);
			url = System.getProperty(configKey);
		}

		return RedisFactory.getJedisClient(url);
	}

	@Override
	public CacheWriter create(String id, long timeout) throws IOException {
		// Milliseconds are truncated to whole seconds: 90500 becomes 90, and any timeout under
		// 1000 becomes 0.
		int expire = (int) (timeout / 1000);

		return new RedisWriter(id, expire);
	}

	@Override
	public boolean delete(String id) throws IOException {
		try (TraceSpan span = Tracer.create("AlgoRedisStorage", "delete")) {
			span.addTag("id", id);
			JedisClient jedis = null;
			int retryCount = AlgoConfiguration.DATASETCACHE_RETRY_COUNT.getInt();
			for (int attempt = 0; attempt < retryCount; attempt++) {
				boolean isBroken = false;
				try {
					jedis = getJedis();
					jedis.del(encode(id));
					return true;
				} catch (Exception e) {
					isBroken = true;
					logger.error("delete data error:" + e.getMessage() + ",retry count:" + (attempt + 1));
					if (attempt + 1 >= retryCount) {
						throw new KDException(e, BosErrorCode.redisRead, "del key:" + id);
					}
					LockSupport.parkNanos(100 * 1000 * 1000);
				} finally {
					// The finally block also runs after a successful return, so the client is
					// released on every path.
					release(jedis, isBroken);
				}
			}
			// Reached only when the retry count is zero or less, because every attempt otherwise
			// returns or throws.
			throw new KDException(BosErrorCode.redisWrite, "del key:" + id);
		}
	}

	@Override
	public boolean exists(String id) throws IOException {
		try (TraceSpan span = Tracer.create("AlgoRedisStorage", "exists")) {
			span.addTag("id", id);
			JedisClient jedis = null;
			int retryCount = AlgoConfiguration.DATASETCACHE_RETRY_COUNT.getInt();
			for (int attempt = 0; attempt < retryCount; attempt++) {
				boolean isBroken = false;
				try {
					jedis = getJedis();
					return jedis.exists(encode(id));
				} catch (Exception e) {
					isBroken = true;
					logger.error("exist error:" + e.getMessage() + ",retry count:" + (attempt + 1));
					if (attempt + 1 >= retryCount) {
						throw new KDException(e, BosErrorCode.redisRead, "exists key:" + id);
					}
					LockSupport.parkNanos(100 * 1000 * 1000);
				} finally {
					release(jedis, isBroken);
				}
			}
			throw new KDException(BosErrorCode.redisRead, "exists key:" + id);
		}
	}

	@Override
	public CacheReader open(String id) throws IOException {
		return new RedisReader(id);
	}

	private byte[] encode(String s) {
		return SafeEncoder.encode(s);
	}

	/**
	 * Reads fields of the hash whose key is the dataset id given to open.
	 */
	private class RedisReader implements CacheReader {
		private String id;

		public RedisReader(String id) {
			this.id = id;
		}

		@Override
		public byte[] get(String key) throws IOException {
			try (TraceSpan span = Tracer.create("AlgoRedisStorage", "get")) {
				span.addTag("key", key);
				JedisClient jedis = null;
				int retryCount = AlgoConfiguration.DATASETCACHE_RETRY_COUNT.getInt();
				for (int attempt = 0; attempt < retryCount; attempt++) {
					boolean isBroken = false;
					try {
						jedis = getJedis();
						// HGET yields null when the field is absent, and ZipReader passes that
						// null through unchanged.
						return jedis.hget(encode(this.id), encode(key));
					} catch (Exception e) {
						isBroken = true;
						logger.error(
								"RedisReader get data error:" + e.getMessage() + ",retry count:" + (attempt + 1));
						if (attempt + 1 >= retryCount) {
							throw new KDException(e, BosErrorCode.redisRead, "get key:" + key);
						}
						LockSupport.parkNanos(100 * 1000 * 1000);
					} finally {
						release(jedis, isBroken);
					}
				}
				throw new KDException(BosErrorCode.redisRead, "get key:" + key);
			}
		}

		@Override
		public List<byte[]> get(String[] keys) throws IOException {
			try (TraceSpan span = Tracer.create("AlgoRedisStorage", "get")) {
				String keysStr = Arrays.toString(keys);
				span.addTag("keys", keysStr);
				JedisClient jedis = null;
				int retryCount = AlgoConfiguration.DATASETCACHE_RETRY_COUNT.getInt();
				for (int attempt = 0; attempt < retryCount; attempt++) {
					boolean isBroken = false;
					try {
						jedis = getJedis();
						// HMGET returns values in the same order as keys, with null for each
						// absent field.
						return jedis.hmget(encode(this.id), SafeEncoder.encodeMany(keys));
					} catch (Exception e) {
						isBroken = true;
						logger.error(
								"RedisReader hmget data error:" + e.getMessage() + ",retry count:" + (attempt + 1));
						if (attempt + 1 >= retryCount) {
							throw new KDException(e, BosErrorCode.redisRead, "hmget key:" + keysStr);
						}
						LockSupport.parkNanos(100 * 1000 * 1000);
					} finally {
						release(jedis, isBroken);
					}
				}
				throw new KDException(BosErrorCode.redisRead, "hmget key:" + keysStr);
			}
		}
	}

	/**
	 * Collects field/value pairs until the summed value bytes exceed writeFlushThreshold or flush
	 * is called. Key bytes are not counted in size.
	 */
	private class RedisWriter implements CacheWriter {
		private String id;// 数据集缓存key
		private int size;// 总字节数
		private HashMap<byte[], byte[]> map = new HashMap<>();
		private int timeout;
		private boolean hasFlushed;

		public RedisWriter(String id, int timeout) {
			this.id = id;
			this.timeout = timeout;

		}

		/**
		 * Work happens in two phases. HMSET is retried until it succeeds, then EXPIRE is retried,
		 * reusing the HMSET client if one is still held. The buffer and size are cleared only
		 * after EXPIRE succeeds, so a thrown failure leaves the entries buffered. An empty buffer
		 * makes no Redis call and sets no expiry.
		 */
		@Override
		public void flush() {
			if (!this.map.isEmpty()) {
				try (TraceSpan span = Tracer.create("AlgoRedisStorage", "flush")) {
					span.addTag("id", id);
					byte[] idByte = encode(this.id);
					JedisClient jedis = null;
					int retryCount = AlgoConfiguration.DATASETCACHE_RETRY_COUNT.getInt();
					boolean isBroken = false;
					try {
						int count = 0;
						boolean success = false;
						while (count < retryCount) {
							try {
								jedis = getJedis();
								jedis.hmset(idByte, map);
								success = true;
								break;
							} catch (Exception e) {
								// The failed client goes back before the next attempt fetches a new one.
								release(jedis, true);
								jedis = null;
								isBroken = true;
								count += 1;
								logger.error("flush error:" + e.getMessage() + ",retry count:" + count);
								if (count >= retryCount)
									throw new KDException(e, BosErrorCode.redisWrite, "flush key:" + id);
								LockSupport.parkNanos(100 * 1000 * 1000);
							}
						}
						// success stays false only if the loop never ran, which means the retry
						// count is zero or less.
						if (!success) {
							throw new KDException(BosErrorCode.redisWrite, "flush key:" + id);
						}

						count = 0;
						while (count < retryCount) {
							try {
								if (jedis == null)
									jedis = getJedis();
								jedis.expire(idByte, timeout);
								map.clear();
								size = 0;
								return;
							} catch (Exception e) {
								// Releasing and clearing the client makes the next attempt fetch a new one.
								release(jedis, true);
								jedis = null;
								isBroken = true;
								count += 1;
								logger.error("flush error:" + e.getMessage() + ",retry count:" + count);
								if (count >= retryCount)
									throw new KDException(e, BosErrorCode.redisWrite, "flush key:" + id);
								LockSupport.parkNanos(100 * 1000 * 1000);
							}
						}
					} finally {
						release(jedis, isBroken);
					}
				}
				throw new KDException(BosErrorCode.redisWrite, "flush key:" + id);
			}
		}

		@Override
		public String putMeta(String alias, byte[] bytes) throws IOException {
			// Metadata goes into the same hash and buffer as ordinary entries.
			return put(alias, bytes);
		}

		@Override
		public String put(String key, byte[] val) throws IOException {
			// Example: after putting 3 MB and then another 3 MB, size reaches 6 MB, which exceeds
			// 5,242,880, so both fields are flushed and size returns to 0. A total exactly equal
			// to the threshold does not flush.
			size += val.length;
			map.put(encode(key), val);
			if (size > writeFlushThreshold) {
				flush();
				// Set only by a flush triggered by the threshold. Calling flush() directly leaves
				// it unchanged.
				hasFlushed = true;
			}
			return null;
		}

		public boolean hasFlushed() {
			return hasFlushed;
		}
	}

	@Override
	public String getName() {
		return "redis";
	}
}
