/*
 * Absolute-value node: its child is expected to accept a numeric type, and the result keeps the
 * child's numeric type through Arithmetic.numericType.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;
import kd.bos.algo.util.AlgoUtil;

/**
 * Abs(x), of the type of x.
 */
public class Abs extends Expr {

	public Abs(Optional<NodeLocation> location, Expr child) {
		super(location, new Expr[] { child }, new DataType[] { NumericType.instance });
	}

	@Override
	protected DataType createDataType() {
		return Arithmetic.numericType(children[0].getDataType(), null);
	}

	@Override
	public String sql() {
		return "Abs(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		DataType type = getDataType();
		// Works in BigDecimal and casts back, so Integer -5 gives Integer 5. A child that is not
		// of a concrete numeric type yields BigDecimal.
		return new FuncCalc(this, true, v -> ConstantTypeFun.cast(AlgoUtil.toBigDecimal(v[0]).abs(), type),
				compileChildren(context));
	}
}
