/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.CHAR: one character value.
 */
package oracle.sql;

/**
 * Holds one string value.
 */
public class CHAR {

  private final String _value;

  public CHAR(String value) {
    _value = value;
  }

  /**
   * Returns the value as a String.
   */
  public String stringValue() {
    return _value;
  }
}
