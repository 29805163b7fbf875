/*
 * Runs jobs through BannerBatchProcessor.main with the arguments a user gives, choosing the job
 * class by the batch.processor.class property. Each job copies the parameters it sees into static
 * fields, because main builds the job itself. assertRunSeenAndRemoved then checks those parameters
 * and that only run 42's rows were deleted, however the credentials arrive and even when the job
 * fails.
 */
package com.lanmeria.messaging.bif.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanmeria.messaging.bif.BatchMultiResourceHolder;
import com.lanmeria.messaging.bif.BatchProcessorException;
import com.lanmeria.messaging.bif.BatchResourceHolder;
import com.lanmeria.messaging.bif.StandinDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs jobs of both processor kinds through BannerBatchProcessor.main, as a user starts them.
 */
public class BannerBatchProcessorTest {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  /**
   * Reset in setUp so no value leaks from one test into the next.
   */
  private static Map<Object, Object> _seen;
  private static String _role;
  private static boolean _fail;

  /** A job on the single shared connection. */
  public static class SingleJob extends BannerBatchProcessor {
    public void processJob() throws BatchProcessorException {
      // Copied while the job runs, so the test can compare it after main returns.
      _seen = new HashMap<Object, Object>(BatchResourceHolder.getJobParameterMap());
      if (_fail) {
        throw new BatchProcessorException("job failed");
      }
    }
  }

  /** A job on the data source, one secured connection per call. */
  public static class MultiJob extends BannerBatchMultiProcessor {
    public void processJob() throws BatchProcessorException {
      _seen = new HashMap<Object, Object>(BatchMultiResourceHolder.getJobParameterMap());
      try (Connection conn = BatchMultiResourceHolder.getSecuredConnection(true)) {
        // The session variable @ROLE shows which role this connection was given.
        _role = StandinDatabase.query(conn, "select @ROLE");
      } catch (SQLException e) {
        throw new BatchProcessorException(e);
      }
    }
  }

  @Before
  public void setUp() throws Exception {
    // Run 42 holds FALL for '01' and BIO and CHEM for '02', defined 'M'; run 43 must be neither
    // read nor deleted.
    StandinDatabase.reset(
        "insert into gjbpdef values ('MYJOB', '01', 'S'), ('MYJOB', '02', 'M')",
        "insert into gjbprun values ('MYJOB', 42, '01', 'FALL'), ('MYJOB', 42, '02', 'BIO'),"
            + " ('MYJOB', 42, '02', 'CHEM'), ('MYJOB', 43, '01', 'OTHER')",
        "insert into job_role values ('MYJOB', 'MYJOB_ROLE', 'rolepw')");
    _seen = null;
    _role = null;
    _fail = false;
  }

  @After
  public void tearDown() {
    // Cleared so a job class or credentials folder set by one test can't steer another.
    System.clearProperty("batch.processor.class");
    System.clearProperty("jcred.file.path");
  }

  private static void run(Class<?> job, String userPassword) throws Exception {
    System.setProperty("batch.processor.class", job.getName());
    // Arguments in order: user/password, JDBC URL, run number 42, job name; the lower-case myjob
    // is expected to reach the MYJOB rows.
    BannerBatchProcessor.main(new String[] {userPassword, StandinDatabase.JDBC_URL, "42", "myjob"});
  }

  private static void assertRunSeenAndRemoved() throws SQLException {
    Map<Object, Object> expected = new HashMap<Object, Object>();
    expected.put("01", "FALL");
    // A parameter with several values arrives as a List in this order, one with a single value as
    // its String.
    expected.put("02", Arrays.asList("BIO", "CHEM"));
    assertEquals(expected, _seen);
    // Read on a new connection, so the delete of run 42 must have been committed; run 43's one
    // remaining row shows only the run's own rows go.
    assertEquals("0", StandinDatabase.query("select count(*) from gjbprun where gjbprun_one_up_no = 42"));
    assertEquals("1", StandinDatabase.query("select count(*) from gjbprun where gjbprun_one_up_no = 43"));
  }

  @Test
  public void singleConnectionJobSeesItsParametersWhichAreThenRemoved() throws Exception {
    run(SingleJob.class, "BATCH/secret");
    assertRunSeenAndRemoved();
  }

  @Test
  public void multiConnectionJobRunsUnderItsRoleAndItsParametersAreRemoved() throws Exception {
    run(MultiJob.class, "BATCH/secret");
    assertRunSeenAndRemoved();
    assertEquals("MYJOB_ROLE", _role);
  }

  @Test
  public void passwordIsReadFromStandardInput() throws Exception {
    InputStream in = System.in;
    // With no slash in the first argument the password is read from standard input; System.in is
    // put back in finally for later tests.
    System.setIn(new ByteArrayInputStream("secret\n".getBytes()));
    try {
      run(SingleJob.class, "BATCH");
    } finally {
      System.setIn(in);
    }
    assertRunSeenAndRemoved();
  }

  @Test
  public void credentialsAreReadFromTheJcredFile() throws Exception {
    File folder = _folder.newFolder();
    Files.write(new File(folder, "42.jcred").toPath(), "BATCH/secret\n".getBytes());
    System.setProperty("jcred.file.path", folder.getPath());
    // These credentials are wrong, so the run only works if those in 42.jcred, named after the run
    // number, are used.
    run(SingleJob.class, "anyone/NOTVALIDPASSWD");
    assertRunSeenAndRemoved();
  }

  @Test
  public void failingJobStillHasItsResourcesClosed() throws Exception {
    _fail = true;
    try {
      run(SingleJob.class, "BATCH/secret");
      fail("the job's exception should reach the caller");
    } catch (BatchProcessorException e) {
      assertEquals("job failed", e.getMessage());
    }
    // Even after the failure the parameters were read and deleted, and the shared connection is
    // closed.
    assertRunSeenAndRemoved();
    assertTrue(BatchResourceHolder.getConnection().isClosed());
  }
}
