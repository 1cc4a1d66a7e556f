package kd.bos.algo.dataset.join;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.sql.tree.calc.Calc;

/**
 * A joined row: the left expressions run on the left row, then the right ones on the right row.
 * A missing side (null) gives nulls.
 */
public class CrossJoinRow extends AbstractRow {

	private Object[] values;

	public CrossJoinRow(RowMeta rowMeta, Calc[] leftCalcs, Calc[] rightCalcs, AbstractRow left, AbstractRow right) {
		super(rowMeta);
		values = new Object[leftCalcs.length + rightCalcs.length];
		for (int i = 0; i < leftCalcs.length; i++) {
			values[i] = left == null ? null : leftCalcs[i].execute(left, null);
		}
		for (int i = 0; i < rightCalcs.length; i++) {
			values[leftCalcs.length + i] = right == null ? null : rightCalcs[i].execute(right, null);
		}
	}

	@Override
	public Object get(int index) {
		return values[index];
	}
}
