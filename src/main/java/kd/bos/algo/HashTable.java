/*
 * Built by DataSet.toHashTable(keyField) and probed by hashJoin; close() frees its rows.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * The rows of a dataset by their key field.
 */
@SdkPublic
public interface HashTable {

	RowMeta getRowMeta();

	Row get(Object key);

	void close();
}
