/*
 * Lowercase node: the text of its single child, lowercased.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;

public class Lower extends Expr {

	public Lower(Optional<NodeLocation> location, Expr str) {
		super(location, new Expr[] { str }, new DataType[] { DataType.StringType });
	}

	@Override
	protected DataType createDataType() {
		return DataType.StringType;
	}

	@Override
	public String sql() {
		return "Lower(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		// toString comes first, so a non-string value is lowercased through its text form;
		// toLowerCase() uses the default locale.
		return new FuncCalc(this, true, v -> v[0].toString().toLowerCase(), compileChildren(context));
	}
}
