/*
 * Inner sort-merge join over two row iterators. Both inputs are first written into order stores
 * sorted by their order items, then walked in step, advancing the side with the smaller join key.
 * A run of inner rows sharing a key is copied into a merge-join buffer store while it is read.
 * That buffer is replayed for each following outer row with the same key, so duplicate keys on
 * both sides yield every pair. _hasNext positions both sides on a matching pair through move;
 * _next emits that pair with makeFunc and advances the buffer state, so each _next must follow a
 * _hasNext that returned true.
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
 * 양쪽 입력을 정렬한 뒤 같은 키의 내부 행을 버퍼 스토어에 모아 처리하는 Merge Join 구현
 */
public class InnerOptimizeMergeJoinResult extends InnerRowIterator {

	/**
	 * 외부행 Iterator를 설정한다.
	 * 초기화 후에는 정렬된 외부 스토어의 Iterator로 바뀐다.
	 */
	private Iterator<Row> outterIter;
	
	/**
	 * 내부 행 Iterator를 설정. 상기와 마찬가지.
	 */
	private Iterator<Row> innerIter;
	
	/**
	 * 외부행 정렬용 스토어를 설정한다.  관리용. 
	 */
	private Store outterOrderStore;
	
	/**
	 * 내부행 정렬용 스토어를 설정한다. 관리용.
	 */
	private Store innerOrderStore;
	
	/**
	 * 내부행 Meta(열 메타)를 설정 
	 */
	private RowMeta innerRowMeta;
	
	/**
	 * 내부 Join 대상 열 색인을 설정
	 */
	private int[] innerJoinOnColumns;
	/**
	 * Builds each output row from (outer row, inner row); InnerJoinDataSet passes a swapped maker
	 * when its right input is outer.
	 */
	private RowMakeFunc makeFunc;
	
	/**
	 * 외부 Join 대상 열 색인을 설정
	 */
	private int[] outterJoinOnColumns;
	
	/**
	 * 외부 행 Meta(열 메타)를 설정
	 */
	private RowMeta outterRowMeta;
	private String spanTag;
	
	/**
	 * 외부 정렬 규칙전달
	 */
	private OrderItem[] outterOrderItems;
	
	/**
	 * 내부 정렬 규칙전달
	 */
	private OrderItem[] innerOrderItems;
	
	/**
	 * 끝났는지 설정. 
	 */
	private boolean eof;
	/**
	 * Replays the buffered inner run for the current outer row; null while the run is still being
	 * written or when no buffer exists.
	 */
	private Iterator<Row> innerStoreIterator;
	/**
	 * True while the current key's inner rows are still being read from innerIter and appended to
	 * innerStore.
	 */
	private boolean stillWrite;
	private Store innerStore;
	
	// 현재 외부 행과 내부 행의 조인 키가 같은지 여부
	private boolean rowEquals;
	
	// 현재 비교 중인 외부 행과 내부 행
	private Row outterRow;
	private Row innerRow;
	/**
	 * First inner row past the buffered run, kept so the walk resumes from it once the outer key
	 * moves beyond the buffer.
	 */
	private Row lastInnerRow;
	private boolean closed;
	
	public InnerOptimizeMergeJoinResult(Iterator<Row> outterIter, RowMeta outterRowMeta, OrderItem[] outterOrderItems,
			int[] outterJoinOnColumns, Iterator<Row> innerIter, RowMeta innerRowMeta, OrderItem[] innerOrderItems,
			int[] innerJoinOnColumns, RowMakeFunc makeFunc, String spanTag) {
		this(outterIter, outterRowMeta, outterOrderItems, outterJoinOnColumns, innerIter, innerRowMeta, innerOrderItems,
				innerJoinOnColumns, makeFunc, spanTag, -1L);
	}

	public  InnerOptimizeMergeJoinResult(
			Iterator<Row> outterIter, 
			RowMeta outterRowMeta, 
			OrderItem[] outterOrderItems, 
			int[] outterJoinOnColumns, 
			Iterator<Row> innerIter, 
			RowMeta innerRowMeta, 
			OrderItem[] innerOrderItems, 
			int[] innerJoinOnColumns,
			RowMakeFunc makeFunc,
			String spanTag,
			long timeoutEndTS) {
		this.outterIter = outterIter;
		this.innerIter = innerIter;
		this.outterRowMeta = outterRowMeta;
		this.outterOrderItems = outterOrderItems;
		this.outterJoinOnColumns = outterJoinOnColumns;
		this.innerRowMeta = innerRowMeta;
		this.innerOrderItems = innerOrderItems;
		this.innerJoinOnColumns = innerJoinOnColumns;
		this.makeFunc = makeFunc;
		this.spanTag = spanTag;
		// Join columns pair up by position, outer i with inner i; the assert runs only when JVM
		// assertions are enabled.
		assert outterJoinOnColumns.length == innerJoinOnColumns.length;
		this.timeoutEndTS = timeoutEndTS;
		// A failing sort closes the stores already made, since the constructor returns no object.
		try {
			init();
		} catch (RuntimeException e) {
			close();
			throw e;
		}
	}

