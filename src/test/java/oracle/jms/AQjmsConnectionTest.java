/*
 * Runs AQjmsConnection against a database through the JDBC driver and checks both results and
 * error codes: the six ways to open a connection, session ownership of JDBC connections, start and
 * stop, the pinging exception listener, temporaries, and close. fails runs a call and asserts the
 * JMS error code it throws; count opens a separate connection to count rows in the DBMS_AQADM
 * views, so results are checked from outside the connection under test. Ping tests set a 20 ms
 * period and wait on a latch, so a failure is heard within seconds rather than after the
 * two-minute default.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TopicSession;

import oracle.jdbc.driver.OracleDriver;
import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.pool.OracleOCIConnectionPool;

import org.junit.Test;

/**
 * What AQjmsConnection does on the stand-in database (stubs/), then its error paths.
 */
public class AQjmsConnectionTest
{
   /**
    * The OCI URL below reaches the same host, port and SID in descriptor form, so both drivers see
    * one database.
    */
   static final String THIN = "jdbc:oracle:thin:@db1:1521:orcl";
   static final String OCI =
      "jdbc:oracle:oci8:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=1521)(HOST=db1))(CONNECT_DATA=(SID=orcl)))";

   /**
    * Like Runnable but allowed to throw, so lambdas can call constructors and methods that throw
    * checked exceptions.
    */
   interface Call
   {
      void run() throws Exception;
   }

   // The call fails with a JMSException of this error code.
   static JMSException fails(int code, Call call) throws Exception
   {
      try
      {
         // Any other exception type passes straight through and fails the test.
         call.run();
      }
      catch (JMSException e)
      {
         // A JMSException with the wrong code fails here; codes are compared as decimal strings.
         assertEquals(Integer.toString(code), e.getErrorCode());
         // Returned so that callers can also check the exception's class.
         return e;
      }
      throw new AssertionError("no error " + code);
   }

   static void poolClosed(OracleOCIConnectionPool cpool)
   {
      try
      {
         // A closed pool must refuse to hand out a connection; the check passes only on
         // SQLException.
         cpool.getConnection();
         fail("pool still open");
      }
      catch (SQLException expected)
      {
      }
   }

   static Properties login()
   {
      Properties info = new Properties();
      info.setProperty("user", "scott");
      info.setProperty("password", "tiger");
      return info;
   }

   static OracleOCIConnectionPool pool(int max) throws SQLException
   {
      Properties limits = new Properties();
      limits.setProperty(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT, Integer.toString(max));
      return new OracleOCIConnectionPool("scott", "tiger", OCI, limits);
   }

   // How many started queues, or queue tables, have this name.
   static int count(String sql, String name) throws SQLException
   {
      // A separate thin connection for each count, so state is read as any other client sees it.
      try (Connection db = new OracleDriver().connect(THIN, login());
           PreparedStatement ps = db.prepareStatement(sql))
      {
         ps.setString(1, name);
         ResultSet rs = ps.executeQuery();
         // count(*) always yields one row, so the result of next() is not checked.
         rs.next();
         return rs.getInt(1);
      }
   }

   static int startedQueues(String name) throws SQLException
   {
      // Counts only started queues, so a dropped or stopped queue gives 0.
      return count("select count(*) from DBMS_AQADM.QUEUES where NAME = ? and STARTED", name);
   }

   static int queueTables(String name) throws SQLException
   {
      return count("select count(*) from DBMS_AQADM.QUEUE_TABLES where NAME = ?", name);
   }

   // ---------------------------------------------------------------------
   // OPENING A CONNECTION, IN ITS SIX WAYS.
   // ---------------------------------------------------------------------
   @Test
   public void opensFromHostSidAndPort() throws Exception
   {
      // Driver "thin" opens one JDBC connection and no pool.
      AQjmsConnection thin = new AQjmsConnection("db1", "orcl", 1521, "scott", "tiger", "thin", 10);
      assertNotNull(thin.getDBConnection());
      assertNull(thin.getOCIConnectionPool());
      assertEquals("thin", thin.getDriver());
      thin.close();

      // Driver "oci" opens a pool instead of a connection and reports itself as "oci8"; closing
      // the connection closes that pool.
      AQjmsConnection oci = new AQjmsConnection("db1", "orcl", 1521, "scott", "tiger", "oci", 20);
      OracleOCIConnectionPool cpool = oci.getOCIConnectionPool();
      assertNull(oci.getDBConnection());
      assertEquals("oci8", oci.getDriver());
      oci.close();
      poolClosed(cpool);

      // Type 30 is neither queue (10) nor topic (20) and fails with 127; an unknown driver name
      // fails with 135.
      fails(127, () -> new AQjmsConnection("db1", "orcl", 1521, "scott", "tiger", "thin", 30));
      fails(135, () -> new AQjmsConnection("db1", "orcl", 1521, "scott", "tiger", "odbc", 10));
   }

