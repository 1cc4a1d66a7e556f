/*
 * Builds a select that keeps every input field and then appends one computed field. The calls come
 * in that order so the new field comes last.
 */
package kd.bos.algo.dataset.addfield;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.select.SelectDataSet;

/**
 * The input fields, then the expression under the alias.
 */
public class AddFieldDataSet extends SelectDataSet {

	public AddFieldDataSet(AbstractDataSet input, String expr, String alias) {
		super("AddField", input);
		addInputFields();
		addExpr(expr, alias);
	}
}
