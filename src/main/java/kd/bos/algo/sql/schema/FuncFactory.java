/*
 * Extension point for looking functions up by name and argument expressions.
 */
package kd.bos.algo.sql.schema;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.func.FuncDef;

/**
 * Looks up a function by name and arguments; null when it has none.
 */
public interface FuncFactory {

	FuncDef lookupFunc(String name, Expr[] args);
}
