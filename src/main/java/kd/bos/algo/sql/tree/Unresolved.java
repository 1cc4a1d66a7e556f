package kd.bos.algo.sql.tree;

/**
 * Marks a node that resolve must replace before it can be compiled.
 */
public interface Unresolved {
}
