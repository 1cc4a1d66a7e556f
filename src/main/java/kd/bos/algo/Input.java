package kd.bos.algo;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * A source handed to a job.
 */
@SdkPublic
public interface Input extends Serializable {
}
