/*
 * Null-test node, typed Boolean, over one child of any type.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;

/**
 * expr is [not] null.
 */
public class IsNull extends Operator {
	private boolean not;

	public IsNull(Optional<NodeLocation> location, Expr child, boolean not) {
		super(location, new Expr[] { child }, new DataType[] { AnyType.instance });
		this.not = not;
	}

	@Override
	protected DataType createDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return operand(children[0]) + (not ? " is not null" : " is null");
	}

	@Override
	public Calc compile(CompileContext context) {
		// Compares the null check against not: a null value gives true for is null and false for
		// is not null. The result itself is never null.
		return new FuncCalc(this, false, v -> (v[0] == null) != not, compileChildren(context));
	}
}
