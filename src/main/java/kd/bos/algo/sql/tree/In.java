/*
 * Membership test node: children[0] is the value and the remaining children form the list. compile
 * returns null for a null value and otherwise scans the list with AlgoUtil.equal, so numbers of
 * different classes match by value.
 */
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;
import kd.bos.algo.util.AlgoUtil;

/**
 * children[0] [not] in (children[1], ...), numbers equal by value. A null value gives null.
 */
public class In extends Operator {
	private boolean not;

	public In(Optional<NodeLocation> location, Expr[] children, boolean not) {
		// children must be non-null here, since its length is read before Expr sees it.
		super(location, children, repeatDataTypes(AnyType.instance, children.length));
		this.not = not;
	}

	@Override
	protected DataType createDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		// copyOfRange drops the tested value and leaves the list, giving text like "x in (1, 2)".
		return operand(children[0]) + (not ? " not in (" : " in (")
				+ joinChildrenSql(Arrays.copyOfRange(children, 1, children.length)) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		return new FuncCalc(this, false, v -> {
			// A null tested value gives null for both in and not in.
			if (v[0] == null)
				return null;
			for (int i = 1; i < v.length; i++) {
				// Null entries in the list never match, so x not in (1, null) is true for x = 2.
				if (v[i] != null && AlgoUtil.equal(v[0], v[i]))
					return !not;
			}
			// No match found: false for in, true for not in.
			return not;
		}, compileChildren(context));
	}
}
