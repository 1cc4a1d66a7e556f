/*
 * Stand-in for the platform's registry of thread lifecycle listeners. ThreadPools calls every
 * listener's start() before and end() after each task, in ascending order.
 */
package kd.bos.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThreadLifeCycleManager {

	private static final Map<Integer, List<ThreadLifeCycleListener>> listeners = new ConcurrentSkipListMap<>();

	private ThreadLifeCycleManager() {
	}

	public static void addListener(ThreadLifeCycleListener listener, int order) {
		listeners.computeIfAbsent(order, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	static List<ThreadLifeCycleListener> getListeners() {
		List<ThreadLifeCycleListener> all = new ArrayList<>();
		listeners.values().forEach(all::addAll);
		return all;
	}
}
