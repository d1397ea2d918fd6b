/*
 * STAND-IN for the JDBC driver's public connection interface: only the members this project calls.
 * The stand-in driver (oracle.jdbc.driver.OracleDriver) hands out connections that implement it.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
   String getUserName() throws SQLException;

   boolean getUsingXAFlag();
}
