/*
 * Formats the number produced by a child calc, using a DecimalFormat that the constructor builds
 * once from a constant pattern and an optional constant rounding mode. If there is no pattern, the
 * value is returned unchanged. A null value stays null. A non-numeric value throws.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public final class NumberFormatCalc extends Calc {
	private Calc valueCalc;
	private DecimalFormat format;

	public NumberFormatCalc(Expr expr, Calc valueCalc, Calc patternCalc, Calc roundingModeCalc) {
		super(expr);
		this.valueCalc = valueCalc;
		// patternCalc and roundingModeCalc must be ConstantCalc holding a String. A rounding name
		// such as "half_up" becomes HALF_UP. roundingModeCalc is ignored without a pattern.
		if (patternCalc != null) {
			String pattern = (String) ((ConstantCalc) patternCalc).getValue();
			format = new DecimalFormat(pattern);
		}
		if (format != null && roundingModeCalc != null) {
			String roundingMode = (String) ((ConstantCalc) roundingModeCalc).getValue();
			// RoundingMode.valueOf throws IllegalArgumentException if the upper-cased name is not
			// an enum constant, so a bad mode fails when the calc is built rather than per row.
			format.setRoundingMode(RoundingMode.valueOf(roundingMode.toUpperCase(Locale.ENGLISH)));
		}
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		Object value = valueCalc.execute(row1, row2);
		if (value == null)
			return null;
		
		if (format == null)
			return value;
		
		if (!(value instanceof Number))
			throw wrapException("Number value required, but found " + value + " of " + value.getClass().getName());
		
		// For example, pattern "#,##0.00" with the default HALF_EVEN mode turns 1234.567 into
		// "1,234.57" in an English locale. The grouping and decimal signs follow the JVM default
		// locale.
		return format.format(value);
	}

}
