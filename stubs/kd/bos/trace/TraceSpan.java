/*
 * Stand-in for the platform's trace span: keeps its tags and start time, and logs the span at
 * debug level when it is closed.
 */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceSpan implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(TraceSpan.class);
	private final String name;
	private final long start = System.nanoTime();
	private final Map<String, String> tags = new LinkedHashMap<>();

	TraceSpan(String name) {
		this.name = name;
	}

	public void addTag(String key, String value) {
		tags.put(key, value);
	}

	/**
	 * The platform may index tags; here the flag changes nothing.
	 */
	public void addTag(String key, String value, boolean indexed) {
		addTag(key, value);
	}

	@Override
	public void close() {
		if (logger.isDebugEnabled()) {
			logger.debug("span {} {} took {} us", name, tags, (System.nanoTime() - start) / 1000);
		}
	}
}
