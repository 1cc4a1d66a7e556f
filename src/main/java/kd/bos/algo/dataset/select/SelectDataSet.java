/*
 * Builds a target row meta from an ordered list of fields added by the constructors, then maps
 * each input row through makeValues as the iterator is pulled. Three parallel lists, fields,
 * columns and calcs, share one index per target field and must keep the same length. addField is
 * the only place they grow, and updateField only replaces entries at an existing index.
 * Expressions are parsed and compiled against the input meta, so they name input fields, not
 * earlier target fields.
 */
package kd.bos.algo.dataset.select;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * Makes each target field of a row of the input: a field of the input copied as it is, or an
 * expression computed on the row. The select operators, removeFields and the addfield and
 * updatefield operators are all built on it.
 */
public class SelectDataSet extends AbstractDataSet {

	/**
	 * The parser and context are built once on the input's meta in the constructor and reused for
	 * every expression added.
	 */
	private ExprParser parser;
	private CompileContext context;

	private List<Field> fields;
	// Per target field: the input field it copies, or -1 when its calc computes it.
	private List<Integer> columns;
	private List<Calc> calcs;

	/**
	 * Each expression becomes one target field, in the order given; passing a null alias makes
	 * addExpr take the name from the expression through transformAlias.
	 */
	public SelectDataSet(AbstractDataSet input, String[] exprs) {
		this("Select", input);
		for (String expr : exprs) {
			addExpr(expr, null);
		}
	}

	protected SelectDataSet(String name, AbstractDataSet input) {
		super(name, input);
		RowMeta inputMeta = input.getRowMeta();
		parser = new ExprParser(inputMeta);
		context = new CompileContext(inputMeta);
		fields = new ArrayList<Field>();
		columns = new ArrayList<Integer>();
		calcs = new ArrayList<Calc>();
	}

	/**
	 * Copies the input field at that index.
	 */
	protected void addInputField(int index) {
		addField(getInput(0).getRowMeta().getField(index), index, null);
	}

	/**
	 * Copies every input field, in order.
	 */
	protected void addInputFields() {
		for (int i = 0; i < getInput(0).getRowMeta().getFieldCount(); i++) {
			addInputField(i);
		}
	}

	/**
	 * Adds the expression, named by the alias, or, when it is null, as transformAlias names it.
	 */
	protected void addExpr(String expr, String alias) {
		Expr e = parser.parse(expr);
		DataType type = e.getDataType();
		// With no alias, transformAlias supplies both the name and the type, and its type replaces
		// the parsed expression's type.
		if (alias == null) {
			Alias aliasExpr = parser.transformAlias(e);
			alias = aliasExpr.getAlias();
			type = aliasExpr.getDataType();
		}
		addField(new Field(alias, type), -1, e.compile(context));
	}

	/**
	 * Computes the target field of that name by the expression; it keeps its name and place.
	 */
	protected void updateField(String field, String expr) {
		int index = indexOf(field);
		if (index < 0) {
			throw new AlgoException("Field %s not found in %s", field, getInput(0).getRowMeta());
		}
		Expr e = parser.parse(expr);
		// The alias is kept but the type now comes from the new expression, so the target field
		// may change type.
		fields.set(index, new Field(fields.get(index).getAlias(), e.getDataType()));
		// Setting the column to -1 makes makeValues run the new calc, even if the field was a
		// plain copy before.
		columns.set(index, -1);
		calcs.set(index, e.compile(context));
	}

	private void addField(Field field, int column, Calc calc) {
		// Aliases are compared ignoring case through indexOf, so "A" and "a" clash and the second
		// one throws.
		if (indexOf(field.getAlias()) >= 0) {
			throw new AlgoException("Duplicated fields :" + field.getAlias());
		}
		fields.add(field);
		columns.add(column);
		calcs.add(calc);
	}

	private int indexOf(String alias) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getAlias().equalsIgnoreCase(alias)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		// Null while the constructors still add fields, so no partial meta is cached.
		return fields == null ? null : new RowMeta(fields.toArray(new Field[fields.size()]));
	}

	/**
	 * The values of the target row made from a row of the input.
	 */
	protected Object[] makeValues(Row row) {
		Object[] values = new Object[fields.size()];
		for (int i = 0; i < values.length; i++) {
			int column = columns.get(i);
			// Example: columns [2, -1] copy input value 2 into target 0 and run calcs[1] on the
			// input row for target 1.
			values[i] = column >= 0 ? row.get(column) : calcs.get(i).execute(row, null);
		}
		return values;
	}

	@Override
	protected InnerRowIterator createIterator() {
		Iterator<Row> iter = getInput(0).innerIterator();
		RowMeta meta = getRowMeta();
		// Rows are mapped lazily, one per input row as the consumer pulls, so the target has
		// exactly as many rows as the input and all of them share the meta read above.
		return InnerRowIterator.wrapper(Iterators.transform(iter, row -> RowFactory.createRow(meta, makeValues(row))));
	}

	@Override
	public void realClose() {
	}
}
