/*
 * Gives an expression an output field name. Its type and its compiled calculation are the child's
 * own, so the alias affects only naming and sql().
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * expr as alias: the child under a field name.
 */
public class Alias extends Expr {
	private String alias;

	public Alias(Optional<NodeLocation> location, Expr child, String alias) {
		super(location, new Expr[] { child }, new DataType[] { AnyType.instance });
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	@Override
	protected DataType createDataType() {
		return children[0].getDataType();
	}

	@Override
	public String sql() {
		return children[0].sql() + " as " + alias;
	}

	@Override
	public Calc compile(CompileContext context) {
		// No Calc of its own: the child's Calc is returned directly.
		return compileChild(context, 0);
	}
}
