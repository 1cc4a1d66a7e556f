/*
 * Makes a memory buffer store that sorts its rows with the given comparator when they are read.
 */
package kd.bos.algo.dataset.store.mm;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;

public class MMFactory {

	public static MemoryBufferStore createMemoryBufferStore(RowMeta rowMeta, RowOrderComparator comparator) {
		return new MemoryBufferStore(rowMeta, comparator);
	}
}
