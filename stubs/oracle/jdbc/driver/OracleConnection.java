/*
 * STAND-IN for the JDBC driver's connection class, here an interface over the other two, so that
 * one proxy implements all three: only the members this project calls.
 */
package oracle.jdbc.driver;

public interface OracleConnection extends oracle.jdbc.internal.OracleConnection
{
   String getProtocolType();
}
