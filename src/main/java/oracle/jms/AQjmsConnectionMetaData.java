/*
 * Reports the fixed JMS and provider versions of every connection: each version string matches its
 * major and minor numbers (JMS "1.1" is 1 and 1, provider "1.0" is 1 and 0), so changing one means
 * changing its pair.
 */
package oracle.jms;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;

/**
 * The JMS version and provider of a connection.
 */
public class AQjmsConnectionMetaData implements ConnectionMetaData
{
   public String getJMSVersion()           { return "1.1"; }
   public int getJMSMajorVersion()         { return 1; }
   public int getJMSMinorVersion()         { return 1; }
   public String getJMSProviderName()      { return "AQjms"; }
   public String getProviderVersion()      { return "1.0"; }
   public int getProviderMajorVersion()    { return 1; }
   public int getProviderMinorVersion()    { return 0; }

   // ---------------------------------------------------------------------
   // No JMSX properties: this provider creates no messages.
   // ---------------------------------------------------------------------
   public Enumeration getJMSXPropertyNames()
   {
      // A new empty enumeration on each call, so callers iterating it see no names.
      return new Vector().elements();
   }
}