	private void init() {
		// If either input is empty no pair can exist, so nothing is sorted and no store is
		// created.
		eof = !outterIter.hasNext() || !innerIter.hasNext();
		if( eof ) {
			return;
		}
		
		// The order items must sort by the same join columns, in the same direction as compare, or
		// the step-wise walk skips matches.
		outterOrderStore = StoreFactory.createOrderStore(outterRowMeta, outterOrderItems);
		outterOrderStore.write(outterIter, timeoutEndTS);
		outterIter = outterOrderStore.getRowIterator();
		
		innerOrderStore = StoreFactory.createOrderStore(innerRowMeta, innerOrderItems);
		innerOrderStore.write(innerIter, timeoutEndTS);
		innerIter = innerOrderStore.getRowIterator();
		
		initFirst();
	}


	/**
	 * 초기화에 따라 외부 행이 가리키는 열과 내부 행이 가리키는 열을 동시에 갱신.
	 */
	private void initFirst() {
		if( !outterIter.hasNext() ) {
			eof = true;
			return;
		} else {
			outterRow = outterIter.next();
		}
		if( !innerIter.hasNext() ) {
			eof = true;
			return;
		} else {
			innerRow = innerIter.next();
		}
	}
	
	@Override
	public boolean _hasNext() {
		// Closing as soon as the walk ends releases the sort and buffer stores without waiting for
		// the caller.
		if( eof ) {
			close();
			return false;
		}
		
		move();
		if( !rowEquals ) {
			this.close();
		}
		return rowEquals;
	}

	@Override
	public Row _next() {
		// The pair is built first because mergeEqualRow replaces outterRow and innerRow.
		Row returnRow = makeFunc.make(outterRow, innerRow);
		
		mergeEqualRow();
		
		return returnRow;
	}
	/**
	 * No buffer means this was the first match of a key, so buffering starts. stillWrite means the
	 * key's inner run is still being read. Otherwise the next buffered row is replayed.
	 */
	private void mergeEqualRow() {
		if( innerStore != null ) {
			if( stillWrite ) {
				stillWriteInnerStore();
			} else {
				innerStoreNextRow();
			}
		} else {
			initInnerStore();
		}
	}

