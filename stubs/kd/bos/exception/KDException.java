/*
 * Stand-in for the platform's unchecked exception: its message is the ErrorCode's code and its
 * pattern filled with the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(errorCode.getCode() + ": " + String.format(errorCode.getMessage(), args), cause);
	}
}
