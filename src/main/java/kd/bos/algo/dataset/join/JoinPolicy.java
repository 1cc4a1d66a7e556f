package kd.bos.algo.dataset.join;

import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;

public class JoinPolicy {

	/**
	 * A side is small enough to be indexed for a nested loop when its cells (rows × fields) stay
	 * under JOIN_NESTLOOP_TRESHOLD.
	 */
	public static boolean shouldNestLoop(RowMeta rowMeta, int rows) {
		return (long) rows * rowMeta.getFieldCount() < AlgoConfiguration.JOIN_NESTLOOP_TRESHOLD.getInt();
	}
}
