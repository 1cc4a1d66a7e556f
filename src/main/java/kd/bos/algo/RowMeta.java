/*
 * Describes a row as an ordered array of Fields plus a lower-cased name-to-position map. The map
 * is built in the constructor and backs every lookup by name. fromResultSet builds a meta from
 * JDBC column labels and maps each SQL type to an engine type. checkFieldIndex is the failing form
 * of getFieldIndex, used where a missing field is an error.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

import kd.sdk.annotation.SdkPublic;

/**
 * The fields of a row, in order. Field names are looked up case-insensitively.
 */
@SdkPublic
public class RowMeta implements Serializable {

	private static final long serialVersionUID = -1876340437263014870L;

	/**
	 * The array is kept as given, not copied, so changing it later would leave indexes out of
	 * step.
	 */
	private Field[] fields;
	private HashMap<String, Integer> indexes = new HashMap<>();

	public RowMeta(Field[] fields) {
		this.fields = fields;
		// The loop walks backwards so that, when two aliases differ only in case, the earliest
		// position wins. For fields "id" and "ID", "id" maps to 0.
		for (int i = fields.length - 1; i >= 0; i--) {
			indexes.put(fields[i].getAlias().toLowerCase(), i);
		}
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public String getFieldAlias(int index) {
		return fields[index].getAlias();
	}

	/**
	 * Returns -1 when no field has that name.
	 */
	public int getFieldIndex(String field) {
		// A null name gives -1 instead of throwing.
		Integer index = field == null ? null : indexes.get(field.toLowerCase());
		return index == null ? -1 : index;
	}

	/**
	 * The index of the field; an AlgoException naming it when the meta has no such field.
	 */
	public int checkFieldIndex(String field) {
		int index = getFieldIndex(field);
		if (index < 0) {
			throw new AlgoException("Field %s not found in %s", field, this);
		}
		return index;
	}

	/**
	 * JDBC columns are numbered from 1. The column label is used, so an "as" alias in the query
	 * becomes the field name. A SQLException is rethrown wrapped in an AlgoException.
	 */
	public static RowMeta fromResultSet(ResultSet rs) {
		try {
			ResultSetMetaData md = rs.getMetaData();
			Field[] fields = new Field[md.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = new Field(md.getColumnLabel(i + 1), fromSqlType(md.getColumnType(i + 1)));
			}
			return new RowMeta(fields);
		} catch (SQLException e) {
			throw new AlgoException(e);
		}
	}

	/**
	 * All floating and decimal kinds become BigDecimalType, and TIME becomes TimestampType. Any
	 * code not listed, such as VARCHAR, falls back to StringType.
	 */
	private static DataType fromSqlType(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return DataType.IntegerType;
		case Types.BIGINT:
			return DataType.LongType;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return DataType.BigDecimalType;
		case Types.BIT:
		case Types.BOOLEAN:
			return DataType.BooleanType;
		case Types.DATE:
			return DataType.DateType;
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return DataType.TimestampType;
		case Types.NULL:
			return DataType.NullType;
		default:
			return DataType.StringType;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RowMeta[");
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(fields[i]);
		}
		return sb.append(']').toString();
	}
}
