/*
 * Tracks the datasets created under one key and ties them to the current thread's ThreadContext.
 * The constructor adds the environment to ThreadContext. Datasets are added and dropped through
 * registerDataSet and unregisterDataSet. close() force-closes whatever is still registered,
 * empties the set and removes the environment from the context.
 */
package kd.bos.algo.env;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.HashTable;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.hashjoin.DataSetHashTable;

/**
 * The scope datasets are made in. It joins the current thread's ThreadContext under its key and
 * holds every dataset not yet closed; close() force-closes those and leaves the context.
 */
public class Environment {

	private final Config config;

	/**
	 * The set is synchronized and keeps insertion order, so close() force-closes datasets in the
	 * order they were registered. Iterating it still needs the set's lock, which close() takes.
	 */
	private final Set<AbstractDataSet> dataSets = Collections.synchronizedSet(new LinkedHashSet<>());

	public Environment(String key) {
		this.config = new Config(key);
		// Registration happens in the constructor, so an Environment joins the context of the
		// thread that creates it.
		ThreadContext.addEnvironment(this);
	}

	public Config getConfig() {
		return config;
	}

	public void registerDataSet(AbstractDataSet dataSet) {
		dataSets.add(dataSet);
	}

	public void unregisterDataSet(AbstractDataSet dataSet) {
		dataSets.remove(dataSet);
	}

	public int getDataSetSize() {
		return dataSets.size();
	}

	public HashTable toHashTable(AbstractDataSet dataSet, String keyField) {
		return new DataSetHashTable(dataSet, keyField);
	}

	/**
	 * Closing a dataset unregisters it, so the loop runs over a copy.
	 */
	public void close() {
		ArrayList<AbstractDataSet> list;
		// The copy is taken under the set's own lock so a concurrent register or unregister cannot
		// break the iteration.
		synchronized (dataSets) {
			list = new ArrayList<>(dataSets);
		}
		for (AbstractDataSet dataSet : list) {
			dataSet.forceClose();
		}
		// Empties the set even if some dataset stayed registered after its forceClose.
		dataSets.clear();
		ThreadContext.removeEnvironment(this);
	}

	public static class Config {

		private final String key;

		public Config(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}
}
