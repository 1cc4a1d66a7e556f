/*
 * Holder of the RowMeta passed to compile, shared by every node compiled against the same rows.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowMeta;

/**
 * The meta of the rows a compiled expression reads; columns are looked up in it by name.
 */
public class CompileContext {
	private RowMeta rowMeta;

	public CompileContext(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
