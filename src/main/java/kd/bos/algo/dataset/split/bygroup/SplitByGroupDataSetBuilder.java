/*
 * Sorts the whole input by the group fields in an order store, then walks the sorted rows. A new
 * memory store is opened whenever the group key changes, so each group's rows are contiguous and
 * each group gets exactly one store. The order store and the input are both closed in finally
 * before the stores are wrapped as datasets.
 */
package kd.bos.algo.dataset.split.bygroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.CopiedDataSet;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.groupby.GroupedDataSet;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;

/**
 * Splits a dataset into one dataset a group, in the order of the group values. The input is read
 * and closed; more groups than SPLIT_BYGROUP_MAXSIZE are refused.
 */
public class SplitByGroupDataSetBuilder {

	private AbstractDataSet ds;
	private String[] groupFields;

	public SplitByGroupDataSetBuilder(AbstractDataSet ds, String[] groupFields) {
		this.ds = ds;
		this.groupFields = groupFields;
	}

	public DataSet[] split() {
		RowMeta meta = ds.getRowMeta();
		OrderItem[] items = OrderItem.parse(meta, groupFields);
		int maxSize = AlgoConfiguration.SPLIT_BYGROUP_MAXSIZE.getInt();
		List<Store> stores = new ArrayList<Store>();
		Store orderStore = StoreFactory.createOrderStore(meta, items);
		try {
			orderStore.write(ds.innerIterator());
			Iterator<Row> iter = orderStore.getRowIterator();
			Object[] key = null;
			while (iter.hasNext()) {
				Row row = iter.next();
				// key is null only on the first row; after that a new group starts when sameGroup
				// finds the row's group values differ from key.
				if (key == null || !GroupedDataSet.sameGroup(key, row, items)) {
					// Checked before adding, so exactly maxSize groups pass and the next new group
					// throws.
					if (stores.size() >= maxSize) {
						throw new AlgoException("Split by group exceeds max size %d", maxSize);
					}
					key = new Object[items.length];
					// The key copies the group values of the group's first row, and the rows after
					// it are compared against them.
					for (int i = 0; i < items.length; i++) {
						key[i] = row.get(items[i].getIndex());
					}
					stores.add(StoreFactory.createDataSetBackStore(meta));
				}
				// The current group is always the last store added.
				stores.get(stores.size() - 1).write(row);
			}
		} finally {
			orderStore.close();
			ds.close();
		}
		DataSet[] result = new DataSet[stores.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new CopiedDataSet(ds.getEnvironment(), meta, stores.get(i));
		}
		return result;
	}
}