	/**
	 * 외부 행과 내부 행의 조인 키가 같아질 때까지 이동한다. 어느 한쪽이 끝나면 rowEquals는 false가 된다.
	 */
	private void move() {
		
		// Example with outer keys [1a,1b] and inner keys [1x,1y,2]: (1a,1x) and (1a,1y) come while
		// [1x,1y] is buffered. Inner 2 ends the run and becomes lastInnerRow. Replay for 1b gives
		// (1b,1x) and (1b,1y). Both outer and buffer then end, and the null outer row stops the
		// loop.
		while( true ) {
			if( innerRow == null || outterRow == null ) {
				eof = true;
				rowEquals = false;
				return;
			}
			
			int compareResult = compare(outterRow, innerRow);
			// Outer key is larger. During a replay the buffer can no longer match, so it is
			// dropped and the walk resumes from lastInnerRow; otherwise inner steps forward.
			if( compareResult > 0 ) {
				rowEquals = false;
	
				if( innerStore != null && innerStoreIterator != null) {
					//外部输行大于子存储行，关闭子存储
					
					closeInnerStore();
					continue;
				} else {
					nextInnerRow();
					continue;
				}
			} else if( compareResult < 0 ) {
				rowEquals = false;
				
				// Outer key is smaller while a buffer exists but is not replaying: the current
				// inner row is set aside and the buffer is replayed against the next outer row.
				if( innerStore != null && innerStoreIterator == null ) {
					//내부 스토어가 있으면 처리 
					
					lessThanZeroHandleInnerStore();
					continue;
				} else {
					nextOutterRow();
				}
			} else {
				break;
			}
			
		}
		
		rowEquals = true;
	}
	private void closeInnerStore() {
		//超过了、关闭全部子存储，用最后一行数据对比 
		innerStore.close();
		innerStoreIterator =null;
		innerStore = null;
		stillWrite = false;
		innerRow = lastInnerRow;
		lastInnerRow = null;
	}
	private void nextInnerRow() {
		if( innerIter.hasNext() ) {
			innerRow = innerIter.next();
		} else {
			innerRow = null;
		}
	}
	private void nextOutterRow() {
		//外部输行小于内部输行，外部输行到更大
		if( outterIter.hasNext() ) {
			outterRow = outterIter.next();
		} else {
			outterRow = null;
		}
	}
	/**
	 * 내부 행값에 따라 외부 행값이 더 작고, 내부 스토어가 있는 경우
	 */
	private void lessThanZeroHandleInnerStore() {
		//小于了，子存储的这一行记下来 
		stillWrite = false;
		lastInnerRow = innerRow;
		if( outterIter.hasNext() ) {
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
	/**
	 * 기존 내부 스토어를 닫고 새 Merge Join 버퍼 스토어를 만든다.
	 */
	private void createInnerStore() {
		if( innerStore != null ) {
			innerStore.close();
		}
		innerStore = StoreFactory.createMergeJoinBufferStore(innerRowMeta);
	}

	/**
	 * One more inner row is read to see whether the run continues. If that row differs, it becomes
	 * lastInnerRow and replay starts with the next outer row. If inner is exhausted, replay starts
	 * with the next outer row. If both sides are exhausted, both rows become null so move ends the
	 * join.
	 */
	private void initInnerStore() {
		//内部记录相等了，需要建立子存储
		createInnerStore();
		innerStore.write(innerRow);
		stillWrite = true;
		
		if( innerIter.hasNext() ) {
			innerRow = innerIter.next();
			int compareResult = compare(outterRow, innerRow);
			if( compareResult == 0 ) {
				innerStore.write(innerRow);
			} else {
				//内部的下一行大于外部行
				lastInnerRow = innerRow;
				stillWrite = false;
				innerStoreIterator = innerStore.getRowIterator();
				innerRow = innerStoreIterator.next();
				nextOutterRow();
			}
		} else if( outterIter.hasNext() ) {
			stillWrite = false;
			innerStoreIterator = innerStore.getRowIterator();
			innerRow = innerStoreIterator.next();
			outterRow = outterIter.next();
		} else {
			outterRow = null;
			innerRow = null;
		}
	}

	private void innerStoreNextRow() {
		if( innerStoreIterator.hasNext() ) {
			innerRow = innerStoreIterator.next();
		} else if( outterIter.hasNext() ) {
			compareOutterRowAndInnerStoreRow(false);
		} else {
			outterRow = null;
			innerRow = lastInnerRow;
		}
	}

	private void stillWriteInnerStore() {
		//stillWrite == true(还在写子存储)
		
		if( innerIter.hasNext() ) {
			innerRow = innerIter.next(); 
			int compareResult = compare(outterRow, innerRow);
			if( compareResult == 0 ) {
				//内部的下一行行继续加到存储
				innerStore.write(innerRow);
			} else {
				//内部的下一行大于外部行
				
				lastInnerRow = innerRow;
				stillWrite = false;
				innerStoreIterator = innerStore.getRowIterator();
				innerRow = innerStoreIterator.next();
				nextOutterRow();
			}
		} else if( outterIter.hasNext() ) {
			compareOutterRowAndInnerStoreRow(true);
		} else {
			outterRow = null;
			innerRow = null;
		}
	}

	/**
	 * Replay restarts with the next outer row. If that row's key differs from the buffered key,
	 * the buffer is dropped and innerRow becomes lastInnerRow, or null when innerIter is already
	 * exhausted (setInnerRowNull).
	 */
	private void compareOutterRowAndInnerStoreRow(boolean setInnerRowNull) {
		//内部已经取完行了，外部还有行
		stillWrite = false;
		innerStoreIterator = innerStore.getRowIterator();
		innerRow = innerStoreIterator.next();
		outterRow = outterIter.next();
		
		int compareResult = compare(outterRow, innerRow);
		if( compareResult != 0 ) {
			//清空子存储 
			
			if( setInnerRowNull ) {
				innerRow = null;
			} else {
				innerRow = lastInnerRow;
			}
			innerStore.close();
			innerStore = null;
			innerStoreIterator = null;
			stillWrite = false;
			lastInnerRow = null;
		}
	}

	/**
	 * The first non-zero column result decides, e.g. outer (3,'a') against inner (3,'b') is
	 * settled by the second column; a positive result means the outer key is larger.
	 */
	private int compare(Row outterRow, Row innerRow) {
		for( int i = 0; i < outterJoinOnColumns.length; ++i) {
			Object o1 = outterRow.get(outterJoinOnColumns[i]);
			Object o2 = innerRow.get(innerJoinOnColumns[i]);
			int r = AlgoUtil.compareValue(o1, o2);
			if( r != 0 )  return r;
		}
		return 0;
	}
	
	@Override
	public void close() {
		if( !closed ) {
			if( innerStore != null ) {
				innerStore.close();
			}
			if( outterOrderStore != null ) {
				outterOrderStore.close();
			}
			if( innerOrderStore != null ) {
				innerOrderStore.close();
			}
			closed = true;
		}
	}
}
