/*
 * Unchecked error type of the job client, carrying only a message; JobClientImpl throws or returns
 * it for refused, failed or cancelled jobs.
 */
package kd.bos.algox;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkPublic;

/**
 * A job the client cannot submit, or one that ends failed or cancelled.
 */
@SdkPublic
public class AlgoXException extends AlgoException {
  private static final long serialVersionUID = -2861354290471158624L;

  public AlgoXException(String message) {
    super(message);
  }
}
