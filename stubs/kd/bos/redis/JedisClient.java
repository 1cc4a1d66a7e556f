/*
 * Stand-in for the platform's Redis client: passes each call on to a pooled Jedis connection;
 * close() returns the connection to its pool.
 */
package kd.bos.redis;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class JedisClient implements AutoCloseable {

	private final Jedis jedis;

	JedisClient(Jedis jedis) {
		this.jedis = jedis;
	}

	public Long del(byte[] key) {
		return jedis.del(key);
	}

	public Boolean exists(byte[] key) {
		return jedis.exists(key);
	}

	public byte[] hget(byte[] key, byte[] field) {
		return jedis.hget(key, field);
	}

	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		return jedis.hmget(key, fields);
	}

	public String hmset(byte[] key, Map<byte[], byte[]> hash) {
		return jedis.hmset(key, hash);
	}

	public Long expire(byte[] key, int seconds) {
		return jedis.expire(key, seconds);
	}

	@Override
	public void close() {
		jedis.close();
	}
}
