package kd.bos.algo.dataset.resolve;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * A pass over a dataset graph; it returns the dataset that stands for the graph afterwards.
 */
public interface Resolver {

	AbstractDataSet resolve(AbstractDataSet dataSet);
}
