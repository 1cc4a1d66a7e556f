/*
 * Pair of static methods that write and read a length-prefixed UTF-8 string through DataOutput and
 * DataInput; strings must be read in the same order as they were written.
 */
package kd.bos.algo.util.types;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a string as its UTF-8 byte count and bytes. A null is the count -1. Unlike writeUTF there
 * is no 64K limit.
 */
public class StringSerializer {

	public static void writeString(String s, DataOutput output) throws IOException {
		if (s == null) {
			output.writeInt(-1);
			return;
		}
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	public static String readString(DataInput input) throws IOException {
		int len = input.readInt();
		if (len < 0) {
			return null;
		}
		byte[] bytes = new byte[len];
		// readFully blocks until all len bytes arrive and throws EOFException if the input ends
		// first.
		input.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
