/*
 * Checks BatchSecurity.enablePrivileges through the @ROLE and @VPDI_CODE session variables the
 * database sets, with the VPDI default code set to DEF before each test.
 */
package com.lanmeria.messaging.bif.banner.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;

import com.lanmeria.messaging.bif.StandinDatabase;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;

public class BatchSecurityTest {

  @Before
  public void setUp() throws Exception {
    StandinDatabase.reset("update vpdi_settings set vpdi_settings_default_code = 'DEF'");
  }

  @Test
  public void jobWithoutRoleGetsNoRoleAndNoVpdiWhenMifIsOff() throws Exception {
    try (Connection conn = StandinDatabase.connect()) {
      // PLAIN has no job_role row and mif is not enabled in vpdi_settings, so neither variable may
      // be set.
      BatchSecurity.enablePrivileges(conn, "PLAIN");
      assertNull(StandinDatabase.query(conn, "select @ROLE"));
      assertNull(StandinDatabase.query(conn, "select @VPDI_CODE"));
    }
  }

  @Test
  public void mifWithoutCodeOrOneUpSetsTheJobsDefaultVpdi() throws Exception {
    // Needs both environment variables unset; otherwise the test is skipped rather than failed.
    assumeTrue(System.getenv("MIF_CODE") == null && System.getenv("ONE_UP") == null);
    try (Connection conn = StandinDatabase.connect()) {
      // The update is uncommitted on this connection, so enablePrivileges must read the setting
      // through the same connection.
      conn.createStatement().execute("update vpdi_settings set vpdi_settings_mif_enabled = 'y'");
      BatchSecurity.enablePrivileges(conn, "PLAIN");
      assertEquals("DEF", StandinDatabase.query(conn, "select @VPDI_CODE"));
    }
  }
}
