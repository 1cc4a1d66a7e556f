/*
 * Exception with no state of its own, carrying only an optional message passed to AlgoException.
 */
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkPublic;

/**
 * 跨线程访问临时表
 * 
 */
@SdkPublic
public class AlgoCrossThreadAccessDataSetException extends AlgoException {

	public AlgoCrossThreadAccessDataSetException() {
	}

	public AlgoCrossThreadAccessDataSetException(String message) {
		super(message);
	}

}
