/*
 * Integer column type stored as a fixed 4-byte big-endian int on both the stream and the
 * DataInput/DataOutput overloads, and mapped to Integer and SQL INTEGER.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Types;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class IntegerType extends IntegralType {

	private static final long serialVersionUID = 4206415855969218688L;

	public IntegerType() {
		super(2, "Integer");
	}
	
	@Override
	@ScriptDeprecated
	public int getFixedSize() {
		return 4;
	}

	@Override
	public Class<?> getJavaType() {
		return Integer.class;
	}

	@Override
	protected int getCompatibleLevel() {
		// Level 1 ranks below Long (2) and BigDecimal (4); NumericType.computeCompatibleDown picks
		// the higher level, so Integer combined with Long resolves to Long.
		return 1;
	}
	
	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutputStream output) throws IOException {
		// The Integer cast fails with ClassCastException for other boxed numbers and with
		// NullPointerException for null.
		output.writeInt((Integer) value);
	}
	
	@Override
	@ScriptDeprecated
	public Object read(DataInputStream input) throws IOException {
		return input.readInt();
	}

	@Override
	public int getSqlType() {
		return Types.INTEGER;
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutput output) throws IOException {
		output.writeInt((Integer) value);
	}

	@Override
	@ScriptDeprecated
	public Object read(DataInput input) throws IOException {
		return input.readInt();
	}

}
