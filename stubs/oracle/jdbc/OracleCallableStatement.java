/*
 * STAND-IN for the JDBC driver's callable statement: what the stand-in connections' prepareCall
 * returns.
 */
package oracle.jdbc;

import java.sql.CallableStatement;

/**
 * Adds none of the driver's own members, unlike the real interface, which declares many.
 */
public interface OracleCallableStatement extends CallableStatement
{
}
