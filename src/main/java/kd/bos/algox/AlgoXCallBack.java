package kd.bos.algox;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkPublic;

/**
 * Told once when a job committed by JobSession.asyncCommit ends.
 */
@SdkPublic
public interface AlgoXCallBack {

  /**
   * @param error null when the job finished, else why it did not: RunningTimeoutException, or
   *        AlgoXException when it failed or was cancelled
   */
  void onFinished(String jobId, AlgoException error);
}
