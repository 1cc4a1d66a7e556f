package kd.bos.algo.dataset.join;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * Base of the keyed joins. It resolves the join columns of both sides and builds the output rows:
 * the selected left expressions, then the right ones, with nulls for a missing side.
 */
public abstract class AbstractJoinDataSet extends AbstractDataSet {

	private AbstractDataSet leftDataSet;
	private AbstractDataSet rightDataSet;
	private JoinDataSetBuilder builder;
	private int[] leftJoinOnColumns;
	private int[] rightJoinOnColumns;
	private Calc[] leftCalcs;
	private Calc[] rightCalcs;

	public AbstractJoinDataSet(String name, AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super(name, leftDataSet.getEnvironment(), Lists.newArrayList(leftDataSet, rightDataSet));
		this.leftDataSet = leftDataSet;
		this.rightDataSet = rightDataSet;
		this.builder = builder;
		this.leftJoinOnColumns = columns(leftDataSet.getRowMeta(), builder.getLeftJoinFields());
		this.rightJoinOnColumns = columns(rightDataSet.getRowMeta(), builder.getRightJoinFields());
		// Fills leftCalcs and rightCalcs too, and refuses a field selected twice at once.
		this.rowMeta = createTargetRowMeta();
	}

	private static int[] columns(RowMeta rowMeta, List<String> fields) {
		int[] columns = new int[fields.size()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = rowMeta.checkFieldIndex(fields.get(i));
		}
		return columns;
	}

	private static OrderItem[] orderItems(int[] columns) {
		OrderItem[] items = new OrderItem[columns.length];
		for (int i = 0; i < columns.length; i++) {
			items[i] = new OrderItem(columns[i], false);
		}
		return items;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		String[] rightFields = builder.getRightFields();
		if (rightFields == null) {
			rightFields = new String[0];
		}
		ArrayList<Field> targetFields = new ArrayList<Field>();
		HashSet<String> duplicate = new HashSet<String>();
		leftCalcs = compile(leftDataSet.getRowMeta(), builder.getLeftFields(), targetFields, duplicate);
		rightCalcs = compile(rightDataSet.getRowMeta(), rightFields, targetFields, duplicate);
		return new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
	}

	private static Calc[] compile(RowMeta rowMeta, String[] exprs, List<Field> targetFields, HashSet<String> duplicate) {
		Calc[] calcs = new Calc[exprs.length];
		ExprParser parser = new ExprParser(rowMeta);
		CompileContext cc = new CompileContext(rowMeta);
		for (int i = 0; i < exprs.length; i++) {
			Expr expr = parser.parse(exprs[i]);
			Alias aliasExpr = parser.transformAlias(expr);
			if (!duplicate.add(aliasExpr.getAlias())) {
				throw new AlgoException("Duplicated fields :" + aliasExpr.getAlias());
			}
			targetFields.add(new Field(aliasExpr.getAlias(), aliasExpr.getDataType()));
			calcs[i] = expr.compile(cc);
		}
		return calcs;
	}

	@Override
	protected InnerRowIterator createIterator() {
		return createIterator0();
	}

	protected abstract InnerRowIterator createIterator0();

	public AbstractDataSet getLeftDataSet() {
		return leftDataSet;
	}

	public AbstractDataSet getRightDataSet() {
		return rightDataSet;
	}

	public int[] getLeftJoinOnColumns() {
		return leftJoinOnColumns;
	}

	public int[] getRightJoinOnColumns() {
		return rightJoinOnColumns;
	}

	/**
	 * Ascending on the join columns, in the order of on(); the right items match them one by one.
	 */
	public OrderItem[] getLeftOrderItems() {
		return orderItems(leftJoinOnColumns);
	}

	public OrderItem[] getRightOrderItems() {
		return orderItems(rightJoinOnColumns);
	}

	public Row makeTargetRow(Row left, Row right) {
		return new CrossJoinRow(getRowMeta(), leftCalcs, rightCalcs, (AbstractRow) left, (AbstractRow) right);
	}

	/**
	 * makeTargetRow for a join driven by the right side.
	 */
	public Row makeTargetRowSwapped(Row right, Row left) {
		return makeTargetRow(left, right);
	}

	@Override
	public void realClose() {
	}
}
