/*
 * Holds one JDBC connection for a JMS session and uses it for the only real work here, creating
 * temporary queues and topics; every message, producer, consumer, transaction and listener method
 * refuses with error 102. A session given no connection borrows one from its connection's OCI pool
 * and owns it; otherwise the connection marks ownership through setHasOwnConnection. close gives
 * back or closes an owned connection and always removes the session from its connection.
 * createTemp registers each new temporary with the connection, so that it can be found and dropped
 * later.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A JMS session of an AQjmsConnection, of type 10 (queue) or 20 (topic), over one JDBC
 * connection: the connection's own, one of its own, or one taken from the connection's OCI pool.
 */
public class AQjmsSession implements QueueSession, TopicSession
{
   // ---------------------------------------------------------------------
   // PRIVATE DATA.
   // ---------------------------------------------------------------------
   AQjmsConnection connection;
   /**
    * Kept as given at creation and returned by getAcknowledgeMode, e.g. CLIENT_ACKNOWLEDGE in the
    * session test.
    */
   int ack_mode;
   boolean transacted;
   int type;
   /**
    * The connection every statement here runs on; it is non-null once construction succeeds.
    */
   Connection db_conn;
   /**
    * True when db_conn is this session's own (or the pool's), so close() closes (or gives back) it.
    */
   boolean has_own_connection = false;
   /**
    * Volatile, so a close on one thread is seen by other threads that read the flag without a
    * lock.
    */
   volatile boolean closed = false;

   // ---------------------------------------------------------------------
   // AQjmsSession CONSTRUCTOR. A NULL db_conn IS TAKEN FROM THE CONNECTION'S POOL.
   // ---------------------------------------------------------------------
   AQjmsSession(AQjmsConnection connection, int ack_mode, boolean transacted,
                int type, Connection db_conn) throws JMSException
   {
      this.connection = connection;
      this.ack_mode = ack_mode;
      this.transacted = transacted;
      this.type = type;
      // A supplied connection is not owned until the caller says so through setHasOwnConnection.
      this.db_conn = db_conn;

      if (db_conn == null)
      {
         try
         {
            // Borrowed from the pool, so this session owns it and close gives it back.
            this.db_conn = connection.getOCIConnectionPool().getConnection();
            has_own_connection = true;
         }
         catch (SQLException sql_ex)
         {
            // A failed borrow surfaces as an AQjmsException carrying the driver's vendor code, and
            // no session is made.
            throw new AQjmsException(sql_ex);
         }
      }
   }

   void setHasOwnConnection(boolean own)
   {
      // Marks db_conn as owned so that close closes it; a connection shared with the JMS
      // connection must stay unowned, or closing the session would close it.
      has_own_connection = own;
   }

   public boolean getTransacted() throws JMSException
   {
      return transacted;
   }

   public int getAcknowledgeMode() throws JMSException
   {
      return ack_mode;
   }

   // ---------------------------------------------------------------------
   // public void close()
   //
   //    CLOSE (OR GIVE BACK) AN OWN JDBC CONNECTION, THEN LEAVE THE CONNECTION.
   // ---------------------------------------------------------------------
   public void close() throws JMSException
   {
      // A second close returns at once, so the JDBC connection is closed and the session removed
      // only once.
      if (closed)
         return;
      closed = true;

      try
      {
         // A shared connection is left open for its owner; an owned one is closed, which for a
         // pooled one gives it back.
         if (has_own_connection)
            db_conn.close();
      }
      catch (SQLException sql_ex)
      {
         throw new AQjmsException(sql_ex);
      }
      finally
      {
         // Runs even when the JDBC close fails, so the connection always forgets this session; the
         // SQL error is still thrown.
         connection.removeJmsSession(this);
      }
   }

   public TemporaryQueue createTemporaryQueue() throws JMSException
   {
      // Queue and topic temporaries differ only in whether the queue table takes multiple
      // consumers.
      return createTemp(false);
   }

   public TemporaryTopic createTemporaryTopic() throws JMSException
   {
      return createTemp(true);
   }

