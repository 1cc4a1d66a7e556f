/*
 * Shares one set of rows among a store and its copies through a single AtomicInteger held by the
 * owner. copy() clones the store and registers both as holders. close() on each decrements the
 * counter, and the owner's realClose runs once, when the counter reaches zero. A store never
 * copied has no counter and releases its rows on its first close.
 */
package kd.bos.algo.dataset.store;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * The base of the stores. A store and its copies share one set of rows; each holder closes its own
 * instance once, and the rows are released (realClose) when the last holder closes.
 */
public abstract class AbstractStore implements Store, Serializable, Cloneable {

	private static final long serialVersionUID = -3407372254513436562L;

	protected RowMeta rowMeta;

	/** The store whose rows this one holds: itself, or the source of a copy. */
	private AbstractStore owner = this;
	/** The holders of the owner's rows; null while this store is their only holder. */
	private AtomicInteger holders;
	private boolean closed;

	protected AbstractStore(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	protected abstract Iterator<Row> getRowIterator0();

	protected abstract void realClose();

	@Override
	public Iterator<Row> getRowIterator() {
		checkClosed();
		return getRowIterator0();
	}

	/**
	 * This store becomes one more holder of the rows of store (itself included): the rows are
	 * released, by store's realClose(), when the last of their holders closes.
	 */
	protected void refer(Store store) {
		// Called on the source with itself, then on the clone with the owner, so the shared
		// counter stands at 2 after the first copy.
		owner = (AbstractStore) store;
		if (owner.holders == null) {
			owner.holders = new AtomicInteger();
		}
		holders = owner.holders;
		holders.incrementAndGet();
	}

	/**
	 * A copyable store gives a new instance that reads the same rows and is closed on its own;
	 * any other store gives itself.
	 */
	@Override
	public Store copy() {
		checkClosed();
		if (!isCopyable()) {
			return this;
		}
		// Only the first copy makes the source count itself; e.g. the source plus one copy give 2,
		// and a second copy raises it to 3.
		if (holders == null) {
			refer(this);
		}
		try {
			AbstractStore copy = (AbstractStore) clone();
			// refer points the clone at the owner and adds it to the owner's counter.
			copy.refer(owner);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public void close() {
		// A second close of the same instance returns early, so one holder never decrements the
		// count twice.
		if (closed) {
			return;
		}
		closed = true;
		if (holders == null || holders.decrementAndGet() == 0) {
			owner.realClose();
		}
	}

	public void checkClosed() {
		if (closed) {
			throw new AlgoException("Store has been closed.");
		}
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
