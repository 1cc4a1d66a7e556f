/*
 * Describes the BigDecimal column type and its compact binary form: an int length tag, then the
 * unscaled value's two's-complement bytes, then an int scale. Tags 0 to 3 stand for null and the
 * shared ZERO, ONE and TEN constants, which need no byte payload; any other tag is the byte count
 * plus 4. The stream overloads simply delegate to the DataInput/DataOutput forms.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BigDecimalType extends FractionalType {

	private static final long serialVersionUID = 4626196577863060845L;
	/**
	 * These defaults are only exposed through getters; write and read carry each value's own scale
	 * instead.
	 */
	private int precision = 23;
	private int scale = 10;

	public BigDecimalType() {
		super(5, "BigDecimal");
	}

	@Override
	@ScriptDeprecated
	public int getFixedSize() {
		return 0;
	}

	@Override
	@ScriptDeprecated
	public int guessHeapSize(Object value) {
		if (value == null)
			return 4;
		return 50;
	}

	public int getPrecision() {
		return precision;
	}
	
	public int getScale() {
		return scale;
	}
	
	@Override
	public Class<?> getJavaType() {
		return BigDecimal.class;
	}

	@Override
	protected int getCompatibleLevel() {
		return 4;
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutput target) throws IOException {
		if (value == null) {
			// A null value writes only tag 0 with no scale int, and read returns null before
			// trying to read one.
			writeBigInteger(null, target);
			return;
		}
		// These are identity checks, so only the exact shared constants take this path; an equal
		// but distinct instance goes through the general branch.
		if (value == BigDecimal.ZERO) {
			writeBigInteger(BigInteger.ZERO, target);
			target.writeInt(0);
		} else if (value == BigDecimal.ONE) {
			writeBigInteger(BigInteger.ONE, target);
			target.writeInt(0);
		} else if (value == BigDecimal.TEN) {
			writeBigInteger(BigInteger.TEN, target);
			target.writeInt(0);
		} else {
			BigDecimal bd = (BigDecimal) value;
			writeBigInteger(bd.unscaledValue(), target);
			target.writeInt(bd.scale());
		}
	}

	@Override
	@ScriptDeprecated
	public Object read(DataInput source) throws IOException {
		BigInteger unscaledValue = readBigInteger(source);
		if (unscaledValue == null) {
			return null;
		}
		int scale = source.readInt();
		// A decoded shared constant is mapped back to its BigDecimal constant only when the scale
		// is 0, so writing BigDecimal.ONE and reading it back returns that same instance.
		if (scale == 0) {
			if (unscaledValue == BigInteger.ZERO) {
				return BigDecimal.ZERO;
			} else if (unscaledValue == BigInteger.ONE) {
				return BigDecimal.ONE;
			} else if (unscaledValue == BigInteger.TEN) {
				return BigDecimal.TEN;
			}
		}
		return new BigDecimal(unscaledValue, scale);
	}

	@ScriptDeprecated
	public static void writeBigInteger(BigInteger value, DataOutput target) throws IOException {
		if (value == null) {
			target.writeInt(0);
			return;
		}
		if (value == BigInteger.ZERO) {
			target.writeInt(1);
		} else if (value == BigInteger.ONE) {
			target.writeInt(2);
		} else if (value == BigInteger.TEN) {
			target.writeInt(3);
		} else {
			// lengths 0-3 are reserved for null and the shared constants
			byte[] bytes = value.toByteArray();
			// Example: a value whose toByteArray has 3 bytes writes tag 7, and readBigInteger
			// reads 7 - 4 = 3 bytes back.
			target.writeInt(bytes.length + 4);
			target.write(bytes);
		}
	}

	@ScriptDeprecated
	public static BigInteger readBigInteger(DataInput source) throws IOException {
		int len = source.readInt();
		if (len < 4) {
			switch (len) {
			case 0:
				return null;
			case 1:
				return BigInteger.ZERO;
			case 2:
				return BigInteger.ONE;
			case 3:
				return BigInteger.TEN;
			}
		} 
		byte[] bytes = new byte[len - 4];
		source.readFully(bytes);
		return new BigInteger(bytes);
	}

	@Override
	@ScriptDeprecated
	public void write(Object value, DataOutputStream output) throws IOException {
		write(value, (DataOutput) output);
	}

	@Override
	@ScriptDeprecated
	public Object read(DataInputStream input) throws IOException {
		return read((DataInput) input);
	}
}
