/*
 * Checks that SqlResolver finds a package's SQL text by key and reports its Oracle driver, and
 * that asking for a package with no SQL files throws at lookup.
 */
package com.lanmeria.messaging.bif;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlResolverTest {

  @Test
  public void readsThePackagesOracleSql() {
    SqlResolver resolver = SqlResolver.getInstance("com.lanmeria.messaging.bif");
    assertEquals("select 1 from dual", resolver.getSql("job.check"));
    assertEquals("oracle.jdbc.OracleDriver", resolver.getDriverName());
  }

  @Test(expected = RuntimeException.class)
  public void packageWithoutSqlFilesIsRefused() {
    SqlResolver.getInstance("com.lanmeria.nosuchpackage");
  }
}
