/*
 * Names a database queue by owner, queue name and queue table, and serves as both temporary queue
 * and temporary topic. Every name is the owner joined by a dot to the queue or table name;
 * equality and hashing use only the owner-dot-queue string.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

/**
 * A queue or topic in the database: OWNER.NAME in the queue table OWNER.TABLE. Two destinations
 * with the same complete name are equal, so the connection's table of temporaries finds one again.
 */
public class AQjmsDestination implements TemporaryQueue, TemporaryTopic
{
   String owner;
   String name;
   String table;
   /**
    * Set only by makeTemp; equality and hashing ignore it, and the table too.
    */
   boolean is_temp = false;

   // ---------------------------------------------------------------------
   // AQjmsDestination CONSTRUCTOR WITH OWNER, NAME AND QUEUE TABLE.
   // ---------------------------------------------------------------------
   AQjmsDestination(String owner, String name, String table)
   {
      this.owner = owner;
      this.name = name;
      this.table = table;
   }

   String getCompleteName()
   {
      // Example: owner "A" and name "TMPQ_X_1" give "A.TMPQ_X_1"; a null owner is printed as
      // "null".
      return owner + "." + name;
   }

   String getCompleteTableName()
   {
      return owner + "." + table;
   }

   void makeTemp()
   {
      is_temp = true;
   }

   public String getQueueName() throws JMSException
   {
      return getCompleteName();
   }

   /**
    * Same string as getQueueName, since one class serves both kinds.
    */
   public String getTopicName() throws JMSException
   {
      return getCompleteName();
   }

   // ---------------------------------------------------------------------
   // public void delete()
   //
   //    DROP THIS TEMPORARY DESTINATION THROUGH THE CONNECTION THAT OWNS IT.
   // ---------------------------------------------------------------------
   public void delete() throws JMSException
   {
      AQjmsConnection.findCloseTemp(this);
   }

   public boolean equals(Object o)
   {
      return (o instanceof AQjmsDestination) &&
             getCompleteName().equals(((AQjmsDestination) o).getCompleteName());
   }

   public int hashCode()
   {
      // Built from the same string that equals compares, so equal destinations hash alike.
      return getCompleteName().hashCode();
   }
}
