/*
 * Comparison node, always typed Boolean, whose children may be of any type. compile maps the
 * operator string to AlgoUtil.equal for the equality tests and to AlgoUtil.compareValue for
 * ordering.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.FuncCalc;
import kd.bos.algo.util.AlgoUtil;

/**
 * left = == != <> < <= > >= right. Numbers compare by value whatever their class; a null side
 * gives null.
 */
public class Comparison extends Operator {
	private String op;

	public Comparison(Optional<NodeLocation> location, String op, Expr left, Expr right) {
		super(location, new Expr[] { left, right }, repeatDataTypes(AnyType.instance, 2));
		this.op = op;
	}

	@Override
	protected DataType createDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return operand(children[0]) + " " + op + " " + operand(children[1]);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new FuncCalc(this, true, v -> compare(v[0], v[1]), compileChildren(context));
	}

	private boolean compare(Object a, Object b) {
		switch (op) {
		case "=":
		case "==":
			// = and == are the same test; != and <> are its negation.
			return AlgoUtil.equal(a, b);
		case "!=":
		case "<>":
			return !AlgoUtil.equal(a, b);
		case "<":
			return AlgoUtil.compareValue(a, b) < 0;
		case "<=":
			return AlgoUtil.compareValue(a, b) <= 0;
		case ">":
			return AlgoUtil.compareValue(a, b) > 0;
		default:
			// Any other op string, including ">=", falls to the >= test.
			return AlgoUtil.compareValue(a, b) >= 0;
		}
	}
}
