/*
 * String test node with two string children and a boolean type. It compiles to a calc that checks
 * whether the first value's text begins with the second's.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;

/**
 * StartsWith(str, part): whether the text starts with part.
 */
public class StartsWith extends Expr {

	public StartsWith(Optional<NodeLocation> location, Expr str, Expr part) {
		super(location, new Expr[] { str, part }, repeatDataTypes(DataType.StringType, 2));
	}

	@Override
	protected DataType createDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return "StartsWith(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		// Both values go through toString, so values that are not strings are compared by their
		// text. An empty part gives true, and a null in either child gives null.
		return new FuncCalc(this, true, v -> v[0].toString().startsWith(v[1].toString()), compileChildren(context));
	}
}
