/*
 * The buffer is filled by addRow until full, sorted once by doSort, read through iterator, then
 * emptied by reset for reuse. doSort must run before reading, since addRow keeps write order.
 */
package kd.bos.algo.dataset.store.sort;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * One buffer of the sort merger: takes up to maxRows rows, sorts them and gives them back.
 */
public class TashaSortBuffer implements Iterable<Row>, Closeable {

	private final RowOrderComparator comparator;
	private final int maxRows;
	private List<Row> rows = new ArrayList<>();

	public TashaSortBuffer(RowMeta rowMeta, RowOrderComparator comparator, int maxRows) {
		this.comparator = comparator;
		this.maxRows = maxRows;
	}

	/**
	 * False when the buffer is full; the row is then not taken.
	 */
	public boolean addRow(Row row) {
		// A rejected row stays with the caller, who must keep it for the next fill.
		if (rows.size() >= maxRows) {
			return false;
		}
		rows.add(row);
		return true;
	}

	/**
	 * Sorts the list in place with the comparator, so iterator gives sorted rows only after this.
	 */
	public void doSort() {
		rows.sort(comparator);
	}

	/**
	 * Empties the buffer for the next rows.
	 */
	public void reset() {
		rows.clear();
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	/**
	 * Only drops the rows, so an iterator taken before still reads them.
	 */
	@Override
	public void close() {
		rows = new ArrayList<>(0);
	}
}
