/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.ARRAY: the elements of a collection value.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A collection value of an ArrayDescriptor's type.
 */
public class ARRAY {

  private final Object[] _elements;

  /**
   * @param type     the collection type
   * @param conn     connection
   * @param elements an array of values; a CHAR is held as its string
   * @throws SQLException
   */
  public ARRAY(ArrayDescriptor type, Connection conn, Object elements) throws SQLException {
    Object[] values = (Object[]) elements;
    _elements = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      _elements[i] = values[i] instanceof CHAR ? ((CHAR) values[i]).stringValue() : values[i];
    }
  }

  /**
   * Returns the elements.
   */
  public Object getArray() {
    return _elements.clone();
  }
}
