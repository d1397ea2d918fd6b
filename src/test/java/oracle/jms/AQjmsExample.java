/*
 * Runs AQjmsConnection through one pass of its life from the command line and prints what each
 * step returns, so the last line printed shows how far it got before a failure.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TopicSession;

/**
 * Opens a queue connection from a JDBC URL, user and password, starts it, creates and drops
 * temporary destinations, and closes it. Run as the README says.
 */
public class AQjmsExample
{
   public static void main(String[] args)
   {
      try
      {
         // Needs three arguments in the order URL, user, password; with fewer, the array access
         // throws ArrayIndexOutOfBoundsException, which the JMSException handler below does not
         // catch.
         AQjmsConnection connection = new AQjmsConnection(args[0], args[1], args[2], 10);
         System.out.println("client ID:     " + connection.getClientID());
         System.out.println("connection ID: " + connection.getConnectionID());
         System.out.println("driver:        " + connection.getDriver());
         System.out.println("JMS version:   " + connection.getMetaData().getJMSVersion());

         QueueSession queue_session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
         TopicSession topic_session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
         connection.start();

         TemporaryQueue queue = queue_session.createTemporaryQueue();
         TemporaryTopic topic = topic_session.createTemporaryTopic();
         System.out.println("temporary queue: " + queue.getQueueName());
         System.out.println("temporary topic: " + topic.getTopicName());
         queue.delete();
         System.out.println("temporary queue deleted");

         connection.close();
         System.out.println("connection closed");
      }
      catch (JMSException e)
      {
         // The JMS error code is a String and is null when the exception was built with a message
         // alone, so this can print "JMS error null".
         System.out.println("JMS error " + e.getErrorCode() + ": " + e.getMessage());
         System.exit(1);
      }
   }
}
