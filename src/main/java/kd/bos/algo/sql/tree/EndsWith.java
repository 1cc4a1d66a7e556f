/*
 * Suffix test over the text forms of two values, typed Boolean.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;

/**
 * EndsWith(str, part): whether the text ends with part.
 */
public class EndsWith extends Expr {

	public EndsWith(Optional<NodeLocation> location, Expr str, Expr part) {
		super(location, new Expr[] { str, part }, repeatDataTypes(DataType.StringType, 2));
	}

	@Override
	protected DataType createDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return "EndsWith(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		// String.endsWith is true for an empty part, so EndsWith(x, '') is true for any non-null
		// x.
		return new FuncCalc(this, true, v -> v[0].toString().endsWith(v[1].toString()), compileChildren(context));
	}
}
