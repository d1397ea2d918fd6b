/*
 * STAND-IN for the database server's queue administration package DBMS_AQADM: the six procedures
 * this project calls, as H2 procedures that the stand-in driver installs in each database it opens.
 * Queue tables and queues (started or stopped) are rows of two tables in schema DBMS_AQADM; each
 * procedure commits, as DDL does on the server.
 */
package dbms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class DBMS_AQADM
{
   private static final String[] PROCEDURES = { "create_queue_table", "create_queue", "start_queue",
                                                "stop_queue", "drop_queue", "drop_queue_table" };

   // ---------------------------------------------------------------------
   // void install(Connection conn)
   //
   //    CREATE THE SCHEMA, ITS TABLES AND PROCEDURES WHERE THEY ARE MISSING.
   // ---------------------------------------------------------------------
   public static synchronized void install(Connection conn) throws SQLException
   {
      try (Statement st = conn.createStatement())
      {
         st.execute("CREATE SCHEMA IF NOT EXISTS DBMS_AQADM");
         st.execute("CREATE TABLE IF NOT EXISTS DBMS_AQADM.QUEUE_TABLES(" +
                    "NAME VARCHAR PRIMARY KEY, MULTIPLE_CONSUMERS BOOLEAN NOT NULL)");
         st.execute("CREATE TABLE IF NOT EXISTS DBMS_AQADM.QUEUES(NAME VARCHAR PRIMARY KEY, " +
                    "QUEUE_TABLE VARCHAR NOT NULL REFERENCES DBMS_AQADM.QUEUE_TABLES(NAME), " +
                    "STARTED BOOLEAN NOT NULL)");
         for (String p : PROCEDURES)
            st.execute("CREATE ALIAS IF NOT EXISTS DBMS_AQADM." + p + " FOR 'dbms.DBMS_AQADM." + p + "'");
      }
   }

   /**
    * Takes no payload type, unlike the server's create_queue_table, where queue_payload_type is
    * required; a call that passes one fails here on the argument count.
    */
   public static void create_queue_table(Connection conn, String queue_table, boolean multiple_consumers)
      throws SQLException
   {
      update(conn, "INSERT INTO DBMS_AQADM.QUEUE_TABLES VALUES(?, ?)", queue_table, multiple_consumers);
   }

   // An unknown queue table fails on the reference.
   public static void create_queue(Connection conn, String queue_name, String queue_table)
      throws SQLException
   {
      update(conn, "INSERT INTO DBMS_AQADM.QUEUES VALUES(?, ?, FALSE)", queue_name, queue_table);
   }

   public static void start_queue(Connection conn, String queue_name) throws SQLException
   {
      if (update(conn, "UPDATE DBMS_AQADM.QUEUES SET STARTED = TRUE WHERE NAME = ?", queue_name) == 0)
         throw new SQLException("Queue " + queue_name + " does not exist");
   }

   public static void stop_queue(Connection conn, String queue_name) throws SQLException
   {
      if (update(conn, "UPDATE DBMS_AQADM.QUEUES SET STARTED = FALSE WHERE NAME = ?", queue_name) == 0)
         throw new SQLException("Queue " + queue_name + " does not exist");
   }

   public static void drop_queue(Connection conn, String queue_name) throws SQLException
   {
      if (update(conn, "DELETE FROM DBMS_AQADM.QUEUES WHERE NAME = ? AND NOT STARTED", queue_name) == 0)
         throw new SQLException("Queue " + queue_name + " does not exist or is not stopped");
   }

   // With force the table's queues go too; without, a table with queues fails on the reference.
   // Every procedure commits, so auto_commit changes nothing here.
   public static void drop_queue_table(Connection conn, String queue_table, boolean force,
                                       boolean auto_commit) throws SQLException
   {
      if (force)
         update(conn, "DELETE FROM DBMS_AQADM.QUEUES WHERE QUEUE_TABLE = ?", queue_table);
      if (update(conn, "DELETE FROM DBMS_AQADM.QUEUE_TABLES WHERE NAME = ?", queue_table) == 0)
         throw new SQLException("Queue table " + queue_table + " does not exist");
   }

   private static int update(Connection conn, String sql, Object... values) throws SQLException
   {
      try (PreparedStatement ps = conn.prepareStatement(sql))
      {
         for (int i = 0; i < values.length; i++)
            ps.setObject(i + 1, values[i]);
         int count = ps.executeUpdate();
         conn.commit();
         return count;
      }
   }
}
