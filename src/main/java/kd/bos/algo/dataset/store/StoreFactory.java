/*
 * Picks the store class for each use. Dataset back stores and merge-join buffers are memory
 * stores, and ordering uses an MMOrderStore or a TashaOrderStore, as MM_ENABLE says.
 */
package kd.bos.algo.dataset.store;

import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.heaplimit.TashaOrderStore;
import kd.bos.algo.dataset.store.mm.MMOrderStore;

public class StoreFactory {

	/**
	 * The store a dataset keeps its rows in when they are read more than once.
	 */
	public static Store createDataSetBackStore(RowMeta rowMeta) {
		return new MemoryStore(rowMeta);
	}

	/**
	 * Gives the written rows back sorted by the order items.
	 */
	public static Store createOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		if (AlgoConfiguration.MM_ENABLE.getBoolean()) {
			return new MMOrderStore(rowMeta, orderItems);
		}
		return new TashaOrderStore(rowMeta, orderItems);
	}

	/**
	 * Merge-join buffers are plain memory stores, so their rows come back in write order.
	 */
	public static Store createMergeJoinBufferStore(RowMeta rowMeta) {
		return new MemoryStore(rowMeta);
	}
}
