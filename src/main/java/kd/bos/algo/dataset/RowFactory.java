/*
 * Builds rows over plain value arrays and moves them between that form and JDBC result sets or
 * binary streams. writeRow and readRow mirror each other and must be given the same RowMeta. The
 * stream carries no field count or types, only a presence flag and a value per field, in meta
 * order.
 */
package kd.bos.algo.dataset;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

public class RowFactory {

    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return new ArrayRow(rowMeta, values);
    }

    /**
     * Reads the row the result set stands on, each value typed by the row meta.
     */
    public static Row createRow(RowMeta rowMeta, ResultSet rs) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        try {
            for (int i = 0; i < values.length; i++) {
                DataType type = rowMeta.getField(i).getDataType();
                // JDBC columns count from 1, fields from 0.
                int col = i + 1;
                Object v;
                // The getter follows the field's declared type, so each value's Java class matches
                // the meta rather than whatever the driver would choose. Unlisted types fall back
                // to getObject.
                if (type instanceof IntegerType) {
                    v = rs.getInt(col);
                } else if (type instanceof LongType) {
                    v = rs.getLong(col);
                } else if (type instanceof BigDecimalType) {
                    v = rs.getBigDecimal(col);
                } else if (type instanceof BooleanType) {
                    v = rs.getBoolean(col);
                } else if (type instanceof DateType) {
                    v = rs.getDate(col);
                } else if (type instanceof TimestampType) {
                    v = rs.getTimestamp(col);
                } else if (type instanceof StringType) {
                    v = rs.getString(col);
                } else {
                    v = rs.getObject(col);
                }
                // Primitive getters return 0 or false for SQL NULL, so wasNull() is checked after
                // each read to store a real null instead.
                values[i] = rs.wasNull() ? null : v;
            }
        } catch (SQLException e) {
            throw new AlgoException(e);
        }
        return new ArrayRow(rowMeta, values);
    }

    /**
     * Writes each value as a flag, true when it is not null, then the value in its DataType's form.
     */
    public static void writeRow(RowMeta rowMeta, Row row, DataOutput out) throws IOException {
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            Object value = row.get(i);
            out.writeBoolean(value != null);
            if (value != null) {
                rowMeta.getField(i).getDataType().write(value, out);
            }
        }
    }

    public static Object[] readRow(RowMeta rowMeta, DataInput in) throws IOException {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            DataType type = rowMeta.getField(i).getDataType();
            // Reads the flag writeRow wrote; a false flag means no value bytes follow for that
            // field.
            values[i] = in.readBoolean() ? type.read(in) : null;
        }
        return values;
    }

    private static class ArrayRow extends AbstractRow {

        private Object[] values;

        ArrayRow(RowMeta rowMeta, Object[] values) {
            super(rowMeta);
            // The array is kept, not copied, so later changes to it show through the row.
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }
    }
}
