/*
 * Read side of one KVStorage entry. A key can be looked up alone or many keys in one call, with
 * the results matched to the keys by position.
 */
package kd.bos.algo.storage;

import java.io.IOException;
import java.util.List;

/**
 * Reads the values of one storage entry; a missing key gives null.
 */
public interface CacheReader {

    byte[] get(String key) throws IOException;

    /**
     * The values in the order of the keys, in a mutable list.
     */
    List<byte[]> get(String[] keys) throws IOException;
}
