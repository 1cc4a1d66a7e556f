/*
 * Abstract base for numeric types that have a fractional part; it adds nothing beyond passing the
 * ordinal and name up.
 */
package kd.bos.algo.datatype;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class FractionalType extends NumericType {

	private static final long serialVersionUID = 4672395105471667450L;

	@ScriptDeprecated
	protected FractionalType(int ordinal, String name) {
		super(ordinal, name);
	}

}
