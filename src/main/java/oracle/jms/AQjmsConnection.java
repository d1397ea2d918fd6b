package oracle.jms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.sql.DataSource;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.driver.OracleDriver;
import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * One JMS connection serving both queue and topic sessions. It holds either a single JDBC
 * connection (Thin, data source or caller supplied) or an OCI connection pool. Resources are
 * closed only if this object created them.
 */
public class AQjmsConnection implements QueueConnection, TopicConnection
{
   // ---------------------------------------------------------------------
   // PRIVATE DATA.
   // ---------------------------------------------------------------------
   String hostname;
   String oracle_sid;
   int portno;

   String user;
   Connection db_conn;
   OracleOCIConnectionPool cpool;
   /**
    * True only when this object created cpool and so must close it.
    */
   boolean created_pool;
   String driver;
   String client_id;
   int conn_type;

   boolean started;
   AQjmsConnectionMetaData metadata;
   String connect_str;
   /**
    * True only when this object opened db_conn and so must close it.
    */
   boolean opened_new_conn;
   /**
    * Volatile so close() and isConnectionClosed see the flag without holding this object's lock.
    */
   volatile boolean close_in_progress;
   AQjmsEventListener eventListener;

   short dbversion;

   AQjmsExceptionListener m_el;

   int m_tempCount = 0;

   /**
    * Shared by every connection in the JVM: maps each temporary destination to the connection that
    * created it. All access synchronizes on the table itself.
    */
   static Hashtable s_temps = new Hashtable();

   // ---------------------------------------------------------------------
   // LIST OF SESSION USING THIS CONNECTION.
   // ---------------------------------------------------------------------
   private Hashtable session_list = new Hashtable();

   String connection_id;
   private String password  = null;
   private String jdbc_url  = null;
   private Properties jdbc_info = null;
   private DataSource data_source = null;

   // ---------------------------------------------------------------------
   // AQjmsConnection CONSTRUCTOR WITH host/sid/port and username (OCI/THIN).
   // ---------------------------------------------------------------------
   AQjmsConnection(String hostname, String oracle_sid, int portno,
		   String username, String password, 
                   String jdbc_driver, int type) throws JMSException {

      this.hostname = hostname;
      this.oracle_sid = oracle_sid;
      this.portno = portno;
      driver = jdbc_driver;
      user = username;
      this.password = password;

      // 10 and 20 are the same codes createQueueSession and createTopicSession pass to
      // AQjmsSession; any other value gives error 127.
      if ((type == 10) || (type == 20))
         conn_type = type;
      else
         AQjmsError.throwEx(127);

      try
      {
         // IF USER WANTS AN OCI SESSION AS REQUESTED.
         if ((driver.equalsIgnoreCase("oci8")) ||
		(driver.equalsIgnoreCase("oci"))       )
         {
            // CREATE CONNECTION POOL FOR OCI.
            cpool = createPool(hostname, oracle_sid, portno, username, password);
            created_pool = true;
            // Both "oci" and "oci8" are stored as "oci8", so later checks see a single spelling.
            driver = "oci8";
         }
	 else 
	 {
	    // TBD: USE CONNECTION POOL FOR THIN DRIVER
            db_conn = newDBConnection();
            dbversion =
                        ((OracleConnection) db_conn).getVersionNumber();
            opened_new_conn = true;
            // The driver string is replaced by the protocol the connection reports, so later
            // checks see the actual protocol.
            driver = getDriverName(db_conn);

            // NO CONNECTION POOL WHEN USING THIN CONNECTION.
            cpool = null;
	 }

      }
      catch (SQLException sql_ex)
      {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection constructor",sql_ex);
         checkForSecurityException(sql_ex);
      }
      catch (ClassNotFoundException cl_ex)
      {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection: constructor - ClassNotFound",cl_ex);
         AQjmsError.throwEx(109,cl_ex);
      }
      catch (JMSException je) {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection: constructor host/sid/port Exception",je);
         throw je;
      }

      started = false;
      metadata = new AQjmsConnectionMetaData();

      close_in_progress = false;
      m_el = null;
      // Needs db_conn or cpool to be set, otherwise it fails with error 122; so it runs last.
      setConnectionID();
   }
   
   // ---------------------------------------------------------------------
   // AQjmsConnection CONSTRUCTOR WITH jdbc url and username (OCI/THIN).
   // ---------------------------------------------------------------------
   AQjmsConnection(String url, String username, 
                   String password, int type) 
                   throws JMSException {

      if ((type == 10) || (type == 20))
         conn_type = type;
      else
         AQjmsError.throwEx(127);
      
      jdbc_url = url;
      user = username;
      this.password = password;
      
      // Used by newDBConnection for Thin URLs. Properties rejects null values, so this constructor
      // needs a non-null username and password.
      jdbc_info = new Properties();
      jdbc_info.put("user", username);
      jdbc_info.put("password", password);

      try
      {
         // IF USER WANTS AN OCI SESSION AS REQUESTED.
         if (isOci8Url(url))
         {
            // CREATE CONNECTION POOL FOR OCI.
            cpool = createPool(username, password, url, null);
            
            if (cpool != null ) {
              created_pool = true;
              user = username;
              driver = "oci8";
            }
         }
         else 
         {
	    // TBD: USE CONNECTION POOL FOR THIN DRIVER
            db_conn = newDBConnection();
            dbversion =
                        ((OracleConnection) db_conn).getVersionNumber();
            opened_new_conn = true;

            // NO CONNECTION POOL WHEN USING THIN CONNECTION.
            cpool = null;
	 }
      }
      catch (SQLException sql_ex)
      {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection: constructor url un/ps",sql_ex);
         checkForSecurityException(sql_ex);
      }
      catch (ClassNotFoundException cl_ex)
      {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection: constructor - ClassNotFound",cl_ex);
         AQjmsError.throwEx(109,cl_ex);
      }
      catch (JMSException je)
      {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection: constructor url u/p",je);
         throw je;
      }

      started = false;
      metadata = new AQjmsConnectionMetaData();

      close_in_progress = false;
      
      // GET USER NAME FROM ORACLE CONNECTION.
      try {
      if (db_conn != null)
      {
        // The client ID reported by getClientID becomes the database's user name, not the
        // argument.
        user = ((oracle.jdbc.OracleConnection) db_conn).getUserName();
        driver = getDriverName(db_conn);
      }
      }
      catch (SQLException sql_ex) {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection constructor url no_user",sql_ex);
         checkForSecurityException(sql_ex);
      }
 
      m_el = null;
      setConnectionID();
   }   
   
