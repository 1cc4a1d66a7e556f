/*
 * Boolean column type stored as one byte per value, written and read the same way through both the
 * stream and the DataInput/DataOutput overloads, and mapped to Boolean and SQL BOOLEAN. Besides
 * its own type it accepts only the null, any and unknown types.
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
public class BooleanType extends DataType {
	
	private static final long serialVersionUID = -2623188676007400270L;

	public BooleanType() {
		super(0, "Boolean");
	}
	@Override
	@ScriptDeprecated
	public int getFixedSize() {
		return 1;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return other instanceof NullType || other instanceof AnyType ||  other instanceof UnknownType|| other instanceof BooleanType;
	}

	@Override
	public Class<?> getJavaType() {
		return Boolean.class;
	}
	
	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutputStream output) throws IOException {
		// The cast unboxes, so a null value throws NullPointerException here instead of being
		// written.
		output.writeBoolean((Boolean) value);
	}
	
	@Override
	@ScriptDeprecated
	public Object read(DataInputStream input) throws IOException {
		return input.readBoolean();
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutput output) throws IOException {
		output.writeBoolean((Boolean) value);
	}

	@Override
	@ScriptDeprecated
	public Object read(DataInput input) throws IOException {
		return input.readBoolean();
	}

	@Override
	public int getSqlType() {
		return Types.BOOLEAN;
	}

}
