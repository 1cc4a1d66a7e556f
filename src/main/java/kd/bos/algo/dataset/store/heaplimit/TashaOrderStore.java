/*
 * Sorts written rows by the given order items, first in a heap store and, once that store refuses
 * a row, in an external sort merger that then receives all rows. Which of the two holds the data
 * decides how getRowIterator0, size and isCopyable answer, and end-of-input is written to the
 * merger only once, on the first read or size call. The store registers itself with the thread
 * context when built and removes itself in realClose.
 */
package kd.bos.algo.dataset.store.heaplimit;

import com.google.common.collect.Iterators;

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

public class TashaOrderStore extends AbstractStore{
	private static final long serialVersionUID = 5437528116901485019L;

	private final OrderItem[] orderItems;
	private HeapStore heapStore;
	private TashaSortMerger merger;
	private boolean hasMergeEof;
	private boolean closed;
	
	public TashaOrderStore(RowMeta rowMeta,OrderItem[] orderItems) {
		super(rowMeta);
		this.orderItems=orderItems;
		ThreadContext.getCurrent().addStore(this);
		heapStore = HeapStoreFactory.createHeapOrderStore(rowMeta, orderItems);
	}
	
	@Override
	public Iterator<Row> getRowIterator0() {
		// No merger means every row fit in the heap store, which returns its sorted result
		// directly.
		if (merger == null)
			return heapStore.getResultIterator();
		
		try {
			ensureMergeEof();
			return new AutoCloseIterator(this, merger.getIterator());
		} catch (InterruptedException e) {
			throw new AlgoException(e);
		}
	}

	private void ensureMergeEof() {
		if (!hasMergeEof)
		{
			merger.writeEof();
			hasMergeEof = true;
		}
	}
	@Override
	public void write(Iterator<Row> rows) {
		write(rows, -1);
	}

	@Override
	public void write(Iterator<Row> rows, long timeoutEndTS) {
		// Once spilled, all later batches go straight to the merger.
		if (merger!=null)
		{
			merger.writeInput(rows);
			return;
		}
		Row failedRow = heapStore.writeIterator(rows);
		// A non-null result is a row that writeIterator already took from rows but did not store,
		// so it must be put back ahead of the remaining rows.
		if (failedRow!=null)
		{
			// Heap rows, the refused row and the rest are chained in that order, so the merger
			// sees every row once.
			if (heapStore.getRowCount()>0) {
				Iterator<Row> originIter = heapStore.getOriginalIterator();
				rows = Iterators.concat(originIter, Iterators.singletonIterator(failedRow),rows);
				//释放旧的heapstore的占用，直接转入外部排序
				heapStore.close();
			} else 
				rows = Iterators.concat(Iterators.singletonIterator(failedRow),rows);
			writeToMerger(rowMeta, rows, timeoutEndTS);
		}
	}

	private void writeToMerger(RowMeta rowMeta,Iterator<Row> rows, long timeoutEndTS) {
		try {
			merger=new TashaSortMerger(rowMeta,
						new RowOrderComparator(rowMeta,orderItems),
						AlgoConfiguration.SORTMERGE_BUFFER_NUMBER.getInt(),
						AlgoConfiguration.SORTMERGE_BUFFER_SIZE.getInt(),
						timeoutEndTS);
			merger.writeInput(rows);
		} catch (Exception e) {
			throw new AlgoException(e);
		}
	}
	
	@Override
	public void realClose() {
		if (!closed)
		{
			ThreadContext.getCurrent().removeStore(this);
			closed = true;
			if (heapStore!=null)
				heapStore.close();
			if (merger!=null) 
				merger.close();
		}
	}
	@Override
	public boolean isCopyable() {
		// Copying is only offered while rows are still in the heap store.
		return merger == null;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
	@Override
	public void write(Row row) {
		throw new UnsupportedOperationException();
	}
	@Override
	public int size() {
		checkClosed();
		if (merger==null)
			return heapStore.getRowCount();
		else {
			ensureMergeEof();
			return merger.getRowCount();
		}
	}
	@Override
	public boolean isStandalone() {
		return false;
	}
}
