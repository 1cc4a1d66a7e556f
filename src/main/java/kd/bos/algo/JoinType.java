/*
 * The join kinds. Each carries the display name of its join dataset, so LEFT is named "LeftJoin".
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum JoinType {
	INNER("InnerJoin"), LEFT("LeftJoin"), RIGHT("RightJoin"), FULL("FullJoin"), CROSS("CrossJoin");

	private String name;

	JoinType(String name) {
		this.name = name;
	}

	/**
	 * The name of the join dataset.
	 */
	public String getName() {
		return name;
	}
}
