/*
 * Builds a HeapStore whose comparator orders rows by the given items over that row meta.
 */
package kd.bos.algo.dataset.store.heaplimit;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;

public class HeapStoreFactory {

	public static HeapStore createHeapOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		return new HeapStore(rowMeta, new RowOrderComparator(rowMeta, orderItems));
	}
}
