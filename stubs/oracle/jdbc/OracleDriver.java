/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleDriver. It accepts jdbc:oracle: URLs
 * (thin and oci) but opens the H2 database named by the system property oracle.standin.url, with
 * the given user and password, and hands SQL on to H2. Oracle call forms that H2 lacks are
 * rewritten: "{ call ? := F }" runs as "{ ? = call F() }", and a call without an argument list
 * gets "()". Callable statements are OracleCallableStatements whose setARRAY binds the elements.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.sql.ARRAY;

/**
 * JDBC driver for jdbc:oracle: URLs, backed by H2.
 */
public class OracleDriver implements Driver {

  /** System property holding the H2 URL of the stand-in database. */
  public static final String STANDIN_URL = "oracle.standin.url";
  /** H2 database used when the property is not set: oracle-standin in the working directory. */
  public static final String DEFAULT_STANDIN_URL = "jdbc:h2:./oracle-standin";

  private static final Pattern CALL_ASSIGN = Pattern.compile(
      "\\{\\s*call\\s+\\?\\s*:=\\s*", Pattern.CASE_INSENSITIVE);
  private static final Pattern CALL_NO_ARGS = Pattern.compile(
      "\\{\\s*(\\?\\s*=\\s*)?call\\s+([\\w$.]+)\\s*\\}", Pattern.CASE_INSENSITIVE);

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Opens a connection to the stand-in database, or returns null for a URL of another driver.
   */
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    Connection h2 = org.h2.Driver.load().connect(System.getProperty(STANDIN_URL, DEFAULT_STANDIN_URL), info);
    return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
        new Class<?>[] {Connection.class}, (proxy, method, args) -> {
          if (!method.getName().equals("prepareCall")) {
            return invoke(h2, method, args);
          }
          args[0] = translate((String) args[0]);
          CallableStatement cs = (CallableStatement) invoke(h2, method, args);
          return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
              new Class<?>[] {OracleCallableStatement.class}, (p, m, a) -> {
                if (m.getName().equals("setARRAY")) {
                  cs.setObject((Integer) a[0], ((ARRAY) a[1]).getArray());
                  return null;
                }
                return invoke(cs, m, a);
              });
        });
  }

  /**
   * Rewrites the Oracle call forms that H2 lacks.
   */
  static String translate(String sql) {
    sql = CALL_ASSIGN.matcher(sql).replaceAll("{ ? = call ");
    return CALL_NO_ARGS.matcher(sql).replaceAll("{ $1call $2() }");
  }

  private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:oracle:");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
