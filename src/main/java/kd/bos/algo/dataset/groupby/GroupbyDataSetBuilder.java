/*
 * Fluent builder whose constructor resolves group field names to indices and prepares one parser
 * and one compile context over the input's row meta. Each aggregate method parses and compiles its
 * expression, names it and appends an Aggregate in call order. finish() hands the input, group
 * indices, order flags and aggregate list to a GroupedDataSet.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * Collects the aggregates of a groupBy. Each expression is parsed when it is added, so an unknown
 * field fails at once. Null group fields make the whole input one group.
 */
public class GroupbyDataSetBuilder implements GroupbyDataSet {

	private AbstractDataSet ds;
	private int[] groupIndices;
	private boolean[] orderByDescs;
	private ExprParser parser;
	private CompileContext context;
	private List<Aggregate> aggregates = new ArrayList<Aggregate>();

	public GroupbyDataSetBuilder(AbstractDataSet ds, String[] groupFields) {
		this(ds, groupFields, null);
	}

	public GroupbyDataSetBuilder(AbstractDataSet ds, String[] groupFields, boolean[] orderByDescs) {
		this.ds = ds;
		// May be null; it is passed to GroupedDataSet as given.
		this.orderByDescs = orderByDescs;
		RowMeta meta = ds.getRowMeta();
		groupIndices = new int[groupFields == null ? 0 : groupFields.length];
		for (int i = 0; i < groupIndices.length; i++) {
			// Names are resolved once here, and the later code works with indices only.
			groupIndices[i] = meta.checkFieldIndex(groupFields[i]);
		}
		parser = new ExprParser(meta);
		context = new CompileContext(meta);
	}

	private GroupbyDataSet add(int kind, String s, String alias) {
		Expr expr = parser.parse(s);
		// Without an alias, the name comes from the parser's transformAlias of the parsed
		// expression.
		if (alias == null) {
			alias = parser.transformAlias(expr).getAlias();
		}
		aggregates.add(new Aggregate(kind, expr, expr.compile(context), alias));
		return this;
	}

	@Override
	public GroupbyDataSet sum(String expr) {
		return sum(expr, null);
	}

	@Override
	public GroupbyDataSet sum(String expr, String alias) {
		return add(Aggregate.SUM, expr, alias);
	}

	@Override
	public GroupbyDataSet max(String expr) {
		return max(expr, null);
	}

	@Override
	public GroupbyDataSet max(String expr, String alias) {
		return add(Aggregate.MAX, expr, alias);
	}

	@Override
	public GroupbyDataSet min(String expr) {
		return min(expr, null);
	}

	@Override
	public GroupbyDataSet min(String expr, String alias) {
		return add(Aggregate.MIN, expr, alias);
	}

	@Override
	public GroupbyDataSet avg(String expr) {
		return avg(expr, null);
	}

	@Override
	public GroupbyDataSet avg(String expr, String alias) {
		return add(Aggregate.AVG, expr, alias);
	}

	@Override
	public GroupbyDataSet countDistinct(String expr) {
		return countDistinct(expr, null);
	}

	@Override
	public GroupbyDataSet countDistinct(String expr, String alias) {
		return add(Aggregate.COUNT_DISTINCT, expr, alias);
	}

	@Override
	public GroupbyDataSet count() {
		// The no-argument count is named "count", so two such calls give two aggregates with the
		// same alias.
		return count("count");
	}

	@Override
	public GroupbyDataSet count(String alias) {
		// No expression and no calc, so every row is counted, nulls included.
		aggregates.add(new Aggregate(Aggregate.COUNT, null, null, alias));
		return this;
	}

	/**
	 * The rows whose expr is not null, as executeSql's count(expr).
	 */
	public GroupbyDataSet count(String expr, String alias) {
		// Unlike count(alias), this compiles the expression, so Aggregate.add skips rows where it
		// is null.
		return add(Aggregate.COUNT, expr, alias);
	}

	@Override
	public DataSet finish() {
		return new GroupedDataSet(ds, groupIndices, orderByDescs, aggregates);
	}
}