   @Test
   public void opensFromUrlUserAndPassword() throws Exception
   {
      AQjmsConnection thin = new AQjmsConnection(THIN, "scott", "tiger", 10);
      assertNotNull(thin.getDBConnection());
      // The client ID is the user name, upper-cased.
      assertEquals("SCOTT", thin.getClientID());
      thin.close();

      // An OCI URL alone selects the pool path.
      AQjmsConnection oci = new AQjmsConnection(OCI, "scott", "tiger", 10);
      assertNotNull(oci.getOCIConnectionPool());
      assertEquals("oci8", oci.getDriver());
      oci.close();
   }

   @Test
   public void opensFromUrlAndProperties() throws Exception
   {
      AQjmsConnection thin = new AQjmsConnection(THIN, login(), 10);
      assertNotNull(thin.getDBConnection());
      thin.close();

      Properties info = login();
      // The constructor writes pool limits into the caller's Properties: minimum and increment 1,
      // with a given maximum kept.
      info.setProperty(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT, "10");
      AQjmsConnection oci = new AQjmsConnection(OCI, info, 10);
      assertNotNull(oci.getOCIConnectionPool());
      assertEquals("1", info.getProperty(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT));
      assertEquals("1", info.getProperty(OracleOCIConnectionPool.CONNPOOL_INCREMENT));
      assertEquals("10", info.getProperty(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT));
      oci.close();

      Properties defaults = login();
      new AQjmsConnection(OCI, defaults, 10).close();
      // Without a maximum, the constructor stores 50 in the caller's Properties.
      assertEquals("50", defaults.getProperty(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT));
   }

   @Test
   public void wrapsTheCallersJdbcConnection() throws Exception
   {
      Connection db = new OracleDriver().connect(THIN, login());
      AQjmsConnection c = new AQjmsConnection(db, 10);
      // Wrapping turns off auto-commit on the caller's connection.
      assertFalse(db.getAutoCommit());
      c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      // A caller's connection serves only one open session; a second one gives 106.
      fails(106, () -> c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE));
      c.close();
      // Closing the JMS connection leaves the caller's JDBC connection open, for the caller to
      // close.
      assertFalse(db.isClosed());
      db.close();

