/*
 * Only UnresolvedFuncall has a visit method; Expr.accept answers null by default.
 */
package kd.bos.algo.sql.tree;

/**
 * Visits the nodes that accept it. Nodes a visitor does not handle answer null.
 */
public interface AstVisitor<R, C> {

	R visitUnresolvedFuncall(UnresolvedFuncall node, C context);
}
