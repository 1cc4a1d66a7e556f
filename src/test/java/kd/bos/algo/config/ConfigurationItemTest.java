/*
 * Checks that configuration items read a system property and convert it to the type asked for. It
 * also checks that some item defaults are worked out from other properties. Mutable items reread
 * the property on every call, while an immutable item keeps the value seen when it was built.
 * Every property set here is cleared in a finally block, so later tests see the defaults again.
 */
package kd.bos.algo.config;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConfigurationItemTest {

	@Test
	public void itemsReadTheirPropertyTyped() {
		String key = "algo.test.item";
		ConfigurationItem<Integer> mutable = new MutableConfigurationItem<>(key, 5, "");
		ConfigurationItem<Long> asLong = new MutableConfigurationItem<>(key, 5L, "");
		ConfigurationItem<Boolean> asBoolean = new MutableConfigurationItem<>(key, Boolean.TRUE, "");
		System.setProperty(key, "7");
		try {
			// Built while the property is "7", so it keeps 7 after the property becomes "9".
			ConfigurationItem<Integer> immutable = new ImmutableConfigurationItem<>(key, 5, "");
			assertEquals(7, mutable.getInt());
			assertEquals(7L, asLong.getLong());
			System.setProperty(key, "9");
			assertEquals(9, mutable.getInt());
			assertEquals(7, immutable.getInt());
			// The text "9" reads as false, not as the TRUE default.
			assertFalse(asBoolean.getBoolean());
			System.setProperty(key, "x");
			// "x" does not parse as an integer, so the item falls back to its default of 5.
			assertEquals(5, mutable.getInt());
			assertEquals("x", new MutableConfigurationItem<>(key, "s", "").getString());
		} finally {
			System.clearProperty(key);
		}
		// With the property cleared, the Boolean item returns its TRUE default.
		assertTrue(asBoolean.getBoolean());
	}

	@Test
	public void derivedDefaultsFollowGlobalMaxRows() {
		System.setProperty("algo.heapcache.globalMaxRows", "1000");
		try {
			// With 1000 rows, the global cell limit is 25 cells a row (25000), the thread limit is
			// half of that (12500) and the collection limit is a fifth of it (5000).
			assertEquals(25000, AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt());
			assertEquals(12500, AlgoConfiguration.MM_LIMIT_THREADMAXCELLS.getInt());
			assertEquals(5000, AlgoConfiguration.COLLECTION_GLOBALMAXCELLS.getInt());
			System.setProperty("algo.mm.limit.globalMaxCells", "100");
			// The collection limit follows the global cell limit when that is set directly: 100 /
			// 5 = 20.
			assertEquals(20, AlgoConfiguration.COLLECTION_GLOBALMAXCELLS.getInt());
		} finally {
			System.clearProperty("algo.heapcache.globalMaxRows");
			System.clearProperty("algo.mm.limit.globalMaxCells");
		}
		assertEquals(2000000, AlgoConfiguration.COLLECTION_GLOBALMAXCELLS.getInt());
	}
}
