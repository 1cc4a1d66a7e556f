/*
 * Stand-in for the AlgoX cluster (a server that commands worker machines; not rebuilt here).
 * Registered for ExtensionFactory under the invoke mode "local": it runs each submitted job
 * in-process on a daemon thread, taking its sources' inputs one by one (there are no workers to
 * hand them to), and reports the job's state and progress until it finishes or is cancelled.
 */
package kd.bos.algox.cluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.algox.jobclient.JobDetail.State;

public class LocalClusterClient implements ClusterClient {

	private final AtomicLong lastId = new AtomicLong();
	private final Map<String, JobDetail> jobs = new ConcurrentHashMap<>();
	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "algox-local-job");
		t.setDaemon(true);
		return t;
	});

	@Override
	public Object submitJob(JobContext jobContext, int commitTimeout) {
		String jobId = "local-" + lastId.incrementAndGet();
		jobs.put(jobId, new JobDetail(State.WAITING, 0));
		workers.execute(() -> run(jobId, jobContext));
		return jobId;
	}

	private void run(String jobId, JobContext jobContext) {
		int total = 0;
		for (DataSourceX source : jobContext.getSources()) {
			total += source.getInputs().length;
		}
		int done = 0;
		for (DataSourceX source : jobContext.getSources()) {
			for (int i = 0; i < source.getInputs().length; i++) {
				if (!update(jobId, State.RUNNING, done++ * 100 / total)) {
					return;
				}
			}
		}
		update(jobId, State.FINISHED, 100);
	}

	/**
	 * Sets the job's detail unless it has ended already; tells whether it was set.
	 */
	private boolean update(String jobId, State state, int progress) {
		JobDetail detail = jobs.computeIfPresent(jobId,
				(k, d) -> d.getState().isEnded() ? d : new JobDetail(state, progress));
		return detail != null && detail.getState() == state;
	}

	@Override
	public void cancelJob(JobContext jobContext, String jobid, int mode) {
		JobDetail detail = jobs.get(jobid);
		if (detail != null) {
			update(jobid, State.CANCELED, detail.getProgress());
		}
	}

	@Override
	@Deprecated
	public JobDetail getJobDetail(Object jobId) {
		return jobs.get(String.valueOf(jobId));
	}

	@Override
	public JobDetail getJobDetail(Object jobId, String chosenNodeName) {
		return jobs.get(String.valueOf(jobId));
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	/**
	 * There is no monitor.
	 */
	@Override
	@Deprecated
	public String getMonitorUrl() {
		return null;
	}

	@Override
	public String getMonitorUrl(String jobAppId) {
		return null;
	}

	@Override
	public boolean isAlgoXNode() {
		return false;
	}
}
