/*
 * Placeholder DataType for expressions whose type is not known yet. It accepts every other type,
 * maps to Object and Types.OTHER, and reports itself as abstract. All four read and write
 * overloads throw an AlgoException, so values of this type cannot be serialized through it.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Types;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;

/**
 * The type of an expression not resolved yet. It accepts every type and cannot be written.
 */
public class UnknownType extends DataType {

	private static final long serialVersionUID = -3001426386962310532L;

	public UnknownType() {
		// Type code -1 and the name Unknown; getName supplies that name to the error messages
		// below.
		super(-1, "Unknown");
	}

	@Override
	public int getFixedSize() {
		return -1;
	}

	@Override
	public boolean acceptsType(DataType other) {
		// Accepting everything lets a child of unknown type pass any childTypes check.
		return true;
	}

	@Override
	public Class<?> getJavaType() {
		return Object.class;
	}

	@Override
	public int getSqlType() {
		return Types.OTHER;
	}

	@Override
	public boolean isAbstract() {
		return true;
	}

	@Override
	public void write(Object value, DataOutput output) throws IOException {
		// Every read and write path throws, whichever stream overload is called.
		throw new AlgoException("Not supported type: " + getName());
	}

	@Override
	public Object read(DataInput input) throws IOException {
		throw new AlgoException("Not supported type: " + getName());
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		throw new AlgoException("Not supported type: " + getName());
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		throw new AlgoException("Not supported type: " + getName());
	}
}
