/*
 * Rounding node over two numeric children, the value and the scale. Its type is the value's
 * numeric type, and it compiles to a calc that rounds through BigDecimal and casts back.
 */
package kd.bos.algo.sql.tree;

import java.math.RoundingMode;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;
import kd.bos.algo.util.AlgoUtil;

/**
 * Round(x, scale): x rounded half up to scale decimals (a negative scale rounds to tens, hundreds
 * ...), of the type of x.
 */
public class Round extends Expr {

	public Round(Optional<NodeLocation> location, Expr child, Expr scale) {
		super(location, new Expr[] { child, scale }, repeatDataTypes(NumericType.instance, 2));
	}

	@Override
	protected DataType createDataType() {
		return Arithmetic.numericType(children[0].getDataType(), null);
	}

	@Override
	public String sql() {
		return "Round(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		DataType type = getDataType();
		// With HALF_UP, 2.345 at scale 2 gives 2.35, and 1250 at scale -2 gives 1.3E+3 before the
		// cast. The scale is truncated to an int, and a null in either child gives null.
		return new FuncCalc(this, true, v -> ConstantTypeFun.cast(
				AlgoUtil.toBigDecimal(v[0]).setScale(((Number) v[1]).intValue(), RoundingMode.HALF_UP), type),
				compileChildren(context));
	}
}
