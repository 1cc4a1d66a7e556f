/*
 * Wraps a saved cache's meta, and the row count, cache id and row meta come straight from it.
 * toDataSet() makes a fresh dataset that reads one row range through the shared SPI. close()
 * deletes the stored cache for every dataset made from it.
 */
package kd.bos.algo.dataset.cache;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;

public class CachedDataSetImpl implements CachedDataSet {

	private DataSetCacheMeta meta;

	public CachedDataSetImpl(DataSetCacheMeta meta) {
		this.meta = meta;
	}

	@Override
	public String getCacheId() {
		return meta.getCacheId();
	}

	@Override
	public int getRowCount() {
		return meta.getRowCount();
	}

	@Override
	public RowMeta getRowMeta() {
		return meta.getRowMeta();
	}

	@Override
	public DataSet toDataSet(Environment env, int start, int limit) {
		// Each call builds a new dataset whose iterator opens the storage again through read(), so
		// ranges can be read repeatedly until close().
		return new CacheRangeDataSet(env, meta, start, limit);
	}

	@Override
	public void close() {
		DataSetCacheSpiFactory.getSpi().remove(meta.getCacheId());
	}

	/**
	 * Reads a row range of the cache; the cache stays until its CachedDataSet is closed.
	 */
	private static class CacheRangeDataSet extends AbstractDataSet {

		private DataSetCacheMeta meta;
		private int start;
		private int limit;

		CacheRangeDataSet(Environment env, DataSetCacheMeta meta, int start, int limit) {
			super("Cache", env);
			this.meta = meta;
			this.start = start;
			this.limit = limit;
		}

		@Override
		protected RowMeta createTargetRowMeta() {
			return meta.getRowMeta();
		}

		@Override
		protected InnerRowIterator createIterator() {
			return DataSetCacheSpiFactory.getSpi().read(meta, start, limit);
		}

		@Override
		public void realClose() {
		}
	}
}
