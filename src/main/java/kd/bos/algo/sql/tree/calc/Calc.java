/*
 * Base of every compiled calc. execute delegates to the subclass's executeImpl and turns stray
 * runtime failures into AlgoExceptions whose message ends with the node's SQL, so an error points
 * at the expression that failed.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

/**
 * The compiled form of an expression. Column references read row1; row2 is the second row of a
 * two-row calculation and may be null.
 */
public abstract class Calc {
	/**
	 * The node this calc was compiled from; wrapException quotes its sql().
	 */
	protected Expr expr;

	public Calc(Expr expr) {
		this.expr = expr;
	}

	/**
	 * Runs executeImpl. A failure other than an AlgoException comes back as one naming the
	 * expression.
	 */
	public Object execute(RowFeature row1, RowFeature row2) {
		try {
			return executeImpl(row1, row2);
		} catch (AlgoException e) {
			throw e;
		} catch (RuntimeException e) {
			// AlgoExceptions are rethrown as they are above, so an error from a nested calc is not
			// wrapped a second time; other failures keep the original as the cause.
			AlgoException ae = wrapException(e.toString());
			ae.initCause(e);
			throw ae;
		}
	}

	protected abstract Object executeImpl(RowFeature row1, RowFeature row2);

	public AlgoException wrapException(String message) {
		return new AlgoException(message + ", in expression: " + expr.sql());
	}
}
