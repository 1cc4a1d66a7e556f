/*
 * Bundles the row meta and parameter map that Column.resolve searches, plus a hook for a function
 * factory.
 */
package kd.bos.algo.sql.schema;

import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * What names resolve against: the fields of a row meta, then the parameters by name.
 */
public class Schema {
	private RowMeta rowMeta;
	private Map<String, Object> params;

	public Schema(RowMeta rowMeta, Map<String, Object> params) {
		this.rowMeta = rowMeta;
		// params may be null; Column.resolve checks for null before looking a name up in it.
		this.params = params;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * Functions beyond the built-ins of UnresolvedFuncall; none are registered.
	 */
	public FuncFactory getFuncFactory() {
		return null;
	}
}
