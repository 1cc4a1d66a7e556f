/*
 * Keeps algorithm resources per thread. A thread-local root context can grow a single chain of
 * child contexts, and each context owns environments keyed by their config key, a set of
 * closeables and string properties. The static accessors act on the root's current field, which is
 * the innermost open context. Closing a context closes its child, then its environments, then its
 * closeables, and then points current back at its parent. At thread end a lifecycle listener
 * collects environments across the chain that still hold datasets and queues a message. A daemon
 * scheduler drains that queue and reports the messages in batches as unclosed-dataset events.
 */
package kd.bos.algo.env;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import kd.bos.algo.AlgoException;
import kd.bos.algo.dataset.store.Store;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.ResourceUnclosedEvent;
import kd.bos.thread.ThreadLifeCycleListener;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

@SuppressWarnings("restriction")
public class ThreadContext implements Closeable, AutoCloseable {

	private static Logger logger = Logger.getLogger(ThreadContext.class);
	/**
	 * Each thread lazily gets its own fresh root context on first access.
	 */
	private static ThreadLocal<ThreadContext> tlContext = ThreadLocals.create(ThreadContext::new);
	private HashMap<String, Environment> envMap = new HashMap<>();
	private Set<Closeable> allCloseable = new HashSet<>();
	private HashMap<String, String> props = new HashMap<>();

	private ThreadContext root;
	private ThreadContext parent;
	private ThreadContext child;
	/**
	 * This is read only on the root. It tracks the innermost open context, and newChild and close
	 * keep it updated.
	 */
	private ThreadContext current = this;

	static {
		ThreadLifeCycleManager.addListener(new UnclosedDataSetReportListener(), 0);
	}

	/**
	 * A context may have at most one live child. The child shares the root, which is this context
	 * when it has no root itself, and the child becomes the root's current.
	 */
	ThreadContext newChild() {
		if (child != null) {
			throw new AlgoException("can't create multiple child context.");
		}
		ThreadContext context = new ThreadContext();
		context.parent = this;
		if (root != null) {
			context.root = root;
		} else {
			context.root = this;
		}
		context.root.current = context;
		this.child = context;
		return context;
	}

	public void setProperty(String key, String value) {
		props.put(key, value);
	}

	public String getProperty(String key) {
		return props.get(key);
	}

	public void addEnv(Environment env) {
		envMap.put(env.getConfig().getKey(), env);
	}

	private void removeEnv(Environment env) {
		envMap.remove(env.getConfig().getKey());
	}

