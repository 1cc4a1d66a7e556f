/*
 * Write side of one KVStorage entry. put and putMeta buffer keyed values, flush stores them, and
 * hasFlushed tells whether storing began before that flush.
 */
package kd.bos.algo.storage;

import java.io.IOException;

/**
 * Writes the values of one storage entry; they are buffered and stored by flush().
 */
public interface CacheWriter {

    String put(String key, byte[] value) throws IOException;

    /**
     * Stores a value that is read as written, never compressed.
     */
    String putMeta(String key, byte[] value) throws IOException;

    void flush() throws IOException;

    /**
     * Whether a put already stored buffered values, before the final flush.
     */
    boolean hasFlushed();
}
