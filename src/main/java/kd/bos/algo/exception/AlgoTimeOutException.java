/*
 * Timeout exception whose toString returns just the message, with no class name, so it is null
 * after the no-argument constructor.
 */
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SuppressWarnings("deprecation")
@SdkPublic
public class AlgoTimeOutException extends AlgoException {

	@ScriptDeprecated
	public AlgoTimeOutException() {
		super();
	}

	public AlgoTimeOutException(String message) {
		super(message);
	}

	@Override
	public String toString() {
		return super.getMessage();
	}
}
