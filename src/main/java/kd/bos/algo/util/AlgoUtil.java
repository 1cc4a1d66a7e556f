/*
 * Compares numbers and other values across mixed types, converts values to BigDecimal, and reports
 * cross-thread DataSet use. compareValue and equal send two numbers to compareNumber, which uses
 * natural ordering when the classes match and otherwise compareNumber0, which picks the widest
 * type present: any BigDecimal, BigInteger, Double or Float goes through toBigDecimal(Number),
 * then Long, Integer, Short and Byte compare as primitives. Nulls order before any non-null value.
 */
package kd.bos.algo.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.AlgoException;
import kd.bos.algo.capacity.AlgoCapacityFactory;
import kd.bos.algo.capacity.AlgoCapacityLimiter;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class AlgoUtil {

  private static final Log logger = LogFactory.getLog(AlgoUtil.class);

  /** 将数组中的元素添加到集合中，注意数组只能是对象类型 **/
  public static <T> void addArray(Collection<T> col, T[] array) {
    for (T t : array) {
      col.add(t);
    }
  }

  /** 比较两个数字对象大小 */
  public static int compareNumber(Number n1, Number n2) {
    if (n1 == null && n2 == null) return 0;
    if (n1 == null) return -1;
    if (n2 == null) return 1;

    // Same-class operands use their own compareTo, so two Doubles keep Double ordering rather than
    // going through BigDecimal.
    if (n1.getClass() == n2.getClass()) {
      return ((Comparable<Object>) n1).compareTo(n2);
    }

    return compareNumber0(n1, n2);
  }

  private static final int compareNumber0(Number n1, Number n2) {
    // 是否有BigDecimal或BigInteger类型
    if (n1 instanceof BigDecimal || n2 instanceof BigDecimal || n1 instanceof BigInteger
        || n2 instanceof BigInteger) {
      // BigDecimal.compareTo ignores scale, so Integer 1 against BigDecimal 1.00 gives 0.
      return toBigDecimal(n1).compareTo(toBigDecimal(n2));
    }

    if (n1 instanceof Double || n2 instanceof Double || n1 instanceof Float || n2 instanceof Float)
    {
      // Float 0.1f becomes 0.1 via its string form and Double 0.1 becomes 0.1 via
      // BigDecimal.valueOf, so the two compare equal here.
      return toBigDecimal(n1).compareTo(toBigDecimal(n2));
    }

    // With no decimal type present, the other operand widens to long, e.g. Integer 5 against Long
    // 7 gives -1.
    if (n1 instanceof Long || n2 instanceof Long) {
      return Long.compare(n1.longValue(), n2.longValue());
    }
    if (n1 instanceof Integer || n2 instanceof Integer) {
      return Integer.compare(n1.intValue(), n2.intValue());
    }
    if (n1 instanceof Short || n2 instanceof Short) {
      return Short.compare(n1.shortValue(), n2.shortValue());
    }
    if (n1 instanceof Byte || n2 instanceof Byte) {
      return Byte.compare(n1.byteValue(), n2.byteValue());
    }

    // Reached only when neither operand is one of the listed types, for example AtomicInteger
    // against AtomicLong.
    throw new AlgoException("Unsupported Number class:" + n1.getClass() + "," + n2.getClass());
  }

  /**
   * Returns null for null and uses the toString form otherwise, so a non-numeric string throws
   * NumberFormatException.
   */
  public static final BigDecimal toBigDecimal(Object v) {
    if (v == null) return null;
    if (v instanceof BigDecimal) return (BigDecimal) v;

    return new BigDecimal(v.toString());
  }

  /**
   * Picks a conversion per type; this is the overload compareNumber0 reaches, since its arguments
   * are typed Number.
   */
  public static final BigDecimal toBigDecimal(Number n) {
    if (n instanceof BigDecimal) return (BigDecimal) n;

    if (n instanceof Long) {
      return BigDecimal.valueOf(n.longValue());
    }

    if (n instanceof Integer) {
      return BigDecimal.valueOf(n.intValue());
    }

    if (n instanceof Double) {
      return BigDecimal.valueOf(n.doubleValue());
    }

    return new BigDecimal(String.valueOf(n));
  }

  /**
   * Numbers compare by value across classes; any other Comparable pair is handed to a's compareTo,
   * so a mismatch between unrelated classes surfaces inside compareTo rather than here.
   */
  public static int compareValue(Object a, Object b) {
    if (a == null && b == null) return 0;
    if (a == null) return -1;
    if (b == null) return 1;

    if (a instanceof Number && b instanceof Number) {
      return compareNumber((Number) a, (Number) b);
    }

    if (a instanceof Comparable && b instanceof Comparable) {
      return ((Comparable<Object>) a).compareTo(b);
    }

    throw new AlgoException("Values not comparable:" + a + " and " + b);
  }

  /**
   * Numbers match by value, e.g. Integer 2 and Long 2 are equal, and BigDecimal 2.0 equals 2
   * unlike with BigDecimal.equals.
   */
  public static boolean equal(Object a, Object b) {
    if (a == null) return b == null;
    if (b == null) return false;

    if (a instanceof Number && b instanceof Number) {
      return compareNumber((Number) a, (Number) b) == 0;
    }

    // Only related classes go through compareTo; unrelated ones, such as a string and an integer,
    // fall through to equals and are unequal.
    if (a instanceof Comparable && b instanceof Comparable
        && (a.getClass().isInstance(b) || b.getClass().isInstance(a))) {
      return ((Comparable<Object>) a).compareTo(b) == 0;
    }

    return a.equals(b);
  }
  
  /**
   * Has an empty body, so a call only evaluates its argument.
   */
  public static void discard(Object discarded) {
  }
  
  /**
   * Returns early once reported, when either thread id is null, or when both ids match; with no
   * capacity limiter it does nothing and leaves the flag unset, so a later call checks again.
   */
  public static void checkCrossThreadAccessDataSet(Long ownThread, Long currentThread, AtomicBoolean hasBeenReported) {
    if (hasBeenReported.get() || ownThread == null || currentThread == null
        || ownThread.compareTo(currentThread) == 0) {
      return;
    }
    AlgoCapacityLimiter algoCapacity = AlgoCapacityFactory.getAlgoCapacity();
    if (algoCapacity != null) {
      // Set before logging and limiting so later calls sharing this flag return at the first
      // check.
      hasBeenReported.set(true);
      logger.warn("Detected cross-thread use of DataSet.Please be aware of the risk!");
      algoCapacity.limit("checkCrossThread", "checkCrossThread",
          AlgoConfiguration.CROSS_THREAD_CHECK.getBoolean(), 1L, 2L,
          "Cross-thread access to the dataset is not allowed.");
    }
  }
}
