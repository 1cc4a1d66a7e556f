/*
 * Writes rows once to a new temp file, with its directory chosen in turn among those configured,
 * and counts them. Any number of independent readers can then each open the file again and stop
 * after that count. Open readers are tracked, so close can shut those not yet finished before
 * deleting the file. writeRowIter must run before iterator, since the file is set there.
 */
package kd.bos.algo.dataset.store.spill;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.RowFactory;

/**
 * Rows written to a temporary file under IO_TMP_DIRS (several dirs, comma-separated, are used in
 * turn), gzipped when IO_TMP_DIRS_COMPRESS is "gzip". Each value is a null flag followed, when not
 * null, by the value as its DataType writes it. Every iterator() reads the file again; close()
 * deletes it.
 */
public class SpillWriter implements Iterable<Row>, Closeable {

	/**
	 * Shared by all writers, so successive spills rotate across the directories.
	 */
	private static final AtomicInteger nextDir = new AtomicInteger();

	private final RowMeta rowMeta;
	private final boolean gzip;
	private File file;
	private int rowCount;
	private final List<InputStream> openInputs = new ArrayList<>();

	SpillWriter(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		this.gzip = "gzip".equalsIgnoreCase(AlgoConfiguration.IO_TMP_DIRS_COMPRESS.getString());
	}

	public void writeRowIter(Iterator<Row> rows) {
		String[] dirs = AlgoConfiguration.IO_TMP_DIRS.getString().split(",");
		// floorMod keeps the index in range even after the counter overflows to negative; e.g.
		// with two directories, spills go to 0, 1, 0, and so on.
		File dir = new File(dirs[Math.floorMod(nextDir.getAndIncrement(), dirs.length)].trim());
		dir.mkdirs();
		try {
			file = File.createTempFile("algo-spill-", gzip ? ".gz" : ".tmp", dir);
			OutputStream os = new FileOutputStream(file);
			// Try-with-resources closes the gzip stream, which writes its trailer; without that
			// close the file could not be fully read back.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip ? new GZIPOutputStream(os) : os))) {
				while (rows.hasNext()) {
					RowFactory.writeRow(rowMeta, rows.next(), out);
					rowCount++;
				}
			}
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public Iterator<Row> iterator() {
		DataInputStream in = open();
		return new Iterator<Row>() {
			private int read;

			@Override
			public boolean hasNext() {
				// The row count, not the end of the stream, ends reading, so no end marker is
				// written.
				if (read < rowCount) {
					return true;
				}
				// The stream is closed as soon as hasNext finds no row left.
				closeInput(in);
				return false;
			}

			@Override
			public Row next() {
				// Because next checks hasNext, reading past the end closes the input and throws
				// NoSuchElementException.
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				read++;
				try {
					return RowFactory.createRow(rowMeta, RowFactory.readRow(rowMeta, in));
				} catch (IOException e) {
					throw new AlgoException(e);
				}
			}
		};
	}

	private synchronized DataInputStream open() {
		try {
			InputStream is = new FileInputStream(file);
			DataInputStream in = new DataInputStream(new BufferedInputStream(gzip ? new GZIPInputStream(is) : is));
			openInputs.add(in);
			return in;
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

	private synchronized void closeInput(InputStream in) {
		// remove answers false for a stream closed before, so each stream is closed only once.
		if (openInputs.remove(in)) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to read from it
			}
		}
	}

	/**
	 * Closes the readers still open and deletes the file; closing again does nothing.
	 */
	@Override
	public synchronized void close() {
		// Iterates over a copy, since closeInput removes from openInputs.
		for (InputStream in : new ArrayList<>(openInputs)) {
			closeInput(in);
		}
		if (file != null) {
			// Setting file to null makes a second close skip the delete.
			file.delete();
			file = null;
		}
	}
}
