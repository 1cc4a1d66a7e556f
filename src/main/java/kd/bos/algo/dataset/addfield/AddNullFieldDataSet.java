/*
 * A select that keeps all input fields and appends, for each alias in order, a field computed from
 * the expression "null".
 */
package kd.bos.algo.dataset.addfield;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.select.SelectDataSet;

/**
 * The input fields, then a field of null values under each alias.
 */
public class AddNullFieldDataSet extends SelectDataSet {

	public AddNullFieldDataSet(AbstractDataSet input, String alias) {
		// Delegates to the varargs form with a one-element array.
		this(input, new String[] { alias });
	}

	public AddNullFieldDataSet(AbstractDataSet input, String... aliases) {
		super("AddNullField", input);
		addInputFields();
		for (String alias : aliases) {
			addExpr("null", alias);
		}
	}
}
