/*
 * Stand-in for the platform's tracer: opens a TraceSpan that times one operation and writes it,
 * with its tags, to the debug log when closed.
 */
package kd.bos.trace;

public final class Tracer {

	private Tracer() {
	}

	public static TraceSpan create(String type, String name) {
		return new TraceSpan(type + "." + name);
	}
}
