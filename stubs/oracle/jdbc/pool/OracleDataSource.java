/*
 * STAND-IN for the JDBC driver's data source: URL, user and password set by its caller; its
 * connections come from the stand-in driver (oracle.jdbc.driver.OracleDriver).
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.driver.OracleDriver;

public class OracleDataSource implements DataSource
{
   protected String url;
   protected String user;
   protected String password;

   public void setURL(String url)
   {
      this.url = url;
   }

   public void setUser(String user)
   {
      this.user = user;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }

   public String getUser()
   {
      return user;
   }

   // The protocol of the URL: "thin", "oci8" or "oci".
   public String getDriverType()
   {
      return OracleDriver.getProtocol(url);
   }

   public Connection getConnection() throws SQLException
   {
      return getConnection(user, password);
   }

   public Connection getConnection(String user, String password) throws SQLException
   {
      return OracleDriver.open(url, user, password, null);
   }

   public PrintWriter getLogWriter()
   {
      return null;
   }

   /**
    * The writer is dropped here, and so is the login timeout below, so their getters give null and
    * 0 whatever was set; the real data source keeps both.
    */
   public void setLogWriter(PrintWriter out)
   {
   }

   public void setLoginTimeout(int seconds)
   {
   }

   public int getLoginTimeout()
   {
      return 0;
   }

   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      throw new SQLFeatureNotSupportedException();
   }

   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      if (!iface.isInstance(this))
         throw new SQLException("Not a " + iface.getName());
      return iface.cast(this);
   }

   public boolean isWrapperFor(Class<?> iface)
   {
      return iface.isInstance(this);
   }
}
