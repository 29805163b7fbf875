/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleCallableStatement: the callable
 * statements of OracleDriver's stand-in connections implement it.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;

/**
 * A callable statement that binds Oracle collection values.
 */
public interface OracleCallableStatement extends CallableStatement {

  /**
   * Binds the array's elements to the parameter.
   */
  void setARRAY(int parameterIndex, ARRAY array) throws SQLException;
}
