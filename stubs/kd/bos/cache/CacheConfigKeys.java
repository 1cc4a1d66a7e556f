/*
 * Stand-in for the platform's cache settings: names the property that holds the Redis URL of the
 * sessionless cache of a region ("redis.sessionless.url", or "redis.sessionless.<region>.url").
 */
package kd.bos.cache;

public final class CacheConfigKeys {

	private CacheConfigKeys() {
	}

	public static String getSessionlessConfigKey(String region) {
		return region == null ? "redis.sessionless.url" : "redis.sessionless." + region + ".url";
	}
}
