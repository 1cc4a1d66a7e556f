/*
 * Collects Closeables as they are opened and closes them all in one call. Any failure is logged
 * rather than thrown, and the held resources are then forgotten.
 */
package kd.bos.algo.util.resource;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds the Closeables a dataset opened, so that closing the dataset closes them.
 */
public class ResourceHolder {

	private static Logger logger = Logger.getLogger(ResourceHolder.class);

	private final List<Closeable> resources = new ArrayList<>();

	public void addResource(Closeable resource) {
		resources.add(resource);
	}

	/**
	 * Closes every resource held; a failing close is logged and the rest still close.
	 */
	public void closeAllResources() {
		for (Closeable c : resources) {
			try {
				c.close();
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
		// Clearing makes a second call close nothing again and lets the holder collect new
		// resources.
		resources.clear();
	}
}
