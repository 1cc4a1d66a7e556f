/*
 * The builder that DataSet.groupBy returns. Each aggregate method adds one result column and
 * returns a GroupbyDataSet so that calls chain. finish() must come last. For the example's groupBy
 * dept with sum("salary") and count("people"), the dev group gives 9300 and 2.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * Collects the aggregates of a groupBy; finish() builds the grouped dataset.
 */
@SdkPublic
public interface GroupbyDataSet {

	GroupbyDataSet sum(String expr);

	GroupbyDataSet sum(String expr, String alias);

	GroupbyDataSet max(String expr);

	GroupbyDataSet max(String expr, String alias);

	GroupbyDataSet min(String expr);

	GroupbyDataSet min(String expr, String alias);

	GroupbyDataSet avg(String expr);

	GroupbyDataSet avg(String expr, String alias);

	GroupbyDataSet countDistinct(String expr);

	GroupbyDataSet countDistinct(String expr, String alias);

	GroupbyDataSet count();

	GroupbyDataSet count(String alias);

	DataSet finish();
}
