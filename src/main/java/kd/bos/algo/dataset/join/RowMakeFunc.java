package kd.bos.algo.dataset.join;

import kd.bos.algo.Row;

/**
 * Builds a joined row from an outer and an inner row; a missing side is null.
 */
public interface RowMakeFunc {

	Row make(Row outer, Row inner);
}
