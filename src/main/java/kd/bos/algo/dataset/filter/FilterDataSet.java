/*
 * Wraps the input's row iterator in a Guava filter, so rows are tested lazily as they are pulled.
 * The output keeps the input's row meta and order. The test is either a compiled boolean
 * expression or a FilterFunction, whichever constructor set it, and the other stays null.
 */
package kd.bos.algo.dataset.filter;

import com.google.common.collect.Iterators;

import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * Keeps the rows for which the condition is true (not false, not null) or the function says so.
 */
public class FilterDataSet extends AbstractDataSet {

	private Calc calc;
	private FilterFunction func;

	public FilterDataSet(AbstractDataSet ds, Expr expr) {
		super("Filter", ds);
		// Checked once here so a non-boolean condition fails when the dataset is built, not on the
		// first row.
		if (!DataType.BooleanType.acceptsType(expr.getDataType())) {
			throw new AlgoException("Filter condition must be boolean: %s", expr.sql());
		}
		this.calc = expr.compile(new CompileContext(ds.getRowMeta()));
	}

	public FilterDataSet(AbstractDataSet ds, FilterFunction func) {
		super("Filter", ds);
		this.func = func;
	}

	/**
	 * Names in the expression that are not fields are looked up in params.
	 */
	public FilterDataSet(AbstractDataSet ds, String expr, Map<String, Object> params) {
		this(ds, new ExprParser(ds.getRowMeta(), params).parse(expr));
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		// func is tested first, so when both could be set the function wins.
		return InnerRowIterator.wrapper(Iterators.filter(getInput(0).innerIterator(),
				row -> func != null ? func.test(row) : Boolean.TRUE.equals(calc.execute(row, null))));
	}

	@Override
	public void realClose() {
	}
}
