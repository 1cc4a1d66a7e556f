/*
 * A whole-input reducer for DataSet.reduceGroup. It returns every result row at once, each row in
 * getResultRowMeta's field order.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * Reduces the whole input, as one group, to the rows of getResultRowMeta().
 */
@SdkPublic
public interface ReduceGroupFunction {

	List<Object[]> reduce(Iterator<Row> rows);

	RowMeta getResultRowMeta();
}
