/*
 * Serializable snapshot of a job's state and progress, immutable once built.
 */
package kd.bos.algox.jobclient;

import java.io.Serializable;

/**
 * A job's state and progress (0 to 100), as the cluster reports them.
 */
public class JobDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum State {
		WAITING, RUNNING, FINISHED, FAILED, CANCELED;

		/**
		 * WAITING and RUNNING are the states a wait keeps polling on; the other three end it.
		 */
		public boolean isEnded() {
			return this == FINISHED || this == FAILED || this == CANCELED;
		}
	}

	private final State state;
	private final int progress;

	public JobDetail(State state, int progress) {
		this.state = state;
		this.progress = progress;
	}

	public State getState() {
		return state;
	}

	public int getProgress() {
		return progress;
	}
}
