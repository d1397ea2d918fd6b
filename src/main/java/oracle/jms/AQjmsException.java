/*
 * Builds the provider's JMSException either from a message and a numeric code, kept as a decimal
 * string, or by wrapping a SQLException.
 */
package oracle.jms;

import java.sql.SQLException;

import javax.jms.JMSException;

/**
 * A JMS exception of this provider; its error code is the AQjmsError code or the vendor code of
 * the SQLException it wraps.
 */
public class AQjmsException extends JMSException
{
   // ---------------------------------------------------------------------
   // AQjmsException CONSTRUCTOR WITH MESSAGE AND ERROR CODE.
   // ---------------------------------------------------------------------
   public AQjmsException(String message, int code)
   {
      super(message, Integer.toString(code));
   }

   // ---------------------------------------------------------------------
   // AQjmsException CONSTRUCTOR WITH SQLException (LINKED).
   // ---------------------------------------------------------------------
   public AQjmsException(SQLException sql_ex)
   {
      // The SQLException's message and vendor code become the JMS message and error code.
      super(sql_ex.getMessage(), Integer.toString(sql_ex.getErrorCode()));
      // Linked both ways, so getLinkedException and getCause each reach the SQL error.
      setLinkedException(sql_ex);
      initCause(sql_ex);
   }
}