   // ---------------------------------------------------------------------
   // AQjmsConnection CONSTRUCTOR WITH URL AND INFO (OCI/THIN).
   // ---------------------------------------------------------------------
   AQjmsConnection(String url, Properties info, int type) throws JMSException {

      if ((type == 10) || (type == 20))
         conn_type = type;
      else
         AQjmsError.throwEx(127);
      
      jdbc_url = url;
      jdbc_info = info;

      try
      {
         // IF USER WANTS AN OCI SESSION AS REQUESTED.
         if (isOci8Url(url))
         {
            // CREATE DATABSE CONNECTION POOL.
            if (info == null)
              info = new Properties();
              
            cpool = createPool(info.getProperty("user"),
                               info.getProperty("password"), url, info);
                               
            if (cpool != null ) {
              // createPool wrote its default limits into this same info object, so the caller's
              // Properties now holds the min, increment and max keys it lacked, and setPoolConfig
              // sees them.
              cpool.setPoolConfig(info);
              created_pool = true;
              user = info.getProperty("user");
              driver = "oci8";
            }
         }
         else 
         {
	    // TBD: USE CONNECTION POOL FOR THIN DRIVER
            db_conn = newDBConnection();
            dbversion =
                        ((OracleConnection) db_conn).getVersionNumber();
            opened_new_conn = true;

            // NO CONNECTION POOL WHEN USING THIN CONNECTION.
            cpool = null;
	 }
      }
      catch (SQLException sql_ex)
      {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection: constructor url",sql_ex);
         checkForSecurityException(sql_ex);
      }
      catch (ClassNotFoundException cl_ex)
      {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection: constructor - ClassNotFound",cl_ex);
         AQjmsError.throwEx(109,cl_ex);
      }
      catch (JMSException je)
      {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection: constructor url/info",je);
         throw je;
      }

      started = false;
      metadata = new AQjmsConnectionMetaData();

      close_in_progress = false;
      
      // GET USER NAME FROM ORACLE CONNECTION.
      try {
      if (db_conn != null)
      {
        user = ((oracle.jdbc.OracleConnection) db_conn).getUserName();
        driver = getDriverName(db_conn);
      }
      }
      catch (SQLException sql_ex) {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection constructor url no_user", sql_ex);
         checkForSecurityException(sql_ex);
      }
 
      m_el = null;
      setConnectionID();
   }   
   
   // ---------------------------------------------------------------------
   // AQjmsConnection CONSTRUCTOR WITH EXPLICIT CONNECTION AND TYPE.
   // ---------------------------------------------------------------------
   AQjmsConnection(Connection db_connection, int type) throws JMSException {

   try {
      // The caller keeps ownership of this connection; closing this object does not close it.
      initForConnection(db_connection, type);
   }
   catch (JMSException je) {
     AQjmsOracleDebug.traceEx(3,"AQjmsConnection: constructor (user jdbc conn) ", je);
     throw je;
   }
   AQjmsOracleDebug.trace(5, "AQjmsConnectionn ctor (user jdbc conn)", 
		"connection: " + db_connection + " type: " + type);

   }

   // ---------------------------------------------------------------------
   // AQjmsConnection CONSTRUCTOR WITH DATASOURCE.
   // ---------------------------------------------------------------------
   AQjmsConnection(DataSource ds, String user, String password, int type) 
   	throws JMSException {

   data_source = ds;
   this.user = user;
   this.password = password;

   Connection conn=null;
   
   try {
      conn=newDBConnection();
      initForConnection(conn, type);
      // initForConnection resets opened_new_conn to false, so this must be set after it; in the
      // other order the connection this constructor opened would never be closed by
      // closeConnectionResources.
      opened_new_conn = true;
   }
   catch (JMSException je) {
     AQjmsOracleDebug.traceEx(3,"AQjmsConnection: constructor (datasource) " + ds, je);
     // The connection opened above is not handed on, so it is closed here.
     if (conn != null)
       try { conn.close(); } catch (SQLException sql_ex) {}
     throw je;
   }
   AQjmsOracleDebug.trace(5, "AQjmsConnectionn ctor (datasource)", 
		"db_connection: " + conn + " type: " + type);

   }

   // ---------------------------------------------------------------------
   // AQjmsConnection CONSTRUCTOR WITH CONNECTION POOL AND TYPE.
   // ---------------------------------------------------------------------
   AQjmsConnection(OracleOCIConnectionPool cpool, int type) throws JMSException {

      Class cl = null;

      if ((type == 10) || (type == 20))
         conn_type = type;
      else
         AQjmsError.throwEx(127);

      try
      {
         // The pool class is looked up by name; a missing class gives error 109, a null pool 111,
         // and an object of another class 112.
         cl = Class.forName("oracle.jdbc.pool.OracleOCIConnectionPool");
      }
      catch (Exception e)
      {
         AQjmsError.throwEx(109);
      }

      if (cpool == null) {
         AQjmsError.throwEx(111);
      }
      else {
         if (cl.isInstance(cpool))
            this.cpool = cpool;
         else
            AQjmsError.throwEx(112);
      }

      // The pool is used as an OracleDataSource to read the user and driver type it was configured
      // with.
      user = ((OracleDataSource)cpool).getUser();

      started = false;
      metadata = new AQjmsConnectionMetaData();
      // A caller-supplied pool is not owned here, so closeConnectionResources leaves it open.
      created_pool = false;

      close_in_progress = false;

      driver = ((OracleDataSource)cpool).getDriverType();

      m_el = null;
      setConnectionID();
   }

