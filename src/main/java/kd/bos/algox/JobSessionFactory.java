/*
 * Static factory whose create passes the job name and title to a new JobSession; the private
 * constructor keeps the factory itself from being instantiated.
 */
package kd.bos.algox;

import kd.sdk.annotation.SdkPublic;

/**
 * The public way to make a JobSession, whose constructors are package-private.
 */
@SdkPublic
public final class JobSessionFactory {

  private JobSessionFactory() {}

  public static JobSession create(String jobName, String title) {
    return new JobSession(jobName, title);
  }
}
