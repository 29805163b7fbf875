package com.lanmeria.messaging.bif;

import com.lanmeria.messaging.bif.banner.JobSub;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

import org.h2.tools.RunScript;

/**
 * Test helper: a fresh in-memory stand-in database, loaded from stubs/standin.sql.
 */
public final class StandinDatabase {
  public static final String USER = "BATCH";
  public static final String PASSWORD = "secret";
  public static final String JDBC_URL = "jdbc:oracle:thin:@//localhost:1521/TEST";
  private static final String H2_URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1";

  private StandinDatabase() {
  }

  /**
   * Drops everything, loads the stand-in schema, then runs the given statements.
   */
  public static void reset(String... statements) throws Exception {
    System.setProperty(OracleDriver.STANDIN_URL, H2_URL);
    JobSub.clearParamMap();
    try (Connection conn = DriverManager.getConnection(H2_URL, USER, PASSWORD);
         Statement st = conn.createStatement();
         Reader script = new FileReader("stubs/standin.sql")) {
      st.execute("DROP ALL OBJECTS");
      RunScript.execute(conn, script);
      for (String sql : statements) {
        st.execute(sql);
      }
    }
  }

  /**
   * Opens a connection through the stand-in Oracle driver.
   */
  public static Connection connect() throws SQLException {
    Properties info = new Properties();
    info.setProperty("user", USER);
    info.setProperty("password", PASSWORD);
    Connection conn = new OracleDriver().connect(JDBC_URL, info);
    conn.setAutoCommit(false);
    return conn;
  }

  /**
   * Returns the first column of the query's first row, read on the given connection.
   */
  public static String query(Connection conn, String sql) throws SQLException {
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      rs.next();
      return rs.getString(1);
    }
  }

  /**
   * Returns the first column of the query's first row, read on a new connection.
   */
  public static String query(String sql) throws SQLException {
    try (Connection conn = connect()) {
      return query(conn, sql);
    }
  }
}
