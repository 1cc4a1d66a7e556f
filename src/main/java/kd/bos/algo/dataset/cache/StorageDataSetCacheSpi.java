/*
 * save streams rows through RowFactory.writeRow into an in-memory buffer and stores a page each
 * time the page size is reached, plus a final partial page. It then stores the serialized meta.
 * read opens the entry again and returns an iterator that loads pages lazily by row position. The
 * page size is recorded in the meta, so reads slice pages as they were written even if the
 * configured size later changes.
 */
package kd.bos.algo.dataset.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.UUID;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.storage.CacheReader;
import kd.bos.algo.storage.CacheWriter;
import kd.bos.algo.storage.KVStorage;
import kd.bos.algo.storage.ZipReader;
import kd.bos.algo.storage.ZipWriter;

/**
 * Keeps a dataset as one storage entry named by the cache id: the meta under "meta", and the rows in
 * pages of DATASETCACHE_PAGESIZE under "page" + number. Each value is a null flag, then the value in
 * its DataType's DataOutput form.
 */
public class StorageDataSetCacheSpi implements DataSetCacheSpi {

	private static final String META = "meta";
	private static final String PAGE = "page";

	private KVStorage storage;

	public StorageDataSetCacheSpi(KVStorage storage) {
		this.storage = storage;
	}

	@Override
	public DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> rows, CacheHint hint) {
		// Without a cache id in the hint, a random UUID names the entry.
		String id = hint.getCacheId() != null ? hint.getCacheId() : UUID.randomUUID().toString();
		int pageSize = AlgoConfiguration.DATASETCACHE_PAGESIZE.getInt();
		try {
			CacheWriter writer = ZipWriter.wrapToZIPWriter(storage.create(id, hint.getTimeout()), hint.getCompress());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutput out = new DataOutputStream(bos);
			int count = 0;
			while (rows.hasNext()) {
				RowFactory.writeRow(rowMeta, rows.next(), out);
				count++;
				// Example with a page size of 1000: row 1000 writes page0, and row 2000 writes
				// page1.
				if (count % pageSize == 0) {
					writer.put(PAGE + (count / pageSize - 1), bos.toByteArray());
					bos.reset();
				}
			}
			// Leftover rows form the last page; 2500 rows at size 1000 give page2 with 500 rows.
			// When the count is a multiple of the size, or zero, the buffer is empty and no extra
			// page is written.
			if (bos.size() > 0) {
				writer.put(PAGE + (count / pageSize), bos.toByteArray());
			}
			DataSetCacheMeta meta = new DataSetCacheMeta(id, rowMeta, count, pageSize, hint.getCompress());
			// Reset because the last partial page's bytes are still in the buffer, which is reused
			// for the meta.
			bos.reset();
			try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
				oos.writeObject(meta);
			}
			writer.putMeta(META, bos.toByteArray());
			writer.flush();
			return meta;
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public DataSetCacheMeta openMeta(String cacheId) {
		try {
			// A missing meta entry is how an absent cache shows up.
			byte[] bytes = storage.open(cacheId).get(META);
			if (bytes == null) {
				throw new AlgoException("DataSet cache %s does not exist.", cacheId);
			}
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				return (DataSetCacheMeta) ois.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public InnerRowIterator read(DataSetCacheMeta meta, int start, int limit) {
		CacheReader reader;
		try {
			reader = ZipReader.WrapToZIPReader(storage.open(meta.getCacheId()), meta.getCompress());
		} catch (IOException e) {
			throw new AlgoException(e);
		}
		RowMeta rowMeta = meta.getRowMeta();
		int pageSize = meta.getPageSize();
		// Summed as a long so a large limit cannot wrap to a negative end, and the end never
		// passes the row count.
		int end = (int) Math.min((long) start + limit, meta.getRowCount());
		return new InnerRowIterator() {
			// A negative start is read from row 0.
			private int pos = Math.max(start, 0);
			private DataInput page;

			@Override
			public boolean _hasNext() {
				return pos < end;
			}

			@Override
			public Row _next() {
				try {
					// A page is read when the range enters it; the rows before start are skipped.
					if (page == null || pos % pageSize == 0) {
						// Example with page size 1000 and start 2500: the first call loads page2,
						// skips rows 2000 to 2499 and returns row 2500. Later calls keep reading
						// the same stream until pos reaches 3000, which loads page3 with nothing
						// to skip.
						int index = pos / pageSize;
						byte[] bytes = reader.get(PAGE + index);
						if (bytes == null) {
							throw new AlgoException("DataSet cache %s does not exist.", meta.getCacheId());
						}
						page = new DataInputStream(new ByteArrayInputStream(bytes));
						for (int i = index * pageSize; i < pos; i++) {
							RowFactory.readRow(rowMeta, page);
						}
					}
					pos++;
					return RowFactory.createRow(rowMeta, RowFactory.readRow(rowMeta, page));
				} catch (IOException e) {
					throw new AlgoException(e);
				}
			}
		};
	}

	@Override
	public void remove(String cacheId) {
		try {
			// Deletes the whole entry, meta and pages together.
			storage.delete(cacheId);
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}
}
