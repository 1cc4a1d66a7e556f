/*
 * A mutable settings holder that a caller fills before passing it to DataSet.cache or
 * cacheBuilder.
 */
package kd.bos.algo;

import kd.bos.algo.config.AlgoConfiguration;
import kd.sdk.annotation.SdkPublic;

/**
 * How a dataset is cached: its timeout in milliseconds, its compression ("zip" or none) and its id
 * (generated when unset).
 */
@SdkPublic
public class CacheHint {

	/**
	 * The timeout comes from the configuration each time a hint is made, so a later change to the
	 * setting reaches only new hints.
	 */
	private long timeout = AlgoConfiguration.DATASETCACHE_TIMEOUT.getLong();
	private String compress;
	private String cacheId;

	public CacheHint() {
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getCompress() {
		return compress;
	}

	public void setCompress(String compress) {
		this.compress = compress;
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}
}
