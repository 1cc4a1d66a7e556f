/*
 * Runs JobSession commits and cancels where SlowClusterClient does the cluster work, chosen by
 * setting CLIENT_INVOKEMODE to "slow" before each test. A running timeout throws
 * RunningTimeoutException and cancels the job only in the forms given true. Late acceptance throws
 * CommitTimeoutException. A cancel that never reaches CANCELED throws CancelTimeoutException, and
 * CLIENT_JOB_DETAIL_TIMEOUT bounds each detail fetch. Job states live in SlowClusterClient's
 * static jobs map, keyed by job name, and the tests read it directly to see what was cancelled.
 */
package kd.bos.algox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.algox.jobclient.JobDetail.State;

/**
 * Runs jobs on a cluster whose jobs never finish by themselves (invoke mode "slow").
 */
public class JobTimeoutTest {

  @Before
  public void setUp() {
    System.setProperty(ConfigKeys.CLIENT_INVOKEMODE, "slow");
  }

  @After
  public void tearDown() {
    System.clearProperty(ConfigKeys.CLIENT_INVOKEMODE);
    System.clearProperty(ConfigKeys.CLIENT_JOB_DETAIL_TIMEOUT);
  }

  @Test
  public void runningTimeoutCancelsOnlyInTheAutoCancelForms() throws Exception {
    try {
      // The job is accepted at once, then outlives its 100 ms running wait. Without the cancel
      // flag it is left RUNNING.
      JobSessionFactory.create("kept", null).commit(1000, 100, TimeUnit.MILLISECONDS);
      fail();
    } catch (RunningTimeoutException expected) {
    }
    assertEquals(State.RUNNING, SlowClusterClient.jobs.get("kept").getState());
    // The 40 is the progress submitJob stored for every job.
    assertEquals(40, JobSession.getJobProgress("kept"));

    try {
      // With true as the last argument, the timeout also cancels the job.
      JobSessionFactory.create("dropped", null).commit(100, TimeUnit.MILLISECONDS, true);
      fail();
    } catch (RunningTimeoutException expected) {
    }
    assertEquals(State.CANCELED, SlowClusterClient.jobs.get("dropped").getState());

    CompletableFuture<AlgoException> heard = new CompletableFuture<>();
    // The async form with true passes the RunningTimeoutException to the callback and cancels the
    // job.
    JobSessionFactory.create("asyncDropped", null).asyncCommit(100, TimeUnit.MILLISECONDS,
        (id, error) -> heard.complete(error), true);
    assertTrue(heard.get(5, TimeUnit.SECONDS) instanceof RunningTimeoutException);
    assertEquals(State.CANCELED, SlowClusterClient.jobs.get("asyncDropped").getState());
  }

  @Test(expected = CommitTimeoutException.class)
  public void jobNotAcceptedInTime() {
    // submitJob sleeps 2 s for this name, far past the 100 ms wait for acceptance.
    JobSessionFactory.create("unaccepted", null).commit(100, TimeUnit.MILLISECONDS);
  }

  @Test
  public void cancelStopsTheJobOrTimesOut() {
    JobSession session = JobSessionFactory.create("long", null);
    CompletableFuture<AlgoException> heard = new CompletableFuture<>();
    // cancelJob marks the job CANCELED, so the cancel returns within its second. join then waits
    // for the callback, which must receive an AlgoXException.
    String jobId = session.asyncCommit(5, TimeUnit.SECONDS, (id, error) -> heard.complete(error));
    session.cancel(jobId, 1, TimeUnit.SECONDS);
    assertEquals(State.CANCELED, SlowClusterClient.jobs.get(jobId).getState());
    assertTrue(heard.join() instanceof AlgoXException);

    JobSession stubborn = JobSessionFactory.create("stubborn", null);
    // A null callback is accepted. Because cancelJob ignores "stubborn", the job stays RUNNING and
    // the 100 ms cancel wait ends in CancelTimeoutException.
    stubborn.asyncCommit(5, TimeUnit.SECONDS, null);
    try {
      stubborn.cancel("stubborn", 100, TimeUnit.MILLISECONDS);
      fail();
    } catch (CancelTimeoutException expected) {
    }
  }

  @Test
  public void detailTimeoutBoundsEachWait() throws Exception {
    // Three waits follow on "mute". If any one of them waited out the full 4 s detail fetch, the 3
    // s bound at the end would fail.
    System.setProperty(ConfigKeys.CLIENT_JOB_DETAIL_TIMEOUT, "500");
    long begin = System.currentTimeMillis();
    JobSession session = JobSessionFactory.create("mute", null);
    try {
      session.commit(1000, 300, TimeUnit.MILLISECONDS);
      fail();
    } catch (RunningTimeoutException expected) {
    }
    CompletableFuture<AlgoException> heard = new CompletableFuture<>();
    session.asyncCommit(1000, 300, TimeUnit.MILLISECONDS, (id, error) -> heard.complete(error));
    assertTrue(heard.get(5, TimeUnit.SECONDS) instanceof RunningTimeoutException);
    try {
      // cancelJob does store CANCELED for "mute", yet the cancel still times out. Only the
      // two-argument getJobDetail is slow, which shows the cancel wait reads detail through it.
      session.cancel("mute", 300, TimeUnit.MILLISECONDS);
      fail();
    } catch (CancelTimeoutException expected) {
    }
    // Each wait gave up on the cluster's detail after 500 ms, not after its 4 s.
    assertTrue(System.currentTimeMillis() - begin < 3000);
  }

  /**
   * Names each job by its job name; "unaccepted" is not accepted within 2 s, "stubborn" ignores a
   * cancel, "mute" gives its detail only after 4 s, every other job runs at 40% until cancelled.
   */
  public static class SlowClusterClient implements ClusterClient {
    /**
     * The map is static and never cleared, so entries persist across tests. Distinct job names
     * keep tests apart, and the two "mute" submits share one key.
     */
    static final Map<String, JobDetail> jobs = new ConcurrentHashMap<>();

    @Override
    public Object submitJob(JobContext jobContext, int commitTimeout) {
      if ("unaccepted".equals(jobContext.getJobName())) {
        try {
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          return null;
        }
      }
      // The job id returned is the job name itself, which is why tests can look up and cancel jobs
      // by name.
      jobs.put(jobContext.getJobName(), new JobDetail(State.RUNNING, 40));
      return jobContext.getJobName();
    }

    @Override
    public void cancelJob(JobContext jobContext, String jobid, int mode) {
      if (!"stubborn".equals(jobid)) {
        jobs.put(jobid, new JobDetail(State.CANCELED, 40));
      }
    }

    @Override
    public JobDetail getJobDetail(Object jobId) {
      return jobs.get(jobId);
    }

    @Override
    public JobDetail getJobDetail(Object jobId, String chosenNodeName) {
      // Only this overload stalls for "mute"; the one-argument overload always answers at once.
      if ("mute".equals(jobId)) {
        try {
          Thread.sleep(4000);
        } catch (InterruptedException e) {
          return null;
        }
      }
      return jobs.get(jobId);
    }

    @Override
    public boolean isLocal() {
      return false;
    }

    @Override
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
}
