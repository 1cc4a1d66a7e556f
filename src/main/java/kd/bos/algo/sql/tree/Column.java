/*
 * Name-reference node. It starts typed Unknown. resolve replaces it with a new Column that carries
 * the field's alias and data type, or with a Literal when the name is a parameter. compile looks
 * the field's index up in the compile context's row meta.
 */
package kd.bos.algo.sql.tree;

import java.util.Map;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.ColumnCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * A name: a field of the row meta, else a parameter of that name, else an error naming it.
 */
public class Column extends Expr {
	private String name;
	private DataType type;

	public Column(Optional<NodeLocation> location, String name) {
		this(location, name, DataType.UnknownType);
	}

	private Column(Optional<NodeLocation> location, String name, DataType type) {
		super(location, null, new DataType[0]);
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	@Override
	protected DataType createDataType() {
		return type;
	}

	@Override
	public String sql() {
		return name;
	}

	@Override
	public Expr resolve(Schema schema) {
		RowMeta meta = schema.getRowMeta();
		int index = meta.getFieldIndex(name);
		if (index >= 0) {
			// The new node takes the meta's alias for the field, which can differ from the name as
			// written.
			return new Column(location, meta.getFieldAlias(index), meta.getField(index).getDataType());
		}
		Map<String, Object> params = schema.getParams();
		// Fields are checked first, so a field hides a parameter of the same name.
		if (params != null && params.containsKey(name)) {
			return new Literal(location, params.get(name));
		}
		throw new AlgoException("Field %s not found in %s", name, meta);
	}

	@Override
	public Calc compile(CompileContext context) {
		// The index is found at compile time, so the compile context's meta must contain this
		// name.
		return new ColumnCalc(this, context.getRowMeta().checkFieldIndex(name));
	}
}
