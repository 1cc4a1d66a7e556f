/*
 * Merge-joins two inputs for a non-inner join. init sorts each non-empty side into an order store
 * by its order items. _hasNext and _next then walk the two sorted heads, outterRow and innerRow,
 * comparing join keys column by column. Rows found on one side only are emitted with null for the
 * other side, or skipped, as nit dictates. When an outer row matches, the run of inner rows with
 * that key is copied into a merge-join buffer store and replayed for each following outer row with
 * the same key. Meanwhile lastInnerRow holds the first inner row past the run.
 */
package kd.bos.algo.dataset.join;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.util.AlgoUtil;

/**
 * 优化后的非内连接的Merge Join，写Store分为两种情况
 * (这里对外表和内表没有要求)
 * 情况一：如果joinKey不重复，那么正常比较。
 * 情况二：如果存在joinKey重复，那么将重复数据存入Store，同时也将这组joinKey的第一个数据返回。然后读Store,
 * 	直到读完所有值(包括重复与不重复)才继续进行正常比较.这里的重复以内表为基准
 */
public class NotInnerOptimizeMergeJoinResult extends InnerRowIterator {
	
	private Store outterOrderStore;
	
	private Store innerOrderStore;

	private Iterator<Row> outterIter;

	private Iterator<Row> innerIter;

	private RowMeta innerRowMeta;

	private int[] innerJoinOnColumns;

	private RowMakeFunc makeFunc;

	private int[] outterJoinOnColumns;

	private RowMeta outterRowMeta;

	private NotInnerType nit;

	private OrderItem[] outterOrderItems;

	private OrderItem[] innerOrderItems;

	private boolean eof;
	
	//内表joinKey重复时用于缓存重复数据
	private Iterator<Row> innerStoreIterator;
	
	private boolean stillWrite;
	
	private Store innerStore;
	
	private Row outterRow;
	
	private Row innerRow;
	
	//记录最后一个innerRow,通过比较outterRow和innerRow判断之后取出哪个值
	private Row lastInnerRow;
	
	private boolean closed;
	
	public NotInnerOptimizeMergeJoinResult(Iterator<Row> outterIter, RowMeta outterRowMeta,
			OrderItem[] outterOrderItems, int[] outterJoinOnColumns, 
			Iterator<Row> innerIter, RowMeta innerRowMeta,
			OrderItem[] innerOrderItems, int[] innerJoinOnColumns,
			RowMakeFunc makeFunc, NotInnerType nit, String spanTag) {
		this(outterIter, outterRowMeta, outterOrderItems, outterJoinOnColumns, innerIter, 
				innerRowMeta, innerOrderItems, innerJoinOnColumns, makeFunc, nit, spanTag, -1L);
	}
	
	public NotInnerOptimizeMergeJoinResult(Iterator<Row> outterIter, RowMeta outterRowMeta,
			OrderItem[] outterOrderItems, int[] outterJoinOnColumns, 
			Iterator<Row> innerIter, RowMeta innerRowMeta,
			OrderItem[] innerOrderItems, int[] innerJoinOnColumns,
			RowMakeFunc makeFunc, NotInnerType nit, String spanTag, long timeoutEndTS) {
		this.outterIter = outterIter;
		this.outterRowMeta = outterRowMeta;
		this.outterOrderItems = outterOrderItems;
		this.outterJoinOnColumns = outterJoinOnColumns;

		this.innerIter = innerIter;
		this.innerRowMeta = innerRowMeta;
		this.innerOrderItems = innerOrderItems;
		this.innerJoinOnColumns = innerJoinOnColumns;

		this.makeFunc = makeFunc;
		this.nit = nit;
		
		this.timeoutEndTS = timeoutEndTS;

		// compare pairs each outer key column by index with an inner key column, so both arrays
		// must have the same length.
		assert (outterJoinOnColumns.length == innerJoinOnColumns.length);
		// A failing sort closes the stores already made, since the constructor returns no object.
		try {
			init();
		} catch (RuntimeException e) {
			close();
			throw e;
		}
	}
	
	@Override
	public boolean _hasNext() {
		if (eof) {
			return false;
		}
		
		// For Outter, inner rows left after the outer side ends have no partner worth keeping, so
		// iteration stops. Inner works the same with the sides swapped. Both runs until both heads
		// are null, then releases the stores.
		if(outterRow == null && NotInnerType.Outter == nit){
			return false;
		}
		
		if(innerRow == null && NotInnerType.Inner == nit){
			return false;
		}
		if(outterRow == null && innerRow == null) {
			close();
			return false;
		}
		
		return true;
	}

