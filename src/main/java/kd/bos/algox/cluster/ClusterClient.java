package kd.bos.algox.cluster;

import kd.bos.algox.core.JobContext;
import kd.bos.algox.jobclient.JobDetail;

/**
 * Endpoint to cluster(or/and central server). Abstract different action to node and cluster up.
 */
public interface ClusterClient {

	public Object submitJob(JobContext jobContext, int commitTimeout);

	public void cancelJob(JobContext jobContext, String jobid, int mode);

	/**
	 * Deprecated; the overload below also takes the chosen node name.
	 */
	@Deprecated
	public JobDetail getJobDetail(Object jobId);

	/**
	 * @param jobId
	 * @param chosenNodeName
	 */
	public JobDetail getJobDetail(Object jobId, String chosenNodeName);

	boolean isLocal();

	/**
	 * 获取集群的 monitor url
	 */
	@Deprecated
	String getMonitorUrl();

	/**
	 * Takes the job's app id; the no-argument form above is deprecated.
	 */
	String getMonitorUrl(String jobAppId);

	boolean isAlgoXNode();
}
