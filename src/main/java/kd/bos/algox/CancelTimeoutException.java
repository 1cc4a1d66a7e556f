/*
 * Defines an AlgoException subtype, declared as thrown by JobSession.cancel, that adds no state;
 * every constructor with parameters hands them unchanged to the matching AlgoException
 * constructor.
 */
package kd.bos.algox;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class CancelTimeoutException extends AlgoException {
  /**
   * Fixed so serialization compatibility does not depend on a computed default.
   */
  private static final long serialVersionUID = 1530067685574681096L;

  @SdkInternal
  public CancelTimeoutException() {}

  @SdkInternal
  public CancelTimeoutException(String message, Object... args) {
    super(message, args);
  }

  @SdkInternal
  public CancelTimeoutException(String message, Throwable cause, Object... args) {
    super(message, cause, args);
  }

  @SdkInternal
  public CancelTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }

  @SdkInternal
  public CancelTimeoutException(String message) {
    super(message);
  }

  @SdkInternal
  public CancelTimeoutException(Throwable cause) {
    super(cause);
  }
}
