/*
 * Date column type stored as the 8-byte epoch-millisecond long from Date.getTime and read back as
 * a new Date. Besides null, any and unknown types it also accepts timestamp values, and it reports
 * SQL DATE.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DateType extends DataType {

    private static final long serialVersionUID = -5288130924388411956L;

    public DateType() {
        super(6, "Date");
    }

    @Override
    @ScriptDeprecated
    public int getFixedSize() {
        return 8;
    }

    @Override
    public boolean acceptsType(DataType other) {
        return other instanceof NullType || other instanceof AnyType ||  other instanceof UnknownType
		|| other instanceof TimestampType || other instanceof DateType;
    }

    @Override
    public Class<?> getJavaType() {
        return Date.class;
    }

    @Override
    @ScriptDeprecated
    public void write(Object value, DataOutputStream dos) throws IOException {
        // Only the millisecond instant is kept, so a java.sql.Timestamp comes back as a plain Date
        // without its sub-millisecond nanos; a null value throws NullPointerException.
        dos.writeLong(((Date) value).getTime());
    }

    @Override
    @ScriptDeprecated
    public Object read(DataInputStream dis) throws IOException {
        return new Date(dis.readLong());
    }

    @Override
    @ScriptDeprecated
    public void write(Object value, DataOutput dos) throws IOException {
        dos.writeLong(((Date) value).getTime());
    }

    @Override
    @ScriptDeprecated
    public Object read(DataInput dis) throws IOException {
        return new Date(dis.readLong());
    }

	@Override
	public int getSqlType() {
		return Types.DATE;
	}

}
