/*
 * Cross join that pairs every left row with every right row, in left-major order. MyIterator reads
 * the right input once into a back store and replays it for each left row. Output rows are
 * CrossJoinRow objects that evaluate the field expressions compiled while the row meta is built,
 * and realClose releases the right store.
 */
package kd.bos.algo.dataset.join;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class JvmCrossJoinDataSet extends AbstractDataSet {

	private JoinDataSetBuilder builder;
	
	// Calc 계산 
	private Calc[] leftCalcs;
	private Calc[] rightCalcs;
	
	/**
	 * Written by MyIterator's constructor and held here so realClose can release it.
	 */
	private Store rightStore;
	
	public JvmCrossJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super("CrossJoin", leftDataSet.getEnvironment(),
				Lists.newArrayList(leftDataSet, rightDataSet));
		this.builder = builder;
		
		// Building the meta also fills leftCalcs and rightCalcs, so they exist before any iterator
		// is created.
		this.rowMeta = createTargetRowMeta();
	}

	@Override
	protected final RowMeta createTargetRowMeta() {
		String[] leftFields = builder.getLeftFields();
		String[] rightFields  = builder.getRightFields();
		if( rightFields == null ) {
			rightFields = new String[0];
		}
		
		// Output names must be unique across both sides: a repeat within one side, or a right
		// alias equal to a left alias, throws AlgoException.
		ArrayList<Field> targetFields = new ArrayList<Field>();
		
		// 중복을 검사
		HashSet<String> duplicate = new HashSet<String>();
		
		AbstractDataSet leftDataSet = this.getInput(0);
		AbstractDataSet rightDataSet = this.getInput(1);
		
		RowMeta leftRowMeta = leftDataSet.getRowMeta();
		RowMeta rightRowMeta=  rightDataSet.getRowMeta();
		
		leftCalcs = new Calc[leftFields.length];
		rightCalcs= new Calc[rightFields.length];
			
		ExprParser parser = new ExprParser(leftRowMeta);
		CompileContext cc = new CompileContext(leftRowMeta);
		// 왼쪽
		for( int i = 0; i < leftFields.length; ++i ) {
			// Each side parses and compiles only against its own row meta, so left expressions see
			// only left columns and right expressions only right ones.
			Expr expr = parser.parse(leftFields[i]);
			Alias aliasExpr = parser.transformAlias(expr);
			if( !duplicate.add(aliasExpr.getAlias()) ) {
				throw new AlgoException("Duplicated fields :" + aliasExpr.getAlias());
			}
			targetFields.add(new Field(aliasExpr.getAlias(), aliasExpr.getDataType()));
			leftCalcs[i] = expr.compile(cc);
		}
		
		parser = new ExprParser(rightRowMeta);
		cc = new CompileContext(rightRowMeta);
		// 右边
		for( int i = 0; i < rightFields.length; ++i ) {
			Expr expr = parser.parse(rightFields[i]);
			Alias aliasExpr = parser.transformAlias(expr);
			if( !duplicate.add(aliasExpr.getAlias()) ) {
				throw new AlgoException("Ambulous fields :" + aliasExpr.getAlias());
			}
			targetFields.add(new Field(aliasExpr.getAlias(), aliasExpr.getDataType()));
			rightCalcs[i] = expr.compile(cc);
		}

		return new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
 	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		return _createIterator();
	}

	protected  InnerRowIterator _createIterator() {
		AbstractDataSet leftDataSet = this.getInput(0);
		AbstractDataSet rightDataSet = this.getInput(1);
		return new  MyIterator(leftDataSet, rightDataSet);
	}

	public class MyIterator extends InnerRowIterator {

		// 外部迭代器用于迭代左集
		private Iterator<Row> leftIter;
	
		// 内ループ迭代子 ; 右集合을 迭代
		private Iterator<Row> rightIter;
		
		private Row leftRow;
		
		private boolean empty = false;

	
		public MyIterator(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet) {
			leftIter = leftDataSet.innerIterator();
			// An empty left side makes the result empty without reading the right input.
			if( !leftIter.hasNext() ) {
				empty = true;
				return;
			}
			// The right input is materialized once so it can be re-read from its first row for
			// every left row.
			rightStore = StoreFactory.createDataSetBackStore(rightDataSet.getRowMeta());
			rightStore.write(rightDataSet.innerIterator());
			
			rightIter = rightStore.getRowIterator();
			if( !rightIter.hasNext() ) {
				empty = true;
				return;
			}
			
			leftRow = leftIter.next();
		}
	
		@Override
		public boolean _hasNext() {
			if( empty ) return false;
			
			// Because the right store is known to be non-empty, any remaining left row guarantees
			// at least one more pair.
			if( rightIter.hasNext() ) {
				return true;
			} else {
				if( leftIter.hasNext() ) {
					return true;
				} else {
					return false;
				}
			}
		}
	
		@Override
		public Row _next() {
			if( empty ) return null;
			
			if( rightIter.hasNext() ) {
				Row rightRow = rightIter.next();
				return makeTargetRow(leftRow, rightRow);
			}
			
			// Current left row used up: advance left and restart the right store. For example,
			// left [a,b] and right [x,y] yield (a,x), (a,y), (b,x), (b,y).
			if( leftIter.hasNext() ) {
				leftRow = leftIter.next();
				rightIter = rightStore.getRowIterator();
				Row rightRow = rightIter.next();
				return makeTargetRow(leftRow, rightRow);
			}
			
			return null;
		}
	}

	protected Row makeTargetRow(Row leftRow, Row rightRow) {
		// The cast requires both input rows to be AbstractRow instances; the output fields are
		// evaluated through the compiled calcs.
		return new CrossJoinRow(rowMeta, leftCalcs, rightCalcs, (AbstractRow)leftRow, (AbstractRow)rightRow);
	}

	@Override
	public void realClose() {
		if( rightStore != null ) {
			rightStore.close();
		}
	}
}
