/*
 * Numeric node that replaces a null child with zero. Its type is derived from the child's numeric
 * type, and at run time either the value or 0 is cast to that type.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;

/**
 * NullToZero(x): x, or 0 of the type of x when it is null.
 */
public class NullToZero extends Expr {

	public NullToZero(Optional<NodeLocation> location, Expr child) {
		super(location, new Expr[] { child }, new DataType[] { NumericType.instance });
	}

	@Override
	protected DataType createDataType() {
		return Arithmetic.numericType(children[0].getDataType(), null);
	}

	@Override
	public String sql() {
		return "NullToZero(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		DataType type = getDataType();
		// nullToNull is false here, unlike the other nodes, so a null child reaches the lambda
		// instead of ending the calc early.
		return new FuncCalc(this, false, v -> ConstantTypeFun.cast(v[0] == null ? 0 : v[0], type),
				compileChildren(context));
	}
}
