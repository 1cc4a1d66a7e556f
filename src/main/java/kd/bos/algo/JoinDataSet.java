/*
 * The builder that DataSet.join returns. The example calls on("dept", "code") and picks fields
 * from each side with select before finish().
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * Collects the join keys and the selected fields; finish() builds the joined dataset.
 */
@SdkPublic
public interface JoinDataSet {

	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] leftExprs, String[] rightExprs);

	DataSet finish();
}
