package kd.bos.algo.dataset.order;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AutoCloseIterator;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;

/**
 * The input sorted by "field [asc|desc]" items through an order store, which spills to files when
 * the rows do not fit in memory.
 */
public class OrderDataSet extends AbstractDataSet {

	private OrderItem[] orderItems;
	private Store orderStore;

	public OrderDataSet(AbstractDataSet ds, String[] exprs) {
		super("OrderBy", ds);
		this.orderItems = OrderItem.parse(ds.getRowMeta(), exprs);
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	/**
	 * Sorts the whole input within this dataset's deadline.
	 */
	@Override
	protected InnerRowIterator createIterator() {
		orderStore = StoreFactory.createOrderStore(getRowMeta(), orderItems);
		orderStore.write(getInput(0).innerIterator(), timeoutEndTS);
		return new AutoCloseIterator(() -> autoClose(), orderStore.getRowIterator());
	}

	@Override
	public void realClose() {
		if (orderStore != null) {
			orderStore.close();
		}
	}
}
