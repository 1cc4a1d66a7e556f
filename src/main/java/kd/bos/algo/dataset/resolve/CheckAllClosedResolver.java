package kd.bos.algo.dataset.resolve;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.algo.dataset.AbstractDataSet;

/**
 * Walks a dataset and its inputs and fails naming each one still open.
 */
public class CheckAllClosedResolver implements Resolver {

	@Override
	public AbstractDataSet resolve(AbstractDataSet dataSet) {
		Set<AbstractDataSet> open = new LinkedHashSet<>();
		collect(dataSet, open);
		if (!open.isEmpty()) {
			throw new AlgoException("DataSet not closed: %s", open);
		}
		return dataSet;
	}

	private void collect(AbstractDataSet dataSet, Set<AbstractDataSet> open) {
		if (!dataSet.isClosed() && open.add(dataSet)) {
			for (AbstractDataSet input : dataSet.getInputs()) {
				collect(input, open);
			}
		}
	}
}
