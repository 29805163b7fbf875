/*
 * Loads a job's run-time parameters from gjbprun, filtered through gjbpdef by the single/multi
 * indicator, into one static map, and deletes them afterwards. getJobParameters runs the same
 * query twice through the five-argument bindParameters, first for single values and then for multi
 * values. removeJobParameters uses the four-argument overload. Entries stay in the shared map
 * across calls until clearParamMap empties it, so callers reading parameters for a new job need to
 * clear it first.
 */
package com.lanmeria.messaging.bif.banner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helper class to get parameters for Job Submission.
 * 
 */
public final class JobSub {
  private static final String SINGLE_PARAM_TYPE = "S";
  private static final String MULTI_PARAM_TYPE = "M";
  /**
   * Shared by every caller. Keys are parameter numbers as returned by the query; values are a
   * String for single parameters or an ArrayList of Strings for multi parameters.
   */
  private static HashMap paramMap = new HashMap();
  private static final Logger _logger = Logger.getLogger(BannerBatchProcessor.class);

  private static String queryParams = "select gjbprun_number, gjbprun_value " +
    "from gjbprun " +
    "where gjbprun_job = ? " +
    "and gjbprun_one_up_no = ?";
  /**
   * The third placeholder takes the indicator "S" or "M". Ordering by number keeps each
   * parameter's rows together, which the multi-value grouping loop depends on.
   */
  private static String allParmsQuery = "select gjbprun_number, gjbprun_value " +
    "from gjbprun, gjbpdef " +
    "where  gjbprun_job = ? " +
    "and gjbprun_one_up_no = ? " +
    "and gjbprun_job = gjbpdef_job " +
    "and gjbprun_number = gjbpdef_number " +
    "and gjbpdef_single_ind = ?" +
    "order by gjbprun_number";
  private static String removeParams = "delete from gjbprun " +
    "where gjbprun_job = ? " +
    "and gjbprun_one_up_no = ?";


  /**
   * Gets job parameters.
   * 
   * @param connection
   * @param jobName
   * @param jobNumber
   * @return map of job parameters
   * @throws SQLException
   */
  public static Map getJobParameters(Connection connection, String jobName, String jobNumber) throws SQLException {
    // 1. get SINGLE parameters
    PreparedStatement pstmt = null;
    ResultSet result = null;
    ArrayList list = null;
    try {
      // If a number appears on several single rows, the last row read overwrites the earlier
      // values.
      pstmt = bindParameters(connection, jobName, jobNumber, SINGLE_PARAM_TYPE, allParmsQuery);
      result = pstmt.executeQuery();

      while (result.next()) {
        paramMap.put(result.getString(1), result.getString(2));
      }
    } finally {
      // Close failures are swallowed so they cannot replace an exception from the query. The same
      // variables are then reused for the second query.
      try {
        if (result != null) result.close();
        if (pstmt != null) pstmt.close();
      } catch (SQLException sqle) {}
    }

    // 2. get MULTI parameters (may be more than one)
    try {
      pstmt = bindParameters(connection, jobName, jobNumber, MULTI_PARAM_TYPE, allParmsQuery);
      result = pstmt.executeQuery();

      list = new ArrayList();
      String previousParam = null;
      String currentParam = null;

      while (result.next()) {
        currentParam = result.getString(1);

        // Flushes the finished group when the number changes. For example, rows (05,A), (05,B),
        // (07,C) give 05→[A,B] and 07→[C].
        if (previousParam != null && !previousParam.equals(currentParam)) {
          // A number whose values were all null gets no entry, and its empty list is carried on to
          // the next number.
          if (!list.isEmpty()) {
            paramMap.put(previousParam, list);
            list = new ArrayList();
          }
        }

        // Null values are dropped, so they never appear in a list.
        if (result.getString(2) != null) {
          list.add(result.getString(2));
        }

        previousParam = currentParam;
      }

      // The loop only flushes when the number changes, so the last group is stored here.
      if (!list.isEmpty()) {
        paramMap.put(previousParam, list);
      }
    } finally {
      try {
        if (result != null) result.close();
        if (pstmt != null) pstmt.close();
      } catch (SQLException sqle) {
      }
    }

    // Returns the shared static map itself, including entries left over from earlier calls.
    return paramMap;
  }

  /**
   * Remove job parameters.
   * 
   * @param connection
   * @param jobName
   * @param jobNumber
   * @throws SQLException
   */
  public static void removeJobParameters(Connection connection, String jobName, String jobNumber) throws SQLException {
    PreparedStatement pstmt = null;

    try {
      // Deletes every gjbprun row for this job and one-up number, both single and multi.
      pstmt = bindParameters(connection, jobName, jobNumber, removeParams);
      pstmt.executeUpdate();
    } finally {
      try {
        if (pstmt != null) pstmt.close();
      } catch (SQLException sqle) {
      }
    }
  }
  
  /**
   * Empties the shared map so that parameters from a previous job do not show up in the next
   * getJobParameters result.
   */
  public static void clearParamMap() {
    paramMap.clear();
  }

  private static PreparedStatement bindParameters(Connection connection, String jobName, String jobNumber, String statement)
    throws SQLException {
    PreparedStatement pstmt = connection.prepareStatement(statement);
    pstmt.setString(1, jobName);
    // A jobNumber that is not an integer throws NumberFormatException before the statement runs.
    pstmt.setInt(2, Integer.parseInt(jobNumber));
    return pstmt;
  }

  private static PreparedStatement bindParameters(Connection connection, String jobName, String jobNumber, String paramType, String statement)
    throws SQLException {
    PreparedStatement pstmt = connection.prepareStatement(statement);
    pstmt.setString(1, jobName);
    pstmt.setInt(2, Integer.parseInt(jobNumber));
    pstmt.setString(3, paramType);
    return pstmt;
  }
}
