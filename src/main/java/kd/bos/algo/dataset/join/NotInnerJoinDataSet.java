/*
 * Builds the row iterator for LEFT, RIGHT and FULL joins by choosing between a sort-merge result
 * and a nested-loop result, and by deciding which input drives as the outer side. createIterator0
 * first honours a merge hint. It then checks which inputs already have a Store and materialises
 * the other side with ensureStore only when needed. Store sizes and JoinPolicy.shouldNestLoop then
 * pick the shape. Whenever the right input is passed as outer, the swapped row maker and
 * getNotInnerType(true) go with it, so output columns and the kept unmatched rows still follow the
 * join type.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;

public class NotInnerJoinDataSet extends AbstractJoinDataSet {
	
	private JoinType joinType;
	
	private JoinHint joinHint;
	
	/**
	 * Read once when the instance is built. It matters only when both inputs already have stores
	 * and the left one is smaller: there, true skips the nest-hint and size checks and takes the
	 * swapped merge result.
	 */
	private boolean enableOpt = AlgoConfiguration.JOIN_OPT_ENABLE.getBoolean();
	
	public NotInnerJoinDataSet(AbstractDataSet leftDataSet,
			AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super(builder.getJoinType().getName(), leftDataSet, rightDataSet, builder);
		this.joinType = builder.getJoinType();
		this.joinHint = builder.getJoinHint();
	}
	
	/**
	 * 非内连接类型判断
	 */
	private NotInnerType getNotInnerType(boolean rightOuter) {
		// rightOuter is true when the right data set is passed as the outer, driving side. The result
		// says whose unmatched rows survive: Outter keeps unmatched outer rows, Inner keeps unmatched
		// inner ones. For example, a RIGHT join with the right side driving keeps outer rows, and
		// with the left side driving it keeps inner rows.
		if(JoinType.FULL == joinType) {
			return NotInnerType.Both;
		}
		// Java binds && tighter than ||, so a LEFT join gives Outter when the left side drives and
		// Inner when the right side drives.
		if(JoinType.RIGHT == joinType && rightOuter || JoinType.RIGHT != joinType && !rightOuter) {
			return NotInnerType.Outter;
		} 
		return NotInnerType.Inner;
	}
	
	@Override
	protected InnerRowIterator createIterator0() {
		checkClosed();
		
		AbstractDataSet leftDataSet = getLeftDataSet();
		AbstractDataSet rightDataSet = getRightDataSet();
		
		// A merge hint wins over everything else: both inputs stream through innerIterator with
		// the left side as outer, and no store is built or sized.
		if(joinHint.isUseMerge()) {//if 1
			return new NotInnerOptimizeMergeJoinResult(leftDataSet.innerIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), 
					getLeftJoinOnColumns(), rightDataSet.innerIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(),
					this::makeTargetRow, getNotInnerType(false), getSpanTag(), timeoutEndTS);
		}
		
		Store leftStore = leftDataSet.getStore();
		Store rightStore = rightDataSet.getStore();
		if(leftStore == null || rightStore == null) {//if 3
			// Only the left side is stored here, so it is tried as the nested-loop probe table
			// first, which lets the right input stream without being materialised.
			if(leftStore != null) {//if 3.1
				int leftStoreSize = leftStore.size();
				if(JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftStoreSize)) {//if 3.1.1
					// This is the swapped form, with the right side streaming as outer against the
					// left store. makeTargetRowSwapped always goes with getNotInnerType(true), and
					// every swapped construction below must keep that pairing.
					return new NotInnerNestJoinResult(rightDataSet.innerIterator(), getRightJoinOnColumns(), 
							leftStore, leftDataSet.getRowMeta(), getLeftJoinOnColumns(), this::makeTargetRowSwapped, getNotInnerType(true));
				}//if 3.1.1
				// From here both sizes are needed, so the right input is materialised and later
				// code reads it back through its store iterator.
				rightDataSet.ensureStore();
				rightStore = rightDataSet.getStore();
				int rightStoreSize = rightStore.size();
				if(JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightStoreSize)) {//if 3.1.2
					return new NotInnerNestJoinResult(leftStore.getRowIterator(), getLeftJoinOnColumns(), 
							rightStore, rightDataSet.getRowMeta(), getRightJoinOnColumns(), this::makeTargetRow, getNotInnerType(false));
				}//if 3.1.2
				// With a nest hint the larger store drives and the smaller one is probed; on equal
				// sizes the right side drives.
				if(joinHint.isUseNest()) {//if 3.1.3
					if(leftStoreSize > rightStoreSize) {//if 3.1.3.1
						return new NotInnerNestJoinResult(leftStore.getRowIterator(), getLeftJoinOnColumns(), 
								rightStore, rightDataSet.getRowMeta(), getRightJoinOnColumns(), this::makeTargetRow, getNotInnerType(false));
					}//if 3.1.3.1
					return new NotInnerNestJoinResult(rightDataSet.innerIterator(), getRightJoinOnColumns(), 
							leftStore, leftDataSet.getRowMeta(), getLeftJoinOnColumns(), this::makeTargetRowSwapped, getNotInnerType(true));
				}//if 3.1.3
				// Otherwise a merge join, again with the larger side as outer: sizes 500 and 200
				// keep the left as outer, while 200 and 500 swap it.
				if(leftStoreSize > rightStoreSize) {//if 3.1.4
					return new NotInnerOptimizeMergeJoinResult(leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), 
							getLeftJoinOnColumns(), rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(),
							this::makeTargetRow, getNotInnerType(false), getSpanTag(), timeoutEndTS);
				}//if 3.1.4
				return new NotInnerOptimizeMergeJoinResult(rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), 
						getRightJoinOnColumns(), leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(),
						this::makeTargetRowSwapped, getNotInnerType(true), getSpanTag(), timeoutEndTS);
			}//if 3.1
			// The left side has no store here. The right side is materialised if needed and tried
			// as the probe table first, so a small right input lets the left stream without being
			// stored.
			if(rightStore == null) {//if 3.2
				rightDataSet.ensureStore();
				rightStore = rightDataSet.getStore();
			}//if 3.2
			int rightStoreSize = rightStore.size();
			
			if(JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightStoreSize)) {//if 3.3
				return new NotInnerNestJoinResult(leftDataSet.innerIterator(), getLeftJoinOnColumns(), 
						rightStore, rightDataSet.getRowMeta(), getRightJoinOnColumns(), this::makeTargetRow, getNotInnerType(false));
			}//if 3.3
			
			// The left input is materialised only when the right side is too large for a nested
			// loop; the same size-based choices as above then apply.
			leftDataSet.ensureStore();
			leftStore = leftDataSet.getStore();
			int leftStoreSize = leftStore.size();
			
			if(JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftStoreSize)) {//if 3.4
				return new NotInnerNestJoinResult(rightStore.getRowIterator(), getRightJoinOnColumns(), 
						leftStore, leftDataSet.getRowMeta(), getLeftJoinOnColumns(), this::makeTargetRowSwapped, getNotInnerType(true));
			}//if 3.4
			if(joinHint.isUseNest()) {//if 3.5
				if(leftStoreSize > rightStoreSize) {//if 3.5.1
					return new NotInnerNestJoinResult(leftStore.getRowIterator(), getLeftJoinOnColumns(), 
							rightStore, rightDataSet.getRowMeta(), getRightJoinOnColumns(), this::makeTargetRow, getNotInnerType(false));
				}//if 3.5.1
				return new NotInnerNestJoinResult(rightDataSet.innerIterator(), getRightJoinOnColumns(), 
						leftStore, leftDataSet.getRowMeta(), getLeftJoinOnColumns(), this::makeTargetRowSwapped, getNotInnerType(true));
			}//if 3.5
			if(leftStoreSize > rightStoreSize) {//if 3.6
				return new NotInnerOptimizeMergeJoinResult(leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), 
						getLeftJoinOnColumns(), rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(),
						this::makeTargetRow, getNotInnerType(false), getSpanTag(), timeoutEndTS);
			}//if 3.6
			return new NotInnerOptimizeMergeJoinResult(rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), 
					getRightJoinOnColumns(), leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(),
					this::makeTargetRowSwapped, getNotInnerType(true), getSpanTag(), timeoutEndTS);
		}//if 3
		
		// Both inputs came with stores, so neither needs materialising and the sizes decide
		// directly.
		int leftStoreSize = leftStore.size();
		int rightStoreSize = rightStore.size();
		
		// Ties keep the left side as outer. The merge result is used unless a nest hint is set or
		// the right store is small enough for a nested loop, in which case the right store is
		// probed.
		if(leftStoreSize >= rightStoreSize) {//if 4
			if(!joinHint.isUseNest() && !JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightStoreSize)) {//if5
				return new NotInnerOptimizeMergeJoinResult(leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), 
						getLeftJoinOnColumns(), rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(),
						this::makeTargetRow, getNotInnerType(false), getSpanTag(), timeoutEndTS);
			}
			
			return new NotInnerNestJoinResult(leftStore.getRowIterator(), getLeftJoinOnColumns(), 
					rightStore, rightDataSet.getRowMeta(), getRightJoinOnColumns(), this::makeTargetRow, getNotInnerType(false));
		}//if 4
		
		// With the left store smaller, the right side drives. When enableOpt is false this mirrors
		// the branch above with the sides swapped; when it is true, the swapped merge below is
		// taken whatever the nest hint or sizes.
		if(!joinHint.isUseMerge() && !enableOpt) {//if 6
			if(!joinHint.isUseNest() && !JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftStoreSize)) {//if 7
				return new NotInnerOptimizeMergeJoinResult(rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), 
						getRightJoinOnColumns(), leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(),
						this::makeTargetRowSwapped, getNotInnerType(true), getSpanTag(), timeoutEndTS);
			}
			return new NotInnerNestJoinResult(rightStore.getRowIterator(), getRightJoinOnColumns(), 
					leftStore, leftDataSet.getRowMeta(), getLeftJoinOnColumns(), this::makeTargetRowSwapped, getNotInnerType(true));
		}//if 6
		
		return new NotInnerOptimizeMergeJoinResult(rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), 
				getRightJoinOnColumns(), leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(),
				this::makeTargetRowSwapped, getNotInnerType(true), getSpanTag(), timeoutEndTS);
	}

}//class
