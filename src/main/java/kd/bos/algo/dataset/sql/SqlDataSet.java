/*
 * Parses the statement text with its own Statement parser, then rebuilds it as a chain of dataset
 * operators in run, before the super constructor. This dataset only passes the rows of that chain
 * through. Aggregate select items are registered on a group-by builder and replaced by their
 * aliases, which the later select then picks up. Plain items go to select as their SQL text.
 */
package kd.bos.algo.dataset.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.groupby.GroupbyDataSetBuilder;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.UnresolvedFuncall;

/**
 * executeSql: {@code SELECT [DISTINCT] items FROM name [WHERE cond] [GROUP BY fields] [ORDER BY
 * items]} over the dataset (any name after FROM stands for it), run as filter, groupBy with the
 * aggregates sum, count(*), count(x), count(distinct x), min, max, avg, select (distinct) and
 * orderBy, in that order. An aggregate without {@code as} is named by its function; ORDER BY names
 * output fields.
 */
public class SqlDataSet extends AbstractDataSet {

	/**
	 * Names are matched lower-cased, so SUM and Sum are aggregates too.
	 */
	private static final List<String> AGGREGATES = Arrays.asList("sum", "count", "min", "max", "avg");
	// Answers the call when it is an aggregate, else null.
	private static final AstVisitor<UnresolvedFuncall, Void> AGGREGATE = (call, context) -> AGGREGATES
			.contains(call.getName().toLowerCase()) ? call : null;

	public SqlDataSet(AbstractDataSet ds, String sql, SqlHint hint) {
		// run must finish before super, since the chain it builds is this dataset's only input.
		super("Sql", run(ds, new Statement(sql)));
	}

	private static AbstractDataSet run(DataSet ds, Statement st) {
		if (st.where != null)
			ds = ds.filter(st.where);
		// groupFields is null without GROUP BY; a group-by is then made only if an aggregate
		// appears among the items.
		String[] groupFields = st.groupBy == null ? null : st.groupBy.toArray(new String[st.groupBy.size()]);
		GroupbyDataSet groupBy = groupFields == null ? null : ds.groupBy(groupFields);
		List<String> items = new ArrayList<String>();
		for (Expr item : st.items) {
			// For "sum(x) as total" the alias wraps the call, so the aggregate test looks at its
			// child.
			Expr e = item instanceof Alias ? item.getChildren().get(0) : item;
			UnresolvedFuncall call = e.accept(AGGREGATE, null);
			if (call == null) {
				// A plain item keeps any alias inside its SQL text and goes to select unchanged.
				items.add(item.sql());
				continue;
			}
			if (groupBy == null)
				groupBy = ds.groupBy();
			// E.g. "count(*)" without as is named count, so the select then asks for a field named
			// count.
			String alias = item instanceof Alias ? ((Alias) item).getAlias() : call.getName();
			aggregate(groupBy, call, alias);
			items.add(alias);
		}
		if (groupBy != null)
			ds = groupBy.finish();
		if (!items.isEmpty())
			ds = ds.select(st.distinct, items.toArray(new String[items.size()]));
		else if (st.distinct)
			ds = ds.distinct();
		if (st.orderBy != null)
			ds = ds.orderBy(st.orderBy.toArray(new String[st.orderBy.size()]));
		return (AbstractDataSet) ds;
	}

	private static void aggregate(GroupbyDataSet groupBy, UnresolvedFuncall call, String alias) {
		String name = call.getName().toLowerCase();
		String[] args = call.getArguments();
		// count(*) parses with no arguments and counts rows under the alias.
		if ("count".equals(name) && args.length == 0 && !call.isDistinct()) {
			groupBy.count(alias);
			return;
		}
		// Every other form needs exactly one argument, and DISTINCT is only accepted with count.
		if (args.length != 1 || call.isDistinct() && !"count".equals(name))
			throw new AlgoException("Unsupported aggregate: %s", call.sql());
		switch (name) {
		case "count":
			if (call.isDistinct())
				groupBy.countDistinct(args[0], alias);
			else
				((GroupbyDataSetBuilder) groupBy).count(args[0], alias);
			break;
		case "sum":
			groupBy.sum(args[0], alias);
			break;
		case "min":
			groupBy.min(args[0], alias);
			break;
		case "max":
			groupBy.max(args[0], alias);
			break;
		// Only avg can reach here, since AGGREGATE admits no other names and the cases above took
		// the rest.
		default:
			groupBy.avg(args[0], alias);
		}
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		Iterator<Row> input = getInput(0).innerIterator();
		return new InnerRowIterator() {
			@Override
			public boolean _hasNext() {
				return input.hasNext();
			}

			@Override
			public Row _next() {
				return input.next();
			}
		};
	}

	@Override
	public void realClose() {
	}

	/**
	 * The parsed statement; items is empty for *. Clauses are kept as text for the operators.
	 */
	private static class Statement extends ExprParser {
		private static final List<String> CLAUSES = Arrays.asList("select", "from", "where", "group", "order", "by");

		boolean distinct;
		List<Expr> items = new ArrayList<Expr>();
		String where;
		List<String> groupBy;
		List<String> orderBy;

		Statement(String sql) {
			// No row meta: the statement is only parsed, not resolved against fields.
			super(null);
			start(sql);
			expectWord("select");
			distinct = acceptWord("distinct");
			if (!acceptSymbol("*")) {
				do {
					items.add(aliased());
				} while (acceptSymbol(","));
			}
			expectWord("from");
			// The table name is read and dropped; the dataset is always the source.
			identifier();
			if (acceptWord("where"))
				where = expression().sql();
			if (acceptWord("group")) {
				expectWord("by");
				groupBy = list(false);
			}
			if (acceptWord("order")) {
				expectWord("by");
				orderBy = list(true);
			}
			expectEnd();
		}

		private List<String> list(boolean order) {
			List<String> list = new ArrayList<String>();
			do {
				String item = expression().sql();
				// In ORDER BY a trailing desc is kept in the text, while asc is consumed and
				// dropped.
				if (order && acceptWord("desc"))
					item += " desc";
				else if (order)
					acceptWord("asc");
				list.add(item);
			} while (acceptSymbol(","));
			return list;
		}

		@Override
		protected boolean isReserved(String word) {
			// Clause words are reserved so an expression stops before them; e.g. a WHERE condition
			// ends where group begins.
			return super.isReserved(word) || CLAUSES.contains(word.toLowerCase());
		}
	}
}
