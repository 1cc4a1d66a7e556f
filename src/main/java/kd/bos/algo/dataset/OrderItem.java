/*
 * Turns order-by strings into pairs of field index and direction, one per string, resolving names
 * against a RowMeta.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;

/**
 * One sort key: a field index and its direction.
 */
public class OrderItem {

    private int index;
    private boolean desc;

    public OrderItem(int index, boolean desc) {
        this.index = index;
        this.desc = desc;
    }

    public int getIndex() {
        return index;
    }

    public boolean isDesc() {
        return desc;
    }

    /**
     * Parses "field [asc|desc]" against the row meta.
     */
    public static OrderItem parse(RowMeta rowMeta, String expr) {
        // Splitting on runs of whitespace after trim means extra spaces around or between name and
        // direction do not matter.
        String[] parts = expr.trim().split("\\s+");
        boolean desc = false;
        // Example: "amount DESC" gives two parts and desc true, and "amount" alone gives asc.
        // "amount up" or any three words fail.
        if (parts.length == 2 && ("desc".equalsIgnoreCase(parts[1]) || "asc".equalsIgnoreCase(parts[1]))) {
            desc = "desc".equalsIgnoreCase(parts[1]);
        } else if (parts.length != 1) {
            throw new AlgoException("Illegal order by: %s", expr);
        }
        return new OrderItem(rowMeta.checkFieldIndex(parts[0]), desc);
    }

    public static OrderItem[] parse(RowMeta rowMeta, String[] exprs) {
        OrderItem[] items = new OrderItem[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            items[i] = parse(rowMeta, exprs[i]);
        }
        return items;
    }
}
