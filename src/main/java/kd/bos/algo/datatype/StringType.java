/*
 * String column type with two encodings: the stream overloads use Java object serialization with a
 * new object stream per call, while the DataInput/DataOutput overloads delegate to
 * StringSerializer. guessHeapSize estimates a string's heap footprint from its length. It accepts
 * only strings plus the null and any types, and not the unknown type.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Types;

import kd.bos.algo.DataType;
import kd.bos.algo.util.types.StringSerializer;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class StringType extends DataType {

	private static final long serialVersionUID = -7906379051663118840L;

	public StringType() {
		super(1, "String");
	}

	@Override
	@ScriptDeprecated
	public int getFixedSize() {
		return 0;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return other instanceof NullType || other instanceof AnyType ||  other instanceof StringType;
	}

	@Override
	public Class<?> getJavaType() {
		return String.class;
	}
	
	@Override
	@ScriptDeprecated
	public int guessHeapSize(Object value) {
		if (value == null)
			return 4;
		String str = (String) value;
		// The estimate counts two bytes per char, rounds up to 8-byte words and adds a 24-byte
		// base: "hello" gives 10 bytes, which is 1 word with a remainder of 2, so 2 words and an
		// estimate of 24 + 16 = 40.
		int div = (str.length() * 2) / 8;
		int mod = (str.length() * 2) % 8;
		if (mod > 0)
			div += 1;
		return 24 + div * 8;
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutputStream output) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(output);
		oos.writeObject(value);
	}
	
	@Override
	@ScriptDeprecated
	public Object read(DataInputStream input) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(input);
		try {
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown as IOException so the method keeps its declared
			// exception type.
			throw new IOException(e);
		}
	}

	@Override
	public int getSqlType() {
		return Types.VARCHAR;
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutput output) throws IOException {
		StringSerializer.writeString((String)value, output);
	}

	@Override
	@ScriptDeprecated
	public Object read(DataInput input) throws IOException {
		return StringSerializer.readString(input);
	}

}
