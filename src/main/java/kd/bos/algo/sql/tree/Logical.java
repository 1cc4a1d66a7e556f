/*
 * Three-valued and/or node over Boolean children. compile builds its own Calc rather than a
 * FuncCalc so the right child is evaluated only when the left value does not already decide the
 * result.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * left and right: false when either is false; left or right: true when either is true; else null
 * when either is null.
 */
public class Logical extends Operator {

	private boolean and;

	public Logical(Optional<NodeLocation> location, boolean and, Expr left, Expr right) {
		super(location, new Expr[] { left, right }, repeatDataTypes(DataType.BooleanType, 2));
		this.and = and;
	}

	@Override
	protected DataType createDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return operand(children[0]) + (and ? " and " : " or ") + operand(children[1]);
	}

	/**
	 * The right side runs only when the left decides nothing, so "x <> 0 and y / x > 1" and
	 * "x = 0 or y / x > 1" work for x = 0.
	 */
	@Override
	public Calc compile(CompileContext context) {
		Calc left = compileChild(context, 0);
		Calc right = compileChild(context, 1);
		// false decides an and, true an or.
		Boolean decides = !and;
		return new Calc(this) {
			@Override
			protected Object executeImpl(RowFeature row1, RowFeature row2) {
				Object l = left.execute(row1, row2);
				if (decides.equals(l))
					return l;
				Object r = right.execute(row1, row2);
				// A deciding right value wins. Otherwise any null gives null, and two non-null
				// undecided values give the other boolean: null and true gives null, true and true
				// gives true.
				return decides.equals(r) ? r : l == null || r == null ? null : !decides;
			}
		};
	}
}
