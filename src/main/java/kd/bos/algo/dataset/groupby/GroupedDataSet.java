package kd.bos.algo.dataset.groupby;

import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.util.AlgoUtil;

/**
 * One row a group: the group fields, then the aggregates. Each input row becomes a working row
 * (the group values, then each aggregate's argument); with group fields these are sorted through
 * an order store, so every group comes as one run of rows.
 */
public class GroupedDataSet extends AbstractDataSet {

	private int[] groupIndices;
	private List<Aggregate> aggregates;
	private RowMeta workMeta;
	private OrderItem[] orderItems;
	private Store orderStore;

	GroupedDataSet(AbstractDataSet ds, int[] groupIndices, boolean[] orderByDescs, List<Aggregate> aggregates) {
		super("Groupby", ds);
		this.groupIndices = groupIndices;
		this.aggregates = aggregates;
		int groupCount = groupIndices.length;
		Field[] fields = new Field[groupCount + aggregates.size()];
		orderItems = new OrderItem[groupCount];
		for (int i = 0; i < groupCount; i++) {
			fields[i] = ds.getRowMeta().getField(groupIndices[i]);
			orderItems[i] = new OrderItem(i, orderByDescs != null && orderByDescs[i]);
		}
		for (int j = 0; j < aggregates.size(); j++) {
			fields[groupCount + j] = aggregates.get(j).argField;
			aggregates.get(j).init(groupCount + j);
		}
		workMeta = new RowMeta(fields);
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		Field[] fields = new Field[workMeta.getFieldCount()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = i < groupIndices.length ? workMeta.getField(i) : aggregates.get(i - groupIndices.length).field;
		}
		return new RowMeta(fields);
	}

	private Row toWorkRow(Row row) {
		Object[] values = new Object[workMeta.getFieldCount()];
		for (int i = 0; i < groupIndices.length; i++) {
			values[i] = row.get(groupIndices[i]);
		}
		for (int j = 0; j < aggregates.size(); j++) {
			Aggregate a = aggregates.get(j);
			values[groupIndices.length + j] = a.calc == null ? null : a.calc.execute(row, null);
		}
		return RowFactory.createRow(workMeta, values);
	}

	@Override
	protected InnerRowIterator createIterator() {
		Iterator<Row> iter = Iterators.transform(getInput(0).innerIterator(), this::toWorkRow);
		if (groupIndices.length > 0) {
			orderStore = StoreFactory.createOrderStore(workMeta, orderItems);
			orderStore.write(iter, timeoutEndTS);
			iter = orderStore.getRowIterator();
		}
		Iterator<Row> rows = iter;
		return new InnerRowIterator() {
			private Row next = rows.hasNext() ? rows.next() : null;

			@Override
			public boolean _hasNext() {
				return next != null;
			}

			@Override
			public Row _next() {
				RowMeta meta = getRowMeta();
				Object[] values = new Object[meta.getFieldCount()];
				// The key is copied before the rows move on, as a store may reuse its rows.
				for (int i = 0; i < groupIndices.length; i++) {
					values[i] = next.get(i);
				}
				for (Aggregate a : aggregates) {
					a.reset();
				}
				do {
					for (Aggregate a : aggregates) {
						a.add(next);
					}
					next = rows.hasNext() ? rows.next() : null;
				} while (next != null && sameGroup(values, next, orderItems));
				for (int j = 0; j < aggregates.size(); j++) {
					values[groupIndices.length + j] = aggregates.get(j).result();
				}
				return RowFactory.createRow(meta, values);
			}
		};
	}

	public static boolean sameGroup(Object[] key, Row row, OrderItem[] items) {
		for (int i = 0; i < items.length; i++) {
			if (!AlgoUtil.equal(key[i], row.get(items[i].getIndex()))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void realClose() {
		if (orderStore != null) {
			orderStore.close();
		}
	}
}
