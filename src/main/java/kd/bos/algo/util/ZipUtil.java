/*
 * Compresses and decompresses byte arrays entirely in memory, in ZIP form with a single entry or
 * in GZIP form; every method wraps any failure in AlgoException. zip pairs with unZip and gZip
 * with gUnZip.
 */
package kd.bos.algo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.algo.AlgoException;

public class ZipUtil {

  /**
   * Stores the whole input as one entry named zip with its size declared up front.
   */
  public static byte[] zip(byte[] data) {
    byte[] b = null;
    ZipOutputStream zip = null;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      zip = new ZipOutputStream(bos);
      ZipEntry entry = new ZipEntry("zip");
      entry.setSize(data.length);
      zip.putNextEntry(entry);
      zip.write(data);
      zip.closeEntry();
      // Closing finishes the archive and writes its directory into bos, so toByteArray must come
      // after it; zip is then set to null so finally does not close it twice.
      zip.close();
      b = bos.toByteArray();
      bos.close();
      zip = null;
    } catch (Exception ex) {
      throw new AlgoException(ex);
    } finally {
      if (zip != null) {
        try {
          zip.close();
        } catch (Throwable ignore) {
        }
      }
    }
    return b;
  }

  /**
   * Each entry overwrites b, so only the last entry's bytes are returned; input with no entries
   * returns null.
   */
  public static byte[] unZip(byte[] data) {
    byte[] b = null;
    ZipInputStream zip = null;
    try {
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      zip = new ZipInputStream(bis);
      while (zip.getNextEntry() != null) {
        byte[] buf = new byte[1024];
        int num = -1;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((num = zip.read(buf, 0, buf.length)) != -1) {
          baos.write(buf, 0, num);
        }
        b = baos.toByteArray();
        baos.flush();
        baos.close();
      }
      zip.close();
      bis.close();
      zip = null;
    } catch (Exception ex) {
      throw new AlgoException(ex);
    } finally {
      if (zip != null) {
        try {
          zip.close();
        } catch (Throwable ignore) {
        }
      }
    }
    return b;
  }

  public static byte[] gZip(byte[] data) {
    try {
      try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
          GZIPOutputStream oos = new GZIPOutputStream(bos);) {
        oos.write(data);
        // finish writes the GZIP trailer before toByteArray reads the buffer; without it the
        // output would be cut short.
        oos.finish();
        return bos.toByteArray();
      }
    } catch (Exception ex) {
      throw new AlgoException(ex);
    }
  }

  /**
   * Input that is not GZIP fails in the GZIPInputStream constructor and surfaces as AlgoException.
   */
  public static byte[] gUnZip(byte[] data) {
    try {
      try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
          GZIPInputStream bzis = new GZIPInputStream(bis);
          ByteArrayOutputStream byteOut = new ByteArrayOutputStream();) {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = bzis.read(buffer)) != -1) {
          byteOut.write(buffer, 0, len);
        }
        return byteOut.toByteArray();
      }
    } catch (Exception ex) {
      throw new AlgoException(ex);
    }
  }
}
