/*
 * LIKE node over text. compile checks whether the compiled pattern is a ConstantCalc. If it is,
 * the regex is built once; otherwise it is rebuilt from each row's pattern value. toRegex
 * translates the wildcards and quotes every other character.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ConstantCalc;
import kd.bos.algo.sql.tree.calc.FuncCalc;

/**
 * expr [not] like pattern: % matches any run of characters, _ any one character.
 */
public class Like extends Operator {
	private boolean not;

	public Like(Optional<NodeLocation> location, Expr child, Expr pattern, boolean not) {
		super(location, new Expr[] { child, pattern }, repeatDataTypes(DataType.StringType, 2));
		this.not = not;
	}

	@Override
	protected DataType createDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return operand(children[0]) + (not ? " not like " : " like ") + operand(children[1]);
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc pattern = compileChild(context, 1);
		// A constant pattern is turned into a regex once.
		Object constant = pattern instanceof ConstantCalc ? ((ConstantCalc) pattern).getValue() : null;
		Pattern fixed = constant == null ? null : toRegex(constant.toString());
		// matches() must cover the whole text, and not flips the result.
		return new FuncCalc(this, true, v -> (fixed != null ? fixed : toRegex(v[1].toString()))
				.matcher(v[0].toString()).matches() != not, compileChild(context, 0), pattern);
	}

	private static Pattern toRegex(String like) {
		StringBuilder sb = new StringBuilder();
		for (char c : like.toCharArray()) {
			// Every other character is quoted, so regex symbols match only themselves: 'a.%'
			// matches "a.b" but not "axb".
			sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		// DOTALL lets % and _ also match line breaks.
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}
}
