/*
 * The streaming form of ReduceGroupFunction. Rows go out through collect() one at a time instead
 * of in a returned list, each row in getResultRowMeta's field order.
 */
package kd.bos.algo;

import java.util.Iterator;

import kd.sdk.annotation.SdkPublic;

/**
 * Reduces the whole input, as one group, handing each result row to the collector.
 */
@SdkPublic
public interface ReduceGroupFunctionWithCollector {

	void reduce(Iterator<Row> rows, Collector collector);

	RowMeta getResultRowMeta();

	interface Collector {
		void collect(Object[] values);
	}
}
