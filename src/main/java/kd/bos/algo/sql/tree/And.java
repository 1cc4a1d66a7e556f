package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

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

	/**
	 * The right side runs only when the left does not decide, so "x <> 0 and y / x > 1" works
	 * for x = 0.
	 */
	@Override
	public Calc compile(CompileContext context) {
		Calc left = compileChild(context, 0);
		Calc right = compileChild(context, 1);
		return new Calc(this) {
			@Override
			protected Object executeImpl(RowFeature row1, RowFeature row2) {
				Object l = left.execute(row1, row2);
				if (Boolean.FALSE.equals(l))
					return l;
				Object r = right.execute(row1, row2);
				return Boolean.FALSE.equals(r) ? r : l == null || r == null ? null : Boolean.TRUE;
			}
		};
	}
}
