/*
 * Stand-in for the platform's logger: passes each message on to an SLF4J logger.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void warn(String message) {
		logger.warn(message);
	}
}
