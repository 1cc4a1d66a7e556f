/*
 * A select that keeps all input fields and appends one computed field per expression, in array
 * order.
 */
package kd.bos.algo.dataset.addfield;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.select.SelectDataSet;

/**
 * The input fields, then each expression under the alias at the same place.
 */
public class AddFieldsDataSet extends SelectDataSet {

	public AddFieldsDataSet(AbstractDataSet input, String[] exprs, String[] aliases) {
		super("AddFields", input);
		addInputFields();
		// aliases must be at least as long as exprs, and any extra aliases are ignored.
		for (int i = 0; i < exprs.length; i++) {
			addExpr(exprs[i], aliases[i]);
		}
	}
}
