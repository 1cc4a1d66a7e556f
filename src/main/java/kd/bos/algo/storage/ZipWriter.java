/*
 * Gzips each value before handing it to an inner CacheWriter. Metadata is passed through
 * uncompressed, and flushing and flush state are delegated to the inner writer. ZipReader undoes
 * the gzip on read.
 */
package kd.bos.algo.storage;

import java.io.IOException;

import kd.bos.algo.util.ZipUtil;

public class ZipWriter implements CacheWriter {
    private CacheWriter inner;

    public ZipWriter(CacheWriter inner)
    {
        this.inner=inner;
    }
    public String putMeta(String key,byte[] data) throws IOException {
        return inner.put(key,data);
    }

    @Override
    public String put(String alias, byte[] data) throws IOException {
        return inner.put(alias,ZipUtil.gZip(data));
    }

    public void flush() throws IOException
    {
        inner.flush();
    }

    public CacheWriter getInner() {
        return inner;
    }
    public boolean hasFlushed(){
        return inner.hasFlushed();
    }

    /**
     * Wraps only when compress equals "zip", mirroring ZipReader.WrapToZIPReader so that written
     * and read data agree.
     */
    public static CacheWriter wrapToZIPWriter(CacheWriter writer,String compress ){
        if("zip".equals(compress))
        {
            return new ZipWriter(writer);
        }
        return writer;
    }
}
