/*
 * Exception for a job that the cluster did not accept within the submit timeout. JobClientImpl
 * throws it with a pattern message and arguments, and the other constructors forward to the
 * matching AlgoException constructors.
 */
package kd.bos.algox;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Thrown by JobSession.commit when the cluster does not accept the job in time. SDK code catches
 * it, while its constructors are marked internal.
 */
@SdkPublic
public class CommitTimeoutException extends AlgoException {
  /**
   * Keep this value fixed so serialized instances stay compatible.
   */
  private static final long serialVersionUID = 3870284312736501201L;

  @SdkInternal
  public CommitTimeoutException() {}

  @SdkInternal
  public CommitTimeoutException(String message, Object... args) {
    // JobClientImpl uses this form with a %s/%d pattern, passing the job name, timeout and unit as
    // args.
    super(message, args);
  }

  @SdkInternal
  public CommitTimeoutException(String message, Throwable cause, Object... args) {
    super(message, cause, args);
  }

  @SdkInternal
  public CommitTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }

  @SdkInternal
  public CommitTimeoutException(String message) {
    super(message);
  }

  @SdkInternal
  public CommitTimeoutException(Throwable cause) {
    super(cause);
  }
}
