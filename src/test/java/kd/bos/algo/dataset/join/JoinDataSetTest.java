/*
 * Tests equi-joins against a naive nested-loop version, over every join type, with one and two key
 * fields and with both sides swapped. Each case runs under the three hints, both nest-loop
 * thresholds, and five store setups, and must give the same sorted rows. Other tests cover the
 * cross join, the hash join against a HashTable, and refusing a field selected on both sides.
 * tearDown clears the threshold property that the main test sets.
 */
package kd.bos.algo.dataset.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.junit.After;
import org.junit.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;

public class JoinDataSetTest {

	/**
	 * The property name is spelled as the join code reads it.
	 */
	private static final String TRESHOLD = "algo.join.nestloop.treshold";

	// Duplicate keys on both sides, and rows each side has alone (3 and b, 4 and a).
	private static final Object[][] A = { { 1, "a", "a0" }, { 1, "b", "a1" }, { 2, "a", "a2" }, { 3, "a", "a3" } };
	private static final Object[][] B = { { 1, "a", "b0" }, { 1, "a", "b1" }, { 2, "b", "b2" }, { 4, "a", "b3" },
			{ 1, "b", "b4" } };

	private Environment env = new Environment("test");

	@After
	public void tearDown() {
		System.clearProperty(TRESHOLD);
		env.close();
	}

	/**
	 * The prefix gives each side its own field names, such as lid, lk, lv or rid, rk, rv.
	 */
	private DataSet ds(String prefix, Object[][] rows) {
		RowMeta meta = new RowMeta(new Field[] { new Field(prefix + "id", DataType.IntegerType),
				new Field(prefix + "k", DataType.StringType), new Field(prefix + "v", DataType.StringType) });
		return new CollectionDataSet(env, Arrays.asList(rows), meta);
	}

	/**
	 * Closes the data set and sorts the rows, so the order a join path returns them in does not
	 * matter.
	 */
	private static List<String> rows(DataSet ds) {
		List<String> result = new ArrayList<String>();
		for (Row row : ds) {
			Object[] values = new Object[ds.getRowMeta().getFieldCount()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.get(i);
			}
			result.add(Arrays.toString(values));
		}
		ds.close();
		Collections.sort(result);
		return result;
	}

	/** The join worked out row by row. */
	private static List<String> expected(Object[][] left, Object[][] right, JoinType type, int keys) {
		// none stands in for the missing side of an outer row. rightHit marks right rows that
		// matched at least once, so RIGHT and FULL add only the right rows that never matched.
		List<String> result = new ArrayList<String>();
		Object[] none = new Object[3];
		boolean[] rightHit = new boolean[right.length];
		for (Object[] l : left) {
			boolean hit = false;
			for (int j = 0; j < right.length; j++) {
				// With one key only the ids are compared, and with two keys the k fields as well.
				if (Objects.equals(l[0], right[j][0]) && (keys == 1 || Objects.equals(l[1], right[j][1]))) {
					result.add(Arrays.toString(concat(l, right[j])));
					hit = rightHit[j] = true;
				}
			}
			if (!hit && (type == JoinType.LEFT || type == JoinType.FULL)) {
				result.add(Arrays.toString(concat(l, none)));
			}
		}
		for (int j = 0; j < right.length; j++) {
			if (!rightHit[j] && (type == JoinType.RIGHT || type == JoinType.FULL)) {
				result.add(Arrays.toString(concat(none, right[j])));
			}
		}
		Collections.sort(result);
		return result;
	}

	private static Object[] concat(Object[] a, Object[] b) {
		// A six-value row with the left values at positions 0 to 2 and the right values at 3 to 5,
		// which is the order join() selects.
		Object[] c = Arrays.copyOf(a, 6);
		System.arraycopy(b, 0, c, 3, 3);
		return c;
	}

	private static DataSet join(DataSet left, DataSet right, JoinType type, JoinHint hint, int keys) {
		// The join always matches lid to rid, and with two keys it also matches lk to rk.
		JoinDataSet join = left.join(right, type, hint).on("lid", "rid");
		if (keys == 2) {
			join.on("lk", "rk");
		}
		return join.select(new String[] { "lid", "lk", "lv" }, new String[] { "rid", "rk", "rv" }).finish();
	}

