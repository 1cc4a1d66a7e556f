package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.util.AlgoUtil;

/**
 * Nested loop join: the inner store is indexed by its join key, and every outer row is joined with
 * each inner row of its key. Keys compare as in the merge join (AlgoUtil.compareValue).
 */
public class InnerNestJoinResult extends InnerRowIterator {

	private Iterator<Row> outer;
	private int[] outerCols;
	private RowMakeFunc makeFunc;
	private NotInnerType nit;
	private TreeMap<Object[], List<Row>> index = new TreeMap<>(InnerNestJoinResult::compareKey);
	private Set<List<Row>> matched = Collections.newSetFromMap(new IdentityHashMap<>());
	private Row outerRow;
	private Iterator<Row> matches = Collections.emptyIterator();
	private boolean innerLeftDone;

	public InnerNestJoinResult(Iterator<Row> outer, int[] outerCols, Store inner, RowMeta innerMeta, int[] innerCols,
			RowMakeFunc makeFunc) {
		this(outer, outerCols, inner, innerMeta, innerCols, makeFunc, null);
	}

	/**
	 * nit null joins matching rows only.
	 */
	protected InnerNestJoinResult(Iterator<Row> outer, int[] outerCols, Store inner, RowMeta innerMeta,
			int[] innerCols, RowMakeFunc makeFunc, NotInnerType nit) {
		this.outer = outer;
		this.outerCols = outerCols;
		this.makeFunc = makeFunc;
		this.nit = nit;
		Iterator<Row> iter = inner.getRowIterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			index.computeIfAbsent(key(row, innerCols), k -> new ArrayList<>()).add(row);
		}
	}

	@Override
	public boolean _hasNext() {
		while (!matches.hasNext()) {
			if (outer.hasNext()) {
				outerRow = outer.next();
				List<Row> group = index.get(key(outerRow, outerCols));
				if (group != null) {
					matched.add(group);
					matches = group.iterator();
				} else if (nit == NotInnerType.Outter || nit == NotInnerType.Both) {
					matches = Collections.singletonList((Row) null).iterator();
				}
			} else if (!innerLeftDone && (nit == NotInnerType.Inner || nit == NotInnerType.Both)) {
				// After the outer side, the inner rows no outer row matched.
				innerLeftDone = true;
				outerRow = null;
				List<Row> rest = new ArrayList<>();
				for (List<Row> group : index.values()) {
					if (!matched.contains(group)) {
						rest.addAll(group);
					}
				}
				matches = rest.iterator();
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public Row _next() {
		return makeFunc.make(outerRow, matches.next());
	}

	private static Object[] key(Row row, int[] cols) {
		Object[] key = new Object[cols.length];
		for (int i = 0; i < cols.length; i++) {
			key[i] = row.get(cols[i]);
		}
		return key;
	}

	private static int compareKey(Object[] a, Object[] b) {
		for (int i = 0; i < a.length; i++) {
			int r = AlgoUtil.compareValue(a[i], b[i]);
			if (r != 0) {
				return r;
			}
		}
		return 0;
	}
}
