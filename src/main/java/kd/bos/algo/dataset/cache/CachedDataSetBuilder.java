/*
 * Buffers rows in memory, then on build() hands them all to the shared cache SPI in one save call.
 * The save runs inside a trace span tagged with the span tag and the saved row count, and build()
 * returns a CachedDataSet over the resulting meta.
 */
package kd.bos.algo.dataset.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Collects appended rows and saves them as one cache on build().
 */
public class CachedDataSetBuilder implements CachedDataSet.Builder {

	private RowMeta rowMeta;
	private CacheHint hint;
	private String spanTag;
	private List<Row> rows = new ArrayList<>();

	public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint, String spanTag) {
		this.rowMeta = rowMeta;
		this.hint = hint;
		this.spanTag = spanTag;
	}

	@Override
	public void append(Row row) {
		rows.add(row);
	}

	@Override
	public CachedDataSet build() {
		try (TraceSpan span = Tracer.create("DataSet", "cacheBuilder")) {
			DataSetCacheMeta meta = DataSetCacheSpiFactory.getSpi().save(rowMeta, rows.iterator(), hint);
			span.addTag("type", spanTag, true);
			span.addTag("size", String.valueOf(meta.getRowCount()), true);
			// The buffer is emptied after saving, so a second build() would save an empty cache.
			rows.clear();
			return new CachedDataSetImpl(meta);
		}
	}
}
