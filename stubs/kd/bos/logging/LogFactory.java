/*
 * Stand-in for the platform's logging factory: hands each class a Log backed by SLF4J.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		return new Log(LoggerFactory.getLogger(clazz));
	}
}
