package kd.bos.algo.dataset.range;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * Skips the first start rows of the input, then gives at most length rows.
 */
public class RangeDataSet extends AbstractDataSet {

	private int start;
	private int length;

	public RangeDataSet(AbstractDataSet ds, int start, int length) {
		this("Range", ds, start, length);
	}

	protected RangeDataSet(String name, AbstractDataSet ds, int start, int length) {
		super(name, ds);
		this.start = start;
		this.length = length;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		Iterator<Row> iter = getInput(0).innerIterator();
		return new InnerRowIterator() {
			private int skipped;
			private int count;

			@Override
			public boolean _hasNext() {
				// The input is not read once length rows are given.
				if (count >= length) {
					return false;
				}
				while (skipped < start && iter.hasNext()) {
					iter.next();
					skipped++;
				}
				return iter.hasNext();
			}

			@Override
			public Row _next() {
				count++;
				return iter.next();
			}
		};
	}

	@Override
	public void realClose() {
	}
}
