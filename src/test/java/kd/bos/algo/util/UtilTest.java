/*
 * Round-trips 5003 bytes (5000 'z' then "end") through ZipUtil's zip and gzip pairs, and checks
 * that TrieTree matches only keys inserted whole and counts a repeated key once.
 */
package kd.bos.algo.util;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import kd.bos.algo.util.trie.TrieTree;

public class UtilTest {

	@Test
	public void zipAndGZipGiveTheBytesBack() {
		byte[] data = new String(new char[5000]).replace('\0', 'z').concat("end").getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, ZipUtil.unZip(ZipUtil.zip(data)));
		assertArrayEquals(data, ZipUtil.gUnZip(ZipUtil.gZip(data)));
	}

	@Test
	public void trieFindsOnlyWholeKeysAndCountsEachOnce() {
		TrieTree tree = new TrieTree();
		tree.insert("ab`c`");
		tree.insert("ab`c`");
		tree.insert("a");
		assertTrue(tree.search("ab`c`"));
		assertTrue(tree.search("a"));
		assertFalse(tree.search("ab"));
		assertFalse(tree.search("ab`c`d"));
		// Two keys: the repeated "ab`c`" counts once, plus "a".
		assertEquals(2L, tree.size());
	}
}
