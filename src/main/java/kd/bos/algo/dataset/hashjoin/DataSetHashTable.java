package kd.bos.algo.dataset.hashjoin;

import java.util.Iterator;
import java.util.TreeMap;

import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.util.AlgoUtil;

/**
 * The rows of a dataset by their key field, read at once; the dataset is closed then. Keys compare
 * as the joins compare them (AlgoUtil.compareValue), and a later row replaces an earlier one with
 * the same key.
 */
public class DataSetHashTable implements HashTable {

	private RowMeta rowMeta;
	private TreeMap<Object, Row> rows = new TreeMap<Object, Row>(AlgoUtil::compareValue);

	public DataSetHashTable(AbstractDataSet ds, String keyField) {
		this.rowMeta = ds.getRowMeta();
		int index = rowMeta.checkFieldIndex(keyField);
		Iterator<Row> iter = ds.innerIterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			rows.put(row.get(index), row);
		}
		ds.close();
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public Row get(Object key) {
		return rows.get(key);
	}

	@Override
	public void close() {
		rows.clear();
	}
}
