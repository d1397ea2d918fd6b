/*
 * Level-filtered tracing to standard error; the level is read once when the class loads, so
 * setting the property later changes nothing.
 */
package oracle.jms;

/**
 * Trace output of this provider: silent unless the system property oracle.jms.traceLevel is set;
 * then each trace of that level or lower goes to System.err.
 */
public class AQjmsOracleDebug
{
   /**
    * A missing or non-numeric property gives 0, which turns all output off.
    */
   static int level = Integer.getInteger("oracle.jms.traceLevel", 0).intValue();

   // ---------------------------------------------------------------------
   // void trace(int lvl, String where, String msg)
   // ---------------------------------------------------------------------
   public static void trace(int lvl, String where, String msg)
   {
      // Example: at level 3, traces of level 1 to 3 print and level 4 does not.
      if (lvl <= level)
         println(where + ": " + msg);
   }

   // ---------------------------------------------------------------------
   // void traceEx(int lvl, String where, Exception ex)
   // ---------------------------------------------------------------------
   public static void traceEx(int lvl, String where, Exception ex)
   {
      // String.valueOf prints a null exception as "null" instead of failing.
      trace(lvl, where, String.valueOf(ex));
   }

   // ---------------------------------------------------------------------
   // void println(String msg)
   // ---------------------------------------------------------------------
   public static void println(String msg)
   {
      // This second check keeps level 0 silent even for traces of level 0 or below, which pass the
      // first check.
      if (level > 0)
         System.err.println(msg);
   }
}
