package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;

/**
 * left and right: false when either is false, else null when either is null.
 */
public class And extends Operator {

	public And(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, new Expr[] { left, right }, repeatDataTypes(DataType.BooleanType, 2));
	}

	@Override
	protected DataType createDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return operand(children[0]) + " and " + operand(children[1]);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new FuncCalc(this, false, v -> Boolean.FALSE.equals(v[0]) || Boolean.FALSE.equals(v[1]) ? Boolean.FALSE
				: v[0] == null || v[1] == null ? null : Boolean.TRUE, compileChildren(context));
	}
}
