/*
 * STAND-IN for the database's JDBC driver and for the database server, which does not run here.
 * A thin or OCI URL (thin @host:port:sid, or a DESCRIPTION with SID= or SERVICE_NAME=) opens an
 * H2 in-memory database in H2's compatibility mode for that server, one per SID or service name,
 * kept while the JVM runs; host and port are never contacted, and OCI URLs need no native client.
 * The connections it hands out are proxies that add the driver's members to H2's connection, and
 * turn an anonymous block of procedure calls into H2 CALL statements.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dbms.DBMS_AQADM;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.pool.OracleOCIConnectionPool;

public class OracleDriver implements Driver
{
   private static final Pattern DB_NAME =
      Pattern.compile("\\((?:SID|SERVICE_NAME)=([^)]+)\\)|([^:/@()]+)$", Pattern.CASE_INSENSITIVE);
   private static final Pattern BLOCK = Pattern.compile("(?is)\\s*BEGIN\\s+(.*?)\\s*END\\s*;\\s*");

   // H2's code for a wrong user name or password, and the server's.
   private static final int H2_WRONG_USER_OR_PASSWORD = 28000;
   private static final int INVALID_USER_OR_PASSWORD = 1017;

   public Connection connect(String url, Properties info) throws SQLException
   {
      if (!acceptsURL(url))
         return null;
      return open(url, info.getProperty("user"), info.getProperty("password"), null);
   }

   // Thin and OCI are the protocols served here.
   public boolean acceptsURL(String url)
   {
      return url != null && url.matches("(?s)jdbc:oracle:(thin|oci8?):.*");
   }

   // "jdbc:oracle:thin:@db1:1521:orcl" gives "thin".
   public static String getProtocol(String url)
   {
      String rest = url.substring("jdbc:oracle:".length());
      return rest.substring(0, rest.indexOf(':'));
   }

   // ---------------------------------------------------------------------
   // Connection open(String url, String user, String password, OracleOCIConnectionPool pool)
   //
   //    OPEN THE URL'S DATABASE. A CONNECTION OF A POOL GOES BACK TO IT WHEN CLOSED.
   // ---------------------------------------------------------------------
   public static Connection open(String url, String user, String password,
                                 OracleOCIConnectionPool pool) throws SQLException
   {
      Matcher m = DB_NAME.matcher(url);
      if (!m.find())
         throw new SQLException("No SID or service name in " + url);
      Properties info = new Properties();
      if (user != null)
         info.setProperty("user", user);
      if (password != null)
         info.setProperty("password", password);

      Connection h2;
      try
      {
         h2 = org.h2.Driver.load().connect("jdbc:h2:mem:" + (m.group(1) != null ? m.group(1) : m.group(2))
                                           + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
      }
      catch (SQLException e)
      {
         if (e.getErrorCode() == H2_WRONG_USER_OR_PASSWORD)
            throw new SQLException(e.getMessage(), e.getSQLState(), INVALID_USER_OR_PASSWORD, e);
         throw e;
      }
      DBMS_AQADM.install(h2);

      return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
         new Class[] { OracleConnection.class },
         (proxy, method, args) -> {
            switch (method.getName())
            {
               case "getUserName":      return h2.getMetaData().getUserName();
               case "getUsingXAFlag":   return Boolean.FALSE;
               case "getURL":           return url;
               case "getProtocolType":  return getProtocol(url);
               case "getVersionNumber":
                  DatabaseMetaData md = h2.getMetaData();
                  return (short) (md.getDatabaseMajorVersion() * 1000 + md.getDatabaseMinorVersion() * 100);
               case "close":
                  if (pool != null && pool.giveBack((Connection) proxy))
                     return null;
                  break;
               case "prepareCall":
                  args[0] = toCalls((String) args[0]);
                  Object stmt = delegate(h2, method, args);
                  return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                     new Class[] { OracleCallableStatement.class },
                     (p, m2, a2) -> delegate(stmt, m2, a2));
            }
            return delegate(h2, method, args);
         });
   }

   private static Object delegate(Object target, Method method, Object[] args) throws Throwable
   {
      try
      {
         return method.invoke(target, args);
      }
      catch (InvocationTargetException e)
      {
         throw e.getCause();
      }
   }

   // "BEGIN pkg.a(x => ?, y => true); pkg.b(z => ?); END;" gives
   // "CALL pkg.a(?, true); CALL pkg.b(?); ", with the parameters in the same order.
   private static String toCalls(String sql)
   {
      Matcher m = BLOCK.matcher(sql);
      if (!m.matches())
         return sql;
      StringBuffer calls = new StringBuffer();
      for (String call : m.group(1).split(";"))
         if (call.trim().length() > 0)
            calls.append("CALL ").append(call.trim().replaceAll("\\w+\\s*=>\\s*", "")).append("; ");
      return calls.toString();
   }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
   {
      return new DriverPropertyInfo[0];
   }

   public int getMajorVersion()
   {
      // The major and minor versions are fixed at 1.0, unlike the real driver, which reports its
      // own release.
      return 1;
   }

   public int getMinorVersion()
   {
      return 0;
   }

   public boolean jdbcCompliant()
   {
      // Always false here, unlike the real driver, which reports itself JDBC compliant.
      return false;
   }

   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      throw new SQLFeatureNotSupportedException();
   }
}