	@Override
	public void close() {
		if (child != null) {
			child.close();
		}

		// The loop runs over a copy, so an environment's close may change envMap without
		// disturbing the iteration.
		ArrayList<Environment> list = new ArrayList<>(envMap.size());
		list.addAll(envMap.values());
		for (Environment env : list) {
			try {
				env.close();
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
		envMap.clear();

		ArrayList<Closeable> remove = new ArrayList<Closeable>();
		remove.addAll(allCloseable);
		for (Closeable c : remove) {
			try {
				c.close();
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}

		// Only a child has a parent. When it detaches, current falls back one level, while closing
		// the root leaves current unchanged.
		if (parent != null) {
			parent.child = null;
			root.current = parent;
		}
	}

	public Environment getEnv(String key) {
		return envMap.get(key);
	}

	public void addStore(Store store) {
		this.allCloseable.add(store);
	}

	/**
	 * If this context does not hold the store, the search walks up through the ancestors, never
	 * down into the child.
	 */
	public void removeStore(Store store) {
		boolean remove = allCloseable.remove(store);
		if (!remove && this.parent != null) {
			this.parent.removeStore(store);
		}
	}

	public void addCloseable(Closeable closeable) {
		this.allCloseable.add(closeable);
	}

	public void removeCloseable(Closeable closeable) {
		boolean remove = allCloseable.remove(closeable);
		if (!remove && this.parent != null) {
			this.parent.removeCloseable(closeable);
		}
	}

	public static ThreadContext getCurrent() {
		return tlContext.get().current;
	}

	public static void addEnvironment(Environment env) {
		tlContext.get().current.addEnv(env);
	}

	public static void removeEnvironment(Environment env) {
		tlContext.get().current.removeEnv(env);
	}

	/**
	 * Closing the root also closes the whole child chain. Removing the thread-local value makes
	 * the next access create a new root.
	 */
	public static void clear() {
		tlContext.get().close();
		tlContext.remove();
	}

	/**
	 * Reports key-to-dataset-size pairs for the current context's environments only; parents and
	 * children are not included.
	 */
	public static Map<String, Integer> getCurrentThreadDataSetSize() {
		ThreadContext current = getCurrent();
		HashMap<String, Environment> envMap = current.envMap;
		Iterator<Map.Entry<String, Environment>> iterator = envMap.entrySet().iterator();
		Map<String, Integer> sizeMap = new HashMap<>(envMap.size());
		while (iterator.hasNext()) {
			Map.Entry<String, Environment> next = iterator.next();
			sizeMap.put(next.getKey(), next.getValue().getDataSetSize());
		}
		return sizeMap;
	}

	private static class UnclosedDataSetReportListener implements ThreadLifeCycleListener {

		@Override
		public void start() {
		}

		@Override
		public void end() {
			Map<String, Integer> all = new HashMap<>();
			ThreadContext current = ThreadContext.getCurrent();
			current.envMap.forEach((k, v) -> {
				if (v.getDataSetSize() > 0) {
					all.put(k, v.getDataSetSize());
				}
			});

			// Ancestors are added after the current context and descendants after that, so a key
			// found at several levels keeps the last value written. For example, if the current
			// context and its parent both hold key a with sizes 2 and 5, the map ends with 5.
			collectTop(current.parent, all);
			collectDown(current.child, all);

			if (!all.isEmpty()) {
				// HashMap's toString gives the form threadName:{key=count, ...}.
				String msg = Thread.currentThread().getName() + ":" + all;
				storeEventForCombination(msg);
			}
		}

		private void collectTop(ThreadContext parent, Map<String, Integer> all) {
			if (parent != null) {
				parent.envMap.forEach((k, v) -> {
					if (v.getDataSetSize() > 0) {
						all.put(k, v.getDataSetSize());
					}
				});
				if (parent.parent != null) {
					collectTop(parent.parent, all);
				}
			}
		}

		private void collectDown(ThreadContext child, Map<String, Integer> all) {
			if (child != null) {
				child.envMap.forEach((k, v) -> {
					if (v.getDataSetSize() > 0) {
						all.put(k, v.getDataSetSize());
					}
				});
				if (child.child != null) {
					collectDown(child.child, all);
				}
			}
		}
	}

	private final static Object LOCK = new Object();
	private static List<String> pendingMessages = new ArrayList<>();
	private static int MAX_COLLECT_SIZE = 1000;
	private static final int COMBINE_THRESHOLD = 10;
	private static final int MAX_MESSAGE_LENGTH = 1200;
	private static final AtomicLong lastReportTime = new AtomicLong(System.currentTimeMillis());
	private static final long MAX_WAIT_TIME = 30 * 60 * 1000;

	private static void storeEventForCombination(String message) {
		synchronized (LOCK) {
			// The queue is capped at 1000 messages, and any extra messages are dropped until the
			// scheduler drains it.
			if (pendingMessages.size() < MAX_COLLECT_SIZE) {
				pendingMessages.add(message);
			}
		}
	}

	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1,
			new ThreadFactoryBuilder().setDaemon(true).build());
	static {
		// The first run comes 30 seconds after class initialisation and later runs come 60 seconds
		// after each one ends. A report is forced when more than 30 minutes have passed since the
		// last one.
		executor.scheduleWithFixedDelay(() -> {
			boolean shouldForceReport = (System.currentTimeMillis() - lastReportTime.get()) > MAX_WAIT_TIME;
			List<String> batch = takeMessagesForReporting(shouldForceReport);
			if (!batch.isEmpty()) {
				combineAndSendEvents(batch);
				lastReportTime.set(System.currentTimeMillis());
			}
		}, 30, 60, TimeUnit.SECONDS);
	}

	private static List<String> takeMessagesForReporting(boolean forceReport) {
		List<String> messagesToReport = new ArrayList<>();
		synchronized (LOCK) {
			// Messages are sent once at least 10 are pending, or when a report is forced and any
			// are pending. The whole list is swapped out under the lock, so reporting happens
			// outside it.
			if ((pendingMessages.size() >= COMBINE_THRESHOLD || forceReport) && !pendingMessages.isEmpty()) {
				messagesToReport = pendingMessages;
				pendingMessages = new ArrayList<>();
			}
		}
		return messagesToReport;
	}

	private static void combineAndSendEvents(List<String> pendingMessages) {
		if (pendingMessages.isEmpty()) {
			return;
		}

		// Each event covers up to 10 messages. For example, 23 messages give the ranges [0,10),
		// [10,20) and [20,23), which makes three events.
		for (int i = 0; i < pendingMessages.size(); i += COMBINE_THRESHOLD) {
			int endIndex = Math.min(i + COMBINE_THRESHOLD, pendingMessages.size());
			List<String> batch = pendingMessages.subList(i, endIndex);
			StringBuilder combinedMessage = new StringBuilder();
			combinedMessage.append(
					"Unclosed Dataset resources detected at thread exit. Display ThreadName:{AlgoKey=Unclosed Count} below");
			for (String message : batch) {
				// The length is checked before each append, so the text can go past 1200
				// characters by one message. After that point the rest of the chunk is replaced
				// with the truncation marker.
				if (combinedMessage.length() >= MAX_MESSAGE_LENGTH) {
					combinedMessage.append("\n").append("... (truncated)");
					break;
				}
				combinedMessage.append("\n").append(message);
			}
			EventDataReporter.report(ResourceUnclosedEvent.DataSetUnclosedEvent.getInstance(),
					combinedMessage.toString());
		}
	}
}
