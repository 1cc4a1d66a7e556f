/*
 * Sorts written rows by the given order items, buffering up to SORTMERGE_BUFFER_SIZE rows in a
 * memory buffer store and switching to an external sort merger when a write brings more. Once the
 * merger exists it receives every later batch, and reads and size call ensureMergeEof so
 * end-of-input is written to it just once. The store registers with the thread context when built
 * and unregisters in realClose, once.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AutoCloseIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.AbstractStore;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;
import kd.bos.algo.dataset.store.sort.TashaSortMerger;
import kd.bos.algo.env.ThreadContext;

public class MMOrderStore extends AbstractStore {
	private static final long serialVersionUID = 5437528116901485019L;

	private final OrderItem[] orderItems;
	private MemoryBufferStore heapStore;
	private TashaSortMerger merger;
	private boolean closed;
	private boolean hasMergeEof;

	/**
	 * Row limit for the memory buffer; heapSize counts the rows buffered so far, across all write
	 * calls.
	 */
	private final int heapMaxRows;
	private int heapSize;

	public MMOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		super(rowMeta);
		this.orderItems = orderItems;
		ThreadContext.getCurrent().addStore(this);
		heapMaxRows = AlgoConfiguration.SORTMERGE_BUFFER_SIZE.getInt();

		heapStore = MMFactory.createMemoryBufferStore(rowMeta, new RowOrderComparator(rowMeta, orderItems));

		refer(this);
	}

	@Override
	public Iterator<Row> getRowIterator0() {
		if (merger == null)
			return heapStore.getRowIterator();

		try {
			ensureMergeEof();
			return new AutoCloseIterator(this, merger.getIterator());
		} catch (InterruptedException e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public void write(Iterator<Row> rows) {
		write(rows, -1);
	}

	@Override
	public void write(Iterator<Row> rows, long timeoutEndTS) {
		if (merger != null) {
			merger.writeInput(rows);
			return;
		}
		// Example: with a limit of 1000 and a first batch of 1500 rows, 1000 are buffered, hasNext
		// is still true, so those 1000 and the last 500 go to the merger; a batch of exactly 1000
		// stays in memory.
		while (heapSize < heapMaxRows && rows.hasNext()) {
			heapStore.write(rows.next());
			heapSize++;
		}
		// The buffered rows go in first and the remaining rows second. writeToMerger reuses the
		// same merger, so both land in one sort.
		if (rows.hasNext()) {
			writeToMerger(rowMeta, heapStore.getRowIterator(), timeoutEndTS);
			heapStore.close();
			writeToMerger(rowMeta, rows, timeoutEndTS);
		}
	}

	@Override
	public void write(Row row) {
		throw new UnsupportedOperationException();
	}

	private void writeToMerger(RowMeta rowMeta, Iterator<Row> rows, long timeoutEndTS) {
		try {
			if (merger == null)
				merger = new TashaSortMerger(rowMeta, orderItems,
						AlgoConfiguration.SORTMERGE_BUFFER_NUMBER.getInt(),
						AlgoConfiguration.SORTMERGE_BUFFER_SIZE.getInt(), timeoutEndTS);
			merger.writeInput(rows);
		} catch (Exception e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public void realClose() {
		if (!closed) {
			ThreadContext.getCurrent().removeStore(this);
			closed = true;
			if (heapStore != null)
				heapStore.close();
			if (merger != null)
				merger.close();
		}
	}

	@Override
	public boolean isCopyable() {
		// Only a store whose rows are all still in memory reports itself copyable.
		return merger == null;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public int size() {
		checkClosed();
		// Before spilling, the count is the rows buffered here, not one asked of the buffer store.
		if (merger == null)
			return heapSize;
		else {
			ensureMergeEof();
			return merger.getRowCount();
		}
	}
	
	@Override
	public boolean isStandalone() {
		return false;
	}

	private void ensureMergeEof() {
		if (!hasMergeEof) {
			merger.writeEof();
			hasMergeEof = true;
		}
	}
}
