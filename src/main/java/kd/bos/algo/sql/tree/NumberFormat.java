/*
 * Expression node for formatting a number. It takes a numeric value, a string pattern and an
 * optional string rounding mode, and its result is always a string. Its SQL text is rendered as
 * DecimalFormat(...). It compiles into a NumberFormatCalc whose third calc is null when no
 * rounding mode was given.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NumberFormatCalc;

public class NumberFormat extends Expr {

	public NumberFormat(Optional<NodeLocation> location, Expr field, Expr format, Expr roundMode) {
		super(location, new Expr[] { field, format, roundMode },
				new DataType[] { NumericType.instance, DataType.StringType, DataType.StringType });
	}

	public NumberFormat(Optional<NodeLocation> location, Expr field, Expr format) {
		super(location, new Expr[] { field, format }, new DataType[] { NumericType.instance, DataType.StringType });
	}

	@Override
	public DataType createDataType() {
		return DataType.StringType;
	}

	@Override
	public String sql() {
		return "DecimalFormat(" + joinChildrenSql(children) + ")";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		// The child count, either two or three, decides whether a rounding-mode calc is compiled.
		return new NumberFormatCalc(this, compileChild(context, 0), compileChild(context, 1),
				children.length == 3 ? compileChild(context, 2) : null);
	}
}
