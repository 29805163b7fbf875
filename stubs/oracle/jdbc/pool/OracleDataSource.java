/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.pool.OracleDataSource: opens its connections
 * through the stand-in OracleDriver, so they reach the H2 stand-in database.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

/**
 * Data source for a jdbc:oracle: URL.
 */
public class OracleDataSource {

  private String _url;
  private String _user;
  private String _password;
  private final List<Connection> _connections = new ArrayList<>();

  public void setURL(String url) {
    _url = url;
  }

  public void setUser(String user) {
    _user = user;
  }

  public void setPassword(String password) {
    _password = password;
  }

  /**
   * Does nothing: H2 opens its connections without a login timeout.
   */
  public void setLoginTimeout(int seconds) {
  }

  /**
   * With only a URL set, no server name is set either, so there is none to give.
   */
  public String getServerName() {
    return null;
  }

  /**
   * Opens a new connection with the data source's URL, user and password.
   */
  public synchronized Connection getConnection() throws SQLException {
    Properties info = new Properties();
    info.setProperty("user", _user);
    info.setProperty("password", _password);
    Connection conn = new OracleDriver().connect(_url, info);
    if (conn == null) {
      throw new SQLException("Invalid Oracle URL specified: " + _url);
    }
    _connections.add(conn);
    return conn;
  }

  /**
   * Closes every connection this data source opened; work they did not commit is rolled back.
   */
  public synchronized void close() throws SQLException {
    for (Connection conn : _connections) {
      conn.close();
    }
    _connections.clear();
  }
}
