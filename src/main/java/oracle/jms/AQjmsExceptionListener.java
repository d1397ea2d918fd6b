/*
 * Pings the database of one JMS connection on a daemon thread and reports the first failed ping.
 * resumeExceptionListener starts the thread once and wakes it; suspend, close and setPingPeriod
 * change shared fields under this object's lock and call notifyAll so that run re-checks them at
 * once. run waits, holding the lock, until a full ping period has passed while resumed, then pings
 * without the lock; a failure is traced, passed as an AQjmsException to the current
 * ExceptionListener, and ends the thread.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.jms.ExceptionListener;

import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * Watches the database of a connection: while resumed, one daemon thread pings it every ping
 * period, and the first failed ping goes to the user's ExceptionListener and ends the pinging.
 */
public class AQjmsExceptionListener implements Runnable
{
   // ---------------------------------------------------------------------
   // PRIVATE DATA.
   // ---------------------------------------------------------------------
   private OracleOCIConnectionPool cpool;
   private Connection db_conn;
   private ExceptionListener listener;
   /**
    * Milliseconds between pings; the default is two minutes.
    */
   private long ping_period = 120000L;
   /**
    * Starts suspended, so nothing is pinged before the first resume.
    */
   private boolean suspended = true;
   private boolean closed = false;
   private Thread thread;

   // ---------------------------------------------------------------------
   // AQjmsExceptionListener CONSTRUCTORS WITH THE POOL OR CONNECTION TO PING.
   // ---------------------------------------------------------------------
   AQjmsExceptionListener(OracleOCIConnectionPool cpool)
   {
      this.cpool = cpool;
   }

   AQjmsExceptionListener(Connection db_conn)
   {
      this.db_conn = db_conn;
   }

   synchronized ExceptionListener getExceptionListener()
   {
      return listener;
   }

   synchronized void setExceptionListener(ExceptionListener listener)
   {
      this.listener = listener;
   }

   synchronized long getPingPeriod()
   {
      return ping_period;
   }

   synchronized void setPingPeriod(long period)
   {
      ping_period = period;
      // Wakes run so the wait is measured against the new period at once.
      notifyAll();
   }

   // ---------------------------------------------------------------------
   // void resumeExceptionListener()
   //
   //    START (THE FIRST TIME) OR RESUME THE PINGING.
   // ---------------------------------------------------------------------
   synchronized void resumeExceptionListener()
   {
      suspended = false;
      // Only the first resume makes a thread; later ones just clear the flag and wake it.
      if (thread == null)
      {
         thread = new Thread(this, "AQjmsExceptionListener");
         // A daemon, so a connection left unclosed does not keep the JVM running.
         thread.setDaemon(true);
         thread.start();
      }
      notifyAll();
   }

   synchronized void suspendExceptionListener()
   {
      suspended = true;
      notifyAll();
   }

   synchronized void close()
   {
      closed = true;
      notifyAll();
   }

   // ---------------------------------------------------------------------
   // public void run()
   //
   //    PING EVERY PING PERIOD WHILE RESUMED, UNTIL CLOSED OR A PING FAILS.
   // ---------------------------------------------------------------------
   public void run()
   {
      try
      {
         while (true)
         {
            synchronized (this)
            {
               // A new ping period counts from the last ping, or from the resume.
               long from = System.currentTimeMillis();
               // Loops while open and either suspended or short of a full period since from; a
               // spurious wakeup just goes round again.
               while (!closed && (suspended || System.currentTimeMillis() < from + ping_period))
               {
                  // While suspended, waits with no timeout; otherwise waits the remaining time,
                  // held at least 1 ms because wait(0) would never time out.
                  if (suspended)
                  {
                     wait();
                     // Time restarts at the resume: resumed at 1000 ms with a 20 ms period, the
                     // first ping comes no sooner than 1020 ms.
                     from = System.currentTimeMillis();
                  }
                  else
                     wait(Math.max(1L, from + ping_period - System.currentTimeMillis()));
               }
               // Close wins over a due ping, so nothing is pinged once close is seen.
               if (closed)
                  return;
            }

            // The ping runs without the lock, so a slow query does not block the setters, suspend
            // or close.
            try
            {
               ping();
            }
            catch (SQLException sql_ex)
            {
               AQjmsOracleDebug.traceEx(3, "AQjmsExceptionListener.run", sql_ex);
               ExceptionListener l = getExceptionListener();
               // With no listener set, the failure is only traced.
               if (l != null)
                  l.onException(new AQjmsException(sql_ex));
               // The first failure ends the thread; the thread field stays set, so a later resume
               // does not start another.
               return;
            }
         }
      }
      catch (InterruptedException e)
      {
      }
   }

   // ---------------------------------------------------------------------
   // void ping()
   //
   //    RUN A QUERY ON THE CONNECTION, OR ON ONE BORROWED FROM THE POOL.
   // ---------------------------------------------------------------------
   private void ping() throws SQLException
   {
      // A pooled listener borrows a fresh connection for each ping; otherwise the one fixed
      // connection is used.
      Connection con = (cpool != null) ? cpool.getConnection() : db_conn;
      Statement stmt = null;
      try
      {
         stmt = con.createStatement();
         // The result set is closed at once; only whether the query succeeds matters.
         stmt.executeQuery("select 1 from dual").close();
      }
      finally
      {
         if (stmt != null)
            stmt.close();
         // Only the borrowed connection is closed, which gives it back to the pool; the fixed one
         // stays open.
         if (cpool != null)
            con.close();
      }
   }
}