	/**
	 * Example with outer keys 1,1,2, inner keys 1,1,3 and nit Outter. (1a,1x) starts a buffer
	 * holding 1x, and (1a,1y) adds 1y. Key 3 then ends the run: lastInnerRow becomes 3, the outer
	 * side moves to 1b and the buffer replays, giving (1b,1x) and (1b,1y). Outer row 2 does not
	 * match the buffer, so the buffer is dropped and innerRow becomes 3. Since 2 < 3 the result is
	 * (2,null), and the outer side ending stops iteration.
	 */
	@Override
	public Row _next() {
		while(true) {
			if(outterRow == null) {
				// Any rows left in a replay are duplicates already paired, so dropping the buffer
				// restores the real next inner row before inner-only rows are emitted.
				if(innerStore != null && innerStoreIterator != null){
					closeInnerStore();
				}
				Row returnRow = makeFunc.make(null, innerRow);
				nextInnerRow();
				return returnRow;
			}
			
			if(innerRow == null) {
				Row returnRow = makeFunc.make(outterRow, null);
				nextOutterRow();
				return returnRow;
			}
			
			int compareResult = compare(outterRow, innerRow);
			if(compareResult > 0) {
				// The outer side has moved past the buffered key, so the buffer is discarded and
				// the loop compares again against the restored next inner row.
				if(innerStore != null && innerStoreIterator != null){
					closeInnerStore();
					continue;
				} else {
					if(NotInnerType.Outter == nit) {
						nextInnerRow();
						continue;
					}else {
						Row returnRow = makeFunc.make(null, innerRow);
						nextInnerRow();
						return returnRow;
					}
				}
			}else if(compareResult < 0) {
				if(innerStore != null && innerStoreIterator == null){
					lessThanZeroHandleInnerStore();
					continue;
				} else {
					if(NotInnerType.Inner == nit) {
						nextOutterRow();
						continue;
					}else {
						Row returnRow = makeFunc.make(outterRow,null);
						nextOutterRow();
						return returnRow;
					}
				}
			}else {
				Row returnRow = makeFunc.make(outterRow, innerRow);
				// On a match the inner side advances in one of three ways: it keeps copying the
				// run from the input, continues the replay, or starts a new buffer on a key's
				// first match.
				if(innerStore != null) {
					if(stillWrite) {
						stillWriteInnerStore();
					}else {
						innerStoreNextRow();
					}
				}else {
					initInnerStore();
				}
				return returnRow;
			}
		}
	}

	
	/**
	 * Ends a buffered run and puts back, as innerRow, the first inner row that followed it.
	 */
	private void closeInnerStore() {
		innerStore.close();
		innerStoreIterator = null;
		innerStore = null;
		stillWrite = false;
		innerRow = lastInnerRow;
		lastInnerRow = null;
	}
	
	private void nextInnerRow() {
		if(innerIter.hasNext()) {
			innerRow = innerIter.next();
		}else {
			innerRow = null;
		}
	}
	
	private void nextOutterRow() {
		if(outterIter.hasNext()) {
			outterRow = outterIter.next();
		}else {
			outterRow = null;
		}
	}
	
	/**
	 * Keeps the current inner row as lastInnerRow and replays the buffer against the next outer
	 * row. With no outer rows left, the buffer is dropped and outterRow becomes null, so _next
	 * emits inner rows next.
	 */
	private void lessThanZeroHandleInnerStore() {
		stillWrite = false;
		lastInnerRow = innerRow;
		if(outterIter.hasNext()) {
			outterRow = outterIter.next();
			innerStoreIterator = innerStore.getRowIterator();
			innerRow = innerStoreIterator.next();
		} else {
			outterRow = null;
			innerStore.close();
			innerStore = null;
			innerStoreIterator = null;
			stillWrite = false;
		}
	}
	
	private void createInnerStore() {
		if(innerStore != null) {
			innerStore.close();
		}
		innerStore = StoreFactory.createMergeJoinBufferStore(innerRowMeta);
	}
	
	/**
	 * Starts a buffer with the matching inner row and reads one more inner row. An equal key stays
	 * in the writing phase; a different one becomes lastInnerRow, and the outer side advances to
	 * replay the buffer.
	 */
	private void initInnerStore() {
		createInnerStore();
		innerStore.write(innerRow);
		stillWrite = true;
		if(innerIter.hasNext()) {
			innerRow = innerIter.next();
			int compareResult = compare(outterRow, innerRow);
			if(compareResult == 0) {
				innerStore.write(innerRow);
			}else {
				lastInnerRow = innerRow;
				stillWrite = false;
				innerStoreIterator = innerStore.getRowIterator();
				innerRow = innerStoreIterator.next();
				nextOutterRow();
			}
		} else {
			// The inner input is used up, so the buffer is replayed only if the next outer row
			// shares its key; otherwise innerRow stays null because no real inner row remains.
			if(outterIter.hasNext()) {
				stillWrite = false;
				innerStoreIterator = innerStore.getRowIterator();
				innerRow = innerStoreIterator.next();
				outterRow = outterIter.next();
				int compareResult = compare(outterRow, innerRow);
				if(compareResult != 0) {
					closeInnerStore();
					innerRow = null;
				}
			} else {
				outterRow = null;
				innerRow = null;
			}
		}
	}
	
