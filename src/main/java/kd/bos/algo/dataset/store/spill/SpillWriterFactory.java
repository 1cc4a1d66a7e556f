/*
 * Builds a SpillWriter for the given row meta and does no other setup.
 */
package kd.bos.algo.dataset.store.spill;

import kd.bos.algo.RowMeta;

public class SpillWriterFactory {

	public static SpillWriter createSpill(RowMeta rowMeta) {
		return new SpillWriter(rowMeta);
	}
}
