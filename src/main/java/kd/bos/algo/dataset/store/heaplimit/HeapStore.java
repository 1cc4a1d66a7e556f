package kd.bos.algo.dataset.store.heaplimit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;

/**
 * Holds up to HEAPCACHE_MAXROWS_SORT rows in memory and gives them back sorted.
 */
public class HeapStore {

	private final RowOrderComparator comparator;
	private final int maxRows;
	private List<Row> rows = new ArrayList<>();
	private boolean sorted;

	HeapStore(RowOrderComparator comparator) {
		this.comparator = comparator;
		this.maxRows = AlgoConfiguration.HEAPCACHE_MAXROWS_SORT.getInt();
	}

	/**
	 * Takes rows until the input ends or the store is full. Returns the row taken from the input
	 * that did not fit, or null when every row was stored.
	 */
	public Row writeIterator(Iterator<Row> iter) {
		while (iter.hasNext()) {
			Row row = iter.next();
			if (rows.size() >= maxRows) {
				return row;
			}
			rows.add(row);
			sorted = false;
		}
		return null;
	}

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * The rows held, unsorted unless they were read sorted before.
	 */
	public Iterator<Row> getOriginalIterator() {
		return rows.iterator();
	}

	public Iterator<Row> getResultIterator() {
		if (!sorted) {
			rows.sort(comparator);
			sorted = true;
		}
		return rows.iterator();
	}

	/**
	 * Only drops the rows, so an iterator taken before still reads them.
	 */
	public void close() {
		rows = new ArrayList<>(0);
	}
}