	/**
	 * Every join type on one key and on two gives the same rows through each path the join classes
	 * choose: the hints, the nest-loop threshold, and a side already in a store.
	 */
	@Test
	public void joinGivesSameRowsOnEveryPath() {
		// Copying and closing a copy leaves a side already in a store. twoConsumers makes the left
		// input feed two joins at once.
		String[] stores = { "none", "copyLeft", "copyRight", "copyBoth", "twoConsumers" };
		// Hint 0 sets neither flag, 1 asks for a merge join and 2 for a nested loop.
		for (int hintNo = 0; hintNo < 3; hintNo++) {
			JoinHint hint = new JoinHint();
			hint.setUseMerge(hintNo == 1);
			hint.setUseNest(hintNo == 2);
			// Threshold 0 and a very large threshold push the choice to each side of the nest-loop
			// test.
			for (String treshold : new String[] { "0", "100000000" }) {
				System.setProperty(TRESHOLD, treshold);
				for (String store : stores) {
					for (Object[][][] sides : new Object[][][][] { { A, B }, { B, A } }) {
						for (JoinType type : new JoinType[] { JoinType.INNER, JoinType.LEFT, JoinType.RIGHT, JoinType.FULL }) {
							for (int keys = 1; keys <= 2; keys++) {
								// Names the combination in a failure message: 3 hints × 2
								// thresholds × 5 stores × 2 side orders × 4 types × 2 key counts =
								// 480 cases.
								String path = hintNo + "/" + treshold + "/" + store + "/" + type + "/" + keys + "/" + (sides[0] == A);
								List<String> expected = expected(sides[0], sides[1], type, keys);
								DataSet left = ds("l", sides[0]);
								DataSet right = ds("r", sides[1]);
								if (store.equals("copyLeft") || store.equals("copyBoth")) {
									left.copy().close();
								}
								if (store.equals("copyRight") || store.equals("copyBoth")) {
									right.copy().close();
								}
								// The first join uses its own right input, so only the left input
								// is shared.
								DataSet first = store.equals("twoConsumers") ? join(left, ds("r", sides[1]), type, hint, keys) : null;
								DataSet joined = join(left, right, type, hint, keys);
								if (first != null) {
									assertEquals(path, expected, rows(first));
								}
								assertEquals(path, expected, rows(joined));
							}
						}
					}
				}
			}
		}
	}

	@Test
	public void crossJoinPairsEveryRow() {
		// Two left rows by three right rows give six pairs.
		DataSet cross = ds("l", Arrays.copyOf(A, 2)).join(ds("r", Arrays.copyOf(B, 3)), JoinType.CROSS)
				.select(new String[] { "lv" }, new String[] { "rv" }).finish();
		assertEquals(Arrays.asList("[a0, b0]", "[a0, b1]", "[a0, b2]", "[a1, b0]", "[a1, b1]", "[a1, b2]"), rows(cross));
		// An empty side gives no rows, whichever side it is on.
		for (int side = 0; side < 2; side++) {
			DataSet empty = ds(side == 0 ? "l" : "r", new Object[0][]);
			DataSet other = ds(side == 0 ? "r" : "l", A);
			DataSet left = side == 0 ? empty : other;
			DataSet right = side == 0 ? other : empty;
			assertEquals(Collections.emptyList(), rows(left.join(right, JoinType.CROSS)
					.select(new String[] { "lv" }, new String[] { "rv" }).finish()));
		}
	}

	@Test
	public void hashJoinWithHashTable() {
		Object[][] table = { { 1, "a", "x" }, { 2, "b", "y" } };
		for (boolean includeNoExist : new boolean[] { false, true }) {
			// The table is keyed on rid, and it is rebuilt and closed in each pass.
			HashTable hashTable = ds("r", table).toHashTable("rid");
			List<String> expected = new ArrayList<String>(Arrays.asList("[1, a, a0, x]", "[1, b, a1, x]", "[2, a, a2, y]"));
			if (includeNoExist) {
				// With includeNoExist, left row 3 has no key match and keeps a null rv.
				expected.add("[3, a, a3, null]");
			}
			assertEquals(expected, rows(ds("l", A).hashJoin(hashTable, "lid", new String[] { "rv" }, includeNoExist).finish()));
			hashTable.close();
		}
	}

	@Test
	public void fieldSelectedOnBothSidesIsRefused() {
		try {
			// Both inputs use the l prefix, so selecting lv from each side clashes.
			ds("l", A).join(ds("l", B)).on("lid", "lid").select(new String[] { "lid", "lv" }, new String[] { "lv" }).finish();
			fail();
		} catch (AlgoException e) {
			assertEquals("Duplicated fields :lv", e.getMessage());
		}
	}
}
