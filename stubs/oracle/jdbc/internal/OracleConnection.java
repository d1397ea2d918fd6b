/*
 * STAND-IN for the JDBC driver's internal connection interface: only the members this project calls.
 */
package oracle.jdbc.internal;

import java.sql.SQLException;

public interface OracleConnection extends oracle.jdbc.OracleConnection
{
   short getVersionNumber() throws SQLException;

   String getURL() throws SQLException;
}
