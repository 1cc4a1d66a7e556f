/*
 * A pair of flags, both false by default. Setting one asks the join to use that strategy, and
 * leaving both false lets the join choose.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * Asks a join for a merge join or a nested loop. Without either, the join chooses.
 */
@SdkPublic
public class JoinHint {

	private boolean useMerge;
	private boolean useNest;

	public JoinHint() {
	}

	public boolean isUseMerge() {
		return useMerge;
	}

	public void setUseMerge(boolean useMerge) {
		this.useMerge = useMerge;
	}

	public boolean isUseNest() {
		return useNest;
	}

	public void setUseNest(boolean useNest) {
		this.useNest = useNest;
	}
}