   /**
    * Renders each byte as two lowercase hex digits: {0x0A, 0xFF} gives "0aff", so the 16-byte
    * SYS_GUID value becomes a 32-character ID.
    */
   private String BytesToString(byte[] byteArray)
   {
     StringBuffer sb = new StringBuffer();
     
     for (int l = 0; l < byteArray.length; l++) {
       // Masking turns the signed byte into 0..255; without it a byte of -1 would print as
       // "ffffffff".
       int v = byteArray[l] & 0xff;
       // Values 0..15 give one hex digit, so a leading zero keeps every byte two characters wide.
       if(v < 16) {
         sb.append('0');
       }
       sb.append(Integer.toHexString(v));
     }
     return sb.toString();
   }


   // ---------------------------------------------------------------------
   //   void addJmsSession(Session curr_session, Connection conn)
   //
   //   METHOD THAT ADDS A NEWLY CREATED JMS SESSION
   //          TO THIS JMS CONNECTION.
   // ---------------------------------------------------------------------
   synchronized void addJmsSession(Session curr_session, Connection conn)
                                   throws JMSException {
      // Key and value are the same session, so the table works as a set of registered sessions.
      session_list.put(curr_session, curr_session);

      // ---------------------------------------------------------------------
      // AQjmsSession owns the connection reference and must close it
      // ---------------------------------------------------------------------
      if (conn != getDBConnection()) {
         AQjmsOracleDebug.trace(5, "AQjmsSession.addJmsSession", 
			"Session uses dedicated connection");
      
         ((AQjmsSession)curr_session).setHasOwnConnection(true);
      }

   }

   // ---------------------------------------------------------------------
   // Connection assignDBConnectionToSession() throws JMSException
   // 
   // For OCI, use the connection of this JMS connection.
   // For Thin, if there is an active session on the connection, create a
   // new connection for the new session.
   // ---------------------------------------------------------------------
   private Connection assignDBConnectionToSession() throws JMSException
   {
      // The first Thin session shares db_conn, because session_list is still empty until
      // addJmsSession runs after the session is built. Each later Thin session gets a fresh
      // connection. OCI always returns db_conn, which is null when the connection is pool based.
      if ((!session_list.isEmpty()) && 
          (!driver.equalsIgnoreCase("oci8")) &&
	  (!driver.equalsIgnoreCase("oci")))
      { 
	    // No connection pool for Thin connections, so create a
	    // new connection for this session.

            if ((cpool == null) && (!created_pool) && (!opened_new_conn))
              AQjmsError.throwEx(106);

            AQjmsOracleDebug.trace(3, "Thin-multi-session: ",
                        "Creating new db connection");

	    return newDBConnection();
      }
      else 
	   return getDBConnection();
   }

   // ---------------------------------------------------------------------
   //   void checkForSecurityException(SQLException sql_ex)
   //
   //   METHOD TO FIND OUT IF AQjmsException NEEDS TO BE TURNED
   //          INTO AN AN JMS SECURITY EXCEPTION.
   // ---------------------------------------------------------------------
   private void checkForSecurityException(SQLException sql_ex) throws JMSException {
      // These two error codes become JMSSecurityException; every other SQLException becomes
      // AQjmsException. This method never returns normally, so each catch block that calls it ends
      // the constructor or method there.
      if ((sql_ex.getErrorCode() == 1017) || (sql_ex.getErrorCode() == 17079))
         throw new JMSSecurityException(AQjmsError.getMessage(232));
      else
         throw new AQjmsException(sql_ex);
   }

   // ---------------------------------------------------------------------
   // void close()
   //
   //    CLOSE SESSIONS AND SUSPEND ALL ACTIVITY ON THIS CONNECTION.
   // ---------------------------------------------------------------------
   public synchronized void close() throws JMSException
   {

      AQjmsOracleDebug.trace(5, "AQjmsConnectionn.close", 
			"closing connection");

      // IF CLOSE IS ALREADY IN PROGRESS, DO NOTHING.
      if (close_in_progress == true)
         return;
      
      // Set before teardown, under this object's lock, so a second close returns as soon as it gets
      // the lock and isConnectionClosed already reports true while resources are being released.
      close_in_progress = true;
      closeConnectionResources();

      AQjmsOracleDebug.trace(5, "AQjmsConnection.close", 
			"connection closed");
   }

