/*
 * A handle on rows held in the cache storage. Rows are read back through toDataSet by range, and
 * close() removes them.
 */
package kd.bos.algo;

import kd.bos.algo.env.Environment;
import kd.sdk.annotation.SdkPublic;

/**
 * A dataset saved in the cache storage, read back by row range.
 */
@SdkPublic
public interface CachedDataSet {

	String getCacheId();

	int getRowCount();

	RowMeta getRowMeta();

	DataSet toDataSet(Environment env, int start, int limit);

	/**
	 * Removes the cache from the storage.
	 */
	void close();

	/**
	 * Rows are appended one at a time, then build() yields the handle.
	 */
	interface Builder {
		void append(Row row);

		CachedDataSet build();
	}
}
