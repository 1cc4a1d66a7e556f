/*
 * Substring test over the text forms of two values, typed Boolean.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;

/**
 * Contains(str, part): whether the text contains part.
 */
public class Contains extends Expr {

	public Contains(Optional<NodeLocation> location, Expr str, Expr part) {
		super(location, new Expr[] { str, part }, repeatDataTypes(DataType.StringType, 2));
	}

	@Override
	protected DataType createDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return "Contains(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		// Both values are turned to text with toString before the test, so any value is compared
		// by its text form.
		return new FuncCalc(this, true, v -> v[0].toString().contains(v[1].toString()), compileChildren(context));
	}
}
