/*
 * Exposes an in-memory collection of object arrays as a data set, wrapping each array in a row
 * built against one fixed row meta. The constructor charges the collection's cell count (rows
 * times fields) to the shared QuoteCalculator counter, and realClose gives the same amount back,
 * so the two calls pair up to keep that counter balanced.
 */
package kd.bos.algo.dataset.streamsource;

import java.util.Collection;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.store.mm.QuoteCalculator;
import kd.bos.algo.env.Environment;

public class CollectionDataSet extends AbstractDataSet {

	private Collection<Object[]> collection;
	private RowMeta rowMeta;
	
	private long currentCells;
	
	public CollectionDataSet(Environment env, Collection<Object[]> collection, RowMeta rowMeta) {
		super("Iterator",env);
		this.collection = collection;
		this.rowMeta = rowMeta;
		// A null collection skips the charge and leaves currentCells at 0, so realClose then
		// subtracts nothing.
		if(collection != null) {
			currentCells = collection.size() * rowMeta.getFieldCount();
			QuoteCalculator.addAndGetCells(currentCells);
		}
	}

	@Override
	protected InnerRowIterator createIterator() {
		// The collection is dereferenced directly here, so this needs a non-null collection and
		// must run before realClose sets it to null.
		Iterator<Object[]> iterator = collection.iterator();
		return new InnerRowIterator() {
			@Override
			public boolean _hasNext() {
				return iterator.hasNext();
			}

			@Override
			public Row _next() {
				return RowFactory.createRow(rowMeta, iterator.next());
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public void realClose() {
		this.collection = null;
		QuoteCalculator.addAndGetCells(-currentCells);
	}
}
