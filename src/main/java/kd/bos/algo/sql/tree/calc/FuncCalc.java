/*
 * Calc that runs its child calcs in order on the same rows and passes their results, as an array
 * in child order, to one function.
 */
package kd.bos.algo.sql.tree.calc;

import java.util.function.Function;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * Applies a function to the values of the child calcs. With nullToNull, a null value gives null
 * without calling it.
 */
public class FuncCalc extends Calc {
	private boolean nullToNull;
	private Function<Object[], Object> func;
	private Calc[] calcs;

	public FuncCalc(Expr expr, boolean nullToNull, Function<Object[], Object> func, Calc... calcs) {
		super(expr);
		this.nullToNull = nullToNull;
		this.func = func;
		this.calcs = calcs;
	}

	@Override
	protected Object executeImpl(RowFeature row1, RowFeature row2) {
		Object[] values = new Object[calcs.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = calcs[i].execute(row1, row2);
			// The check runs right after each child, so with nullToNull the later children are
			// never evaluated once one of them gives null.
			if (values[i] == null && nullToNull)
				return null;
		}
		return func.apply(values);
	}
}
