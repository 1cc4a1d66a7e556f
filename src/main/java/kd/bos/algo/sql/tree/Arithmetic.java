/*
 * Binary arithmetic node. createDataType picks the result type from the two child types through
 * numericType. compile builds a FuncCalc that converts both operands to BigDecimal, applies the
 * operator in calc, and casts the result back to that type with ConstantTypeFun.cast. Abs and
 * Negative reuse numericType with a null right side.
 */
package kd.bos.algo.sql.tree;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;
import kd.bos.algo.util.AlgoUtil;

/**
 * left + - * / % right over numbers. The result type follows NumericType: Integer with Long gives
 * Long, anything with BigDecimal gives BigDecimal; the value is worked out exactly and then cast to
 * it, so Integer and Long division and remainder truncate as Java's do.
 */
public class Arithmetic extends Operator {
	private String op;

	public Arithmetic(Optional<NodeLocation> location, String op, Expr left, Expr right) {
		super(location, new Expr[] { left, right }, repeatDataTypes(NumericType.instance, 2));
		this.op = op;
	}

	/**
	 * The wider numeric type of the two; BigDecimal when neither is a concrete number
	 * type.
	 */
	public static DataType numericType(DataType left, DataType right) {
		// A type that is not a NumericType is passed to computeCompatibleDown as null.
		NumericType type = NumericType.computeCompatibleDown(left instanceof NumericType ? (NumericType) left : null,
				right instanceof NumericType ? (NumericType) right : null);
		// Integer with Long gives Long. A result of null or the abstract NumericType.instance
		// becomes BigDecimal.
		return type == null || type == NumericType.instance ? DataType.BigDecimalType : type;
	}

	@Override
	protected DataType createDataType() {
		return numericType(children[0].getDataType(), children[1].getDataType());
	}

	@Override
	public String sql() {
		return operand(children[0]) + " " + op + " " + operand(children[1]);
	}

	@Override
	public Calc compile(CompileContext context) {
		DataType type = getDataType();
		return new FuncCalc(this, true, v -> ConstantTypeFun.cast(calc(AlgoUtil.toBigDecimal(v[0]), AlgoUtil.toBigDecimal(v[1])), type),
				compileChildren(context));
	}

	private BigDecimal calc(BigDecimal a, BigDecimal b) {
		switch (op) {
		case "+":
			return a.add(b);
		case "-":
			return a.subtract(b);
		case "*":
			return a.multiply(b);
		case "/":
			// Division keeps 34 significant digits, and the cast then truncates for integer types:
			// 7 / 2 on Integers is 3.5, which becomes 3.
			return a.divide(b, MathContext.DECIMAL128);
		default:
			// Any op other than the four above is treated as remainder; -7 % 2 gives -1, with the
			// sign of the dividend.
			return a.remainder(b);
		}
	}
}
