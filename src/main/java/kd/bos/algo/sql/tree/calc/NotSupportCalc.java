/*
 * Calc for a node that has no run-time form. Compiling succeeds, and every execute then throws an
 * AlgoException that names the node and quotes its SQL.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * The calc of a node that cannot be calculated; it fails when run.
 */
public class NotSupportCalc extends Calc {
	private String name;

	public NotSupportCalc(Expr expr, String name) {
		super(expr);
		this.name = name;
	}

	@Override
	protected Object executeImpl(RowFeature row1, RowFeature row2) {
		throw wrapException("Not supported calc: " + name);
	}
}
