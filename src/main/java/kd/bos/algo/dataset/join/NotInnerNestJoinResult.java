package kd.bos.algo.dataset.join;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;

/**
 * Nested loop for left, right and full joins: unmatched outer rows come with their match
 * (Outter, Both), and unmatched inner rows after the outer side (Inner, Both).
 */
public class NotInnerNestJoinResult extends InnerNestJoinResult {

	public NotInnerNestJoinResult(Iterator<Row> outer, int[] outerCols, Store inner, RowMeta innerMeta,
			int[] innerCols, RowMakeFunc makeFunc, NotInnerType nit) {
		super(outer, outerCols, inner, innerMeta, innerCols, makeFunc, nit);
	}
}
