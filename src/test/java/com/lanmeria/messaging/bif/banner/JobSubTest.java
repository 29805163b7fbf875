/*
 * Checks that JobSub.getJobParameters reads one run's rows from gjbprun and shapes them by
 * gjbpdef: a parameter defined 'S' maps to its String, one defined 'M' to a List even when it
 * holds a single value.
 */
package com.lanmeria.messaging.bif.banner;

import static org.junit.Assert.assertEquals;

import com.lanmeria.messaging.bif.StandinDatabase;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class JobSubTest {

  @Before
  public void setUp() throws Exception {
    StandinDatabase.reset(
        "insert into gjbpdef values ('MYJOB', '01', 'S'), ('MYJOB', '02', 'M'), ('MYJOB', '03', 'M')",
        "insert into gjbprun values ('MYJOB', 7, '03', 'C'), ('MYJOB', 7, '02', 'A'), ('MYJOB', 7, '01', 'S1'),"
            + " ('MYJOB', 7, '02', 'B'), ('MYJOB', 8, '01', 'OTHER'), ('MYJOB', 8, '02', 'X')");
  }

  @Test
  public void readsSingleAndMultiValuedParametersOfOneRun() throws Exception {
    Map<Object, Object> expected = new HashMap<Object, Object>();
    expected.put("01", "S1");
    expected.put("02", Arrays.asList("A", "B"));
    expected.put("03", Arrays.asList("C"));
    try (Connection conn = StandinDatabase.connect()) {
      assertEquals(expected, JobSub.getJobParameters(conn, "MYJOB", "7"));
    }
  }
}
