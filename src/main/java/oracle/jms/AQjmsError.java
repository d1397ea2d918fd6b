/*
 * Maps numeric error codes to fixed texts and throws them as JMS exceptions: AQjmsException for
 * most, javax.jms.IllegalStateException for state errors. The code travels as a decimal string,
 * e.g. 114 becomes "114", which is what getErrorCode returns and what the tests compare. Since the
 * throw methods are declared void, callers follow them with a return that only the compiler needs.
 */
package oracle.jms;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;

/**
 * The error codes of this provider and their texts; each throwEx method always throws.
 */
public class AQjmsError
{
   // ---------------------------------------------------------------------
   // String getMessage(int code)
   //
   //    RETURN THE TEXT OF AN ERROR CODE.
   // ---------------------------------------------------------------------
   public static String getMessage(int code)
   {
      switch (code)
      {
         case 102: return "JMS-102: Feature not supported";
         case 106: return "JMS-106: Cannot have more than one open session on a connection the caller supplied";
         // This text ends without an object, so it reads best with the detail that throwEx(int,
         // String) appends.
         case 107: return "JMS-107: Operation not allowed on";
         case 109: return "JMS-109: Class not found";
         case 111: return "JMS-111: Connection must be specified";
         case 112: return "JMS-112: Connection is invalid";
         case 114: return "JMS-114: Connection is closed";
         case 122: return "JMS-122: Internal error";
         case 127: return "JMS-127: Invalid connection type";
         case 135: return "JMS-135: Driver not supported";
         case 232: return "JMS-232: Invalid user name or password";
         // Example: code 999 gives "JMS-999: Unknown error"; no code is refused.
         default:  return "JMS-" + code + ": Unknown error";
      }
   }

   // ---------------------------------------------------------------------
   // void throwEx(int code)
   // ---------------------------------------------------------------------
   public static void throwEx(int code) throws JMSException
   {
      throw new AQjmsException(getMessage(code), code);
   }

   // ---------------------------------------------------------------------
   // void throwEx(int code, String detail)
   // ---------------------------------------------------------------------
   public static void throwEx(int code, String detail) throws JMSException
   {
      // One space joins text and detail; a null detail shows as "null" here, unlike in
      // throwIllegalStateEx.
      throw new AQjmsException(getMessage(code) + " " + detail, code);
   }

   // ---------------------------------------------------------------------
   // void throwEx(int code, Throwable cause)
   //
   //    THE CAUSE IS LINKED TO THE EXCEPTION.
   // ---------------------------------------------------------------------
   public static void throwEx(int code, Throwable cause) throws JMSException
   {
      AQjmsException ex = new AQjmsException(getMessage(code) + " " + cause, code);
      // setLinkedException takes only an Exception, so an Error cause is kept as the Java cause
      // alone.
      if (cause instanceof Exception)
         ex.setLinkedException((Exception) cause);
      ex.initCause(cause);
      throw ex;
   }

   // ---------------------------------------------------------------------
   // void throwIllegalStateEx(int code, String detail)
   // ---------------------------------------------------------------------
   public static void throwIllegalStateEx(int code, String detail) throws JMSException
   {
      String message = getMessage(code);
      // A null detail leaves the bare text.
      if (detail != null)
         message = message + " " + detail;
      // A javax.jms.IllegalStateException rather than AQjmsException, so callers can catch it by
      // type; the tests check this for codes 102 and 114.
      throw new IllegalStateException(message, Integer.toString(code));
   }
}
