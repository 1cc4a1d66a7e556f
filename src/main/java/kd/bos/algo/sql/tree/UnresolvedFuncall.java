/*
 * Parse-tree placeholder for a function call known only by name, with every argument typed
 * unknown. resolve swaps it for a concrete expression. Built-in names are matched
 * case-insensitively and their argument counts are checked, and other names fall back to the
 * schema's function factory. compile gives a NotSupportCalc, so the node has to be resolved before
 * it can run.
 */
package kd.bos.algo.sql.tree;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.FuncFactory;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;
import kd.bos.algo.sql.tree.func.FuncDef;

public class UnresolvedFuncall extends Expr implements Unresolved {
	private String name;
	private boolean distinct = false;

	public UnresolvedFuncall(Optional<NodeLocation> location, String name, boolean distinct, Expr[] exprs) {
		// A null exprs array yields an empty type array, and every given argument is expected as
		// UnknownType.
		super(location, exprs, repeatDataTypes(DataType.UnknownType, exprs == null ? 0 : exprs.length));
		this.name = name;
		this.distinct = distinct;
	}

	public String getName() {
		return name;
	}

	public boolean isDistinct() {
		return this.distinct;
	}

	public String sql() {
		// When distinct is set, the text becomes name(distinct ...).
		return name + "(" + (distinct ? "distinct " : "") + joinChildrenSql(children) + ")";
	}

	@Override
	public DataType createDataType() {
		return DataType.UnknownType;
	}

	@Override
	public Expr resolve(Schema schema) {
		Expr result = null;
		// The factory lookup runs for every name. Its result is used only when no built-in name
		// below matches, so the built-ins take precedence over factory definitions that share
		// their name.
		FuncFactory factory = schema.getFuncFactory();
		if (factory != null) {
			FuncDef funcDef = factory.lookupFunc(name, children);
			if (funcDef != null) {
				result = funcDef.createExpr(children);
			}
		}
		// Concat accepts any number of arguments and gets no count check.
		if ("Concat".equalsIgnoreCase(name)) {
			return new Concat(location, children);
		} else if ("Contains".equalsIgnoreCase(name)) {
			// Preconditions.checkArgument throws IllegalArgumentException with the given message
			// when the count is wrong.
			Preconditions.checkArgument(children.length == 2, "Contains() needs two argments.");
			return new Contains(location, children[0], children[1]);
		} else if ("StartsWith".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 2, "StartsWith() needs two argments.");
			return new StartsWith(location, children[0], children[1]);
		} else if ("EndsWith".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 2, "EndsWith() needs two argments.");
			return new EndsWith(location, children[0], children[1]);
		} else if ("Lower".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 1, "Lower() needs one argments.");
			return new Lower(location, children[0]);
		} else if ("Upper".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 1, "Upper() needs one argments.");
			return new Upper(location, children[0]);
		} else if ("Abs".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 1, "Abs() needs one argments.");
			return new Abs(location, children[0]);
		} else if ("Round".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 2, "Round() needs two argments.");
			return new Round(location, children[0], children[1]);
		} else if ("Int".equalsIgnoreCase(name) || "Integer".equalsIgnoreCase(name) || "String".equalsIgnoreCase(name)
				|| "Decimal".equalsIgnoreCase(name)|| "Long".equalsIgnoreCase(name) || "Boolean".equalsIgnoreCase(name)
				|| "bool".equalsIgnoreCase(name) || "bigdecimal".equalsIgnoreCase(name)) {
			// All conversion names share one node, and the name is passed on with the caller's
			// original casing.
			Preconditions.checkArgument(children.length == 1, name + " needs one argments.");
			return new ConstantTypeFun(name, location, children[0]);
		} else if ("NullToZero".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 1, "NullToZero needs one argments.");
			return new NullToZero(location, children[0]);
		} else if ("NumberFormat".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 2 || children.length == 3,
					"DecimalFormat() needs two or three argments.");
			// With two arguments the node is built without a rounding mode.
			if (children.length == 3) {
				return new NumberFormat(location, children[0], children[1], children[2]);
			} else {
				return new NumberFormat(location, children[0], children[1]);
			}
		} else {
			if (result == null) {
				// This is reached only when neither a built-in name nor the factory matched.
				throw AlgoException.create("Function %s not found.", name);
			}
			return result;
		}
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitUnresolvedFuncall(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new NotSupportCalc(this, getClass().getName());
	}

	/**
	 * 返回参数字段的表达式值
	 * @return 以字符串数组形式返回
	 * @see ConstantTypeFun 
	 */
	public String[] getArguments() {
		String[] fields;
		// The children array is used when present; otherwise the argument texts come from
		// getChildren. Each argument is rendered through its toString.
		if (this.children != null) {
			fields = new String[children.length];
			for (int i = 0; i < children.length; i++) {
				fields[i] = children[i].toString();
			}
		} else {
			List<Expr> children = this.getChildren();
			fields = new String[children.size()];
			for (int i = 0; i < children.size(); i++) {
				fields[i] = children.get(i).toString();
			}
		}
		return fields;
	}
}
