/*
 * A serializable value object. StorageDataSetCacheSpi writes it with Java serialization beside the
 * pages and reads it back in openMeta, so every field must stay serializable.
 */
package kd.bos.algo.dataset.cache;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * What is stored beside the pages of a cached dataset: its id, row meta, row count, page size and
 * compression.
 */
public class DataSetCacheMeta implements Serializable {

	/**
	 * Fixed so that stored metas stay readable when the class changes in compatible ways.
	 */
	private static final long serialVersionUID = 2981547261830449501L;

	private String cacheId;
	private RowMeta rowMeta;
	private int rowCount;
	private int pageSize;
	private String compress;

	public DataSetCacheMeta(String cacheId, RowMeta rowMeta, int rowCount, int pageSize, String compress) {
		this.cacheId = cacheId;
		this.rowMeta = rowMeta;
		this.rowCount = rowCount;
		this.pageSize = pageSize;
		this.compress = compress;
	}

	public String getCacheId() {
		return cacheId;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getPageSize() {
		return pageSize;
	}

	public String getCompress() {
		return compress;
	}
}
