/*
 * Numeric supertype, also used as the abstract singleton instance, that accepts any numeric type
 * plus the null, any and unknown types. Subtypes override getCompatibleLevel to rank themselves,
 * and computeCompatibleDown uses that rank to choose the wider of two operands. It has no binary
 * form, so every read and write throws.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Types;

import kd.bos.algo.DataType;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class NumericType extends DataType {

	public static final NumericType instance = new NumericType(200, "Numeric");
	
	private static final long serialVersionUID = -1352757987136279685L;

	@ScriptDeprecated
	protected NumericType(int ordinal, String name) {
		super(ordinal, name);
	}
	@Override
	@ScriptDeprecated
	public int getFixedSize() {
		return 0;
	}
	
	@Override
	public boolean acceptsType(DataType other) {
		return other instanceof NullType || other instanceof AnyType || other instanceof UnknownType || other instanceof NumericType;
	}
	
	/**
	 * A null on either side returns the other operand, and on equal levels the left one wins.
	 * Example: Long (2) and Integer (1) give Long.
	 */
	public static NumericType computeCompatibleDown(NumericType left, NumericType right) {
		if(left == null) return right;
		if(right == null) return left;
		return left.getCompatibleLevel() >= right.getCompatibleLevel() ? left : right;
	}

	@Override
	public Class<?> getJavaType() {
		return Number.class;
	}
	
	@Override
	public boolean isAbstract() {
		return true;
	}

	/**
	 * This is the base rank of 0; Integer overrides it with 1, Long with 2 and BigDecimal with 4.
	 */
	int getCompatibleLevel() {
		return 0;
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutputStream output) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	@ScriptDeprecated
	public Object read(DataInputStream input) throws IOException {
		throw new UnsupportedOperationException();
	}
	@Override
	public int getSqlType() {
		return Types.NUMERIC;
	}
	
	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutput output) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	@ScriptDeprecated
	public Object read(DataInput input) throws IOException {
		throw new UnsupportedOperationException();
	}
}
