/*
 * A row-by-row transform for DataSet.map; each array must follow getResultRowMeta's field order.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * Maps each row to the values of one result row of getResultRowMeta().
 */
@SdkPublic
public interface MapFunction {

	Object[] map(Row row);

	RowMeta getResultRowMeta();
}
