package kd.bos.algo.dataset.addfield;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.select.SelectDataSet;

/**
 * The input fields, then the expression under the alias.
 */
public class AddFieldDataSet extends SelectDataSet {

	public AddFieldDataSet(AbstractDataSet input, String expr, String alias) {
		super("AddField", input);
		for (int i = 0; i < input.getRowMeta().getFieldCount(); i++) {
			addInputField(i);
		}
		addExpr(expr, alias);
	}
}
