/*
 * The builder that DataSet.hashJoin returns; finish() yields the joined dataset.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface HashJoinDataSet {

	DataSet finish();
}