      fails(111, () -> new AQjmsConnection((Connection) null, 10));
      try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:plain"))
      {
         // A JDBC connection from another driver, here an in-memory H2 database, is refused with
         // 112.
         fails(112, () -> new AQjmsConnection(h2, 10));
      }
   }

   @Test
   public void opensFromDataSourceAndClosesWhatItOpened() throws Exception
   {
      OracleDataSource ds = new OracleDataSource();
      ds.setURL(THIN);
      ds.setUser("scott");
      ds.setPassword("tiger");
      // With null user and password this still connects, using the login set on the data source;
      // close then closes the JDBC connection it opened.
      AQjmsConnection c = new AQjmsConnection(ds, null, null, 20);
      Connection db = c.getDBConnection();
      c.close();
      assertTrue(db.isClosed());
   }

   @Test
   public void wrapsTheCallersPoolAndLeavesItOpen() throws Exception
   {
      OracleOCIConnectionPool cpool = pool(2);
      AQjmsConnection c = new AQjmsConnection(cpool, 20);
      // The client ID here is the pool's user name exactly as given, not upper-cased as with a URL
      // login.
      assertEquals("scott", c.getClientID());
      assertEquals("oci8", c.getDriver());
      c.close();
      // A connection borrowed after close shows that the caller's pool is still open.
      cpool.getConnection().close();
      cpool.close();

      fails(111, () -> new AQjmsConnection((OracleOCIConnectionPool) null, 10));
   }

   @Test
   public void wrongPasswordIsASecurityException() throws Exception
   {
      // The right password on the same URL works first, so the failure below comes from the
      // password alone.
      new AQjmsConnection(THIN, "scott", "tiger", 10).close();
      try
      {
         // A login failure must be a JMSSecurityException, not a plain JMSException.
         new AQjmsConnection(THIN, "scott", "wrong", 10);
         fail();
      }
      catch (JMSSecurityException expected)
      {
      }
   }

   @Test
   public void eachConnectionGetsItsOwnGuid() throws Exception
   {
      AQjmsConnection a = new AQjmsConnection(THIN, "scott", "tiger", 10);
      AQjmsConnection b = new AQjmsConnection(OCI, "scott", "tiger", 10);
      // Thirty-two lowercase hex digits, whichever driver opened the connection.
      assertTrue(a.getConnectionID().matches("[0-9a-f]{32}"));
      assertTrue(b.getConnectionID().matches("[0-9a-f]{32}"));
      assertNotEquals(a.getConnectionID(), b.getConnectionID());
      a.close();
      b.close();
   }

   // ---------------------------------------------------------------------
   // SESSIONS.
   // ---------------------------------------------------------------------
   @Test
   public void thinSessionsShareThenOpenTheirOwnConnection() throws Exception
   {
      AQjmsConnection c = new AQjmsConnection(THIN, "scott", "tiger", 20);
      // The first session shares the connection's own JDBC connection.
      AQjmsSession first = (AQjmsSession) c.createQueueSession(true, Session.SESSION_TRANSACTED);
      // The second session opens its own; on a type-20 connection, createSession gives a topic
      // session.
      AQjmsSession second = (AQjmsSession) c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
      assertTrue(second instanceof TopicSession);
      assertSame(c.getDBConnection(), first.db_conn);
      assertNotSame(c.getDBConnection(), second.db_conn);
      assertEquals(Session.CLIENT_ACKNOWLEDGE, second.getAcknowledgeMode());

      // Closing the second closes its own JDBC connection; closing the first leaves the shared one
      // open and clears the current session.
      second.close();
      assertTrue(second.db_conn.isClosed());
      first.close();
      assertFalse(c.getDBConnection().isClosed());
      assertNull(c.getCurrentJmsSession());
      c.close();
   }

   @Test
   public void poolSessionsBorrowAndGiveBack() throws Exception
   {
      Properties info = login();
      // A pool of one connection: the second session can borrow it only if closing the first gave
      // it back.
      info.setProperty(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT, "1");
      AQjmsConnection c = new AQjmsConnection(OCI, info, 10);
      Session first = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      assertNotNull(((AQjmsSession) first).db_conn);
      first.close();
      Session second = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      assertFalse(((AQjmsSession) second).db_conn.isClosed());
      c.close();
   }

   // ---------------------------------------------------------------------
   // START, STOP AND THE EXCEPTION LISTENER.
   // ---------------------------------------------------------------------
   @Test
   public void startAndStopSwitchTheEventListener() throws Exception
   {
      AQjmsConnection c = new AQjmsConnection(THIN, "scott", "tiger", 10);
      AQjmsEventListener events = c.createEventListener();
      // Start and stop are each called twice, so a repeated call must leave the state as one call
      // would.
      c.start();
      c.start();
      assertTrue(events.started);
      c.stop();
      c.stop();
      assertFalse(events.started);
      c.close();
   }

   static class Heard implements ExceptionListener
   {
      /**
       * Counts down once, so within() turns true on the first exception and stays true.
       */
      CountDownLatch latch = new CountDownLatch(1);
      JMSException heard;

      public void onException(JMSException e)
      {
         // Written on the ping thread before countDown, so a reader after a successful await sees
         // it.
         heard = e;
         latch.countDown();
      }

      boolean within(long ms) throws InterruptedException
      {
         return latch.await(ms, TimeUnit.MILLISECONDS);
      }
   }

   @Test
   public void aFailedPingReachesTheListener() throws Exception
   {
      AQjmsConnection c = new AQjmsConnection(THIN, "scott", "tiger", 10);
      Heard l = new Heard();
      c.setExceptionListener(l);
      assertSame(l, c.getExceptionListener());
      assertEquals(120000L, c.getPingPeriod());
      // A 20 ms period makes the ping follow within milliseconds of start.
      c.setPingPeriod(20);
      c.start();
      // Closing the JDBC connection under the JMS connection makes the next ping fail.
      c.getDBConnection().close();
      assertTrue(l.within(5000));
      // The listener receives the SQLException linked inside the JMS exception.
      assertTrue(l.heard.getLinkedException() instanceof SQLException);
      c.close();

      AQjmsConnection none = new AQjmsConnection(THIN, "scott", "tiger", 10);
      // With no exception listener set, setting a ping period is refused with 107.
      fails(107, () -> none.setPingPeriod(20));
      none.close();
   }

   @Test
   public void aStoppedOrUnstartedConnectionPingsNot() throws Exception
   {
      // Both connections share one pool, so closing it makes every later ping fail.
      OracleOCIConnectionPool cpool = pool(4);
      AQjmsConnection unstarted = new AQjmsConnection(cpool, 10);
      AQjmsConnection stopped = new AQjmsConnection(cpool, 10);
      Heard l1 = new Heard();
      Heard l2 = new Heard();
      unstarted.setExceptionListener(l1);
      unstarted.setPingPeriod(20);
      stopped.setExceptionListener(l2);
      stopped.setPingPeriod(20);
      stopped.start();
      stopped.stop();

      cpool.close();
      // Unstarted and stopped connections must not ping: 200 ms is ten periods, and l2 gets only 1
      // ms because the same 200 ms has already passed for it.
      assertFalse(l1.within(200));
      assertFalse(l2.within(1));
      // Once started, each connection pings the closed pool, and both listeners hear within five
      // seconds.
      unstarted.start();
      stopped.start();
      assertTrue(l1.within(5000));
      assertTrue(l2.within(5000));
      unstarted.close();
      stopped.close();
   }

   // ---------------------------------------------------------------------
   // CLIENT ID, METADATA AND WHAT IS REFUSED.
   // ---------------------------------------------------------------------
   @Test
   public void clientIdMetadataAndRefusedCalls() throws Exception
   {
      AQjmsConnection c = new AQjmsConnection(THIN, "scott", "tiger", 20);
      // The upper-cased user name, as with every URL login.
      assertEquals("SCOTT", c.getClientID());
      assertEquals("1.1", c.getMetaData().getJMSVersion());

      // Setting the client ID is refused with 102, as an IllegalStateException.
      assertTrue(fails(102, () -> c.setClientID("x")) instanceof javax.jms.IllegalStateException);
      // Each connection-consumer method refuses with 102, whatever its destination type.
      fails(102, () -> c.createConnectionConsumer((javax.jms.Destination) null, null, null, 1));
      fails(102, () -> c.createConnectionConsumer((javax.jms.Queue) null, null, null, 1));
      fails(102, () -> c.createConnectionConsumer((javax.jms.Topic) null, null, null, 1));
      fails(102, () -> c.createDurableConnectionConsumer(null, "s", null, null, 1));
      c.close();
   }

   // ---------------------------------------------------------------------
   // TEMPORARY QUEUES AND TOPICS.
   // ---------------------------------------------------------------------
   @Test
   public void temporariesAreCreatedOwnedAndDropped() throws Exception
   {
      // Two connections, a thin one of type 10 and an OCI one of type 20, so that ownership can be
      // told apart.
      AQjmsConnection c = new AQjmsConnection(THIN, "scott", "tiger", 10);
      AQjmsConnection other = new AQjmsConnection(OCI, "scott", "tiger", 20);
      TemporaryQueue q = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryQueue();
      TemporaryTopic t = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryTopic();
      TemporaryTopic kept = other.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryTopic();
      AQjmsDestination dq = (AQjmsDestination) q;

      assertSame(c, AQjmsConnection.getJmsConnection(dq));
      assertSame(other, AQjmsConnection.getJmsConnection((AQjmsDestination) kept));
      // A temporary queue exists as one started queue under its complete name.
      assertEquals(1, startedQueues(q.getQueueName()));
      // The topic's queue table was made with multiple consumers.
      assertEquals(1, count("select count(*) from DBMS_AQADM.QUEUE_TABLES where NAME = ? "
                            + "and MULTIPLE_CONSUMERS", ((AQjmsDestination) t).getCompleteTableName()));
      // Names differ between temporaries of one connection and between connections.
      assertNotEquals(q.getQueueName(), t.getTopicName());
      assertNotEquals(t.getTopicName(), kept.getTopicName());

      // delete drops the queue and its table and forgets the owner.
      q.delete();
      assertEquals(0, startedQueues(q.getQueueName()));
      assertEquals(0, queueTables(dq.getCompleteTableName()));
      assertNull(AQjmsConnection.getJmsConnection(dq));

      // Closing c drops its remaining topic but leaves the other connection's temporary started
      // until that connection closes.
      c.close();
      assertEquals(0, startedQueues(t.getTopicName()));
      assertEquals(1, startedQueues(kept.getTopicName()));
      other.close();
      assertEquals(0, startedQueues(kept.getTopicName()));
   }

   // The delete waits for the connection that the close holds; neither may wait on the other.
   @Test
   public void deleteDuringTheOwnersCloseEndsBoth() throws Exception
   {
      AQjmsConnection c = new AQjmsConnection(THIN, "scott", "tiger", 10);
      TemporaryQueue q = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryQueue();
      // Errors are swallowed: only the outcome in the database and the absence of a deadlock are
      // checked.
      Thread delete = new Thread(() -> { try { q.delete(); } catch (JMSException e) {} });
      Thread close = new Thread(() -> {
         // Holds c's lock before starting the delete, so the delete meets a held lock.
         synchronized (c) {
            delete.start();
            // Spins until the delete thread is blocked on a lock or has ended, so close starts
            // while a delete is pending.
            while (delete.isAlive() && delete.getState() != Thread.State.BLOCKED)
               Thread.yield();
            try { c.close(); } catch (JMSException e) {}
         }
      });
      // Daemons, so a deadlock does not keep the JVM alive after the test fails.
      delete.setDaemon(true);
      close.setDaemon(true);
      close.start();
      ThreadMXBean threads = ManagementFactory.getThreadMXBean();
      while (close.isAlive() || delete.isAlive())
      {
         // Checked every 10 ms until both threads end; any deadlocked threads fail the test.
         assertNull("deadlock", threads.findDeadlockedThreads());
         Thread.sleep(10);
      }
      // Whichever ran first, the queue ends up dropped.
      assertEquals(0, startedQueues(q.getQueueName()));
   }

   // ---------------------------------------------------------------------
   // CLOSE.
   // ---------------------------------------------------------------------
   @Test
   public void closeEndsEverythingOnceAndThenRefuses() throws Exception
   {
      AQjmsConnection c = new AQjmsConnection(THIN, "scott", "tiger", 10);
      AQjmsSession s = (AQjmsSession) c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      AQjmsSession own = (AQjmsSession) c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Connection db = c.getDBConnection();
      AQjmsEventListener events = c.createEventListener();
      Heard l = new Heard();
      c.setExceptionListener(l);
      c.setPingPeriod(20);
      c.start();
      // The second close must be a harmless no-op.
      c.close();
      c.close();
      assertFalse(events.started);
      // No ping may reach the listener after close, even with a 20 ms period and a started
      // connection.
      assertFalse("pinged a closed connection", l.within(200));
      // Close closes every session, the JDBC connection a session opened, and the connection's
      // own.
      assertTrue(s.closed);
      assertTrue(own.db_conn.isClosed());
      assertTrue(db.isClosed());

      Call[] refused = {
         () -> c.getClientID(), () -> c.getMetaData(), () -> c.getExceptionListener(),
         () -> c.setExceptionListener(null), () -> c.start(), () -> c.stop(),
         () -> c.createQueueSession(false, 1), () -> c.createTopicSession(false, 1)
      };
      // Each call on a closed connection fails with 114, as an IllegalStateException.
      for (Call call : refused)
         assertTrue(fails(114, call) instanceof javax.jms.IllegalStateException);
   }
}
