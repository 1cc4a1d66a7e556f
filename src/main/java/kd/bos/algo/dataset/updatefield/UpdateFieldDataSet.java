/*
 * Projects every input field unchanged, except that each named field is replaced in place by its
 * paired expression.
 */
package kd.bos.algo.dataset.updatefield;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.select.SelectDataSet;

/**
 * The input fields, each named field computed by the expression at the same place instead. The
 * expressions read the values of the input row.
 */
public class UpdateFieldDataSet extends SelectDataSet {

	public UpdateFieldDataSet(AbstractDataSet input, String[] fields, String[] exprs) {
		super("UpdateField", input);
		addInputFields();
		// fields and exprs are paired by index, and exprs must have at least as many entries as
		// fields.
		for (int i = 0; i < fields.length; i++) {
			updateField(fields[i], exprs[i]);
		}
	}
}
