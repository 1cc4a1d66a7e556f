/*
 * Parses expressions against a five-field RowMeta, compiles them and runs them on one fixed row,
 * then checks values, static types, printed SQL and error messages. eval does the full parse,
 * compile and execute. check also requires getDataType to return the very DataType constant.
 * assertFails accepts any RuntimeException whose message contains the given text.
 */
package kd.bos.algo.sql.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class ExpressionTest {

	private static final RowMeta META = new RowMeta(new Field[] { new Field("i", DataType.IntegerType),
			new Field("l", DataType.LongType), new Field("d", DataType.BigDecimalType),
			new Field("s", DataType.StringType), new Field("n", DataType.IntegerType) });
	/**
	 * The values are i = 7, l = 2, d = 1.25, s = "Hello" and a null n. The null drives the
	 * null-propagation cases.
	 */
	private static final Row ROW = RowFactory.createRow(META, new Object[] { 7, 2L, new BigDecimal("1.25"), "Hello", null });

	private static Object eval(String expr) {
		return new ExprParser(META).parse(expr).compile(new CompileContext(META)).execute(ROW, null);
	}

	private static void check(String expr, DataType type, Object value) {
		// assertSame compares types by identity, not equals.
		assertSame(expr, type, new ExprParser(META).parse(expr).getDataType());
		assertEquals(expr, value, eval(expr));
	}

	@Test
	public void functions() {
		// The null n adds nothing, so the result is "Hello" followed by "7".
		assertEquals("Hello7", eval("concat(s, i, n)"));
		assertEquals(true, eval("contains(s, 'ell') and startsWith(s, 'He') and EndsWith(s, 'lo')"));
		assertEquals("hello|HELLO", eval("concat(lower(s), '|', Upper(s))"));
		// Function names match whatever their case, as NumberFormat and numberformat (and
		// EndsWith, Upper above) show. Without a mode, 1.25 formats to "1.2"; with 'half_up' it
		// gives "1.3".
		assertEquals(Arrays.asList(7, new BigDecimal("1.3"), 0, "1.2", "1.3"), Arrays.asList(eval("abs(-i)"),
				eval("round(d, 1)"), eval("NullToZero(n)"), eval("NumberFormat(d, '0.0')"),
				eval("numberformat(d, '0.0', 'half_up')")));
		// Integer(d) drops the fraction of 1.25 to give 1, and bool(0) is false.
		assertEquals(Arrays.asList(12, 1, "1.25", new BigDecimal("7"), 7L, true, false, new BigDecimal("2.5")),
				Arrays.asList(eval("Int('12')"), eval("Integer(d)"), eval("String(d)"), eval("Decimal(i)"),
						eval("Long(i)"), eval("Boolean('true')"), eval("bool(0)"), eval("bigdecimal('2.5')")));
		assertFails("Function foo not found.", () -> eval("foo(i)"));
		try {
			eval("contains(s)");
			fail();
		} catch (IllegalArgumentException e) {
			// The whole message is matched exactly, so its wording cannot change without changing
			// this line.
			assertEquals("Contains() needs two argments.", e.getMessage());
		}
	}

	@Test
	public void arithmeticTyping() {
		check("i + 1", DataType.IntegerType, 8);
		// 7 / 2 stays an Integer and truncates to 3.
		check("i / 2", DataType.IntegerType, 3);
		// Mixing Integer with Long gives a Long: 7 * 2 = 14 and 7 % 2 = 1.
		check("i * l", DataType.LongType, 14L);
		check("i % l", DataType.LongType, 1L);
		check("-l", DataType.LongType, -2L);
		// Any BigDecimal operand makes the result a BigDecimal: 7 + 1.25 = 8.25 and 1.25 / 2 =
		// 0.625.
		check("i + d", DataType.BigDecimalType, new BigDecimal("8.25"));
		check("d / 2", DataType.BigDecimalType, new BigDecimal("0.625"));
		// A null operand gives a null value, yet the static type stays Integer.
		check("i + n", DataType.IntegerType, null);
		// * and % bind before + and -: 1 + 6 - 1 = 6.
		check("1 + 2 * 3 - 4 % 3", DataType.IntegerType, 6);
		// Operators nested in operators print their parentheses, so sql() parses back the same.
		assertEquals("(i + 2) * 3", new ExprParser(META).parse("((i + 2)) * 3").sql());
		check("(i + 2) * 3", DataType.IntegerType, 27);
	}

	@Test
	public void conditions() {
		// Trace: n = 1 is null because n is null, but an or with a true side is true. 7 is not in
		// (1, 2, 3.0), so that is false. "Hello" matches 'H_l%o' through H, any one char, l, any
		// run, o.
		assertEquals(Arrays.asList(true, false, null, true, true, false, null, true),
				Arrays.asList(eval("i >= 7 and l <> 3"), eval("i < l or not (s == 'Hello')"), eval("n = 1"),
						eval("n = 1 or i > 1"), eval("n is null and s is not null"), eval("i in (1, 2, 3.0)"),
						eval("n not in (1)"), eval("s like 'H_l%o' and s not like '%x%'")));
		// Numbers equal by value whatever their class.
		assertEquals(true, eval("l in (1, 2.00) and d = 1.250"));
		// A string and a number are unequal, not an error.
		assertEquals(false, eval("s = 7"));
		// The right side is not run once the left decides.
		assertEquals(Arrays.asList(false, true),
				Arrays.asList(eval("n is not null and 1 / 0 > 1"), eval("i = 7 or 1 / 0 > 1")));
	}

	@Test
	public void refusesUnknownFieldsWrongTypesAndBadValues() {
		assertFails("Field x not found", () -> eval("i + x"));
		assertFails("Numeric expected, but s is String, in: s * 2", () -> eval("s * 2"));
		assertFails("String expected, but i is Integer", () -> eval("lower(i)"));
		assertFails("Boolean expected", () -> eval("i and true"));
		// Converting "Hello" with Int fails, and the message quotes the expression.
		assertFails("in expression: Int(s)", () -> eval("Int(s)"));
		// Column 5 is the ')' where the right operand of + should be.
		assertFails("Syntax error at line 1, column 5 near ')': an expression expected", () -> eval("i + )"));
	}

	static void assertFails(String text, Runnable r) {
		try {
			r.run();
			// fail throws an AssertionError, which is not a RuntimeException, so the catch below
			// cannot swallow it.
			fail("no error, expected " + text);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}
}
