/*
 * Stand-in for the platform's governance event reporter: writes each event to the log instead of
 * sending it to the monitoring service.
 */
package kd.bos.govern.eventdata.reporter;

import kd.bos.govern.eventdata.types.ResourceUnclosedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventDataReporter {

	private static final Logger logger = LoggerFactory.getLogger(EventDataReporter.class);

	private EventDataReporter() {
	}

	public static void report(ResourceUnclosedEvent event, String data) {
		logger.warn("[{}] {}", event.getClass().getSimpleName(), data);
	}
}
