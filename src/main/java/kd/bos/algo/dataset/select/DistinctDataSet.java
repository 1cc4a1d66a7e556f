package kd.bos.algo.dataset.select;

import com.google.common.collect.Iterators;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * Keeps the first of the input rows that hold the same values in every field, in input order.
 */
public class DistinctDataSet extends AbstractDataSet {

	public DistinctDataSet(AbstractDataSet input) {
		super("Distinct", input);
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		InnerRowIterator iter = getInput(0).innerIterator();
		int count = getRowMeta().getFieldCount();
		HashSet<List<Object>> seen = new HashSet<List<Object>>();
		return InnerRowIterator.wrapper(Iterators.filter(iter, row -> {
			List<Object> key = new ArrayList<Object>(count);
			for (int i = 0; i < count; i++) {
				Object v = row.get(i);
				// 1.0 and 1.00 are one value.
				key.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v);
			}
			return seen.add(key);
		}));
	}

	@Override
	public void realClose() {
	}
}