	/**
	 * When a replay ends, the next outer row is checked against the buffer. On a mismatch innerRow
	 * falls back to lastInnerRow, which still holds an unread inner row.
	 */
	private void innerStoreNextRow() {
		if(innerStoreIterator.hasNext()) {
			innerRow = innerStoreIterator.next();
		} else {
			if(outterIter.hasNext()){
				compareOutterRowAndInnerStoreRow(false);
			}else {
				outterRow = null;
				innerRow = lastInnerRow;
			}
		}
	}
	
	private void  stillWriteInnerStore() {
		if(innerIter.hasNext()) {
			innerRow = innerIter.next();
			int compareResult = compare(outterRow, innerRow);
			if(compareResult == 0) {
				innerStore.write(innerRow);
			}else {
				lastInnerRow = innerRow;
				stillWrite = false;
				innerStoreIterator = innerStore.getRowIterator();
				innerRow = innerStoreIterator.next();
				nextOutterRow();
			}
		}else {
			if(outterIter.hasNext()) {
				// Passing true leaves innerRow null on a mismatch, since the inner input has no
				// rows left after the run.
				compareOutterRowAndInnerStoreRow(true);
			}else {
				outterRow = null;
				innerRow = null;
			}
		}
	}
	
	private void compareOutterRowAndInnerStoreRow(boolean setInnerRowNull) {
		stillWrite = false;
		innerStoreIterator = innerStore.getRowIterator();
		innerRow = innerStoreIterator.next();
		outterRow = outterIter.next();
		int compareResult = compare(outterRow, innerRow);
		if(compareResult !=  0) {
			if(setInnerRowNull) {
				innerRow = null;
			}else {
				innerRow = lastInnerRow;
			}
			innerStore.close();
			innerStore = null;
			innerStoreIterator = null;
			stillWrite = false;
			lastInnerRow = null;
		}
	}
	

	private void init() {
		boolean outterIsEmpty = !outterIter.hasNext();
		boolean innerIsEmpty = !innerIter.hasNext();
		if (outterIsEmpty && innerIsEmpty) {
			eof = true;
			return;
		}

		// An empty side is never sorted. An empty outer side yields nothing for Outter, and an
		// empty inner side yields nothing for Inner.
		if (outterIsEmpty) {
			if(NotInnerType.Outter == nit) {
				eof = true;
				initFirst();
				return;
			}
			initInner();
			initFirst();
			return;
		}

		if (innerIsEmpty) {
			if(NotInnerType.Inner == nit) {
				eof = true;
				initFirst();
				return;
			}
			initOutter();
			initFirst();
			return;
		}

		initOutter();
		initInner();
		initFirst();
	}
	
	private void initOutter() {
		outterOrderStore = StoreFactory.createOrderStore(outterRowMeta, outterOrderItems);
		outterOrderStore.write(outterIter, timeoutEndTS);
		outterIter = outterOrderStore.getRowIterator();
	}
	
	private void initInner() {
		innerOrderStore = StoreFactory.createOrderStore(innerRowMeta, innerOrderItems);
		innerOrderStore.write(innerIter, timeoutEndTS);
		innerIter = innerOrderStore.getRowIterator();
	}
	
	private void initFirst() {
		if (outterIter.hasNext()) {
			outterRow = outterIter.next();
		}
		if (innerIter.hasNext()) {
			innerRow = innerIter.next();
		}
	}
	
	/**
	 * The first unequal key column decides the sign; 0 comes back only when every key column
	 * compares equal under AlgoUtil.compareValue.
	 */
	private int compare(Row outterRow, Row innerRow) {
		for (int i = 0; i < outterJoinOnColumns.length; ++i) {
			Object o1 = outterRow.get(outterJoinOnColumns[i]);
			Object o2 = innerRow.get(innerJoinOnColumns[i]);
			int r = AlgoUtil.compareValue(o1, o2);
			if (r != 0) {
				return r;
			}
		}
		return 0;
	}

	@Override
	public void close() {
		// The closed flag makes repeated calls, from _hasNext, the constructor's failure path or
		// callers, do nothing.
		if(!closed) {
			if(innerStore != null) {
				innerStore.close();
			}
			
			if(outterOrderStore != null) {
				outterOrderStore.close();
			}
			
			if(innerOrderStore != null) {
				innerOrderStore.close();
			}
			closed = true;
		}
		
	}

}//class
