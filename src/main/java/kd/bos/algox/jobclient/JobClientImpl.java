/*
 * Client side of running jobs. Each call looks up the ClusterClient for the current invoke mode,
 * submits within a timeout, and then polls the job's detail every 20 ms until the job ends or the
 * running timeout passes. commit blocks and throws on a bad end; asyncCommit returns the job id
 * and reports the end to a callback from a pool thread. The AutoCancel variants also cancel a job
 * that overran.
 */
package kd.bos.algox.jobclient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.google.common.base.Throwables;

import kd.bos.algo.AlgoException;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.AlgoXException;
import kd.bos.algox.CancelTimeoutException;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.ConfigKeys;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.core.JobContext;
import kd.bos.extension.ExtensionFactory;
import kd.bos.thread.ThreadPools;

/**
 * Submits each job through the ClusterClient registered under the invoke mode
 * (ConfigKeys.CLIENT_INVOKEMODE, "local" when unset) and waits for it by polling its detail, on
 * the platform's managed threads.
 */
class JobClientImpl implements JobClient {

	private static final String DEFAULT_INVOKEMODE = "local";
	/**
	 * Pause between detail polls, so an ended job is noticed up to this late plus the time one
	 * poll takes.
	 */
	private static final long POLL_MILLIS = 20;
	/** The cancel modes handed to ClusterClient.cancelJob. */
	private static final int CANCEL_BY_USER = 0;
	private static final int CANCEL_ON_TIMEOUT = 1;
	/** What a wait knows of a job before the cluster answers: not ended. */
	private static final JobDetail NO_NEWS = new JobDetail(JobDetail.State.WAITING, 0);

	@Override
	public void commit(JobContext job, int submitTimeout, int runningTimeout, TimeUnit runningTimeUnit)
			throws CommitTimeoutException, RunningTimeoutException {
		commit(job, submitTimeout, runningTimeout, runningTimeUnit, false);
	}

	@Override
	public void commitAutoCancel(JobContext job, int submitTimeout, int runningTimeout, TimeUnit runningTimeUnit)
			throws CommitTimeoutException, RunningTimeoutException {
		commit(job, submitTimeout, runningTimeout, runningTimeUnit, true);
	}

	/**
	 * The submit timeout is counted in the same unit as the running timeout. A non-null result
	 * from await is thrown here, so commit returns normally only for a FINISHED job.
	 */
	private void commit(JobContext job, int submitTimeout, int runningTimeout, TimeUnit unit, boolean autoCancel) {
		ClusterClient cluster = getClusterClient();
		String jobId = submit(cluster, job, submitTimeout, unit);
		AlgoException error = await(cluster, job, jobId, runningTimeout, unit, autoCancel);
		if (error != null) {
			throw error;
		}
	}

	@Override
	public String asyncCommit(JobContext job, int commitTimeout, int runningTimeout, TimeUnit runningTimeUnit,
			AlgoXCallBack cb) {
		return asyncCommit(job, commitTimeout, runningTimeout, runningTimeUnit, cb, false);
	}

	@Override
	public String asyncCommitAutoCancel(JobContext job, int submitTimeout, int runningTimeout,
			TimeUnit runningTimeUnit, AlgoXCallBack cb) {
		return asyncCommit(job, submitTimeout, runningTimeout, runningTimeUnit, cb, true);
	}

	/**
	 * Submits within the commit timeout here; a managed thread waits for the end and tells the
	 * callback.
	 */
	private String asyncCommit(JobContext job, int submitTimeout, int runningTimeout, TimeUnit unit,
			AlgoXCallBack cb, boolean autoCancel) {
		ClusterClient cluster = getClusterClient();
		String jobId = submit(cluster, job, submitTimeout, unit);
		// The waiting runs on a pool thread, so asyncCommit returns right after submit; a submit
		// failure or timeout is still thrown to the caller, not passed to the callback.
		ThreadPools.submit(() -> {
			AlgoException error;
			try {
				error = await(cluster, job, jobId, runningTimeout, unit, autoCancel);
			} catch (AlgoException e) {
				// Errors thrown while waiting, such as a job that no longer exists, reach the
				// callback instead of being lost in the pool thread.
				error = e;
			}
			if (cb != null) {
				cb.onFinished(jobId, error);
			}
			return null;
		});
		return jobId;
	}

	@Override
	public int getJobProgress(String jobId) {
		return getJobDetail(getClusterClient(), jobId).getProgress();
	}

	@Override
	public boolean checkJobExists(String jobId) {
		return getClusterClient().getJobDetail(jobId, null) != null;
	}

	@Override
	public void cancel(JobContext job, String jobId, int timeout, TimeUnit runningTimeUnit)
			throws CancelTimeoutException {
		ClusterClient cluster = getClusterClient();
		cluster.cancelJob(job, jobId, CANCEL_BY_USER);
		// Cancel only asks the cluster and then polls as a commit does; any ended state, even
		// FINISHED, counts as success.
		if (!waitForEnd(cluster, jobId, timeout, runningTimeUnit).getState().isEnded()) {
			throw new CancelTimeoutException("Job %s was not cancelled in %d %s.", jobId, timeout, runningTimeUnit);
		}
	}

