/*
 * Type of the null literal: it accepts every type, maps to Object and SQL NULL, and carries no
 * payload, so writes emit nothing and reads return null without consuming input.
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
public class NullType extends DataType {
	private static final long serialVersionUID = -8618180658376454070L;

	public NullType() {
		super(8, "Null");
	}

	@Override
	@ScriptDeprecated
	public int getFixedSize() {
		// This is the same 4 that guessHeapSize in BigDecimalType and StringType returns for a
		// null value; the serialized form itself is empty.
		return 4;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return true;
	}

	@Override
	public Class<?> getJavaType() {
		return Object.class;
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutputStream output) {
	}
	
	@Override
	@ScriptDeprecated
	public Object read(DataInputStream input) {
		return null;
	}

	@Override
	public int getSqlType() {
		return Types.NULL;
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutput output) throws IOException {
	}

	@Override
	@ScriptDeprecated
	public Object read(DataInput input) throws IOException {
		return null;
	}

}
