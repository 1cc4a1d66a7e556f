/*
 * Sort-limit exception that carries the allowed maximum row count, which toString appends to the
 * message.
 */
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkPublic;

/**
 * 排序超出允许最大行数.
 */
@SdkPublic
public class AlgoExceedAllowMaxRows4SortException extends AlgoException {

	private int maxRows;

	public AlgoExceedAllowMaxRows4SortException(String message, int maxRows) {
		super(message);
		this.maxRows = maxRows;
	}

	@Override
	public String toString() {
		// For example, message "too many" and maxRows 1000 give "too many[allow max rows: 1000]".
		return super.getMessage() + "[allow max rows: " + maxRows + "]";
	}
}
