/*
 * Each call to iterator opens every source once and keeps the current row of each in a priority
 * queue ordered by the comparator. next always returns the smallest head and then refills from
 * that head's source. A source leaves the queue when it runs out, and is closed then if
 * closeSources asks for it.
 */
package kd.bos.algo.dataset.store.sort;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

/**
 * Merges sources that are each sorted by the comparator into one sorted sequence (k-way merge).
 */
public class MergeIterable implements Iterable<Row> {

	private final List<Iterable<Row>> sources;
	private final RowOrderComparator comparator;
	private final boolean closeSources;

	/**
	 * With closeSources, each source that is Closeable is closed once its rows are all read.
	 */
	public MergeIterable(List<Iterable<Row>> sources, RowOrderComparator comparator, boolean closeSources) {
		this.sources = sources;
		this.comparator = comparator;
		this.closeSources = closeSources;
	}

	@Override
	public Iterator<Row> iterator() {
		// The capacity is at least 1, since PriorityQueue rejects a capacity of 0 when there are
		// no sources.
		PriorityQueue<Head> heads = new PriorityQueue<>(Math.max(1, sources.size()),
				(h1, h2) -> comparator.compare(h1.row, h2.row));
		for (Iterable<Row> source : sources) {
			Head head = new Head(source);
			// Empty sources never enter the queue, and with closeSources an empty source is closed
			// right away.
			if (head.advance()) {
				heads.add(head);
			}
		}
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return !heads.isEmpty();
			}

			@Override
			public Row next() {
				Head head = heads.poll();
				if (head == null) {
					throw new NoSuchElementException();
				}
				Row row = head.row;
				// E.g. sources [1, 4] and [2, 3]: the heads 1 and 2 give 1 and refill 4; then 2 is
				// given and 3 refills; then come 3 and 4.
				if (head.advance()) {
					heads.add(head);
				}
				return row;
			}
		};
	}

	private class Head {
		private final Iterable<Row> source;
		private final Iterator<Row> iter;
		private Row row;

		Head(Iterable<Row> source) {
			this.source = source;
			this.iter = source.iterator();
		}

		/**
		 * Moves to the next row of the source; false when it has none left.
		 */
		boolean advance() {
			if (iter.hasNext()) {
				row = iter.next();
				return true;
			}
			if (closeSources && source instanceof Closeable) {
				try {
					((Closeable) source).close();
				} catch (IOException e) {
					throw new AlgoException(e);
				}
			}
			return false;
		}
	}
}
