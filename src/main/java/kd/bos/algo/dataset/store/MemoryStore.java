/*
 * Keeps rows in an ArrayList in write order. getRowIterator reads that list directly, so every
 * pass sees the same rows.
 */
package kd.bos.algo.dataset.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Holds its rows in memory, in the order written; every getRowIterator() reads them all again.
 * The back store of datasets and the merge join buffer.
 */
public class MemoryStore extends AbstractStore {

	private static final long serialVersionUID = 2650339357722106618L;

	/**
	 * Rows are held by reference as given to write.
	 */
	protected List<Row> rows = new ArrayList<>();

	public MemoryStore(RowMeta rowMeta) {
		super(rowMeta);
	}

	@Override
	public void write(Iterator<Row> rows) {
		while (rows.hasNext()) {
			// Each row goes through write(Row), so a subclass's override of it sees every row.
			write(rows.next());
		}
	}

	@Override
	public void write(Row row) {
		rows.add(row);
	}

	@Override
	protected Iterator<Row> getRowIterator0() {
		return rows.iterator();
	}

	/**
	 * Only drops the rows, so an iterator taken before still reads them.
	 */
	@Override
	protected void realClose() {
		rows = null;
	}

	@Override
	public int size() {
		// Throws once this instance is closed; otherwise rows would be null after realClose.
		checkClosed();
		return rows.size();
	}

	@Override
	public boolean isStandalone() {
		return true;
	}

	@Override
	public boolean isCopyable() {
		return true;
	}
}
