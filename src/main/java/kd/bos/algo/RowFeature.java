/*
 * The positional base of Row; an index is a field position in the row meta.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * A row read by position.
 */
@SdkPublic
public interface RowFeature {

	Object get(int index);
}
