/*
 * Chooses, for each iterator request, how to run an inner join of the two inputs: a sort-merge
 * join (InnerOptimizeMergeJoinResult) or a nested loop against a materialized store
 * (InnerNestJoinResult). A merge hint wins outright. Otherwise the choice depends on which inputs
 * already hold a store, on their sizes, on the nest hint, and on JoinPolicy.shouldNestLoop applied
 * to the side that would be inner. The side passed first is the outer side. Whenever right is
 * outer, makeTargetRowSwapped builds the rows in place of makeTargetRow, so output columns keep
 * left-then-right order.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.JoinHint;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;

/**
 * 내부 JOIN 데이터셋 내부적으로 Merge Join 또는 Nest Loop를 사용하여 성능을 최적화한다.
 */
public class InnerJoinDataSet extends AbstractJoinDataSet {

	/**
	 * Read once from the builder; its merge and nest flags steer the strategy choice below.
	 */
	private JoinHint joinHint;
	
	public InnerJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super("InnerJoin", leftDataSet, rightDataSet, builder);
		this.joinHint = builder.getJoinHint();
	}

	/**
	 * Branch order matters: the merge hint is checked before any store is read, so a hinted merge
	 * streams both inputs through innerIterator and never calls ensureStore.
	 */
	@Override
	protected InnerRowIterator createIterator0() {
		
		checkClosed();
		
		AbstractDataSet leftDataSet = getLeftDataSet();
		AbstractDataSet rightDataSet = getRightDataSet();
		
		
		// 1. MERGE HINT가 있는 경우
		if( joinHint.isUseMerge() ) {
			return new InnerOptimizeMergeJoinResult(
					leftDataSet.innerIterator(), 
					leftDataSet.getRowMeta(), 
					getLeftOrderItems(), 
					getLeftJoinOnColumns(), 
					rightDataSet.innerIterator(), 
					rightDataSet.getRowMeta(), 
					getRightOrderItems(), 
					getRightJoinOnColumns(),
					this::makeTargetRow, getSpanTag(), timeoutEndTS);
		}
		
		// 스토어가 이미 만들어진 경우 
		Store leftStore = leftDataSet.getStore();
		Store rightStore = rightDataSet.getStore();
		
		// Both sides are materialized: the larger store drives the join as outer and the smaller
		// is the nested-loop candidate. On equal sizes left stays outer, e.g. 500 left rows and
		// 500 right rows put left outer.
		if( leftStore != null && rightStore != null ) {
			int leftSize  = leftStore.size();
			int rightSize = rightStore.size();
			// 2. 양쪽 스토어가 모두 있는 경우: 큰 쪽을 외부로 사용
			if( leftSize >= rightSize ) {
				// The nest test looks only at the inner side's meta and size. If it fails, the
				// merge result still sorts both store iterators into its own order stores.
				if( joinHint.isUseNest() || JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightSize) ) {
					return new InnerNestJoinResult(
							leftStore.getRowIterator(), 
							getLeftJoinOnColumns(), 
							rightStore, 
							rightDataSet.getRowMeta(), 
							getRightJoinOnColumns(), 
							this::makeTargetRow);
				}
				return new InnerOptimizeMergeJoinResult(
						leftStore.getRowIterator(), 
						leftDataSet.getRowMeta(), 
						getLeftOrderItems(), 
						getLeftJoinOnColumns(), 
						rightStore.getRowIterator(), 
						rightDataSet.getRowMeta(), 
						getRightOrderItems(), 
						getRightJoinOnColumns(),
						this::makeTargetRow, getSpanTag(), timeoutEndTS);
			} else {
				// Right is the outer side here, so every result below uses makeTargetRowSwapped
				// instead of makeTargetRow.
				if( joinHint.isUseNest() || JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftSize) ) {
					return new InnerNestJoinResult(
							rightStore.getRowIterator(), 
							getRightJoinOnColumns(), 
							leftStore, 
							leftDataSet.getRowMeta(), 
							getLeftJoinOnColumns(), 
							this::makeTargetRowSwapped);
				}
				
				return new InnerOptimizeMergeJoinResult(
						rightStore.getRowIterator(), 
						rightDataSet.getRowMeta(), 
						getRightOrderItems(), 
						getRightJoinOnColumns(), 
						leftStore.getRowIterator(), 
						leftDataSet.getRowMeta(), 
						getLeftOrderItems(), 
						getLeftJoinOnColumns(),
						this::makeTargetRowSwapped, getSpanTag(), timeoutEndTS);
			}
		} else if( leftStore != null ) {
			// 3. 왼쪽(좌)만 스토어가 만들어져 있는 경우 
				
			int leftSize = leftStore.size();
			// Only left is materialized: with a nest hint, or a left store small enough for
			// JoinPolicy, right streams as outer against the left store and is never materialized.
			if( joinHint.isUseNest() || JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftSize) ) {
				return new InnerNestJoinResult(
						rightDataSet.innerIterator(), 
						getRightJoinOnColumns(), 
						leftStore, 
						leftDataSet.getRowMeta(), 
						getLeftJoinOnColumns(), 
						this::makeTargetRowSwapped);
			}
			// Right must be stored to learn its size. The nest hint needs no second check here,
			// because it would already have returned above.
			rightDataSet.ensureStore();
			rightStore = rightDataSet.getStore();
			int rightSize = rightStore.size();
			if( JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightSize) ) {
				return new InnerNestJoinResult(
						leftStore.getRowIterator(), 
						getLeftJoinOnColumns(), 
						rightStore, 
						rightDataSet.getRowMeta(), 
						getRightJoinOnColumns(), 
						this::makeTargetRow);
			}
			// Strict comparison: on equal sizes right becomes outer, unlike the both-stores branch
			// where a tie keeps left outer.
			if( leftSize > rightSize ) {
				return new InnerOptimizeMergeJoinResult(
						leftStore.getRowIterator(), 
						leftDataSet.getRowMeta(), 
						getLeftOrderItems(), 
						getLeftJoinOnColumns(), 
						rightStore.getRowIterator(), 
						rightDataSet.getRowMeta(), 
						getRightOrderItems(), 
						getRightJoinOnColumns(),
						this::makeTargetRow, getSpanTag(), timeoutEndTS);
			}
			
			return new InnerOptimizeMergeJoinResult(
					rightStore.getRowIterator(), 
					rightDataSet.getRowMeta(), 
					getRightOrderItems(), 
					getRightJoinOnColumns(), 
					leftStore.getRowIterator(), 
					leftDataSet.getRowMeta(), 
					getLeftOrderItems(), 
					getLeftJoinOnColumns(),
					this::makeTargetRowSwapped, getSpanTag(), timeoutEndTS);
		}
		
		// Left has no store; right, the first nested-loop candidate with left streaming, is
		// materialized unless it already was.
		if( rightStore == null ) {
			rightDataSet.ensureStore();
			rightStore = rightDataSet.getStore();
		}
		
		int rightSize = rightStore.size();
		
		if( joinHint.isUseNest() || JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightSize) ) {
			return new InnerNestJoinResult(
					leftDataSet.innerIterator(), 
					getLeftJoinOnColumns(), 
					rightStore, 
					rightDataSet.getRowMeta(), 
					getRightJoinOnColumns(), 
					this::makeTargetRow);
		}
		
		// Left is materialized only after the right-side nested loop was rejected; it is then
		// tried as the inner side with right outer.
		leftDataSet.ensureStore();
		leftStore = leftDataSet.getStore();
		
		int leftSize = leftStore.size();
		if( JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftSize) ) {
			return new InnerNestJoinResult(
					rightStore.getRowIterator(), 
					getRightJoinOnColumns(), 
					leftStore, 
					leftDataSet.getRowMeta(), 
					getLeftJoinOnColumns(), 
					this::makeTargetRowSwapped);
		}
		// Same strict rule: equal sizes send right to the outer position.
		if( leftSize > rightSize ) {
			return new InnerOptimizeMergeJoinResult(
					leftStore.getRowIterator(), 
					leftDataSet.getRowMeta(), 
					getLeftOrderItems(), 
					getLeftJoinOnColumns(), 
					rightStore.getRowIterator(), 
					rightDataSet.getRowMeta(), 
					getRightOrderItems(), 
					getRightJoinOnColumns(),
					this::makeTargetRow, getSpanTag(), timeoutEndTS);
		}
		
		return new InnerOptimizeMergeJoinResult(
				rightStore.getRowIterator(), 
				rightDataSet.getRowMeta(), 
				getRightOrderItems(), 
				getRightJoinOnColumns(), 
				leftStore.getRowIterator(), 
				leftDataSet.getRowMeta(), 
				getLeftOrderItems(), 
				getLeftJoinOnColumns(),
				this::makeTargetRowSwapped, getSpanTag(), timeoutEndTS);
	}
}
