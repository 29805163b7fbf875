package com.lanmeria.messaging.bif.banner;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;

/**
 * Utility class for BIF processing.
 */
public final class BannerUtils {

  private static String _commitTransaction = "{ call gb_common.p_commit }";
  private static String _rollbackTransaction = "{ call gb_common.p_rollback }";

  // Caches the ARRAY SQLTYPE descriptors
  private static ArrayDescriptor _charArrayDescriptor = null;
  /**
   * Each descriptor is created from the connection of the first bind that needs it and is then
   * reused for every later bind until cleanup() sets it back to null.
   */
  private static ArrayDescriptor _dateArrayDescriptor = null;

  // Name of type
  private static final String CHAR_ARRAY_SQLTYPE = "BANINST1.STRING_NT";
  private static final String DATE_ARRAY_SQLTYPE = "BANINST1.DATE_NT";

  /**
   * Performs a commit
   *
   * @param conn connection
   * @throws SQLException
   */
  public static void performCommit(Connection conn) throws SQLException {
    // try-with-resources closes the statement whether or not the commit fails; an SQLException
    // from the commit reaches the caller.
    try (CallableStatement commitStatement = conn.prepareCall(_commitTransaction)) {
      commitStatement.execute();
    }
  }

  /**
   * Performs a rollback
   *
   * @param conn connection
   */
  public static void performRollback(Connection conn) {
    // Errors from preparing, running or closing the rollback call all end in the catch below, so
    // callers get no signal of failure.
    try (CallableStatement rollbackStatement = conn.prepareCall(_rollbackTransaction)) {
      rollbackStatement.execute();
    } catch(SQLException sqlException) {
      // Rollback failures are ignored
    }
  }

  /**
   * Bind an ARRAY of CHAR objects to a CallableStatement object.
   *
   * @param cstmt          callable statement
   * @param parameterIndex index of argument
   * @param charArray      array of values
   * @throws SQLException
   */
  public static void bindCHARArray(CallableStatement cstmt,
    int parameterIndex,
    CHAR[] charArray) throws SQLException {

    // If the incoming array is null, then replace with an empty array
    CHAR[] emptyArray = new CHAR[0];

    // Get a connection object from the statement object
    Connection conn = cstmt.getConnection();

    // If not cached, get the descriptor for this SQL type
    if(_charArrayDescriptor == null) {
      // bindStringArray shares this descriptor, so both methods build STRING_NT arrays, and
      // whichever runs first creates it.
      _charArrayDescriptor = ArrayDescriptor.createDescriptor(CHAR_ARRAY_SQLTYPE, conn);
    }

    // Construct a new ARRAY object with the current contents of the charArray
    ARRAY elements = new ARRAY(_charArrayDescriptor,
      conn,
      charArray == null ? emptyArray : charArray);

    // Bind the ARRAY object to the CallableStatement object
    ((OracleCallableStatement)cstmt).setARRAY(parameterIndex, elements);
  }

  /**
   * Bind an ARRAY of String objects to a CallableStatement object.
   *
   * @param cstmt          callable statement
   * @param parameterIndex index of argument
   * @param charArray      array of values
   * @throws SQLException
   */
  public static void bindStringArray(CallableStatement cstmt,
    int parameterIndex,
    String[] charArray) throws SQLException {

    // If the incoming array is null, then replace with an empty array
    String[] emptyArray = new String[0];

    // Get a connection object from the statement object
    Connection conn = cstmt.getConnection();

    // If not cached, get the descriptor for this SQL type
    if(_charArrayDescriptor == null) {
      // Same cached descriptor as bindCHARArray; here the elements are Strings rather than CHAR
      // objects.
      _charArrayDescriptor = ArrayDescriptor.createDescriptor(CHAR_ARRAY_SQLTYPE, conn);
    }

    // Construct a new ARRAY object with the current contents of the charArray
    ARRAY elements = new ARRAY(_charArrayDescriptor,
      conn,
      charArray == null ? emptyArray : charArray);

    // Bind the ARRAY object to the CallableStatement object
    ((OracleCallableStatement)cstmt).setARRAY(parameterIndex, elements);
  }

  /**
   * Bind an ARRAY of Timestamp objects to a CallableStatement object.
   *
   * @param cstmt          callable statement
   * @param parameterIndex index of argument
   * @param dateArray      array of values
   * @throws SQLException
   */
  public static void bindTimestampArray(CallableStatement cstmt,
    int parameterIndex,
    Timestamp[] dateArray) throws SQLException {

    // If the incoming array is null, then replace with an empty array
    Timestamp[] emptyArray = new Timestamp[0];

    // Get a connection object from the statement object
    Connection conn = cstmt.getConnection();

    // If no descriptor, get one.
    if(_dateArrayDescriptor == null) {
      // DATE_NT has its own cache, separate from the string descriptor.
      _dateArrayDescriptor = ArrayDescriptor.createDescriptor(DATE_ARRAY_SQLTYPE, conn);
    }

    // Construct a new ARRAY object with the current contents of the dateArray
    ARRAY elements = new ARRAY(_dateArrayDescriptor,
      conn,
      dateArray == null ? emptyArray : dateArray);

    // Bind the ARRAY object to the CallableStatement object
    ((OracleCallableStatement)cstmt).setARRAY(parameterIndex, elements);
  }

  /**
   * Ensures path ends with a file separator.
   *
   * @param path path to check
   * @return path ending with a file separator
   */
  public static String fixPath(String path) {
    // path must not be null. The separator is the platform's, so on Unix "/tmp" becomes "/tmp/"
    // while "/tmp/" is returned as is.
    if(!path.endsWith(System.getProperty("file.separator")))
      path += System.getProperty("file.separator");
    return path;
  }

  /**
   * Sets the module variables to null so that the memory held by these static instances may be garbage collected.
   */
  public static void cleanup() {
    // The next bind call recreates the descriptor from its own statement's connection.
    _charArrayDescriptor = null;
    _dateArrayDescriptor = null;
  }
}
