/*
 * Factory for a function's node, called with argument nodes that are already resolved.
 */
package kd.bos.algo.sql.tree.func;

import kd.bos.algo.sql.tree.Expr;

/**
 * A function a FuncFactory knows: builds its node from the resolved arguments.
 */
public interface FuncDef {

	Expr createExpr(Expr[] args);
}
