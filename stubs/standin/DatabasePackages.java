/*
 * Stand-in for the PL/SQL packages of the Oracle database that the framework calls. Each method is
 * an H2 alias created by stubs/standin.sql. The role and VPDI code they set are kept in the H2
 * session variables @ROLE and @VPDI_CODE, so later SQL on the same connection can read them.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

/**
 * Java bodies of the stand-in database packages.
 */
public final class DatabasePackages {

  private static final Pattern ROLE_SPEC = Pattern.compile("(\\S+)\\s+IDENTIFIED\\s+BY\\s+\"(.*)\"",
      Pattern.CASE_INSENSITIVE);

  private DatabasePackages() {
  }

  /**
   * G$_SECURITY.G$_VERIFY_PASSWORD1_PRD(job, p2, p3, p4). A job without a JOB_ROLE row gives
   * p3 = INSECURED; otherwise p3 null gives the role name in p3, and p3 = the role name gives the
   * role password in p3 and the role name in p4. H2 hands OUT parameter n back as column n.
   */
  public static ResultSet verifyPassword(Connection conn, String job, String p2, String p3, String p4)
      throws SQLException {
    String role = null;
    String password = null;
    try (PreparedStatement ps = conn.prepareStatement(
        "select job_role_name, job_role_password from job_role where job_role_job = ?")) {
      ps.setString(1, job);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          role = rs.getString(1);
          password = rs.getString(2);
        }
      }
    }
    if (role == null) {
      p3 = "INSECURED";
    } else if (p3 == null) {
      p3 = role;
    } else if (p3.equals(role)) {
      p3 = password;
      p4 = role;
    }
    SimpleResultSet out = new SimpleResultSet();
    for (int i = 1; i <= 4; i++) {
      out.addColumn("P" + i, Types.VARCHAR, 0, 0);
    }
    out.addRow(job, p2, p3, p4);
    return out;
  }

  /**
   * G$_SECURITY.G$_DECRYPT_FNC(value, seed): the stand-in keeps roles without a cipher, so the
   * value comes back as given.
   */
  public static String decrypt(String value, long seed) {
    return value;
  }

  /**
   * dbms_session.set_role('ROLE IDENTIFIED BY "password"'): checks the pair against JOB_ROLE and
   * records the role in @ROLE.
   */
  public static void setRole(Connection conn, String roleSpec) throws SQLException {
    Matcher m = ROLE_SPEC.matcher(roleSpec.trim());
    boolean granted = false;
    if (m.matches()) {
      try (PreparedStatement ps = conn.prepareStatement(
          "select count(*) from job_role where job_role_name = ? and job_role_password = ?")) {
        ps.setString(1, m.group(1));
        ps.setString(2, m.group(2));
        try (ResultSet rs = ps.executeQuery()) {
          granted = rs.next() && rs.getInt(1) > 0;
        }
      }
    }
    if (!granted) {
      throw new SQLException("Invalid role or password: " + roleSpec);
    }
    setVariable(conn, "@ROLE", m.group(1));
  }

  /**
   * G$_VPDI_SECURITY.G$_IS_MIF_ENABLED_STR: the VPDI_SETTINGS flag.
   */
  public static String isMifEnabled(Connection conn) throws SQLException {
    return setting(conn, "vpdi_settings_mif_enabled");
  }

  /**
   * GOKVPDA.p_set_vpdi_for_update(code): records the code in @VPDI_CODE.
   */
  public static void setVpdiForUpdate(Connection conn, String code) throws SQLException {
    setVariable(conn, "@VPDI_CODE", code);
  }

  /**
   * GOKVPDA.P_SET_VPDI_FOR_JOBS_DEFAULT: records the VPDI_SETTINGS default code in @VPDI_CODE.
   */
  public static void setVpdiForJobsDefault(Connection conn) throws SQLException {
    setVariable(conn, "@VPDI_CODE", setting(conn, "vpdi_settings_default_code"));
  }

  /**
   * gb_common.p_commit: commits the calling connection.
   */
  public static void commit(Connection conn) throws SQLException {
    conn.commit();
  }

  /**
   * gb_common.p_rollback: rolls the calling connection back.
   */
  public static void rollback(Connection conn) throws SQLException {
    conn.rollback();
  }

  private static String setting(Connection conn, String column) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement("select " + column + " from vpdi_settings");
         ResultSet rs = ps.executeQuery()) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  private static void setVariable(Connection conn, String name, String value) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement("set " + name + " = ?")) {
      ps.setString(1, value);
      ps.execute();
    }
  }
}
