/*
 * Base of every expression node. A node keeps its location, its children and the types it expects
 * of them. Its own type is computed once by createDataType and cached on the first getDataType
 * call. resolve binds names against a Schema. compile turns the tree into Calc objects bottom-up
 * through compileChildren. sql renders the tree back to text, which toString also returns.
 */
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * A node of an expression. childTypes holds the type each child is expected to have; the parser
 * checks the children against them with acceptsType.
 */
public abstract class Expr {
	protected Optional<NodeLocation> location;
	protected Expr[] children;
	protected DataType[] childTypes;
	private DataType dataType;

	public Expr(Optional<NodeLocation> location, Expr[] children, DataType[] childTypes) {
		// A null location or null children are normalized so subclasses can index and loop without
		// null checks; childTypes is kept as given.
		this.location = location == null ? Optional.empty() : location;
		this.children = children == null ? new Expr[0] : children;
		this.childTypes = childTypes;
	}

	public Optional<NodeLocation> getLocation() {
		return location;
	}

	public List<Expr> getChildren() {
		// A fixed-size view backed by the array: set writes through to the node, and add throws.
		return Arrays.asList(children);
	}

	public DataType[] getChildTypes() {
		return childTypes;
	}

	public DataType getDataType() {
		// Computed on the first call and reused afterwards, so a type already taken does not
		// follow later changes.
		if (dataType == null) {
			dataType = createDataType();
		}
		return dataType;
	}

	protected abstract DataType createDataType();

	public abstract String sql();

	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		// Nodes without a visitor method of their own answer null here.
		return null;
	}

	public abstract Calc compile(CompileContext context);

	/**
	 * Binds this node, its children already resolved. Most nodes are bound as they are built.
	 */
	public Expr resolve(Schema schema) {
		return this;
	}

	protected Calc compileChild(CompileContext context, int index) {
		return children[index].compile(context);
	}

	protected Calc[] compileChildren(CompileContext context) {
		Calc[] calcs = new Calc[children.length];
		for (int i = 0; i < calcs.length; i++) {
			calcs[i] = compileChild(context, i);
		}
		return calcs;
	}

	public static String joinChildrenSql(Expr[] children) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; children != null && i < children.length; i++) {
			// Children a and b give "a, b"; a null array gives the empty string.
			if (i > 0)
				sb.append(", ");
			sb.append(children[i].sql());
		}
		return sb.toString();
	}

	public static DataType[] repeatDataTypes(DataType type, int count) {
		DataType[] types = new DataType[count];
		// The same type instance fills every slot.
		Arrays.fill(types, type);
		return types;
	}

	@Override
	public String toString() {
		return sql();
	}
}
