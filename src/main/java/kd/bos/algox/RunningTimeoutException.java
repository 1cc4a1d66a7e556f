/*
 * Exception for a job that did not end within the running timeout. JobClientImpl's wait returns
 * it, and it is then either thrown by commit or handed to the callback by asyncCommit.
 */
package kd.bos.algox;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Thrown by JobSession.commit when the job does not finish in time. SDK code catches it, while
 * its constructors are marked internal.
 */
@SdkPublic
public class RunningTimeoutException extends AlgoException {
  /**
   * Keep this value fixed so serialized instances stay compatible.
   */
  private static final long serialVersionUID = -6140839247652195306L;

  @SdkInternal
  public RunningTimeoutException() {}

  @SdkInternal
  public RunningTimeoutException(String message, Object... args) {
    // JobClientImpl uses this form with a pattern, passing the job id, timeout and unit as args.
    super(message, args);
  }

  @SdkInternal
  public RunningTimeoutException(String message, Throwable cause, Object... args) {
    super(message, cause, args);
  }

  @SdkInternal
  public RunningTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }

  @SdkInternal
  public RunningTimeoutException(String message) {
    super(message);
  }

  @SdkInternal
  public RunningTimeoutException(Throwable cause) {
    super(cause);
  }
}
