/*
 * Enables a database role for a batch job's connection and then sets the session's VPDI context.
 * enablePrivileges first calls the verify procedure; a result of "INSECURED" means there is no
 * role to set. Otherwise it decrypts that value, calls verify again to get an encrypted password
 * and the role name, decrypts the password, and passes "role IDENTIFIED BY password" to
 * dbms_session.set_role. Its finally block always calls setVpd. setVpd chooses a VPDI code from
 * MIF_CODE, or from GJBVPDI using the digits of ONE_UP, or falls back to the jobs default
 * procedure.
 */
package com.lanmeria.messaging.bif.banner.security;

import com.lanmeria.messaging.bif.BatchResourceHolder;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Enables Banner role security and VPD settings for batch connections.
 * 
 */
public final class BatchSecurity {
  /**
   * Passed as the third argument of the decrypt function: SECRET_SEED3 when decrypting the role
   * value, SECRET_SEED1 when decrypting the password.
   */
  static final long SECRET_SEED1 = 12345678;
  static final long SECRET_SEED3 = 87651234;

  private static final Logger _logger = Logger.getLogger(BatchSecurity.class);

  /** 
   * @param connection database connection
   * @param jobName job whose role is enabled, passed to the password verification procedure
   * @throws SQLException
   */
  public static void enablePrivileges(Connection connection, String jobName) throws SQLException {
    CallableStatement verifyStatement = null;
    CallableStatement decryptStatement = null;
    CallableStatement setRoleStatement = null;

    try {
      // Get encrypted role name. If returned is "INSECURED", then Role Security is not enabled and nothing
      // additional needs to be done.
      verifyStatement = connection.prepareCall("{ call G$_SECURITY.G$_VERIFY_PASSWORD1_PRD(?,?,?,?) }");
      verifyStatement.setString(1, jobName);
      // Parameter 3 is both an input (null on this first call) and an output. On output it holds
      // either the encrypted role value or "INSECURED".
      verifyStatement.setString(2, null);
      verifyStatement.setString(3, null);
      verifyStatement.registerOutParameter(3, Types.CHAR);
      verifyStatement.registerOutParameter(4, Types.CHAR);
      verifyStatement.execute();
      String encryptedRole = verifyStatement.getString(3);
      // The output in parameter 4 is read and discarded after the first call. The role name is
      // taken from the second call.
      verifyStatement.getString(4);

      // If unsecured, then we are done here
      if ("INSECURED".equals(encryptedRole)) {
        _logger.debug("Banner Role Security is not enabled");
        return;
      }

      // Get decrypted Role name
      decryptStatement = connection.prepareCall("{ ? = call G$_SECURITY.G$_DECRYPT_FNC(?,?) }");
      decryptStatement.registerOutParameter(1, Types.CHAR);
      decryptStatement.setString(2, encryptedRole);
      decryptStatement.setLong(3, SECRET_SEED3);
      decryptStatement.execute();

      // Get encrypted password
      verifyStatement.setString(3, decryptStatement.getString(1));
      verifyStatement.execute();
      String rolePassword = verifyStatement.getString(3);
      String roleName = verifyStatement.getString(4);

      // Decrypt password
      decryptStatement.setString(2, rolePassword);
      decryptStatement.setLong(3, SECRET_SEED1);
      decryptStatement.execute();

      String plainPassword = decryptStatement.getString(1);

      // Construct string used in SET ROLE.
      String setRoleSql = roleName + " IDENTIFIED BY \"" + plainPassword + "\"";

      // Execute set role.
      setRoleStatement = connection.prepareCall("{ call dbms_session.set_role(?) }");
      setRoleStatement.setString(1, setRoleSql);
      setRoleStatement.execute();
    } finally {
      // Close errors are ignored so they cannot hide an exception from the role steps.
      try {
        if (verifyStatement != null) verifyStatement.close();
        if (decryptStatement != null) decryptStatement.close();
        if (setRoleStatement != null) setRoleStatement.close();
      } catch (SQLException sqle) {
      }
      
      // Runs after success, after the INSECURED return, and after a failure in the role steps. An
      // exception thrown here propagates in place of any earlier one.
      setVpd(connection);
    }
  }

  /**
   * Only static methods are offered, so instances are not allowed.
   */
  private BatchSecurity() {
  }
  
