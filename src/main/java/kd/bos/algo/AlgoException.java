/*
 * An unchecked exception for the engine's errors. The constructors that take arguments pass the
 * message through String.format, and create() is a shorthand for that form.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * The unchecked error of the algo engine. A message with arguments is formatted by String.format.
 */
@SdkPublic
public class AlgoException extends RuntimeException {

	private static final long serialVersionUID = 2380593373522549435L;

	public AlgoException() {
		super();
	}

	public AlgoException(String message) {
		super(message);
	}

	/**
	 * Java picks the non-varargs constructor when no arguments follow, so a plain message
	 * containing '%' is never formatted. A message with arguments must escape a literal percent
	 * sign as %%.
	 */
	public AlgoException(String message, Object... args) {
		super(String.format(message, args));
	}

	public AlgoException(String message, Throwable cause) {
		super(message, cause);
	}

	public AlgoException(String message, Throwable cause, Object... args) {
		super(String.format(message, args), cause);
	}

	public AlgoException(Throwable cause) {
		super(cause);
	}

	public static AlgoException create(String message, Object... args) {
		return new AlgoException(message, args);
	}
}
