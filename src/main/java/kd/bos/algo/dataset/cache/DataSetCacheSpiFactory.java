/*
 * Holds one process-wide cache SPI over a RedisStorage, built when the class loads.
 */
package kd.bos.algo.dataset.cache;

import kd.bos.algo.storage.redis.RedisStorage;

public class DataSetCacheSpiFactory {

	private static final DataSetCacheSpi spi = new StorageDataSetCacheSpi(new RedisStorage());

	public static DataSetCacheSpi getSpi() {
		return spi;
	}
}
