/*
 * Holds an ordered list of connection filters, each loaded from a named bean, and runs them
 * against an incoming connection to yield an error code or null. setConnectionFilters rebuilds the
 * filter and name arrays together so they stay index-aligned. initialiseBean may append default
 * names for older stored versions before normal initialisation. execute walks the filters under a
 * lock on the connection and logs the outcome.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.login.ConnectionLogPolicy;
import com.jalnotor.tta.server.login.IConnectionFilter;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.DirContext;

/**
 * Runnable bean type to support the glue Connection Filter system..
 */
public class ConnectionFilterBean extends JServerComponentBean
{
   private static final long serialVersionUID =   5681312618346999402L;

   /**
    * Starts empty; a null entry marks a bean that failed to load or yielded null, and execute
    * skips it.
    */
   private IConnectionFilter[] connectionFilters;
   /**
    * Default names; until setConnectionFilters rebuilds both arrays, this need not match
    * connectionFilters in length.
    */
   private String[] connectionFilterNames =
   {
      ".../_beans/com.jalnotor.tta.server.login.IpConnectionFilter",
      ".../_beans/com.jalnotor.tta.server.login.DowngradeConnectionFilter"
   };

   public ConnectionFilterBean()
   {
      connectionFilters = new IConnectionFilter[0];
   }

   public NamedBean[] getConnectionFilters()
   {
      return getNamedBeans(connectionFilters, connectionFilterNames);
   }

   public void setConnectionFilters(NamedBean[] filters)
   {
      connectionFilters = new IConnectionFilter[filters.length];
      connectionFilterNames = new String[filters.length];
      for(int k=0; k<filters.length; k++)
         try
         {
            connectionFilterNames[k] = filters[k].getName();
            // A failed getBean or cast lands in the catch and leaves this slot null, while the
            // name, set first, is kept for the log.
            connectionFilters[k] = (IConnectionFilter) filters[k].getBean();
            if(connectionFilters[k] != null)
               ConnectionLogPolicy.POLICY.filterLoaded(connectionFilters[k], this);
         } catch(Exception e)
         {
            ConnectionLogPolicy.POLICY.filterNotLoaded(connectionFilterNames[k], e);
         }
   }

   private boolean checkFilter(String jndiName)
   {
      int numFilters = connectionFilterNames.length;
      for(int k=0; k<numFilters; k++)
      {
         if(jndiName.equals(connectionFilterNames[k]))
            return true;
      }
      return false;
   }

   private void addFilter(String jndiName)
   {
      // Names already present are skipped, so repeated initialisation adds no duplicates.
      if(checkFilter(jndiName)) return;
      // extend array of connection filter names
      int numFilters = connectionFilterNames.length;
      // Grows by one and copies, so two names become three with the new one last;
      // connectionFilters is not resized here.
      String[] newFilters = new String[numFilters + 1];
      System.arraycopy(connectionFilterNames, 0, newFilters, 0, numFilters);
      newFilters[numFilters] = jndiName;
      connectionFilterNames = newFilters;
   }

   public void initialiseBean
   (
      Reference ref, Name name,
      Context nameCtx
   ) throws NamingException
   {
      // ensure list of filters contains the new defaults
      String version = getVersion();
      // Only versions comparing below 4.32.000 get the two default names appended, and this
      // happens before the superclass initialisation runs.
      if(compareVersions(version, "4.32.000") < 0)
      {
         addFilter(".../_beans/com.jalnotor.tta.server.login.IpConnectionFilter");
         addFilter(".../_beans/com.jalnotor.tta.server.login.DowngradeConnectionFilter");
      }
      // initialise in the normal manner
      super.initialiseBean(ref, name, nameCtx);
   }

   public String execute
   (
      IConnectionInformation connection,
      String userName,
      DirContext ctx
   )
   {
      // Locking the connection serialises filter runs on the same connection.
      synchronized(connection)
      {
         IConnectionFilter.Info info = new IConnectionFilter.Info(connection, userName, ctx);
         for(int k=0; k<connectionFilters.length; k++)
         {
            IConnectionFilter filter = connectionFilters[k];
            if(filter != null
               && BasicServerPolicy.getBasicServerPolicy().isComponentEnabled(filter))
            {
               filter.execute(info);
               // The first filter to set an error code stops the loop; null or disabled filters
               // are passed over without running.
               if(info.getErrorCode() != null)
                  break;
            }
         }
         String result = info.getErrorCode();
         if(result != null)
         {
            // Three known codes each get their own log entry; any other non-null code is logged as
            // unknown, with an extra message only when that log event is enabled.
            if("Client.ReduceCpu".equals(result))
               ConnectionLogPolicy.POLICY.connectionResultReconnect(info.getEnsEquivName());
            else if("Client.ConnectionRejected".equals(result))
               ConnectionLogPolicy.POLICY.connectionResultRejected(info.getEnsEquivName());
            else if("Client.UpgradeSecurity".equals(result))
               ConnectionLogPolicy.POLICY.connectionResultUpgrade(info.getEnsEquivName());
            else
            {
               ConnectionLogPolicy.POLICY.connectionResultUnknown(info.getEnsEquivName());
               LogEvent logEvent = ConnectionLogPolicy.POLICY.unknownConnectionErrorEvent();
               if(logEvent.test())
               {
                  LogMessage infoOnClient = ConnectionLogPolicy.POLICY.unknownConnectionErrorMessage(info.getEnsEquivName());
                  logEvent.log(infoOnClient);
               }
            }
         }
         // Null when no enabled filter set a code, otherwise the code from the filter that stopped
         // the loop.
         return info.getErrorCode();
      }
   }
}