   // ---------------------------------------------------------------------
   // void closeConnectionResources()
   //
   // 1.  CLOSE EXCEPTION LISTENER.
   // 2.  STOP ELISTENER THREAD.
   // 3.  CLOSE TEMPORARY DESTINATIONS CREATED BY THIS CONNECTION.
   // 4.  CLOSE AQjmsSESSIONS ASSOCIATED W/THIS AQjmsConnection.
   // 5.  CLOSE CONNECTION (OR CONNECTION POOL) ONLY IF OPENED.
   // ---------------------------------------------------------------------
   synchronized void closeConnectionResources()
   {
      // (1) CLOSE EXCEPTION LISTENER.
      if (m_el != null)
      {
         m_el.close();
         m_el = null;
      }

      try
      {
         // (2) STOP ELISTENER THREAD.
         try
         {
            if (eventListener != null)
            {
               AQjmsOracleDebug.trace(3, "AQjmsConnection.closeConnectionResources", 
				"calling stop event listener");

               eventListener.stopAQjmsEventListener();
               eventListener = null;
            }
         }
         catch (Exception ex)
         {
            AQjmsOracleDebug.traceEx(3,"AQjmsConnection.closeConnectionResources-ex", ex);
            eventListener = null;
         }
         
         // (3) CLOSE TEMPORARY QUEUES.
         synchronized (s_temps) {
            // GATHER THE SET OF TEMPS THIS CONNECTION CREATED.
            Vector v = new Vector();
            Enumeration de = s_temps.keys();

            while (de.hasMoreElements()) {
               Object d = de.nextElement();
               // Identity match: only temporaries whose owner is this exact connection object are
               // dropped.
               if (s_temps.get(d) == this) {
                  v.addElement(d);
               }
            }

            // REMOVE THE TEMPORARIES THIS CONNECTION CREATED.
            for (int i = 0; i < v.size(); i++) {
               AQjmsDestination d = (AQjmsDestination) v.elementAt(i);

               // The entry is removed before the drop, so a drop that fails below is not retried
               // later by this connection or by findCloseTemp.
               s_temps.remove(d);
                
               // A failing drop is ignored so the remaining temporaries and the sessions are still
               // closed.
               try {
                  // CLOSE THE TEMPORARY QUEUE.
                  closeTemp(d);
               }
               catch (Exception ex) {
               }
            }
         }

         // (4) CLOSE AQjmsSESSIONS ASSOCIATED W/THIS AQjmsConnection.
         Enumeration sessions = session_list.elements();
         while (sessions.hasMoreElements())
         {
            AQjmsSession cur_sess = (AQjmsSession) sessions.nextElement();
            try
            {
              
               cur_sess.close();
            }
            catch (Exception ex)
            {
               AQjmsOracleDebug.traceEx(3,"AQjmsConnection.closeConnectionResources-ex", ex);
            }
         }

         // From here on session_list is null; createQueueSession and createTopicSession are kept
         // out through the isConnectionClosed check.
         session_list = null;

         // (5) CLOSE CONNECTION (OR CONNECTION POOL) ONLY IF OPENED.
         if (opened_new_conn == true && db_conn != null)
            db_conn.close();

         // Only a pool this object created is closed; a pool passed in by the caller stays open.
         if (created_pool == true && cpool != null)
         {
             cpool.close();
             created_pool = false;
             cpool = null;
         }

         AQjmsOracleDebug.trace(5, "AQjmsConnection.closeConnectionResources", 
			"Connection closed");

         db_conn = null;

      }
      catch (SQLException sql_ex)
      {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection.closeConnectionResources-sqlex", sql_ex);
      }
   }

   /**
    * Stops the queue, drops it, then force-drops its queue table, all in one PL/SQL block with
    * auto_commit. It uses db_conn when there is one, or a connection borrowed from the pool.
    */
   synchronized void closeTemp(AQjmsDestination d) throws JMSException
   {
      Connection conn = null;
      OracleCallableStatement stmt = null;
      try {
         conn = db_conn;
         if (cpool != null)
            conn = cpool.getConnection();

         stmt=(OracleCallableStatement)
            conn.prepareCall("BEGIN " +
                             "dbms_aqadm.stop_queue(queue_name => ?); " +
                             "dbms_aqadm.drop_queue(queue_name => ?); " +
                             "dbms_aqadm.drop_queue_table(queue_table => ?, " +
                             "force => true, " +
                             "auto_commit => true); " +
                             "END;");
         stmt.setString(1, d.getCompleteName());
         // Parameters 1 and 2 are both the queue name, for stop_queue and for drop_queue.
         stmt.setString(2, d.getCompleteName());
         stmt.setString(3, d.getCompleteTableName());
         stmt.executeQuery();
      }
      catch (SQLException sql_ex) {
        throw new AQjmsException(sql_ex);
      }
      finally {
        if (stmt != null) {
          try {
            stmt.close();
          } catch (Exception e) {}
        }
        // Only a connection borrowed from the pool is released; db_conn is shared with the
        // sessions and must stay open.
        if (cpool != null) {
          try {
            conn.close();
          } catch (Exception e) {}
        }
      }
   }

   // ---------------------------------------------------------------------
   // static Connection connect(String host, String sid, int port, String driver,
   //                           String username, String passwd)
   //
   //    CONNECT USING host, sid, port.
   // ---------------------------------------------------------------------
   private static Connection connect(String host, String sid, int port,
                                     String driver,
                                     String username, String passwd)
   throws SQLException, ClassNotFoundException, JMSException
   {
      // Registering here lets DriverManager resolve jdbc:oracle URLs without relying on the driver
      // being loaded already.
      DriverManager.registerDriver(new OracleDriver());

      String url;

      // CANONICAL JDBC OCI CONNECTION URL:
      // "jdbc:oracle:oci8:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=<port>)(HOST=<host>))(CONNECT_DATA=(SID=<sid>)))";
      // NO DEFAULTS, I.E. MUST CHECK PARAMETERS FROM CALLER BEFORE CALLING.

      if ((driver.equals("oci8")) || (driver.equals("oci")))
      {
         url = "jdbc:oracle:oci8:";
         url += "@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=" + port;
         // Example: host "db1", port 1521, sid "orcl" gives
         // "jdbc:oracle:oci8:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=1521)(HOST=db1))(CONNECT_DATA=(SID=orcl)))".
         url += ")(HOST=" + host + "))(CONNECT_DATA=(SID=" + sid + ")))";
      }
      else if (driver.equals("thin"))
      {
         // THIN CONNECTION URL: "jdbc:oracle:thin:@<host>:<port>:<sid>"
         url = "jdbc:oracle:thin:";
         // Example: host "db1", port 1521, sid "orcl" gives "jdbc:oracle:thin:@db1:1521:orcl".
         url += "@" + host + ":" + port + ":" + sid;
      }
      else
      {
         AQjmsError.throwEx(135);
         // The compiler cannot tell that throwEx always throws, so this throw keeps url definitely
         // assigned for the getConnection call below.
         throw new AQjmsException("unsupported driver", 0);
      }

      AQjmsOracleDebug.trace(5, "AQjmsConnection.connect", 
		"Connect as : " + username);

      return DriverManager.getConnection(url, username, passwd);
   }

