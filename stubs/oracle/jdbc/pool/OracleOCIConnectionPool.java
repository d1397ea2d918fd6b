/*
 * STAND-IN for the JDBC driver's OCI connection pool: connections of the stand-in driver, opened
 * the minimum at once, then the increment at a time up to the maximum. Closing a connection it
 * handed out gives it back.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import oracle.jdbc.driver.OracleDriver;

public class OracleOCIConnectionPool extends OracleDataSource
{
   public static final String CONNPOOL_MIN_LIMIT = "connpool_min_limit";
   public static final String CONNPOOL_INCREMENT = "connpool_increment";
   public static final String CONNPOOL_MAX_LIMIT = "connpool_max_limit";

   private int min = 1;
   private int increment = 1;
   private int max = 1;
   private Vector all = new Vector();
   private Vector idle = new Vector();
   private boolean closed = false;

   // ---------------------------------------------------------------------
   // OracleOCIConnectionPool CONSTRUCTOR: OPENS THE MINIMUM.
   // ---------------------------------------------------------------------
   public OracleOCIConnectionPool(String user, String password, String url, Properties prop)
      throws SQLException
   {
      setUser(user);
      setPassword(password);
      setURL(url);
      setPoolConfig(prop);
      open(min);
   }

   // A limit the Properties lack keeps its value.
   public synchronized void setPoolConfig(Properties prop)
   {
      min = Integer.parseInt(prop.getProperty(CONNPOOL_MIN_LIMIT, Integer.toString(min)));
      increment = Integer.parseInt(prop.getProperty(CONNPOOL_INCREMENT, Integer.toString(increment)));
      max = Integer.parseInt(prop.getProperty(CONNPOOL_MAX_LIMIT, Integer.toString(max)));
   }

   // ---------------------------------------------------------------------
   // Connection getConnection()
   //
   //    AN IDLE CONNECTION, OR ONE OF increment NEW ONES UP TO THE MAXIMUM.
   // ---------------------------------------------------------------------
   public synchronized Connection getConnection() throws SQLException
   {
      if (closed)
         throw new SQLException("Connection pool is closed");
      if (idle.isEmpty())
         open(Math.min(increment, max - all.size()));
      if (idle.isEmpty())
         throw new SQLException("All " + max + " connections of the pool are in use");
      return (Connection) idle.remove(0);
   }

   private void open(int count) throws SQLException
   {
      for (int i = 0; i < count; i++)
      {
         Connection c = OracleDriver.open(url, user, password, this);
         all.addElement(c);
         idle.addElement(c);
      }
   }

   // Called by a connection of this pool as it closes: false once the pool is closed, and then the
   // connection really closes.
   public synchronized boolean giveBack(Connection c)
   {
      if (closed)
         return false;
      idle.addElement(c);
      return true;
   }

   public synchronized void close() throws SQLException
   {
      closed = true;
      for (int i = 0; i < all.size(); i++)
         ((Connection) all.elementAt(i)).close();
   }
}
