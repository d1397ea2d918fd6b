/*
 * An on/off switch on the object's own lock: start and stop set the flag, and pollMessages wakes
 * every thread waiting on this object only while the flag is set.
 */
package oracle.jms;

/**
 * The connection's event listener: while it is on, pollMessages() wakes the threads waiting on it.
 */
public class AQjmsEventListener
{
   String name;
   int capacity;
   boolean started = false;

   // ---------------------------------------------------------------------
   // AQjmsEventListener CONSTRUCTOR WITH NAME AND CAPACITY.
   // ---------------------------------------------------------------------
   AQjmsEventListener(String name, int capacity)
   {
      this.name = name;
      this.capacity = capacity;
   }

   synchronized void startAQjmsEventListener()
   {
      started = true;
   }

   synchronized void stopAQjmsEventListener()
   {
      started = false;
   }

   // ---------------------------------------------------------------------
   // void pollMessages()
   //
   //    WAKE THE THREADS WAITING ON THIS LISTENER, IF IT IS ON.
   // ---------------------------------------------------------------------
   synchronized void pollMessages()
   {
      // notifyAll needs this object's monitor, which the synchronized method holds; while stopped,
      // waiters stay asleep.
      if (started)
         notifyAll();
   }
}
