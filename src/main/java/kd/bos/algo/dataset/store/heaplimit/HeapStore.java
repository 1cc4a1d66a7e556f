/*
 * Fills an in-memory sorting buffer from an iterator until the row limit is hit, handing the first
 * overflow row back to the caller so it is not lost. Sorted output comes from the inherited sort
 * on read, while getOriginalIterator skips that sort.
 */
package kd.bos.algo.dataset.store.heaplimit;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.store.mm.MemoryBufferStore;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;

/**
 * Holds up to HEAPCACHE_MAXROWS_SORT rows in memory and gives them back sorted.
 */
public class HeapStore extends MemoryBufferStore {

	private static final long serialVersionUID = 3482176534217908162L;

	/**
	 * The limit is read once per store, when it is made.
	 */
	private final int maxRows = AlgoConfiguration.HEAPCACHE_MAXROWS_SORT.getInt();

	HeapStore(RowMeta rowMeta, RowOrderComparator comparator) {
		super(rowMeta, comparator);
	}

	/**
	 * Takes rows until the input ends or the store is full. Returns the row taken from the input
	 * that did not fit, or null when every row was stored.
	 */
	public Row writeIterator(Iterator<Row> iter) {
		while (iter.hasNext()) {
			Row row = iter.next();
			// Example: with maxRows 3 and five input rows, three are stored, the fourth is
			// returned, and the fifth stays unread in iter.
			if (rows.size() >= maxRows) {
				return row;
			}
			write(row);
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
		return getRowIterator();
	}
}
