/*
 * Defines the catch-all singleton data type: it accepts every other type and maps to Object and
 * SQL OTHER. The stream overloads pass values through Java object serialization, while the
 * DataInput/DataOutput overloads always throw, so any caller handling this type must use the
 * stream forms.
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

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AnyType extends DataType {

	private static final long serialVersionUID = -636403529643846992L;
	public static final AnyType instance = new AnyType();

	private AnyType() {
		super(100, "Any");
	}
	
	@Override
	@ScriptDeprecated
	public int getFixedSize() {
		return -1;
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
	public void write(Object value, DataOutputStream output) throws IOException {
		// Each call opens a new ObjectOutputStream, which writes its own stream header, so each
		// value must be read back by a single matching read that likewise opens a new
		// ObjectInputStream.
		ObjectOutputStream oos = new ObjectOutputStream(output);
		oos.writeObject(value);
		oos.flush();
	}
	
	@Override
	@ScriptDeprecated
	public Object read(DataInputStream input) {
		try {
			ObjectInputStream ois = new ObjectInputStream(input);
			return ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public int getSqlType() {
		return Types.OTHER;
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutput output) throws IOException {
		throw new AlgoException("Not supported type: " + this.getClass().getName());
	}

	@Override
	@ScriptDeprecated
	public Object read(DataInput input) throws IOException {
		throw new AlgoException("Not supported type: " + this.getClass().getName());
	}

}
