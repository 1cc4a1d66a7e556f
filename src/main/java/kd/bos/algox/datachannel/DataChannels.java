/*
 * Maps a job's channel id to a dataset cache id by adding a prefix, and reads a cached dataset
 * back as a DataSet in the current thread's environment.
 */
package kd.bos.algox.datachannel;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.cache.CachedDataSetImpl;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.DataSetCacheSpiFactory;
import kd.bos.algo.env.Environment;
import kd.bos.algo.env.ThreadContext;

/**
 * A job hands a dataset on through the dataset cache, under the cache id that its own id names.
 */
public class DataChannels {

	/**
	 * toDataSetCacheId("42") gives "algox_42".
	 */
	private static final String CACHE_ID_PREFIX = "algox_";

	public static String toDataSetCacheId(String id) {
		return CACHE_ID_PREFIX + id;
	}

	/**
	 * Reads all rows of the cached dataset in the app's environment on this thread, made when there
	 * is none. The cache stays.
	 */
	public static DataSet readDataSet(String app, String id) {
		DataSetCacheMeta meta = DataSetCacheSpiFactory.getSpi().openMeta(toDataSetCacheId(id));
		Environment env = ThreadContext.getCurrent().getEnv(app);
		// With no environment for the app on this thread, a new Environment for the app is used
		// instead.
		if (env == null) {
			env = new Environment(app);
		}
		// Passing 0 and the meta's row count covers every cached row.
		return new CachedDataSetImpl(meta).toDataSet(env, 0, meta.getRowCount());
	}
}
