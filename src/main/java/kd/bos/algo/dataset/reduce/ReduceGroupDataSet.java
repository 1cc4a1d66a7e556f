package kd.bos.algo.dataset.reduce;

import java.util.Iterator;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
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
		return new InnerRowIterator() {
			@Override
			public boolean _hasNext() {
				return iter.hasNext();
			}

			@Override
			public Row _next() {
				return RowFactory.createRow(meta, iter.next());
			}
		};
	}

	@Override
	public void realClose() {
	}
}
