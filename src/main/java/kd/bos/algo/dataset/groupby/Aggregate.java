/*
 * Calls must come in order: init once, then for each group reset, add for every row, and result.
 * value and count are the only state carried between those calls, so groups are folded one after
 * another. The constructor fixes both the argument field and the output field's type from the
 * kind.
 */
package kd.bos.algo.dataset.groupby;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.IntegralType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CountDistinctCalc;
import kd.bos.algo.util.AlgoUtil;
import kd.bos.algo.util.ResultEnum;

/**
 * One aggregate of a groupBy. Its argument is computed into column k + j of the working row (k
 * group fields, j its place), and it folds one group's rows at a time. Null arguments are skipped.
 */
class Aggregate {

	static final int SUM = 0, MAX = 1, MIN = 2, AVG = 3, COUNT = 4, COUNT_DISTINCT = 5;

	private final int kind;
	private final Expr expr;
	/** The argument, compiled against the input; null for count(). */
	final Calc calc;
	/** The argument's column in the working row. */
	final Field argField;
	/** The output field. */
	final Field field;

	private int column;
	private CountDistinctCalc distinctCalc;
	private Object value;
	private long count;

	Aggregate(int kind, Expr expr, Calc calc, String alias) {
		this.kind = kind;
		this.expr = expr;
		this.calc = calc;
		// count() has no expression, so its argument is typed as an integer.
		DataType argType = expr == null ? DataType.IntegerType : expr.getDataType();
		argField = new Field(alias, argType);
		DataType type = argType;
		if (kind == SUM) {
			// Integral sums are longs, every other sum a BigDecimal.
			type = argType instanceof IntegralType ? DataType.LongType : DataType.BigDecimalType;
		} else if (kind == AVG) {
			type = DataType.BigDecimalType;
		} else if (kind == COUNT || kind == COUNT_DISTINCT) {
			type = DataType.IntegerType;
		}
		// Example: sum over an integer field outputs Long, sum over a decimal field BigDecimal,
		// avg always BigDecimal and the counts Integer. max and min keep the argument's type.
		field = new Field(alias, type);
	}

	/**
	 * Places the argument at the column of the working row, after the group fields.
	 */
	void init(int column) {
		this.column = column;
	}

	void reset() {
		value = null;
		count = 0;
		if (kind == COUNT_DISTINCT) {
			// A new one a group: the values it keeps, and their limit, are those of one group, so it
			// needs no group columns.
			distinctCalc = new CountDistinctCalc(expr, new int[0], new int[] { column });
		}
	}

	void add(Row row) {
		// Reads the precomputed argument, not the expression, so the row must already hold it at
		// column.
		Object v = row.get(column);
		// count() has no argument and counts every row.
		if (v == null && calc != null) {
			return;
		}
		switch (kind) {
		case COUNT:
			count++;
			break;
		case SUM:
		case AVG:
			// Avg of an integral argument still sums as BigDecimal, because its output field is
			// BigDecimal.
			if (field.getDataType() == DataType.LongType) {
				value = (value == null ? 0L : (Long) value) + ((Number) v).longValue();
			} else {
				value = value == null ? AlgoUtil.toBigDecimal(v) : ((BigDecimal) value).add(AlgoUtil.toBigDecimal(v));
			}
			count++;
			break;
		case MAX:
			if (value == null || AlgoUtil.compareValue(v, value) > 0) {
				value = v;
			}
			break;
		case MIN:
			if (value == null || AlgoUtil.compareValue(v, value) < 0) {
				value = v;
			}
			break;
		default:
			if (distinctCalc.execute(row, null) == ResultEnum.NOT_EXISTS) {
				count++;
			}
		}
	}

	Object result() {
		if (kind == COUNT || kind == COUNT_DISTINCT) {
			// Narrowed to int to match the Integer output field.
			return (int) count;
		}
		if (kind == AVG && value != null) {
			// Example: a sum of 10 over 3 rows gives 3.333… to 34 significant digits. A group
			// whose arguments are all null returns null here, not zero.
			return ((BigDecimal) value).divide(BigDecimal.valueOf(count), MathContext.DECIMAL128);
		}
		return value;
	}
}
