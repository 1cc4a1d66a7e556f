/*
 * Entry point of a key-value store. create gives a writer for a new entry and open gives a reader
 * for an existing one, while exists, delete and getName manage and identify the store.
 */
package kd.bos.algo.storage;

import java.io.IOException;

/**
 * A key-value storage of datasets: each id names one entry that holds many keyed values.
 */
public interface KVStorage {

    /**
     * Starts writing the entry id; it expires timeout milliseconds after each flush.
     */
    CacheWriter create(String id, long timeout) throws IOException;

    CacheReader open(String id) throws IOException;

    boolean exists(String id) throws IOException;

    boolean delete(String id) throws IOException;

    String getName();
}
