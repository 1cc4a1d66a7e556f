/*
 * Explicit type-conversion node. The function name, matched case-insensitively, picks the result
 * type in createDataType. compile casts the child's value to that type with cast. Arithmetic, Abs,
 * Negative and Concat also call cast to bring values to their declared types.
 */
package kd.bos.algo.sql.tree;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;
import kd.bos.algo.util.AlgoUtil;

/**
 * The conversions Int/Integer, Long, Decimal/bigdecimal, String and Boolean/bool, named as written.
 */
public class ConstantTypeFun extends Expr {
	private String name;

	public ConstantTypeFun(String name, Optional<NodeLocation> location, Expr child) {
		super(location, new Expr[] { child }, new DataType[] { AnyType.instance });
		this.name = name;
	}

	@Override
	protected DataType createDataType() {
		// Any name not listed, such as Decimal, gives BigDecimal.
		switch (name.toLowerCase()) {
		case "int":
		case "integer":
			return DataType.IntegerType;
		case "long":
			return DataType.LongType;
		case "string":
			return DataType.StringType;
		case "boolean":
		case "bool":
			return DataType.BooleanType;
		default:
			return DataType.BigDecimalType;
		}
	}

	@Override
	public String sql() {
		// The name is written back as given, case included.
		return name + "(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		DataType type = getDataType();
		return new FuncCalc(this, true, v -> cast(v[0], type), compileChildren(context));
	}

	/**
	 * The value as the Java class of the type: numbers from numbers or their text, booleans from
	 * booleans, numbers (not zero) or text. Other types take the value as it is.
	 */
	public static Object cast(Object value, DataType type) {
		if (value == null)
			return null;
		if (type instanceof StringType)
			return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		if (type instanceof BooleanType) {
			if (value instanceof Boolean)
				return value;
			// A number is false only when it is zero. Text goes through Boolean.valueOf, which
			// ignores case, so " TRUE " is true and "yes" is false.
			return value instanceof Number ? ((Number) value).doubleValue() != 0 : Boolean.valueOf(value.toString().trim());
		}
		// Types other than Integer, Long and BigDecimal, such as dates, get the value back
		// unchanged.
		if (!(type instanceof IntegerType || type instanceof LongType || type instanceof BigDecimalType))
			return value;
		// Text is trimmed and parsed as BigDecimal; text that is not a number throws
		// NumberFormatException.
		Number n = value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim());
		if (type instanceof IntegerType)
			return n.intValue();
		if (type instanceof LongType)
			return n.longValue();
		return AlgoUtil.toBigDecimal(n);
	}
}
