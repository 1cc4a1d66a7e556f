package kd.bos.algo.dataset.order;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AutoCloseIterator;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;

/**
 * The first top rows of the input in the order of the items. Below TOPBY_ORDERTOP_THRESHOLD only
 * the best top rows are kept in a heap; otherwise the input is sorted through an order store.
 */
public class TopOrderDataSet extends AbstractDataSet {

	private int top;
	private OrderItem[] orderItems;
	private Store orderStore;

	public TopOrderDataSet(AbstractDataSet ds, int top, String[] exprs) {
		super("TopBy", ds);
		this.top = top;
		this.orderItems = OrderItem.parse(ds.getRowMeta(), exprs);
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		Iterator<Row> input = getInput(0).innerIterator();
		Iterator<Row> rows;
		if (top < AlgoConfiguration.TOPBY_ORDERTOP_THRESHOLD.getInt()) {
			RowOrderComparator comparator = new RowOrderComparator(getRowMeta(), orderItems);
			// The head of the heap is the worst row kept, dropped whenever more than top are held.
			PriorityQueue<Row> heap = new PriorityQueue<>(top + 1, comparator.reversed());
			while (input.hasNext()) {
				heap.add(input.next());
				if (heap.size() > top) {
					heap.poll();
				}
			}
			List<Row> list = new ArrayList<>(heap);
			list.sort(comparator);
			rows = list.iterator();
		} else {
			orderStore = StoreFactory.createOrderStore(getRowMeta(), orderItems);
			orderStore.write(input, timeoutEndTS);
			rows = Iterators.limit(orderStore.getRowIterator(), top);
		}
		return new AutoCloseIterator(() -> autoClose(), rows);
	}

	@Override
	public void realClose() {
		if (orderStore != null) {
			orderStore.close();
		}
	}
}
