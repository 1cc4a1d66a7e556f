/*
 * Base class for operator-style nodes. Subclasses render each child through operand() so that
 * nested operators get parentheses, as in "not (not x)".
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

/**
 * A node written with an operator. As an operand of another operator it is rendered in
 * parentheses, so sql() parses back to the same tree.
 */
public abstract class Operator extends Expr {

	protected Operator(Optional<NodeLocation> location, Expr[] children, DataType[] childTypes) {
		super(location, children, childTypes);
	}

	protected static String operand(Expr expr) {
		return expr instanceof Operator ? "(" + expr.sql() + ")" : expr.sql();
	}
}
