/*
 * Builds a select of the input fields plus one computed field. It then overrides makeValues so
 * that each row's last value is replaced by the total carried in the balance field.
 */
package kd.bos.algo.dataset.addfield;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.select.SelectDataSet;
import kd.bos.algo.util.AlgoUtil;

/**
 * The input fields, then the running total of a numeric expression under the alias: each row
 * holds the sum of the values up to and including its own. A null value adds nothing.
 */
public class BalanceDataSet extends SelectDataSet {

	private Object balance;

	public BalanceDataSet(AbstractDataSet input, String expr, String alias) {
		super("Balance", input);
		addInputFields();
		addExpr(expr, alias);
	}

	@Override
	protected Object[] makeValues(Row row) {
		Object[] values = super.makeValues(row);
		// The added expression is the last column because addExpr runs after addInputFields.
		int last = values.length - 1;
		balance = add(balance, values[last]);
		values[last] = balance;
		return values;
	}

	private static Object add(Object a, Object b) {
		if (a == null || b == null) {
			// Example: a null balance and a value of 5 give 5, and a balance of 5 with a null
			// value keeps 5.
			return a == null ? b : a;
		}
		if (a instanceof Integer && b instanceof Integer) {
			return (Integer) a + (Integer) b;
		}
		// A mix of Integer and Long widens to long. Any other pair, such as one with a Double,
		// goes through BigDecimal.
		if ((a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long)) {
			return ((Number) a).longValue() + ((Number) b).longValue();
		}
		return AlgoUtil.toBigDecimal(a).add(AlgoUtil.toBigDecimal(b));
	}
}
