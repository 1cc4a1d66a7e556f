/*
 * Lazily loads one shared AlgoCapacityLimiter from the extension factory under the "algoCapacity"
 * key, using double-checked locking on the volatile field so later calls skip the lock.
 */
package kd.bos.algo.capacity;

import kd.bos.extension.ExtensionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("Duplicates")
public class AlgoCapacityFactory {

	private static final ExtensionFactory<AlgoCapacityLimiter> extensionFactory;
	private static final Logger LOGGER = LoggerFactory.getLogger(AlgoCapacityFactory.class);

	private static volatile AlgoCapacityLimiter limiter;
	private static Object lock = new Object();

	static {
		extensionFactory = ExtensionFactory.getExtensionFacotry(AlgoCapacityLimiter.class);
	}

	public static AlgoCapacityLimiter getAlgoCapacity() {
		if (limiter == null) {
			synchronized (lock) {
				if (limiter == null) {
					try {
						limiter = extensionFactory.getExtension("algoCapacity", false);
					} catch (Exception e) {
						// A failed lookup is only logged, so limiter stays null and the next call
						// retries.
						LOGGER.error("get instance error", e);
					}
				}
			}
		}
		return limiter;
	}

}
