/*
 * save returns the meta that openMeta can later fetch by its id. read and remove act on the cache
 * it names.
 */
package kd.bos.algo.dataset.cache;

import java.util.Iterator;

import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * Saves datasets to a storage and reads them back by row range.
 */
public interface DataSetCacheSpi {

	DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> rows, CacheHint hint);

	/**
	 * Fails with AlgoException when no cache has that id.
	 */
	DataSetCacheMeta openMeta(String cacheId);

	/**
	 * The rows from start, at most limit of them.
	 */
	InnerRowIterator read(DataSetCacheMeta meta, int start, int limit);

	void remove(String cacheId);
}
