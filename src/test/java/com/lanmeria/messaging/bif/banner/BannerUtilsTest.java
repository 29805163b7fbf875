/*
 * Checks BannerUtils against an H2 database reset with a work table and a join_values function
 * that joins a string array with commas: commit and rollback on a connection opened with
 * autocommit off, binding CHAR, String and Timestamp arrays to a call, and fixPath.
 */
package com.lanmeria.messaging.bif.banner;

import static org.junit.Assert.assertEquals;

import com.lanmeria.messaging.bif.StandinDatabase;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.sql.CHAR;

import org.junit.Before;
import org.junit.Test;

public class BannerUtilsTest {

  @Before
  public void setUp() throws Exception {
    // join_values hands the bound array back joined, so each bind can be checked through the
    // call's return value.
    StandinDatabase.reset("create table work (work_value varchar(10))",
        "create alias join_values as 'String join(String[] v) { return String.join(\",\", v); }'");
  }

  @Test
  public void commitKeepsWorkAndRollbackUndoesIt() throws Exception {
    try (Connection conn = StandinDatabase.connect()) {
      conn.createStatement().execute("insert into work values ('kept')");
      BannerUtils.performCommit(conn);
      conn.createStatement().execute("insert into work values ('undone')");
      BannerUtils.performRollback(conn);
    }
    // listagg gives 'kept' only if the first insert survived closing the connection and the second
    // was undone.
    assertEquals("kept", StandinDatabase.query("select listagg(work_value) from work"));
  }

  @Test
  public void arrayBindsReachTheCall() throws Exception {
    try (Connection conn = StandinDatabase.connect();
         CallableStatement cs = conn.prepareCall("{ call ? := join_values(?) }")) {
      cs.registerOutParameter(1, Types.VARCHAR);
      BannerUtils.bindCHARArray(cs, 2, new CHAR[] {new CHAR("A"), new CHAR("B")});
      cs.execute();
      assertEquals("A,B", cs.getString(1));
      BannerUtils.bindStringArray(cs, 2, new String[] {"C", "D"});
      cs.execute();
      assertEquals("C,D", cs.getString(1));
      // A null String array must still bind, as an array that joins to the empty string.
      BannerUtils.bindStringArray(cs, 2, null);
      cs.execute();
      assertEquals("", cs.getString(1));
      BannerUtils.bindTimestampArray(cs, 2, new Timestamp[] {Timestamp.valueOf("2026-01-02 03:04:05")});
      cs.execute();
      assertEquals("2026-01-02 03:04:05", cs.getString(1));
    }
  }

  @Test
  public void fixPathEndsWithOneSeparator() {
    // One separator is added when missing and none when one is already there.
    assertEquals("tmp" + File.separator, BannerUtils.fixPath("tmp"));
    assertEquals("tmp" + File.separator, BannerUtils.fixPath("tmp" + File.separator));
  }
}
