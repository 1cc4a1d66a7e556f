/*
 * Stand-in for the platform's managed-thread marker: isManaged() is true while the current thread
 * runs a task handed to ThreadPools.
 */
package kd.bos.thread;

public final class ManagedThreadFeature {

	static final ThreadLocal<Boolean> managed = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private ManagedThreadFeature() {
	}

	public static boolean isManaged() {
		return managed.get();
	}
}
