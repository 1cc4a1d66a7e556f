/*
 * Adds lookup by field name to the positional access of RowFeature.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * A row read by position or by field name.
 */
@SdkPublic
public interface Row extends RowFeature {

	Object get(String field);
}