   // ---------------------------------------------------------------------
   // AQjmsDestination createTemp(boolean multiple_consumers)
   //
   //    CREATE A QUEUE TABLE AND A STARTED QUEUE IN IT, NAMED FROM THE
   //    CONNECTION ID AND ITS TEMP COUNT, AND RECORD THE CONNECTION AS OWNER.
   // ---------------------------------------------------------------------
   private AQjmsDestination createTemp(boolean multiple_consumers) throws JMSException
   {
      // Example: connection ID X and temp count 3 give queue OWNER.TMPQ_X_3 in table
      // OWNER.TMPT_X_3, where OWNER is the connection's client ID.
      String suffix = connection.getConnectionID() + "_" + connection.getTempCount();
      AQjmsDestination d = new AQjmsDestination(connection.getClientID(),
                                                "TMPQ_" + suffix, "TMPT_" + suffix);
      CallableStatement stmt = null;
      try
      {
         // One anonymous PL/SQL block makes the queue table, then the queue in it, then starts the
         // queue, all in one round trip and in that order, since each step needs the one before
         // it.
         stmt = db_conn.prepareCall("BEGIN " +
                  "dbms_aqadm.create_queue_table(queue_table => ?, " +
                  "multiple_consumers => ?); " +
                  "dbms_aqadm.create_queue(queue_name => ?, queue_table => ?); " +
                  "dbms_aqadm.start_queue(queue_name => ?); " +
                  "END;");
         // Positions 1 and 4 take the table name, positions 3 and 5 the queue name.
         stmt.setString(1, d.getCompleteTableName());
         // True for a topic, so its queue table accepts several consumers.
         stmt.setBoolean(2, multiple_consumers);
         stmt.setString(3, d.getCompleteName());
         stmt.setString(4, d.getCompleteTableName());
         stmt.setString(5, d.getCompleteName());
         stmt.execute();
      }
      catch (SQLException sql_ex)
      {
         // A failed create throws before registerTemp, so the connection records nothing for it.
         throw new AQjmsException(sql_ex);
      }
      finally
      {
         try
         {
            // A failed statement close is dropped, so it neither hides the create's error nor
            // fails a create that worked.
            if (stmt != null)
               stmt.close();
         }
         catch (SQLException e) {}
      }

      // Registering makes this connection the owner that getJmsConnection returns and that delete
      // and the connection's close rely on.
      connection.registerTemp(d);
      return d;
   }

   // ---------------------------------------------------------------------
   // MESSAGES, PRODUCERS, CONSUMERS, BROWSERS, SUBSCRIBERS, DESTINATIONS BY
   // NAME, TRANSACTIONS AND MESSAGE LISTENERS.
   //
   //     NOT SUPPORTED BY JMS IMPLEMENTATION.
   // ---------------------------------------------------------------------
   public BytesMessage createBytesMessage() throws JMSException
   {
      AQjmsError.throwEx(102);
      // Never reached: throwEx always throws, but Java needs a return here because it cannot see
      // that.
      return null;
   }

   public MapMessage createMapMessage() throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public Message createMessage() throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public ObjectMessage createObjectMessage() throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public ObjectMessage createObjectMessage(Serializable object) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public StreamMessage createStreamMessage() throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public TextMessage createTextMessage() throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public TextMessage createTextMessage(String text) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public void commit() throws JMSException
   {
      // Refused like the rest, even for a session created as transacted.
      AQjmsError.throwEx(102);
   }

   public void rollback() throws JMSException
   {
      AQjmsError.throwEx(102);
   }

   public void recover() throws JMSException
   {
      AQjmsError.throwEx(102);
   }

   public MessageListener getMessageListener() throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public void setMessageListener(MessageListener listener) throws JMSException
   {
      AQjmsError.throwEx(102);
   }

   // run() cannot throw a JMSException, so error 102 comes wrapped.
   public void run()
   {
      try
      {
         AQjmsError.throwEx(102);
      }
      catch (JMSException e)
      {
         // The JMSException becomes the cause, so its error code "102" stays reachable.
         throw new RuntimeException(e);
      }
   }

   public MessageProducer createProducer(Destination destination) throws JMSException
   {
      // Every producer, consumer, browser and subscriber method refuses with 102 before looking at
      // its arguments, so null arguments give the same error.
      AQjmsError.throwEx(102);
      return null;
   }

   public MessageConsumer createConsumer(Destination destination) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public MessageConsumer createConsumer(Destination destination, String messageSelector)
                                         throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public MessageConsumer createConsumer(Destination destination, String messageSelector,
                                         boolean noLocal) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public Queue createQueue(String queueName) throws JMSException
   {
      // Destinations by name are refused too; only temporaries can be made.
      AQjmsError.throwEx(102);
      return null;
   }

   public Topic createTopic(String topicName) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public TopicSubscriber createDurableSubscriber(Topic topic, String name,
                                                  String messageSelector, boolean noLocal)
                                                  throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public QueueBrowser createBrowser(Queue queue) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public void unsubscribe(String name) throws JMSException
   {
      AQjmsError.throwEx(102);
   }

   public QueueReceiver createReceiver(Queue queue) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public QueueSender createSender(Queue queue) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public TopicSubscriber createSubscriber(Topic topic) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public TopicSubscriber createSubscriber(Topic topic, String messageSelector,
                                           boolean noLocal) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }

   public TopicPublisher createPublisher(Topic topic) throws JMSException
   {
      AQjmsError.throwEx(102);
      return null;
   }
}
