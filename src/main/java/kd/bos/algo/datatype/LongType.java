/*
 * Long column type stored as a fixed 8-byte long on both the stream and the DataInput/DataOutput
 * overloads, and mapped to Long and SQL BIGINT.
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
public class LongType extends IntegralType {

	private static final long serialVersionUID = -6240838506486360752L;

	public LongType() {
		super(3, "Long");
	}

	@Override
	@ScriptDeprecated
	public int getFixedSize() {
		return 8;
	}

	@Override
	public Class<?> getJavaType() {
		return Long.class;
	}

	@Override
	int getCompatibleLevel() {
		// Level 2 is the cap in IntegralType's helpers: any operand ranked above it resolves to
		// Long.
		return 2;
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutputStream output) throws IOException {
		// Because of the Long cast, an Integer value fails with ClassCastException, so callers
		// must pass a Long.
		output.writeLong((Long) value);
	}

	@Override
	@ScriptDeprecated
	public Object read(DataInputStream input) throws IOException {
		return input.readLong();
	}

	@Override
	public int getSqlType() {
		return Types.BIGINT;
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutput output) throws IOException {
		output.writeLong((Long) value);
	}

	@Override
	@ScriptDeprecated
	public Object read(DataInput input) throws IOException {
		return input.readLong();
	}

}
