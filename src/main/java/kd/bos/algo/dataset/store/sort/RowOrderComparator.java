/*
 * Turns order items into parallel arrays of field indexes and desc flags, and builds a Collator
 * per field only where a locale is given. compare walks the fields in order, and the first
 * non-zero result decides.
 */
package kd.bos.algo.dataset.store.sort;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.util.AlgoUtil;

/**
 * Orders rows field by field, each by AlgoUtil.compareValue (nulls first) or, for two strings in
 * a field that has a collator locale, by that locale's Collator; a descending field is reversed.
 */
public class RowOrderComparator implements Comparator<Row>, Serializable {

	private static final long serialVersionUID = 2317718470375014407L;

	private final int[] indexes;
	private final boolean[] desces;
	private final Collator[] collators;

	public RowOrderComparator(RowMeta rowMeta, OrderItem[] orderItems) {
		// This constructor passes no locales, so every field is compared with compareValue.
		this(indexesOf(orderItems), descesOf(orderItems), null);
	}

	public RowOrderComparator(int[] indexes, boolean[] desces, Locale[] collatorLocales) {
		this.indexes = indexes;
		this.desces = desces;
		this.collators = new Collator[indexes.length];
		// With null locales the loop does not run and every collator stays null.
		for (int i = 0; collatorLocales != null && i < indexes.length; i++) {
			if (collatorLocales[i] != null) {
				collators[i] = Collator.getInstance(collatorLocales[i]);
			}
		}
	}

	private static int[] indexesOf(OrderItem[] orderItems) {
		int[] indexes = new int[orderItems.length];
		for (int i = 0; i < orderItems.length; i++) {
			indexes[i] = orderItems[i].getIndex();
		}
		return indexes;
	}

	private static boolean[] descesOf(OrderItem[] orderItems) {
		boolean[] desces = new boolean[orderItems.length];
		for (int i = 0; i < orderItems.length; i++) {
			desces[i] = orderItems[i].isDesc();
		}
		return desces;
	}

	@Override
	public int compare(Row r1, Row r2) {
		for (int i = 0; i < indexes.length; i++) {
			Object v1 = r1.get(indexes[i]);
			Object v2 = r2.get(indexes[i]);
			int r;
			// Collation applies only when both values are strings; a null or another type falls
			// back to compareValue.
			if (collators[i] != null && v1 instanceof String && v2 instanceof String) {
				r = collators[i].compare(v1, v2);
			} else {
				r = AlgoUtil.compareValue(v1, v2);
			}
			if (r != 0) {
				// Example: values 3 and 5 give a negative result; with desc it is negated to
				// positive, so 5 sorts first.
				return desces[i] ? -r : r;
			}
		}
		return 0;
	}
}
