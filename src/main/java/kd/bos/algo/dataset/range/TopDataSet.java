package kd.bos.algo.dataset.range;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * The first top rows of the input.
 */
public class TopDataSet extends RangeDataSet {

	public TopDataSet(AbstractDataSet ds, int top) {
		super("Top", ds, 0, top);
	}
}
