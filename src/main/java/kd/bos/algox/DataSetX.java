package kd.bos.algox;

import kd.sdk.annotation.SdkPublic;

/**
 * The job's view of its sources, returned by JobSession.fromInput.
 */
@SdkPublic
public interface DataSetX {
}
