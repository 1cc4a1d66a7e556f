/*
 * Calc that reads one column of row1 at a position fixed at compile time; row2 is ignored.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public class ColumnCalc extends Calc {
	private int index;

	public ColumnCalc(Expr expr, int index) {
		super(expr);
		this.index = index;
	}

	@Override
	protected Object executeImpl(RowFeature row1, RowFeature row2) {
		return row1.get(index);
	}
}
