package kd.bos.algo.dataset.reduce;

import com.google.common.collect.Iterators;

import java.util.Iterator;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;

/**
 * The rows the function reduces the whole input to, as one group.
 */
public class ReduceGroupDataSet extends AbstractDataSet {

	private ReduceGroupFunction fun;

	public ReduceGroupDataSet(AbstractDataSet input, ReduceGroupFunction fun) {
		super("ReduceGroup", input);
		this.fun = fun;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return fun.getResultRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		Iterator<Object[]> iter = fun.reduce(getInput(0).innerIterator()).iterator();
		RowMeta meta = getRowMeta();
		return InnerRowIterator.wrapper(Iterators.transform(iter, values -> RowFactory.createRow(meta, values)));
	}

	@Override
	public void realClose() {
	}
}
