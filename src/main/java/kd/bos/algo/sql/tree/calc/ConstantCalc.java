/*
 * Calc that returns the same value for every row and ignores both rows; getValue exposes that
 * value without running the calc.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public class ConstantCalc extends Calc {
	private Object value;

	public ConstantCalc(Expr expr, Object value) {
		super(expr);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	protected Object executeImpl(RowFeature row1, RowFeature row2) {
		return value;
	}
}
