/*
 * Builds and submits one job: a JobContext created per session collects the job name, title and
 * region, fromInput wraps inputs into DataSourceX objects bound to that context, and the commit,
 * asyncCommit and cancel methods hand the same context to the client from JobClientFactory. The
 * short commit overloads fill in missing arguments, using one timeout for both commit and running
 * and false for auto-cancel. The region is resolved through JobRegionMapping at construction and
 * again in setRegion.
 */
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.datachannel.DataChannels;
import kd.bos.algox.jobclient.JobClientFactory;
import kd.bos.algox.region.JobRegionMapping;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class JobSession {
  /**
   * Created with the session, so even the no-argument constructor has a context to fill.
   */
  private JobContext context = new JobContext();

  /**
   * Leaves name and title unset and skips region mapping.
   */
  @SdkInternal
  JobSession() {}

  @SdkInternal
  JobSession(String jobName) {
    this(jobName, null);
  }

  @SdkInternal
  JobSession(String jobName, String title) {
    // Region mapping then runs with the job name and a null job region.
    context.setJobName(jobName);
    context.setTitle(title);
    
    // 处理集群region
    handleClusterRegion(jobName, null);
  }

  @SdkInternal
  public void disableLocalModel() {
    context.disableLocalModel();
  }

  public DataSetX fromInput(Input input) {
    return new DataSourceX(context, input);
  }

  /**
   * A single Input binds to fromInput(Input), not here; an empty varargs call is rejected before a
   * DataSourceX is built.
   */
  public DataSetX fromInput(Input... inputs) {
    if (inputs.length == 0) {
      throw new AlgoXException("Inputs is empty.");
    }
    return new DataSourceX(context, inputs);
  }

  public void commit(int timeout, TimeUnit timeUnit)
      throws CommitTimeoutException, RunningTimeoutException {
    commit(timeout, timeout, timeUnit, false);
  }

  public void commit(int timeout, TimeUnit timeUnit, boolean timeoutAutoCancel)
      throws CommitTimeoutException, RunningTimeoutException {
    commit(timeout, timeout, timeUnit, timeoutAutoCancel);
  }

  public void commit(int commitTimeout, int runningTimeout, TimeUnit timeUnit)
      throws CommitTimeoutException, RunningTimeoutException {
    commit(commitTimeout, runningTimeout, timeUnit, false);
  }

  /**
   * timeoutAutoCancel selects the client's auto-cancel commit variant; the timeouts pass through
   * unchanged.
   */
  public void commit(int commitTimeout, int runningTimeout, TimeUnit timeUnit,
      boolean timeoutAutoCancel) throws CommitTimeoutException, RunningTimeoutException {
    if (timeoutAutoCancel) {
      JobClientFactory.get().commitAutoCancel(context, commitTimeout, runningTimeout, timeUnit);
    } else {
      JobClientFactory.get().commit(context, commitTimeout, runningTimeout, timeUnit);
    }
  }

  public String asyncCommit(int timeout, TimeUnit timeUnit, AlgoXCallBack callback) {
    return asyncCommit(timeout, timeout, timeUnit, callback, false);
  }

  public String asyncCommit(int timeout, TimeUnit timeUnit, AlgoXCallBack callback,
      boolean timeoutAutoCancel) {
    return asyncCommit(timeout, timeout, timeUnit, callback, timeoutAutoCancel);
  }

  public String asyncCommit(int commitTimeout, int runningTimeout, TimeUnit timeUnit,
      AlgoXCallBack callback) {
    return asyncCommit(commitTimeout, runningTimeout, timeUnit, callback, false);
  }

  /**
   * Returns whatever string the client produces for the submission.
   */
  public String asyncCommit(int commitTimeout, int runningTimeout, TimeUnit timeUnit,
      AlgoXCallBack callback, boolean timeoutAutoCancel) {
    if (timeoutAutoCancel) {
      return JobClientFactory.get().asyncCommitAutoCancel(context, commitTimeout, runningTimeout,
          timeUnit, callback);
    }
    return JobClientFactory.get().asyncCommit(context, commitTimeout, runningTimeout, timeUnit,
        callback);
  }

  /**
   * Static, so progress is read by id without a session.
   */
  public static int getJobProgress(String jobId) {
    return JobClientFactory.get().getJobProgress(jobId);
  }

  public void cancel(String jobId, int cancelTimeout, TimeUnit timeUnit)
      throws CancelTimeoutException {
    JobClientFactory.get().cancel(context, jobId, cancelTimeout, timeUnit);
  }

  @SdkInternal
  public JobContext getContext() {
    return context;
  }

  public DataSet readDataSet(String id) {
    return DataChannels.readDataSet("algox", id);
  }

  @SdkInternal
  public String toDataSetCacheId(String id) {
    return DataChannels.toDataSetCacheId(id);
  }

  public void setTitle(String title) {
    context.setTitle(title);
  }
  
  /**
   * The given region is stored first and replaced when the mapping yields a cluster region, e.g.
   * region r1 mapped to c1 leaves c1, and a null mapping keeps r1.
   */
  public void setRegion(String region) {
    context.setRegion(region);
    // 处理region
    handleClusterRegion(context.getJobName(), region);
  }

  private void handleClusterRegion(String jobName, String jobRegion) {
    String clusterRegion = JobRegionMapping.get().mappingClusterRegion(jobName, jobRegion);
    if (clusterRegion != null) {
      context.setRegion(clusterRegion);
    }
  }
}
