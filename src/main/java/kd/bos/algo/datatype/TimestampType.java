/*
 * Describes a timestamp column type with type code 7. It maps to java.sql.Timestamp and SQL
 * TIMESTAMP, and it accepts values whose type is null, any, unknown, timestamp or date. A value is
 * stored as one 8-byte long holding its epoch milliseconds, and read rebuilds a Timestamp from
 * that long.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.algo.DataType;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class TimestampType extends DataType {
    private static final long serialVersionUID = 1646847337667538699L;

    public TimestampType() {
        super(7, "Timestamp");
    }

    @ScriptDeprecated
    @Override
    public int getFixedSize() {
        // Eight bytes is the width of the single writeLong call in write.
        return 8;
    }

    @Override
    public boolean acceptsType(DataType otherType) {
        if (otherType instanceof NullType || otherType instanceof AnyType || otherType instanceof UnknownType) {
            return true;
        } else {
            // DateType is accepted as well, so a date-typed input can fill a timestamp slot.
            return otherType instanceof TimestampType || otherType instanceof DateType;
        }
    }

    @Override
    public Class<?> getJavaType() {
        return Timestamp.class;
    }

    @ScriptDeprecated
    @Override
    public void write(Object obj, DataOutput dataOutput) throws IOException {
        // getTime yields epoch milliseconds, so any precision finer than a millisecond is lost on
        // a round trip; a non-Timestamp obj fails the cast.
        dataOutput.writeLong(((Timestamp) obj).getTime());
    }

    @ScriptDeprecated
    @Override
    public Object read(DataInput dataInput) throws IOException {
        return new Timestamp(dataInput.readLong());
    }

    @Override
    public int getSqlType() {
        return Types.TIMESTAMP;
    }

    @ScriptDeprecated
    @Override
    public void write(Object obj, DataOutputStream dataOutput) throws IOException {
        // The cast selects the DataOutput overload, so this call does not recurse into itself.
        write(obj, (DataOutput) dataOutput);
    }

    @ScriptDeprecated
    @Override
    public Object read(DataInputStream dataInput) throws IOException {
        return read((DataInput) dataInput);
    }
}
