/*
 * The abstract base of the field types. Each type is one shared instance held in the constants
 * below, and it carries an ordinal and a display name. Subclasses supply the size, the
 * compatibility check, the Java and SQL types, and the binary form. There are two write/read
 * pairs: one for DataOutput/DataInput and one for the stream classes. Because DataOutputStream
 * implements DataOutput, a caller whose static type is the stream class gets the stream overload.
 * A value must be read back with the same type, and in the same order, as it was written.
 */
package kd.bos.algo;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.algo.datatype.UnknownType;
import kd.sdk.annotation.SdkPublic;

/**
 * The type of a field, and how its values are written and read. Callers that may meet nulls
 * write a null flag first.
 */
@SdkPublic
public abstract class DataType implements Serializable {

	private static final long serialVersionUID = 3325462263458375539L;

	/**
	 * These singletons are made while DataType itself is initialised, and they are compared as
	 * instances by the code that uses them.
	 */
	public static final StringType StringType = new StringType();
	public static final IntegerType IntegerType = new IntegerType();
	public static final LongType LongType = new LongType();
	public static final BigDecimalType BigDecimalType = new BigDecimalType();
	public static final BooleanType BooleanType = new BooleanType();
	public static final DateType DateType = new DateType();
	public static final TimestampType TimestampType = new TimestampType();
	public static final NullType NullType = new NullType();
	public static final UnknownType UnknownType = new UnknownType();

	private int ordinal;
	private String name;

	protected DataType(int ordinal, String name) {
		this.ordinal = ordinal;
		this.name = name;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public String getName() {
		return name;
	}

	public abstract int getFixedSize();

	/**
	 * ExprParser calls this to check that a child's type fits the type its node expects.
	 */
	public abstract boolean acceptsType(DataType other);

	public abstract Class<?> getJavaType();

	public abstract int getSqlType();

	public abstract void write(Object value, DataOutput output) throws IOException;

	public abstract Object read(DataInput input) throws IOException;

	public abstract void write(Object value, DataOutputStream output) throws IOException;

	public abstract Object read(DataInputStream input) throws IOException;

	/**
	 * A rough count of the heap bytes a value takes: the fixed size, or 16 for a value of no
	 * fixed size.
	 */
	public int guessHeapSize(Object value) {
		int size = getFixedSize();
		return size > 0 ? size + 16 : 16;
	}

	public boolean isAbstract() {
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
