/*
 * Abstract base for whole-number types, with helpers that choose a shared integral type for two
 * numeric operands by compatible level and cap any result ranked above Long at Long.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class IntegralType extends NumericType {

	private static final long serialVersionUID = 1402034741679856504L;

	@ScriptDeprecated
	protected IntegralType(int ordinal, String name) {
		super(ordinal, name);
	}

	public static IntegralType computeCompatibleUp(NumericType left, NumericType right) {
		// Up takes the lower-ranked operand and Down the higher one. Example: for Integer (1) and
		// BigDecimal (4), Up returns Integer, while Down picks BigDecimal and is capped to Long.
		NumericType type = left.getCompatibleLevel() >= right.getCompatibleLevel() ? right: left;
		if (type.getCompatibleLevel() > DataType.LongType.getCompatibleLevel()) {
			return DataType.LongType;
		}
		return (IntegralType) type;
	}

	public static IntegralType computeCompatibleDown(NumericType left, NumericType right) {
		NumericType type = left.getCompatibleLevel() >= right.getCompatibleLevel() ? left : right;
		if (type.getCompatibleLevel() > DataType.LongType.getCompatibleLevel()) {
			return DataType.LongType;
		}
		return (IntegralType) type;
	}

}
