/*
 * Stand-in for the platform's table of error codes: the codes the library raises.
 */
package kd.bos.exception;

public final class BosErrorCode {

	public static final ErrorCode redisRead = new ErrorCode("bos.redisRead", "Redis read failed: %s");
	public static final ErrorCode redisWrite = new ErrorCode("bos.redisWrite", "Redis write failed: %s");

	private BosErrorCode() {
	}
}
