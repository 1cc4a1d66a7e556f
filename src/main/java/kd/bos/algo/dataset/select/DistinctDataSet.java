package kd.bos.algo.dataset.select;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.Row;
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
		Iterator<Row> iter = getInput(0).innerIterator();
		int count = getRowMeta().getFieldCount();
		HashSet<List<Object>> seen = new HashSet<List<Object>>();
		return new InnerRowIterator() {
			private Row next;

			@Override
			public boolean _hasNext() {
				while (next == null && iter.hasNext()) {
					Row row = iter.next();
					List<Object> key = new ArrayList<Object>(count);
					for (int i = 0; i < count; i++) {
						Object v = row.get(i);
						// 1.0 and 1.00 are one value.
						key.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v);
					}
					if (seen.add(key)) {
						next = row;
					}
				}
				return next != null;
			}

			@Override
			public Row _next() {
				if (!_hasNext()) {
					throw new NoSuchElementException();
				}
				Row row = next;
				next = null;
				return row;
			}
		};
	}

	@Override
	public void realClose() {
	}
}