	private ClusterClient getClusterClient() {
		// The mode is read from the system property on every call, so changing it affects the next
		// call, not a job already waiting.
		String mode = System.getProperty(ConfigKeys.CLIENT_INVOKEMODE, DEFAULT_INVOKEMODE);
		ClusterClient cluster = ExtensionFactory.getExtensionFacotry(ClusterClient.class).getExtension(mode, false);
		if (cluster == null) {
			throw new AlgoXException("No cluster client is registered for invoke mode " + mode + ".");
		}
		return cluster;
	}

	private String submit(ClusterClient cluster, JobContext job, int timeout, TimeUnit unit) {
		// A job that disabled the local model is refused before anything is sent if the chosen
		// client is local.
		if (!job.isLocalModel() && cluster.isLocal()) {
			throw new AlgoXException("Job " + job.getJobName() + " may not run in the local model.");
		}
		try {
			// The cluster gets the timeout in milliseconds while the local wait uses the same
			// timeout, so 5 SECONDS passes 5000; the returned id becomes a String whatever its
			// type.
			return String.valueOf(call(() -> cluster.submitJob(job, (int) unit.toMillis(timeout)), timeout, unit));
		} catch (TimeoutException e) {
			throw new CommitTimeoutException("Job %s was not accepted in %d %s.", job.getJobName(), timeout, unit);
		}
	}

	/**
	 * Runs the task on a managed thread and waits for it within the timeout; a task that does not
	 * answer in time is cancelled.
	 */
	private static <T> T call(Callable<T> task, long timeout, TimeUnit unit) throws TimeoutException {
		Future<T> future = ThreadPools.submit(task);
		try {
			return future.get(timeout, unit);
		} catch (TimeoutException e) {
			future.cancel(true);
			throw e;
		} catch (ExecutionException e) {
			// Unchecked causes, such as an AlgoXException from the cluster, are rethrown
			// unchanged; checked causes are wrapped.
			Throwables.throwIfUnchecked(e.getCause());
			throw new AlgoException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AlgoException(e);
		}
	}

	/**
	 * Waits for the job's end within the running timeout: null when it finished, else the error
	 * that tells why not. On a timeout the AutoCancel forms cancel the job.
	 */
	private AlgoException await(ClusterClient cluster, JobContext job, String jobId, int timeout, TimeUnit unit,
			boolean autoCancel) {
		switch (waitForEnd(cluster, jobId, timeout, unit).getState()) {
		case FINISHED:
			return null;
		case FAILED:
			return new AlgoXException("Job " + jobId + " failed.");
		case CANCELED:
			return new AlgoXException("Job " + jobId + " was cancelled.");
		default:
			if (autoCancel) {
				// The cancel is only requested, not waited for; the caller gets the
				// RunningTimeoutException either way.
				cluster.cancelJob(job, jobId, CANCEL_ON_TIMEOUT);
			}
			return new RunningTimeoutException("Job %s did not finish in %d %s.", jobId, timeout, unit);
		}
	}

	/**
	 * Polls the job's detail until it ends or the timeout passes, and returns the last one.
	 */
	private JobDetail waitForEnd(ClusterClient cluster, String jobId, int timeout, TimeUnit unit) {
		// Comparing the nanoTime difference with zero stays correct even if nanoTime wraps around,
		// which comparing raw values would not.
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		// NO_NEWS is what is returned if the first poll times out, so the loop keeps waiting
		// instead of ending on a missing answer.
		JobDetail detail = pollJobDetail(cluster, jobId, NO_NEWS);
		// With a 1 s timeout this gives about 50 polls 20 ms apart, or fewer when the polls
		// themselves take time.
		while (!detail.getState().isEnded() && System.nanoTime() - deadline < 0) {
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AlgoException(e);
			}
			detail = pollJobDetail(cluster, jobId, detail);
		}
		return detail;
	}

	/**
	 * The job's detail. With ConfigKeys.CLIENT_JOB_DETAIL_TIMEOUT (ms) set, a cluster that does not
	 * answer in that time gives no news: the last detail is returned.
	 */
	private JobDetail pollJobDetail(ClusterClient cluster, String jobId, JobDetail last) {
		Long timeout = Long.getLong(ConfigKeys.CLIENT_JOB_DETAIL_TIMEOUT);
		if (timeout == null) {
			return getJobDetail(cluster, jobId);
		}
		try {
			return call(() -> getJobDetail(cluster, jobId), timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			return last;
		}
	}

	private JobDetail getJobDetail(ClusterClient cluster, String jobId) {
		JobDetail detail = cluster.getJobDetail(jobId, null);
		// A null detail means the cluster does not know the job. That is an error for every caller
		// except checkJobExists, which asks the cluster directly.
		if (detail == null) {
			throw new AlgoXException("Job " + jobId + " does not exist.");
		}
		return detail;
	}
}
