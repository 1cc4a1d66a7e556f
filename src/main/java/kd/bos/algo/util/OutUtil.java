/*
 * Returns the JVM's standard output as the one stream that prints go to.
 */
package kd.bos.algo.util;

import java.io.PrintStream;

/**
 * Where DataSet.print writes.
 */
public class OutUtil {

  public static PrintStream getSystemOut() {
    return System.out;
  }
}
