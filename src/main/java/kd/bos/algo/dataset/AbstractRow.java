/*
 * The shared row base. Subclasses supply get(int), and this class adds lookup by name through the
 * row meta plus a readable toString such as "[id=1, name=Ann]".
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * The base of every row the engine makes: values by position, names through the row meta.
 */
public abstract class AbstractRow implements Row {

    protected RowMeta rowMeta;

    protected AbstractRow(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object get(String field) {
        // An unknown name throws an AlgoException naming the field and the meta; it never yields
        // null. The name is matched case-insensitively.
        return get(rowMeta.checkFieldIndex(field));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(rowMeta.getFieldAlias(i)).append('=').append(get(i));
        }
        return sb.append(']').toString();
    }
}
