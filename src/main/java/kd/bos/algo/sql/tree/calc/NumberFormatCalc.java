package kd.bos.algo.sql.tree.calc;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public final class NumberFormatCalc extends Calc {
	private Calc calc1;
	private DecimalFormat format;

	public NumberFormatCalc(Expr expr, Calc calc1, Calc calc2, Calc calc3) {
		super(expr);
		this.calc1 = calc1;
		// calc2 and calc3 must be ConstantCalc holding a String. A rounding name such as "half_up"
		// becomes HALF_UP. calc3 is ignored without a pattern.
		if (calc2 != null) {
			String field = (String) ((ConstantCalc) calc2).getValue();
			format = new DecimalFormat(field);
		}
		if (format != null && calc3 != null) {
			String field = (String) ((ConstantCalc) calc3).getValue();
			format.setRoundingMode(RoundingMode.valueOf(field.toUpperCase(Locale.ENGLISH)));
		}
	}

	@Override
	public Object executeImpl(RowFeature row1, RowFeature row2) {
		Object value = calc1.execute(row1, row2);
		if (value == null)
			return null;
		
		// Without a pattern, the value passes through unchanged, even if it is not a number.
		if (format == null)
			return value;
		
		if (!(value instanceof Number))
			throw wrapException("Number value required, but found " + value + " of " + value.getClass().getName());
		
		return format.format(value);
	}

}
