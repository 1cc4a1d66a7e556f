/*
 * Wraps another CacheReader and gunzips each stored value before returning it. Metadata is read
 * back raw. This pairs with ZipWriter, which gzips values but stores metadata uncompressed, so
 * both sides must be wrapped with the same compress setting.
 */
package kd.bos.algo.storage;

import java.io.IOException;
import java.util.List;

import kd.bos.algo.util.ZipUtil;

public class ZipReader implements CacheReader {
    private CacheReader inner;

    public ZipReader(CacheReader inner)
    {
        this.inner=inner;
    }
    /**
     * No decompression here, because ZipWriter.putMeta writes metadata without gzip.
     */
    public byte[] getMeta(String alias) throws IOException {
        return inner.get(alias);
    }

    public byte[] get(String alias) throws IOException {
        byte[] data= inner.get(alias);
        // A missing key stays null.
        return data == null ? null : ZipUtil.gUnZip(data);
    }

    @Override
    public List<byte[]> get(String[] aliases) throws IOException {
        List<byte[]>datas= inner.get(aliases);
        // Entries are replaced by index, in the order the inner reader returned them. Null entries
        // for missing aliases stay null.
        for(int i=0,size=datas.size();i<size;i++) {
            byte[] b=datas.get(i);
            datas.set(i,b == null ? null : ZipUtil.gUnZip(b));
        }
        return datas;
    }

    /**
     * Only the exact string "zip" adds the wrapper. Null or any other value returns the reader as
     * it is.
     */
    public static CacheReader WrapToZIPReader(CacheReader reader,String compress){
        if("zip".equals(compress))
        {
            return new ZipReader(reader);
        }
        return reader;
    }
}
