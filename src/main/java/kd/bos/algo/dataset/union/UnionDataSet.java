/*
 * A two-input union: the other dataset is wrapped in a one-element array, and UnionDataSetBatch
 * does the field-count check and the row relabelling.
 */
package kd.bos.algo.dataset.union;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.AbstractDataSet;

/**
 * The rows of ds, then those of the other dataset.
 */
public class UnionDataSet extends UnionDataSetBatch {

	public UnionDataSet(AbstractDataSet ds, AbstractDataSet other) {
		super(ds, new DataSet[] { other });
	}
}
