/*
 * Wraps a store and forwards every call to it, except that copy always yields a copy: a store that
 * cannot copy itself is first moved into a new back store.
 */
package kd.bos.algo.dataset.store;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class StoreCopyWrapper implements Store{

	private Store inner;
	
	public StoreCopyWrapper(Store inner) {
		this.inner = inner;
	}
	@Override
	public Iterator<Row> getRowIterator() {
		return inner.getRowIterator();
	}
	@Override
	public void write(Iterator<Row> rows) {
		inner.write(rows);
	}
	@Override
	public void write(Iterator<Row> rows, long timeoutEndTS) {
		inner.write(rows,timeoutEndTS);
	}
	@Override
	public Store copy() {
		// If the inner store can't copy, its rows are written into a fresh back store, the old
		// store is closed and replaced, so later calls act on the new store.
		if (inner.isCopyable())
			return inner.copy();
		else {
			Store newStore = StoreFactory.createDataSetBackStore(inner.getRowMeta());
			newStore.write(inner.getRowIterator());
			inner.close();
			inner = newStore;
			return newStore.copy();
		}
	}
	@Override
	public void close() {
		inner.close();
	}
	@Override
	public RowMeta getRowMeta() {
		return inner.getRowMeta();
	}
	@Override
	public void write(Row row) {
		inner.write(row);
	}
	@Override
	public int size() {
		return inner.size();
	}
	@Override
	public boolean isStandalone() {
		return false;
	}

	@Override
	public boolean isCopyable() {
		return true;
	}
}
