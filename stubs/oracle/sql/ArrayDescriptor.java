/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.ArrayDescriptor: names a collection type that
 * the stand-in database (stubs/standin.sql) declares as an H2 domain.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Describes a named SQL collection type.
 */
public class ArrayDescriptor {

  private ArrayDescriptor() {
  }

  /**
   * Looks the type up on the connection; a type the database does not hold throws SQLException.
   *
   * @param name type name, as SCHEMA.TYPE
   * @param conn connection
   * @return descriptor
   * @throws SQLException
   */
  public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException {
    int dot = name.indexOf('.');
    try (PreparedStatement ps = conn.prepareStatement("select count(*) from information_schema.domains "
        + "where domain_schema = ? and domain_name = ?")) {
      ps.setString(1, name.substring(0, dot).toUpperCase());
      ps.setString(2, name.substring(dot + 1).toUpperCase());
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        if (rs.getInt(1) == 0) {
          throw new SQLException("Invalid name pattern: " + name);
        }
      }
    }
    return new ArrayDescriptor();
  }
}
