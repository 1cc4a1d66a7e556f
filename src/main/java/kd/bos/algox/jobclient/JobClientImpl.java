package kd.bos.algox.jobclient;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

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

/**
 * Submits each job through the ClusterClient registered under the invoke mode
 * (ConfigKeys.CLIENT_INVOKEMODE, "local" when unset) and waits for it by polling its detail.
 */
class JobClientImpl implements JobClient {

	private static final String DEFAULT_INVOKEMODE = "local";
	private static final long POLL_MILLIS = 20;
	/** The cancel modes handed to ClusterClient.cancelJob. */
	private static final int CANCEL_BY_USER = 0;
	private static final int CANCEL_ON_TIMEOUT = 1;
	private static final ExecutorService executor = Executors
			.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("algox-jobclient-%d").setDaemon(true).build());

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
	 * Submits within the commit timeout here; a thread of the client waits for the end and tells
	 * the callback.
	 */
	private String asyncCommit(JobContext job, int submitTimeout, int runningTimeout, TimeUnit unit,
			AlgoXCallBack cb, boolean autoCancel) {
		ClusterClient cluster = getClusterClient();
		String jobId = submit(cluster, job, submitTimeout, unit);
		executor.execute(() -> {
			AlgoException error;
			try {
				error = await(cluster, job, jobId, runningTimeout, unit, autoCancel);
			} catch (AlgoException e) {
				error = e;
			}
			if (cb != null) {
				cb.onFinished(jobId, error);
			}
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
		if (!waitForEnd(cluster, jobId, timeout, runningTimeUnit).getState().isEnded()) {
			throw new CancelTimeoutException("Job %s was not cancelled in %d %s.", jobId, timeout, runningTimeUnit);
		}
	}

	private ClusterClient getClusterClient() {
		String mode = System.getProperty(ConfigKeys.CLIENT_INVOKEMODE, DEFAULT_INVOKEMODE);
		ClusterClient cluster = ExtensionFactory.getExtensionFacotry(ClusterClient.class).getExtension(mode, false);
		if (cluster == null) {
			throw new AlgoXException("No cluster client is registered for invoke mode " + mode + ".");
		}
		return cluster;
	}

	private String submit(ClusterClient cluster, JobContext job, int timeout, TimeUnit unit) {
		if (!job.isLocalModel() && cluster.isLocal()) {
			throw new AlgoXException("Job " + job.getJobName() + " may not run in the local model.");
		}
		Future<Object> accepted = executor.submit(() -> cluster.submitJob(job, (int) unit.toMillis(timeout)));
		try {
			return String.valueOf(accepted.get(timeout, unit));
		} catch (TimeoutException e) {
			accepted.cancel(true);
			throw new CommitTimeoutException("Job %s was not accepted in %d %s.", job.getJobName(), timeout, unit);
		} catch (ExecutionException e) {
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
				cluster.cancelJob(job, jobId, CANCEL_ON_TIMEOUT);
			}
			return new RunningTimeoutException("Job %s did not finish in %d %s.", jobId, timeout, unit);
		}
	}

	/**
	 * Polls the job's detail until it ends or the timeout passes, and returns the last one.
	 */
	private JobDetail waitForEnd(ClusterClient cluster, String jobId, int timeout, TimeUnit unit) {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		JobDetail detail = getJobDetail(cluster, jobId);
		while (!detail.getState().isEnded() && System.nanoTime() - deadline < 0) {
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AlgoException(e);
			}
			detail = getJobDetail(cluster, jobId);
		}
		return detail;
	}

	private JobDetail getJobDetail(ClusterClient cluster, String jobId) {
		JobDetail detail = cluster.getJobDetail(jobId, null);
		if (detail == null) {
			throw new AlgoXException("Job " + jobId + " does not exist.");
		}
		return detail;
	}
}
