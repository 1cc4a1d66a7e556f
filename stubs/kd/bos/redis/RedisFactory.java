/*
 * Stand-in for the platform's Redis access: hands out a JedisClient on a Jedis pool, one pool a
 * URL (redis://host:port[/db]).
 */
package kd.bos.redis;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPool;

public final class RedisFactory {

	private static final Map<String, JedisPool> pools = new ConcurrentHashMap<>();

	private RedisFactory() {
	}

	public static JedisClient getJedisClient(String url) {
		return new JedisClient(pools.computeIfAbsent(url, u -> new JedisPool(URI.create(u))).getResource());
	}
}