  /**
   * Changes VPDI only when the enabled flag equals "Y", ignoring case; any other value leaves the
   * session untouched.
   */
  private static void setVpd(Connection connection) throws SQLException {
    String isMifEnabledSql           = "{ call ? := G$_VPDI_SECURITY.G$_IS_MIF_ENABLED_STR }";
    String setVpdiForUpdateSql       = "{ call GOKVPDA.p_set_vpdi_for_update(?) }";
    String setVpdiForJobsDefaultSql  = "{call GOKVPDA.P_SET_VPDI_FOR_JOBS_DEFAULT }";
    String vpdiCodeSql               = "SELECT GJBVPDI_VPDI_CODE FROM GJBVPDI WHERE GJBVPDI_ONE_UP_NO = ?";
    
    String mifEnabled = null;
    
    try(CallableStatement isMifEnabledStatement = connection.prepareCall(isMifEnabledSql)) {
      isMifEnabledStatement.registerOutParameter(1, Types.CHAR);
      isMifEnabledStatement.execute();
      mifEnabled = isMifEnabledStatement.getString(1);
    }

    // ONE_UP and MIF_CODE come from the process environment, not from the database.
    Map map = System.getenv();
    String oneUp = (String)map.get("ONE_UP");
    String mifCode = (String)map.get("MIF_CODE");

    // Precedence is MIF_CODE first, then the code looked up through ONE_UP, then the jobs default.
    if(mifEnabled.equalsIgnoreCase("Y")) {
      if(mifCode != null) {
        try(CallableStatement setVpdiStatement = connection.prepareCall(setVpdiForUpdateSql)) {
          setVpdiStatement.setString(1, mifCode);
          setVpdiStatement.execute();
        }
      } else if(oneUp != null) {
        // strip non-numeric characters
        String oneUpDigits = oneUp.replaceAll("\\D+","");
        
        if(oneUpDigits.isEmpty()) {
          // if the one up has no digits, then we will use one (1) as the oneup
          oneUpDigits = "1";
        }
                
        try(PreparedStatement vpdiCodeStatement = 
              connection.prepareCall(vpdiCodeSql)) {
          // A digit run too long for an int throws NumberFormatException.
          vpdiCodeStatement.setInt(1, Integer.parseInt(oneUpDigits));
          
          try (ResultSet resultSet = vpdiCodeStatement.executeQuery()) {        
            // Only the first row is used if several match.
            if(resultSet.next()) {
              String vpdiCode = resultSet.getString(1);
              
              // A row with a null code is treated the same as no row: the default procedure runs.
              if(vpdiCode != null) {
                try(CallableStatement setVpdiStatement = connection.prepareCall(setVpdiForUpdateSql)) {
                  setVpdiStatement.setString(1, vpdiCode);
                  setVpdiStatement.execute();
                }
              } else {
                try(CallableStatement setVpdiDefaultStatement = connection.prepareCall(setVpdiForJobsDefaultSql)){
                  setVpdiDefaultStatement.execute();
                }
              }          
            } else { 
              try(CallableStatement setVpdiDefaultStatement = connection.prepareCall(setVpdiForJobsDefaultSql)){
                setVpdiDefaultStatement.execute();
              }
            }                
          } 
        }        
      } else {
        // Neither environment variable is set, so the jobs default is applied.
        try(CallableStatement setVpdiDefaultStatement = connection.prepareCall(setVpdiForJobsDefaultSql)){
          setVpdiDefaultStatement.execute();
        }
      }
    }
  }   
  
  private static void setVpd() throws SQLException {
    String isMifEnabledSql           = "{ call ? := G$_VPDI_SECURITY.G$_IS_MIF_ENABLED_STR }";
    String setVpdiForUpdateSql       = "{ call GOKVPDA.p_set_vpdi_for_update(?) }";
    String setVpdiForJobsDefaultSql  = "{call GOKVPDA.P_SET_VPDI_FOR_JOBS_DEFAULT }";
    String vpdiCodeSql               = "SELECT GJBVPDI_VPDI_CODE FROM GJBVPDI WHERE GJBVPDI_ONE_UP_NO = ?";
    
    String mifEnabled = null;

    final Connection connection = BatchResourceHolder.getConnection();
    
    try(CallableStatement isMifEnabledStatement = connection.prepareCall(isMifEnabledSql)) {
      isMifEnabledStatement.registerOutParameter(1, Types.CHAR);
      isMifEnabledStatement.execute();
      mifEnabled = isMifEnabledStatement.getString(1);
    }

    Map map = System.getenv();
    String oneUp = (String)map.get("ONE_UP");
    String mifCode = (String)map.get("MIF_CODE");

    if(mifEnabled.equalsIgnoreCase("Y")) {
      if(mifCode != null) {
        try(CallableStatement setVpdiStatement = connection.prepareCall(setVpdiForUpdateSql)) {
          setVpdiStatement.setString(1, mifCode);
          setVpdiStatement.execute();
        }
      } else if(oneUp != null) {
        // strip non-numeric characters
        String oneUpDigits = oneUp.replaceAll("\\D+","");
        
        if(oneUpDigits.isEmpty()) {
          // if the one up has no digits, then we will use one (1) as the oneup
          oneUpDigits = "1";
        }
                
        try(PreparedStatement vpdiCodeStatement = 
              connection.prepareCall(vpdiCodeSql)) {
          vpdiCodeStatement.setInt(1, Integer.parseInt(oneUpDigits));
          
          try (ResultSet resultSet = vpdiCodeStatement.executeQuery()) {        
            if(resultSet.next()) {
              String vpdiCode = resultSet.getString(1);
              
              if(vpdiCode != null) {
                try(CallableStatement setVpdiStatement = connection.prepareCall(setVpdiForUpdateSql)) {
                  setVpdiStatement.setString(1, vpdiCode);
                  setVpdiStatement.execute();
                }
              } else {
                try(CallableStatement setVpdiDefaultStatement = connection.prepareCall(setVpdiForJobsDefaultSql)){
                  setVpdiDefaultStatement.execute();
                }
              }          
            }
          } 
        }        
      } else {
        try(CallableStatement setVpdiDefaultStatement = connection.prepareCall(setVpdiForJobsDefaultSql)){
          setVpdiDefaultStatement.execute();
        }
      }
    } else {
      try(CallableStatement setVpdiDefaultStatement = connection.prepareCall(setVpdiForJobsDefaultSql)){
        setVpdiDefaultStatement.execute();
      }      
    }
  }
}
