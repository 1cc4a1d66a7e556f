/*
 * Drives JobSession objects from JobSessionFactory. It checks that fromInput refuses an empty
 * array and that every commit form returns. It checks the asyncCommit callback and the job
 * progress lookup, refusal once the local model is disabled, and job-name and region mapping
 * through system properties. It also checks that a dataset cached under the session's cache id can
 * be read back by name. tearDown clears both region properties so a mapping does not reach other
 * tests.
 */
package kd.bos.algox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algox.jobclient.JobClientFactory;

public class JobSessionTest {

  /**
   * One shared Input with no body, passed several times as each source's input.
   */
  private static final Input INPUT = new Input() {};

  @After
  public void tearDown() {
    System.clearProperty(ConfigKeys.JOB_MAPPING_CLUSTER_REGION);
    System.clearProperty(ConfigKeys.CLUSTER_REGION);
  }

  @Test
  public void commitsRunTheJobOnTheLocalCluster() throws Exception {
    JobSession session = JobSessionFactory.create("sum", "Sum of sales");
    session.fromInput(INPUT);
    session.fromInput(INPUT, INPUT);
    try {
      // An empty input array is refused with AlgoXException.
      session.fromInput(new Input[0]);
      fail();
    } catch (AlgoXException expected) {
    }
    // Each of the four blocking commit forms must return without throwing within its 5 s.
    session.commit(5, TimeUnit.SECONDS);
    session.commit(5, TimeUnit.SECONDS, true);
    session.commit(5, 5, TimeUnit.SECONDS);
    session.commit(5, 5, TimeUnit.SECONDS, true);

    CompletableFuture<String> heard = new CompletableFuture<>();
    // asyncCommit returns the job id at once. The callback must later get that same id with a null
    // error.
    String jobId = session.asyncCommit(5, TimeUnit.SECONDS, (id, error) -> {
      assertNull(error);
      heard.complete(id);
    });
    assertEquals(jobId, heard.get(5, TimeUnit.SECONDS));
    // Once the callback has fired, progress reads 100 and the job client still knows the id.
    assertEquals(100, JobSession.getJobProgress(jobId));
    assertTrue(JobClientFactory.get().checkJobExists(jobId));
  }

  @Test(expected = AlgoXException.class)
  public void localClusterRefusedWhenLocalModelIsDisabled() {
    JobSession session = JobSessionFactory.create("remoteOnly", null);
    // With the local model disabled, the commit must throw AlgoXException instead of running the
    // job.
    session.disableLocalModel();
    session.commit(5, TimeUnit.SECONDS);
  }

  @Test
  public void regionsMapToClusterRegions() {
    // Job name "sum" maps to "east". "count" has no entry and falls back to CLUSTER_REGION "main".
    // setRegion("west") goes through the mapping to "north", and the unmapped "south" is kept as
    // given. The space after the comma in the mapping is tolerated.
    System.setProperty(ConfigKeys.JOB_MAPPING_CLUSTER_REGION, "sum=east, west=north");
    System.setProperty(ConfigKeys.CLUSTER_REGION, "main");
    assertEquals("east", JobSessionFactory.create("sum", null).getContext().getRegion());

    JobSession session = JobSessionFactory.create("count", null);
    assertEquals("main", session.getContext().getRegion());
    session.setRegion("west");
    assertEquals("north", session.getContext().getRegion());
    session.setRegion("south");
    assertEquals("south", session.getContext().getRegion());
  }

  @Test
  public void readDataSetReadsTheDataSetCachedUnderItsId() throws Exception {
    Environment env = new Environment("algox");
    try {
      JobSession session = JobSessionFactory.create("out", null);
      RowMeta meta = new RowMeta(new Field[] { new Field("id", DataType.IntegerType) });
      List<Object[]> rows = Arrays.asList(new Object[] { 1 }, new Object[] { 2 });
      CacheHint hint = new CacheHint();
      // The dataset is cached under the id the session derives from "result", which
      // readDataSet("result") later looks up.
      hint.setCacheId(session.toDataSetCacheId("result"));
      CachedDataSet cached = new CollectionDataSet(env, rows, meta).cache(hint);
      // setProperty returns the earlier value, which the finally block restores.
      String old = System.setProperty("bos.checkThreadContext", "true");
      try {
        // The callback runs on a managed thread, where datasets may be made.
        CompletableFuture<List<Object>> heard = new CompletableFuture<>();
        session.fromInput(INPUT);
        // Any RuntimeException in the callback is passed into the future, so heard.get fails the
        // test on this thread instead of the error being lost on the callback's thread.
        session.asyncCommit(5, TimeUnit.SECONDS, (id, error) -> {
          try {
            List<Object> ids = new ArrayList<>();
            session.readDataSet("result").forEach(row -> ids.add(row.get("id")));
            heard.complete(ids);
          } catch (RuntimeException e) {
            heard.completeExceptionally(e);
          }
        });
        assertEquals(Arrays.asList(1, 2), heard.get(5, TimeUnit.SECONDS));
      } finally {
        if (old == null) {
          System.clearProperty("bos.checkThreadContext");
        } else {
          System.setProperty("bos.checkThreadContext", old);
        }
        cached.close();
      }
    } finally {
      env.close();
    }
  }
}
