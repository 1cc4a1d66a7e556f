/*
 * Round-trip test of DataType serialization. Every sample value, nulls included, is written
 * through one overload family and read back in order through the matching one.
 */
package kd.bos.algo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;

public class DataTypeTest {

	/**
	 * 70000 three-byte UTF-8 characters, well past the 65535-byte limit of writeUTF.
	 */
	private static final String LONG = new String(new char[70000]).replace('\0', '中');

	private static final Object[][] VALUES = { { DataType.StringType, "héllo" }, { DataType.StringType, LONG },
			{ DataType.StringType, null },
			{ DataType.IntegerType, -7 }, { DataType.LongType, 1L << 40 },
			{ DataType.BigDecimalType, new BigDecimal("-12345678901234567890.125") },
			{ DataType.BigDecimalType, BigDecimal.ONE }, { DataType.BigDecimalType, null },
			{ DataType.BooleanType, true }, { DataType.DateType, new Date(86400000L) },
			{ DataType.TimestampType, new Timestamp(1234567L) }, { DataType.NullType, null } };

	@Test
	public void everyTypeReadsBackWhatItWrote() throws IOException {
		// Each pass writes all values into one buffer and then reads them back in order, so a type
		// that writes the wrong number of bytes shifts every later read.
		for (boolean streamForm : new boolean[] { false, true }) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			for (Object[] v : VALUES) {
				DataType type = (DataType) v[0];
				if (streamForm) {
					type.write(v[1], out);
				} else {
					// The cast picks the DataOutput overload, while the uncast call resolves to
					// the most specific overload for a DataOutputStream.
					type.write(v[1], (DataOutput) out);
				}
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
			for (Object[] v : VALUES) {
				DataType type = (DataType) v[0];
				assertEquals(v[1], streamForm ? type.read(in) : type.read((DataInput) in));
			}
			// A result of -1 means the stream is empty, which shows the reads consumed exactly the
			// bytes the writes produced.
			assertEquals(-1, in.read());
		}
	}
}
