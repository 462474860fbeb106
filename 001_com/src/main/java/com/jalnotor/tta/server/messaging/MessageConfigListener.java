/*
 * Watches the local peer's config context for changes to entries with the array or server message
 * objectclass, and on each change makes the matching manager resend its stored message. The
 * constructor registers the listener, so creating an instance starts the persistent search;
 * MessageManager does this once in its static initializer.
 */
package com.jalnotor.tta.server.messaging;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.EnhancedConfigListener;
import com.jalnotor.tta.server.data.DataAccessException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;

/** Listens for changes to the array and server message configuration */
public class MessageConfigListener extends EnhancedConfigListener {

   protected static final MessagingLogPolicy LOG = MessagingLogPolicy.POLICY;

   /**
    * These are directory objectclass values, distinct from the object names held by the same-named
    * constants in MessageManager.
    */
   public static final String ARRAY_MESSAGE = "scottaconfigarraymessage";
   public static final String SERVER_MESSAGE = "scottaconfigservermessage";

   public MessageConfigListener() throws NamingException, ConfigException {
      super(BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext());
      final SearchControls ctrls = new SearchControls();
      // The scope comes from the inherited getSearchScope and the filter from getListenSpec, so
      // only the two message objectclasses raise events.
      ctrls.setSearchScope(getSearchScope());
      getLocalConfigContext()
         .addNamingListener("", getListenSpec(), new Object[] {}, ctrls, this);
   }

   /**
    * Listener errors are ignored; nothing here retries or registers the listener again.
    */
   public void namingExceptionThrown(final NamingExceptionEvent evt) {
   }

   public void objectChanged(final NamingEvent evt) {
      final Attributes attrs = getNewAttributes(evt);
      final Attribute objectclass = attrs.get("objectclass");
      final String peer = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();

      // Naming, data and config failures are logged against the local peer name instead of being
      // thrown back to the event source.
      try
      {
         MessageManager msgMgr = null;
         // The first objectclass value matching either class decides the manager; later values are
         // not examined.
         for (final NamingEnumeration ne = objectclass.getAll(); ne.hasMore();) {
            final String objcls = ne.next().toString();
            if (objcls.equalsIgnoreCase(ARRAY_MESSAGE))
            {
               msgMgr = ArrayMessageManager.getMessageManager();
            }
            else if (objcls.equalsIgnoreCase(SERVER_MESSAGE))
            {
               msgMgr = ServerMessageManager.getMessageManager();
            }

            if (msgMgr != null) { break; }
         }

         if (msgMgr != null) { msgMgr.resendMessage(); }
      }
      catch (final NamingException e) { LOG.unableToSendMessage(peer, attrs, e); }
      catch (final DataAccessException e) { LOG.unableToSendMessage(peer, attrs, e); }
      catch (final ConfigException e) { LOG.unableToSendMessage(peer, attrs, e); }
   }

   protected String getListenSpec() {
      return "(|(objectclass=" + ARRAY_MESSAGE +
             ")(objectclass=" + SERVER_MESSAGE + "))"; 
   }

   private EventDirContext getLocalConfigContext() throws NamingException, ConfigException {
      final String peer = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
      // The context is resolved under this peer's own DNS name, so only the local server's config
      // is watched.
      return (EventDirContext) getInitialContext().lookup(".../_dns/" + peer + "/_service/sco/tta/config");
   }

}
