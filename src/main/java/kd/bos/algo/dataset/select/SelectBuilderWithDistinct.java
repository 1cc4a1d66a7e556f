/*
 * Runs SelectBuilder.build on the expressions first, then wraps that result in a DistinctDataSet.
 */
package kd.bos.algo.dataset.select;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * Builds a select that keeps each distinct target row once.
 */
public class SelectBuilderWithDistinct {

	public static DistinctDataSet build(AbstractDataSet ds, String... exprs) {
		return new DistinctDataSet(SelectBuilder.build(ds, exprs));
	}
}
