/*
 * String concatenation over any number of children of any type.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;

/**
 * Concat(a, b, ...): the values as text, one after another; null values add nothing.
 */
public class Concat extends Expr {

	public Concat(Optional<NodeLocation> location, Expr[] children) {
		// A null children array gives no expected types, and Expr replaces it with an empty array,
		// so the node compiles with no children.
		super(location, children, repeatDataTypes(AnyType.instance, children == null ? 0 : children.length));
	}

	@Override
	protected DataType createDataType() {
		return DataType.StringType;
	}

	@Override
	public String sql() {
		return "Concat(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		return new FuncCalc(this, false, v -> {
			StringBuilder sb = new StringBuilder();
			// Each value goes through ConstantTypeFun.cast to String, so a BigDecimal appears in
			// plain form: 1E+3 appears as 1000.
			for (Object o : v) {
				if (o != null)
					sb.append(ConstantTypeFun.cast(o, DataType.StringType));
			}
			return sb.toString();
		}, compileChildren(context));
	}
}
