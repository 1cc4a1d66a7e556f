/*
 * A row predicate given to DataSet.filter; it is the code form of filter(String expr).
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface FilterFunction {

	boolean test(Row row);
}