   // ---------------------------------------------------------------------
   // public ConnectionConsumer createConnectionConsumer(Destination destination,
   //                                          String messageSelector,
   //                                          ServerSessionPool sessionPool,
   //                                          int maxMessages)
   //
   //     NOT SUPPORTED BY JMS IMPLEMENTATION.
   // ---------------------------------------------------------------------
   public ConnectionConsumer createConnectionConsumer(Destination destination,
                                                      String messageSelector,
                                                      ServerSessionPool sessionPool,
                                                      int maxMessages)
                                                      throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   // ---------------------------------------------------------------------
   // public ConnectionConsumer createConnectionConsumer(Queue queue,
   //                                          String messageSelector,
   //                                          ServerSessionPool sessionPool,
   //                                          int maxMessages)
   //
   //     NOT SUPPORTED BY JMS IMPLEMENTATION.
   // ---------------------------------------------------------------------
   public ConnectionConsumer createConnectionConsumer(Queue queue,
                                                      String messageSelector,
                                                      ServerSessionPool sessionPool,
                                                      int maxMessages)
                                                      throws JMSException
   {
      AQjmsError.throwEx(102);
      // Needed only so the method compiles; the line above throws, so createConnectionConsumer is
      // never usable.
      return null;
   }

   // ---------------------------------------------------------------------
   // public ConnectionConsumer createConnectionConsumer(Topic topic,
   //                                          String messageSelector,
   //                                          ServerSessionPool sessionPool,
   //                                          int maxMessages)
   //
   //     NOT SUPPORTED BY JMS IMPLEMENTATION.
   // ---------------------------------------------------------------------
   public ConnectionConsumer createConnectionConsumer(Topic topic,
                                                      String messageSelector,
                                                      ServerSessionPool sessionPool,
                                                      int maxMessages)
                                                      throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   // ---------------------------------------------------------------------
   // public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
   //                                          String subscriptionName,
   //                                          String messageSelector,
   //                                          ServerSessionPool sessionPool,
   //                                          int maxMessages)
   //
   //     NOT SUPPORTED BY JMS IMPLEMENTATION.
   // ---------------------------------------------------------------------
   public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
                                                             String subscriptionName,
                                                             String messageSelector,
                                                             ServerSessionPool sessionPool,
                                                             int maxMessages)
                                                             throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   // ---------------------------------------------------------------------
   // AQjmsEventListener createEventListener().
   //
   //    CREATE EVENT LISTENER THAT WILL WAKE AND POLL FOR MESSAGES.
   // ---------------------------------------------------------------------
   synchronized AQjmsEventListener createEventListener() throws JMSException
   {

      AQjmsOracleDebug.trace( 3, "AQjmsSession.startEventListener", "enter");

      // CREATE AN INSTANCE NOW.
      if (eventListener == null)
         eventListener = new AQjmsEventListener("oracle.jms.AQjmsHttpRcv", 1024);
      AQjmsOracleDebug.trace( 3, "AQjmsSession.createEventListener", "start");

      AQjmsOracleDebug.trace( 3, "AQjmsSession.createEventListener", "exit");

      return eventListener;
   }

   // ---------------------------------------------------------------------
   // OracleOCIConnectionPool createPool(String host, String sid, int port,
   //                                    String username, String passwd)
   //
   //    CREATE OCI CONNECTION POOL USING host, sid, port.
   // ---------------------------------------------------------------------
   private static OracleOCIConnectionPool createPool(String host, String sid, int port,
                                                     String username, String passwd)
   throws SQLException, ClassNotFoundException, JMSException
   {
      String url = "jdbc:oracle:oci8:";
      url += "@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=" + port;
      url += ")(HOST=" + host + "))(CONNECT_DATA=(SID=" + sid + ")))";
      AQjmsOracleDebug.trace( 5, "AQjmsConnection.createPool",
		"Connect as : " + username);
      return createPool(username, passwd, url, null);
   }

   /**
    * Fills only the pool limits the caller left out: min 1, increment 1, max 50. A caller passing
    * {CONNPOOL_MAX_LIMIT=10} gets a pool of 1 to 10 growing by 1. A non-null prop is changed in
    * place.
    */
   private static OracleOCIConnectionPool createPool(String username, String password, String url, Properties prop)
   throws SQLException, ClassNotFoundException, JMSException {
      if (prop == null)
        prop = new Properties();
        
      if (!prop.containsKey(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT))
        prop.put(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT, Integer.toString(1));
      
      if (!prop.containsKey(OracleOCIConnectionPool.CONNPOOL_INCREMENT))
        prop.put(OracleOCIConnectionPool.CONNPOOL_INCREMENT, Integer.toString(1));
        
      if (!prop.containsKey(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT))
        prop.put(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT, Integer.toString(50));
      
        
      AQjmsOracleDebug.trace( 5, "AQjmsConnection.createPool",
		"Connect as : " + username + " with url " + url);

      return new OracleOCIConnectionPool(username, password, url, prop);
   }


   // ---------------------------------------------------------------------
   // public QueueSession createQueueSession(boolean transacted, int ack_mode)
   //
   //    CREATE JMS SESSION.
   // ---------------------------------------------------------------------
   public QueueSession createQueueSession(boolean transacted, int ack_mode) throws JMSException
   {
      // IF NO CONNECTION THEN THIS AQjmsConnection WAS CLOSED.
      if (isConnectionClosed()) {
         AQjmsError.throwIllegalStateEx(114, null);
      }

      Connection conn = assignDBConnectionToSession();
      QueueSession aq_sess = new AQjmsSession(this, ack_mode,
                                              transacted, 10, conn);
      addJmsSession(aq_sess, conn);

      AQjmsOracleDebug.trace(5, "AQjmsConnection:createQueueSession",
			"Created session");

      return aq_sess;
   }

   // ---------------------------------------------------------------------
   // public Session createSession(boolean transacted, int ack_mode)
   //
   //    CREATE JMS SESSION OF THIS CONNECTION'S TYPE.
   // ---------------------------------------------------------------------
   public Session createSession(boolean transacted, int ack_mode) throws JMSException
   {
      if (conn_type == 20)
         return createTopicSession(transacted, ack_mode);
      else
         return createQueueSession(transacted, ack_mode);
   }

   // ---------------------------------------------------------------------
   // public TopicSession createTopicSession(boolean transacted, int ack_mode)
   //
   //    CREATE JMS SESSION.
   // ---------------------------------------------------------------------
   public TopicSession createTopicSession(boolean transacted, int ack_mode)
                                          throws JMSException
   {
      // IF NO CONNECTION THEN THIS AQjmsConnection WAS CLOSED.
      if (isConnectionClosed()) {
         AQjmsError.throwIllegalStateEx(114, null);
      }

      Connection conn = assignDBConnectionToSession();
      TopicSession aq_sess = new AQjmsSession(this, ack_mode,
                                              transacted, 20, conn);
      addJmsSession(aq_sess, conn);

      AQjmsOracleDebug.trace(5, "AQjmsConnection:createTopicSession", 
			"Created session");

      return aq_sess;

   }

   // ---------------------------------------------------------------------
   // void eventListenerToPoll()
   //
   // CALL EVENT LISTENER TO POLL FOR MESSAGES.
   // ---------------------------------------------------------------------
   void eventListenerToPoll() throws JMSException
   {
      if (eventListener != null)
         eventListener.pollMessages();
   }

   /**
    * CLOSES THIS CONNECTION IF IT IS STILL OPEN WHEN THE OBJECT
    * IS FINALIZED.
    **/
   protected void finalize()
   {

      try
      {
         // A connection dropped without close() still releases its temporaries, sessions and owned
         // resources; any error is ignored.
         if (!isConnectionClosed())
            close();
      }
      catch(Exception e){}

      AQjmsOracleDebug.println("AQjmsConnection.finalize");
   }

   /**
    * Removes the mapping before dropping, under the owner's lock and then the s_temps lock, the
    * order closeConnectionResources takes them in. The owner's closeTemp then runs while both are
    * still held.
    */
   static void findCloseTemp(AQjmsDestination d) throws JMSException
   {
      AQjmsConnection owner = getJmsConnection(d);
      if (owner == null)
        return;
      synchronized (owner) {
        synchronized (s_temps) {
          if (s_temps.get(d) == owner) {
            s_temps.remove(d);
            owner.closeTemp(d);
          }
        }
      }
   }

   // ---------------------------------------------------------------------
   // public String getClientID() throws JMSException
   // ---------------------------------------------------------------------
   public String getClientID() throws JMSException
   {
      // IF NO CONNECTION THEN THIS AQjmsConnection WAS CLOSED.
      if (isConnectionClosed())
         AQjmsError.throwIllegalStateEx(114, null);

      // The client ID is always the user name; setClientID is refused with error 102.
      return user;
   }

   /**
    * RETURN CONNECTION ID THAT IS AN GUID FROM ORACLE THAT IS
    * CREATED WHEN THIS JMS CONNECTION IS CONSTRUCTED.
    **/
   String getConnectionID()
   {
     return connection_id;
   }

   // ---------------------------------------------------------------------
   // Session getCurrentJmsSession()
   //
   //    RETURN A SESSION OF THIS CONNECTION, OR NULL IF THERE IS NONE.
   // ---------------------------------------------------------------------
   public synchronized Session getCurrentJmsSession()
   {
      // After close session_list is null, and there is no session.
      if (session_list == null)
         return null;
      // Hashtable key order is unspecified, so any registered session may be returned, not the
      // newest.
      Enumeration e = session_list.keys();
      if (e.hasMoreElements())
      {
         return (AQjmsSession) e.nextElement();
      }
      else
         return null;
   }

   // ---------------------------------------------------------------------
   // Connection getDBConnection().
   //
   //    GET CONNECTION USED BY THIS JMSCONNECTION (I.E. USED BY
   //    JMSSESSIONS AND JMSMESSAGE-IN'S CREATED FROM THIS CONNECTION).
   // ---------------------------------------------------------------------
   Connection getDBConnection()
   {
      return db_conn;
   }

   /**
    * GET DRIVER TYPE, I.E. THE DRIVER TYPE THAT WAS USED TO CREATE THIS
    * CONNECTION'S JDBC CONNECTION, I.E. EITHER OCI{8,} OR THIN.
    **/
   String getDriver()
   {
      return driver;
   }

   private String getDriverName(Connection c) throws SQLException {
     if (c instanceof oracle.jdbc.driver.OracleConnection) {
       return ((oracle.jdbc.driver.OracleConnection)c).getProtocolType();
     }
     else if (c instanceof OracleConnection) {
       // TAKE THE PROTOCOL FROM THE CONNECTION URL
       String url = ((OracleConnection)c).getURL();
       if (url != null && url.startsWith("jdbc:oracle:")) {
         String rest = url.substring("jdbc:oracle:".length());
         return rest.substring(0,rest.indexOf(':'));
       }
     }
     return null;
   }

   // ---------------------------------------------------------------------
   // AQjmsEventListener().
   //
   //    GET EVENT LISTENER THAT WILL WAKE AND POLL FOR MESSAGES.
   // ---------------------------------------------------------------------
   AQjmsEventListener getEventListener() { return eventListener; }

   // ---------------------------------------------------------------------
   //   ExceptionListener getExceptionListener()
   //      throws JMSException
   //
   //   GET EXCEPTION LISTENER FOR THIS CONNECTION
   // ---------------------------------------------------------------------
   public ExceptionListener getExceptionListener()
      throws JMSException
   {
      if (isConnectionClosed()) {
         AQjmsError.throwIllegalStateEx(114, null);
      }

      if (m_el != null)
         return m_el.getExceptionListener();
      else
         return null;

   }


   // ---------------------------------------------------------------------
   // AQjmsConnection getJmsConnection(AQjmsDestination d)
   // ---------------------------------------------------------------------
   static AQjmsConnection getJmsConnection(AQjmsDestination d)
   {
      AQjmsConnection ret = null;

      synchronized (s_temps) {
         if (s_temps.containsKey(d)) {
            ret = (AQjmsConnection) s_temps.get(d);
         }
      }

      return ret;
   }

   // ---------------------------------------------------------------------
   // public ConnectionMetaData getMetaData() throws JMSException
   // ---------------------------------------------------------------------
   public ConnectionMetaData getMetaData() throws JMSException
   {
      // IF NO CONNECTION THEN THIS AQjmsConnection WAS CLOSED.
      if (isConnectionClosed())
         AQjmsError.throwIllegalStateEx(114, null);

      return metadata;
   }

   // ---------------------------------------------------------------------
   // OracleOCIConnectionPool getOCIConnectionPool()
   //
   // Gets the OracleOCIConnectionPool object for this AQjmsConnection
   //          throws JMSException
   // ---------------------------------------------------------------------
   public OracleOCIConnectionPool getOCIConnectionPool()
      throws JMSException
   {
      return cpool;
   }

   // ---------------------------------------------------------------------
   // long getPingPeriod()
   //
   //    METHOD THAT GETS THE PING PERIOD FOR THIS JMS CONNECTION.
   // ---------------------------------------------------------------------
   long getPingPeriod()
   {
      // 120000 is returned as the default when no exception listener exists.
      if (m_el != null)
         return m_el.getPingPeriod();
      else
         return 120000L;
   }

   /**
    * Pre-increment, so the first call returns 1; synchronized so two callers on one connection
    * never get the same number.
    */
   synchronized int getTempCount()
   {
      return ++m_tempCount;
   }

   private void initForConnection(Connection db_connection, int type)
      throws JMSException
   {
      Class cl = null;

      if ((type == 10) || (type == 20))
         conn_type = type;
      else
         AQjmsError.throwEx(127);

      try
      {
         cl = Class.forName("oracle.jdbc.internal.OracleConnection");
      }
      catch (Exception e)
      {
         AQjmsError.throwEx(109);
      }

      try {
         if (db_connection == null) {
            AQjmsError.throwEx(111);
         }
         else {
            // Only connections that are instances of the internal OracleConnection class are
            // accepted; any other JDBC connection gives error 112.
            if (cl.isInstance(db_connection))
               db_conn = db_connection;
            else
               AQjmsError.throwEx(112);
         }

         // Non-XA connections are switched to manual commit; XA connections keep their current
         // auto-commit setting.
         if (!((oracle.jdbc.OracleConnection)db_conn).getUsingXAFlag()) {
           // If not a distributed transaction, set AutoCommit = false always
           db_conn.setAutoCommit(false);
         }

         dbversion = ((OracleConnection) db_conn).getVersionNumber();
         user = ((oracle.jdbc.OracleConnection)db_conn).getUserName();
         driver = getDriverName(db_conn);
         cpool = null;
      }
      catch (SQLException sql_ex) {
         AQjmsOracleDebug.traceEx(3,"AQjmsConnection: constructor db_conn",sql_ex);
         checkForSecurityException(sql_ex);
      }

      started = false;
      metadata = new AQjmsConnectionMetaData();
      // Caller-supplied connections are never closed here; the data source constructor sets this
      // back to true afterwards because it opened the connection itself.
      opened_new_conn = false;
      close_in_progress = false;
      m_el = null;
      setConnectionID();
   }



   // ---------------------------------------------------------------------
   // boolean isConnectionClosed().
   //
   //    RETURN WHETHER CONNECTION IS ALREADY CLOSED.
   // ---------------------------------------------------------------------
   boolean isConnectionClosed()
   {
      boolean closed = false;
      // Once close has begun, everything that checks this method throws error 114 or reports the
      // connection as stopped.
      if (close_in_progress)
         return true;

      if (db_conn != null) {
      	 try {
           if (!db_conn.isClosed())
              closed = false;
           else
              closed = true;
          }
      	  catch (Exception e) {
            closed = true;
      	  }
      }
      else {
         // A pool-based connection counts as open while the pool reference or flag is set; the
         // pool's own state is not checked.
         if ((created_pool) || (cpool != null)) {
            return false;
         }
         else {
           closed = true;
         }
      }
      return closed;
   }

   // ---------------------------------------------------------------------
   // boolean isConnectionStarted().
   //
   //    RETURN WHETHER CONNECTION IS ALREADY STARTED.
   // ---------------------------------------------------------------------
   boolean isConnectionStarted() throws JMSException{

      if (isConnectionClosed() ||
         (started != true))
          return false;
      else
          return true;
   }

   /**
    * Case-insensitive, so both "jdbc:oracle:oci8:@..." and "jdbc:oracle:oci:@..." select the OCI
    * pool path.
    */
   boolean isOci8Url(String url) throws JMSException {
     if (url != null)
       return (url.toLowerCase().startsWith("jdbc:oracle:oci"));
     else 
       return false;
   }

   // ---------------------------------------------------------------------
   //   Connection newDBConnection()
   //
   //   GET A NEW DATABASE CONNECTION (It is transactional).      
   // ---------------------------------------------------------------------
   private Connection newDBConnection() throws JMSException
   {
     Connection conn=null;
     try {
        // Source priority: data source first, then JDBC URL, then host/sid/port.
        if (data_source != null) {
	  AQjmsOracleDebug.trace( 5, "newDBConnection", 
		"Creating from datasource");

          // The no-argument form is used only when both user and password are null; if either is
          // set, both are passed.
          if ((user == null) && (password == null))
       	    conn=data_source.getConnection();
          else
       	    conn=data_source.getConnection(user, password);
        }
        else if (jdbc_url != null) {
	  AQjmsOracleDebug.trace( 5, "newDBConnection", 
		"Creating using url=>" + jdbc_url);

          DriverManager.registerDriver(new OracleDriver());
          if (jdbc_info != null)
            conn = DriverManager.getConnection(jdbc_url, jdbc_info);
          else
            conn = DriverManager.getConnection(jdbc_url);
        } 
        else {
	  AQjmsOracleDebug.trace( 5, "newDBConnection", 
		"Creating from host:" + hostname + " sid: " + oracle_sid
		+ " port:" + portno + " driver: " + driver);

          conn = connect(hostname, oracle_sid, portno, driver, user, password);
        }
        // Every connection opened here has auto-commit off, so work done on it is committed only
        // by an explicit commit.
        conn.setAutoCommit(false);
       }
       catch (SQLException se) {
         checkForSecurityException(se);
       }
       catch (ClassNotFoundException cl_ex) {
         AQjmsError.throwEx(109 ,cl_ex);
       }

       return (conn);
    }

   // ---------------------------------------------------------------------
   void registerTemp(AQjmsDestination d) throws JMSException
   {
     // The destination is marked temporary before it becomes visible to other threads through
     // s_temps.
     d.makeTemp();

     synchronized (s_temps) {
       // Records this connection as owner so closeConnectionResources drops the destination when
       // this connection closes; a second put for an equal destination replaces the owner.
       s_temps.put(d, this);
     }
   }

   // ---------------------------------------------------------------------
   synchronized void removeJmsSession(Session curr_session) throws JMSException
   {
     // A session that closes while this connection closes finds session_list already null.
     if (session_list != null)
       session_list.remove(curr_session);
   }

   // ---------------------------------------------------------------------
   // public void setClientID(String clientID) throws JMSException
   //
   //    NOT SUPPORTED BY JMS IMPLEMENTATION.
   // ---------------------------------------------------------------------
   public void setClientID(String clientID) throws JMSException
   {
      AQjmsError.throwIllegalStateEx(102, "setClientID");
   }
   
   // ---------------------------------------------------------------------
   // private void setConnectionID()
   //
   //    METHOD TO USE ORACLE SYS_GUID FEATURE TO CREATE A UNIQUE
   //    ID THAT CAN BE USED TO GROUP SESSION OBJECTS.
   // ---------------------------------------------------------------------
   private void setConnectionID() throws JMSException {
     Statement connIDSt = null;
     ResultSet rs = null;
     // Only a connection borrowed from the pool is closed afterwards; db_conn is left open.
     boolean created_by_me = false;
     Connection con = null;

     try {
       if (db_conn != null)
	 con = db_conn;
       else if (cpool != null) {
         con = cpool.getConnection();
         created_by_me = true;
       }
       else {
	 AQjmsError.throwEx(122, "No database connection within jms connection");
       }

       connIDSt = con.createStatement();
       rs = connIDSt.executeQuery("select SYS_GUID() from dual");
       // The query always returns one row from dual, so the result is read without checking.
       rs.next();

       connection_id=BytesToString(rs.getBytes(1));
     }
     catch (SQLException sql_ex) {
       AQjmsError.throwEx(122, sql_ex);
     }
     finally {
       try {
         if (rs != null) 
           rs.close();
       } catch (SQLException e) {}

       try {
         if (connIDSt != null) 
       	   connIDSt.close();
       } catch (SQLException e) {}
       
       try {
         if (created_by_me)
           if (con != null) 
             con.close(); 
       } catch (SQLException e) {}
    }
  }

   // ---------------------------------------------------------------------
   // public void setExceptionListener(ExceptionListener listener)
   //
   //    SET THE JMS EXCEPTION LISTENER REGISTERED WITH THIS CONNECTION.
   // ---------------------------------------------------------------------
   public void setExceptionListener(ExceptionListener listener) throws JMSException
   {

      // IF NO CONNECTION THEN THIS AQjmsConnection WAS CLOSED.
      if (isConnectionClosed()) {
         AQjmsError.throwIllegalStateEx(114, null);
      }

      // IF ALREADY CREATED, JUST REPLACE THE USER LISTENER.
      if (m_el != null)
      {
         m_el.setExceptionListener(listener);
      }
      else
      {
         // OTHERWISE CREATE IT AND
         // START EXCEPTION LISTENER IF CONNECTION STARTED.

         if ((created_pool == true) || (cpool != null)) {
           m_el = new AQjmsExceptionListener(cpool);
         }
         else {
           m_el = new AQjmsExceptionListener(db_conn);
         }

         // A listener made before start() stays suspended until start() resumes it.
         if (started)
           m_el.resumeExceptionListener();

         // SET USER DEFINED EXCEPTION LISTENER AFTER RESUME WAS CALLED.
         m_el.setExceptionListener(listener);
      }

   }

   // ---------------------------------------------------------------------
   // void setPingPeriod(long period)
   //
   //    METHOD THAT SETS THE PING PERIOD FOR THIS JMS CONNECTION.
   // ---------------------------------------------------------------------
   void setPingPeriod(long period) throws JMSException
   {
      if (m_el != null)
         m_el.setPingPeriod(period);
      else
         AQjmsError.throwEx(107, "Session with NO Exception Listener");
   }

   // ---------------------------------------------------------------------
   // public void start()
   //          throws JMSException
   //
   //   Start connection.
   // ---------------------------------------------------------------------
   public synchronized void start()
      throws JMSException
   {
      // IF NO CONNECTION THEN THIS AQjmsConnection WAS CLOSED.
      if (isConnectionClosed()) {
         AQjmsError.throwIllegalStateEx(114, null);
      }

      // IF ALREADY STARTED THEN JUST RETURN.
      if (started)
         return;

      // The event listener is started before the exception listener resumes; stop() stops both
      // again.
      if (eventListener != null)
          eventListener.startAQjmsEventListener();
      if (m_el != null)
          m_el.resumeExceptionListener();
      started = true;
   }

   // ---------------------------------------------------------------------
   // public void stop()
   //          throws JMSException
   //
   //   Stop connection.
   // ---------------------------------------------------------------------
   public synchronized void stop()
      throws JMSException
   {
      // IF NO CONNECTION THEN THIS AQjmsConnection WAS CLOSED.
      if (isConnectionClosed()) {
         AQjmsError.throwIllegalStateEx(114, null);
      }

      // IF ALREADY STOPPED THEN JUST RETURN.
      if (!started)
         return;

      if (eventListener != null)
         eventListener.stopAQjmsEventListener();

      if (m_el != null)
          m_el.suspendExceptionListener();

      started = false;
   }
}
