/*
 * A capacity check that does nothing unless useMultiWriter is set and allClientRequest is above
 * curRequestCount.
 */
package kd.bos.algo.capacity;

import kd.bos.algo.exception.AlgoCrossThreadAccessDataSetException;
import kd.bos.algo.exception.AlgoExceedCollectionAllowMaxCellsException;

/**
 * The limiter registered as "algoCapacity". When the switch is on and the requests exceed the
 * allowed count, it throws: AlgoCrossThreadAccessDataSetException for the cross-thread check,
 * AlgoExceedCollectionAllowMaxCellsException for the collection cell limit.
 */
public class AlgoCapacityLimiterImpl implements AlgoCapacityLimiter {

	@Override
	public void limit(String clusterName, String appId, boolean useMultiWriter, long curRequestCount, long allClientRequest, String resourceKey) {
		// For example, curRequestCount 10 with allClientRequest 12 goes on to throw, while 10 with
		// 10 returns. With useMultiWriter false it always returns.
		if (!useMultiWriter || allClientRequest <= curRequestCount) {
			return;
		}
		if ("checkCrossThread".equals(clusterName)) {
			throw new AlgoCrossThreadAccessDataSetException(resourceKey);
		}
		// Any clusterName other than "checkCrossThread" takes this path.
		throw new AlgoExceedCollectionAllowMaxCellsException(resourceKey, allClientRequest, curRequestCount);
	}
}
