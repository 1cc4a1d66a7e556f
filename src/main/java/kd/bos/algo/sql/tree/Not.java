/*
 * Logical negation node. It takes one boolean child, its own type is always boolean, it renders as
 * "not" before its operand, and it compiles to a calc that flips the child's value.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;

public class Not extends Operator {

	public Not(Optional<NodeLocation> location, Expr child) {
		super(location, new Expr[] { child }, new DataType[] { DataType.BooleanType });
	}

	@Override
	protected DataType createDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return "not " + operand(children[0]);
	}

	@Override
	public Calc compile(CompileContext context) {
		// nullToNull is true, so a null child yields null and the lambda's unboxing cast only ever
		// sees a non-null value.
		return new FuncCalc(this, true, v -> !(Boolean) v[0], compileChildren(context));
	}
}
