/*
 * Constant node. The constructor normalizes the value's class: Short and Byte become Integer, and
 * other numbers that are neither Integer nor Long become BigDecimal. It then derives the type from
 * that class once. compile wraps the value in a ConstantCalc, which Like checks for to prebuild
 * its pattern.
 */
package kd.bos.algo.sql.tree;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ConstantCalc;
import kd.bos.algo.util.AlgoUtil;

/**
 * A constant: a number, 'string', true/false, null or a parameter's value, typed by its class.
 */
public class Literal extends Expr {
	private Object value;
	private DataType type;

	public Literal(Optional<NodeLocation> location, Object value) {
		super(location, null, new DataType[0]);
		// Short 5 becomes Integer 5 and Double 1.5 becomes BigDecimal 1.5, so typeOf only ever
		// sees Integer, Long and BigDecimal numbers.
		if (value instanceof Short || value instanceof Byte) {
			value = ((Number) value).intValue();
		} else if (value instanceof Number && !(value instanceof Integer) && !(value instanceof Long)) {
			value = AlgoUtil.toBigDecimal((Number) value);
		}
		this.value = value;
		this.type = typeOf(value);
	}

	private static DataType typeOf(Object value) {
		if (value == null)
			return DataType.NullType;
		if (value instanceof Integer)
			return DataType.IntegerType;
		if (value instanceof Long)
			return DataType.LongType;
		if (value instanceof BigDecimal)
			return DataType.BigDecimalType;
		if (value instanceof String)
			return DataType.StringType;
		if (value instanceof Boolean)
			return DataType.BooleanType;
		// Timestamp is tested before Date because it extends Date.
		if (value instanceof Timestamp)
			return DataType.TimestampType;
		if (value instanceof Date)
			return DataType.DateType;
		// A value of any other class is typed AnyType.
		return AnyType.instance;
	}

	public Object getValue() {
		return value;
	}

	@Override
	protected DataType createDataType() {
		return type;
	}

	@Override
	public String sql() {
		if (value instanceof String)
			return "'" + ((String) value).replace("'", "''") + "'";
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		// Other values print with String.valueOf, so null prints as null and a Boolean as true or
		// false.
		return String.valueOf(value);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new ConstantCalc(this, value);
	}
}
