package kd.bos.algo.dataset.select;

import java.util.HashSet;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;

/**
 * The input without the named fields. A name the input does not hold is refused.
 */
public class RemoveFieldsDataSet extends SelectDataSet {

	public RemoveFieldsDataSet(AbstractDataSet input, String... fieldNames) {
		super("RemoveFields", input);
		RowMeta meta = input.getRowMeta();
		HashSet<Integer> removed = new HashSet<Integer>();
		for (String name : fieldNames) {
			removed.add(meta.checkFieldIndex(name));
		}
		for (int i = 0; i < meta.getFieldCount(); i++) {
			if (!removed.contains(i)) {
				addInputField(i);
			}
		}
	}
}
