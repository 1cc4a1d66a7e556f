/*
 * Sorts lazily: a write only marks the list unsorted, and the first read after it sorts the list
 * in place, so repeated reads without writes sort once.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.MemoryStore;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;

/**
 * An in-memory store whose rows are read back sorted by its comparator.
 */
public class MemoryBufferStore extends MemoryStore {

	private static final long serialVersionUID = -5052364394611519599L;

	private final RowOrderComparator comparator;
	private boolean sorted;

	public MemoryBufferStore(RowMeta rowMeta, RowOrderComparator comparator) {
		super(rowMeta);
		this.comparator = comparator;
	}

	@Override
	public void write(Row row) {
		super.write(row);
		sorted = false;
	}

	@Override
	protected Iterator<Row> getRowIterator0() {
		if (!sorted) {
			// The sort reorders the stored list itself, so later plain reads of rows also see the
			// sorted order.
			rows.sort(comparator);
			sorted = true;
		}
		return super.getRowIterator0();
	}
}
