package kd.bos.algo.dataset.reduce;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;

/**
 * The rows the function hands to its collector while it reduces the whole input, as one group.
 */
public class ReduceGroupWithCollectDataSet extends ReduceGroupDataSet {

	public ReduceGroupWithCollectDataSet(AbstractDataSet input, ReduceGroupFunctionWithCollector fun) {
		super(input, new ReduceGroupFunction() {
			@Override
			public List<Object[]> reduce(Iterator<Row> rows) {
				List<Object[]> result = new ArrayList<Object[]>();
				fun.reduce(rows, result::add);
				return result;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return fun.getResultRowMeta();
			}
		});
	}
}
