package kd.bos.algo.dataset.map;

import com.google.common.collect.Iterators;

import java.util.Iterator;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;

/**
 * One row of the function's result meta for each input row.
 */
public class MapDataSet extends AbstractDataSet {

	private MapFunction fun;

	public MapDataSet(AbstractDataSet input, MapFunction fun) {
		super("Map", input);
		this.fun = fun;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return fun.getResultRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		Iterator<Row> iter = getInput(0).innerIterator();
		RowMeta meta = getRowMeta();
		return InnerRowIterator.wrapper(Iterators.transform(iter, row -> RowFactory.createRow(meta, fun.map(row))));
	}

	@Override
	public void realClose() {
	}
}
