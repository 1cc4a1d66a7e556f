/*
 * Set of strings stored one character per trie level. A flag marks the node where each inserted
 * string ends, and a running count tracks how many distinct strings are held.
 */
package kd.bos.algo.util.trie;

import java.util.HashMap;

/**
 * A set of strings kept as a character trie: strings with a common prefix share its nodes.
 */
public class TrieTree {

	private final Node root = new Node();
	private long size;

	/**
	 * Adds the string; a string already held is not counted again.
	 */
	public void insert(String s) {
		Node node = root;
		for (int i = 0; i < s.length(); i++) {
			// Missing nodes are made on the way down, so inserting "ab" after "abc" adds no nodes
			// and only sets an end flag.
			node = node.children.computeIfAbsent(s.charAt(i), c -> new Node());
		}
		if (!node.end) {
			node.end = true;
			size++;
		}
	}

	/**
	 * True only when the whole string was inserted, not just a prefix of one.
	 */
	public boolean search(String s) {
		Node node = root;
		for (int i = 0; i < s.length() && node != null; i++) {
			node = node.children.get(s.charAt(i));
		}
		// The empty string ends at root, so it is found only after it has itself been inserted.
		return node != null && node.end;
	}

	/**
	 * The number of distinct strings held.
	 */
	public long size() {
		return size;
	}

	private static class Node {
		private final HashMap<Character, Node> children = new HashMap<>(4);
		private boolean end;
	}
}
