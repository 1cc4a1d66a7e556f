/*
 * Concatenates the rows of several datasets into one stream. The static inputs helper checks field
 * counts and builds the input list before the AbstractDataSet constructor receives it, and
 * inputCount then records how many inputs the iterator walks. createIterator takes every input
 * iterator up front. The returned iterator moves to the next input only when the current one is
 * exhausted. Rows from later inputs are copied by position into rows under the first input's meta.
 */
package kd.bos.algo.dataset.union;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;

/**
 * The rows of the first input, then those of each other input in turn. The inputs must have as
 * many fields as the first; the fields are named and typed by the first.
 */
public class UnionDataSetBatch extends AbstractDataSet {

	private int inputCount;

	public UnionDataSetBatch(AbstractDataSet ds, DataSet[] dataSets) {
		super("Union", ds.getEnvironment(), inputs(ds, dataSets));
		// Counts ds plus every entry of dataSets, and the iterator reads inputs 0 to inputCount -
		// 1 by this number.
		this.inputCount = dataSets.length + 1;
	}

	/**
	 * Checks the field counts before anything is linked, so a refused union leaves the inputs as
	 * they were.
	 */
	private static List<AbstractDataSet> inputs(AbstractDataSet ds, DataSet[] dataSets) {
		List<AbstractDataSet> inputs = new ArrayList<AbstractDataSet>();
		inputs.add(ds);
		int fieldCount = ds.getRowMeta().getFieldCount();
		for (DataSet dataSet : dataSets) {
			if (dataSet.getRowMeta().getFieldCount() != fieldCount) {
				throw new AlgoException("Union needs the same field count: %s and %s", ds, dataSet);
			}
			// Each entry must be an AbstractDataSet, or this cast throws ClassCastException.
			inputs.add((AbstractDataSet) dataSet);
		}
		return inputs;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		// Every input's iterator is taken here, on the caller's thread, not where the rows are read.
		List<Iterator<Row>> iters = new ArrayList<Iterator<Row>>();
		for (int i = 0; i < inputCount; i++) {
			iters.add(getInput(i).innerIterator());
		}
		return new InnerRowIterator() {
			private int index = 0;
			private Iterator<Row> iter = iters.get(0);

			@Override
			public boolean _hasNext() {
				// Skips empty inputs: with inputs of 0, 0 and 3 rows, the first call moves index
				// to 2. The index + 1 bound stops at the last input, so iters.get never goes out
				// of range.
				while (!iter.hasNext() && index + 1 < inputCount) {
					iter = iters.get(++index);
				}
				return iter.hasNext();
			}

			@Override
			public Row _next() {
				Row row = iter.next();
				// Rows of the first input already carry the target meta, which createTargetRowMeta
				// takes from input 0, so they pass through uncopied.
				if (index == 0) {
					return row;
				}
				// Rows of the other inputs take the first input's meta.
				RowMeta meta = getRowMeta();
				Object[] values = new Object[meta.getFieldCount()];
				// Values are taken by position only, so field names and types of the later inputs
				// play no part.
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(i);
				}
				return RowFactory.createRow(meta, values);
			}
		};
	}

	@Override
	public void realClose() {
	}
}
