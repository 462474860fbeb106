/*
 * Handles array-wide messages. It reads and writes the stored arraymessage configuration through
 * the inherited MessageManager helpers, and routes messages and clears to the local config store,
 * the array messaging store or per-server providers obtained from ServerMessageManager.
 * sendMessage dispatches each destination in the "to" attribute and uses sendAlert for
 * non-persisted messages. resendMessage rereads the stored message and pushes it out again. Array
 * membership comes from ArrayAuthority, and destination names are matched against it without
 * regard to case.
 */
package com.jalnotor.tta.server.messaging;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.data.DataAccessException;
import com.jalnotor.tta.server.data.DataProvider;
import com.jalnotor.tta.server.data.JNDIDataProvider;
import com.jalnotor.tta.server.replication.ArrayAuthority;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/** Manage the system-wide (array) messages */
public class ArrayMessageManager extends MessageManager {

   public ArrayMessageManager() throws NamingException {
      super();
   }

   public ArrayMessageManager(final Hashtable environ) throws NamingException {
      super(environ);
   }

   public Attributes getAllMessageAttributes()
   throws NamingException, ConfigException, DataAccessException {
      // Null keys return a clone of the whole arraymessage properties file, so callers may change
      // it without touching the cached attributes.
      return getConfigAttributes(ARRAY_MESSAGE, null, null);
   }

   /**
    * Each key selects body entries of the form key=value; enabled and timestamp are returned
    * whatever the keys are.
    */
   public Attributes getMessageAttributes(final String [] keys)
      throws NamingException, ConfigException, DataAccessException {
      return getMessageAttributes(ARRAY_MESSAGE, keys, null);
   }

   public Attributes getMessageAttributes(final String key)
      throws NamingException, ConfigException, DataAccessException {
      return getMessageAttributes(ARRAY_MESSAGE, new String [] { key }, null);
   }

   public Attributes getMessageAttributes()
      throws NamingException, ConfigException, DataAccessException {
      // Null keys keep every stored body entry.
      return getMessageAttributes(ARRAY_MESSAGE, null, null);
   }


   /**
    * Send a message to each destination in the "to" attribute (the array
    * by default). Non-persisted messages are sent as alerts; persisted ones
    * are saved as the system message or passed to the named array member.
    */
   public void sendMessage(final Attributes message)
      throws NamingException, ConfigException, DataAccessException {

      // Persistence is decided once for the whole message, so either every destination is alerted
      // or every destination is handled as persisted.
      final boolean persisted = isPersisted(message);

      // Removing "to" also takes it out of the caller's Attributes, so it is never stored or
      // forwarded; an absent or empty list means the whole array.
      Attribute to = message.remove(TO);
      if (to == null || to.size() == 0) { to = new BasicAttribute(TO, ARRAY); }

      for (int n = 0; n < to.size(); n++) {
         final String dest = to.get(n).toString();
         LOG.sendingMessage(dest, message);
         // Naming and data failures are logged per destination and the loop goes on with the
         // others, while a ConfigException ends the whole send.
         try
         {
            if (!persisted)
            {  // Send non-persisted alert
               // sendAlert writes the current destination back into "to" on each call, overwriting
               // the previous one.
               sendAlert(dest, message);
            }
            else if (dest.equals(ARRAY))
            {  // Save the system message
               final Attributes config = new BasicAttributes();

               // Each message or message-<locale> attribute becomes a locale=text entry, e.g.
               // message-fr with the value Salut gives fr=Salut, and a bare message gives
               // default=<text>.
               final Map body = generateMessageContent(message);
               final Attribute bodyAttr = new BasicAttribute(BODY_ATTR);

               for (final Map.Entry entry : (Set<Map.Entry>) body.entrySet())
               {
                  bodyAttr.add((String)entry.getKey() + "=" + (String)entry.getValue());
               }
               config.put(bodyAttr);

               // These entries are merged into the stored body rather than replacing it, so
               // locales missing from this message keep their stored text.
               setMessageAttributes(config);
               LOG.savedSystemMessage(dest, config);

               // The body is saved even when array messages are disabled; only the log records
               // that it was not sent.
               if (!isDestEnabled(ARRAY_MESSAGE, null)) {
                  LOG.messageSetButNotSent(dest, config);
               }
            }
            else
            {  /* Persisted message */ 
               // A named destination must match an array member without regard to case; otherwise
               // the message is only logged as having an unknown recipient.
               final String [] members = ArrayAuthority.getInstance().getArrayMembers();
               boolean ok = false; // Check server is in the array
               
               for (String server : members) {
                  if (dest.equalsIgnoreCase(server)) { ok = true; break; }
               }

               if (ok)
               {  /* Write message data to configuration file */
                  final DataProvider configProvider = ServerMessageManager.getServerMsgProvider(dest);
                  // The objectclass attribute is added to the caller's message and stays there for
                  // the remaining destinations.
                  message.put("objectclass", "top");
                  configProvider.put("send", message);
                  // Goes on with the next destination in "to".
                  continue;
               }
               else
               {  // Handle unknown target
                  LOG.unknownMessageRecipient(dest, message);
               }
            }
         }
         catch (final NamingException e) { LOG.unableToSendMessage(dest, message, e); }
         catch (final DataAccessException e) { LOG.unableToSendMessage(dest, message, e); }
      }
   }

   public void clearMessage(final Attributes message)
      throws NamingException, ConfigException, DataAccessException {

      Attribute to = message.remove(TO);
      if (to == null || to.size() == 0) { to = new BasicAttribute(TO, ARRAY); }

      // The locale attribute is read, not removed, so it also travels in the clear requests sent
      // to servers.
      Attribute locale = message.get(LOCALE_ATTR);

      for (int n = 0; n < to.size(); n++) {
         final String dest = to.get(n).toString();
         final boolean all = dest.equals(ALL);
         LOG.clearingMessage(dest, message);
         try
         {
            // "all" clears the array message here and then also sends a clear to every array
            // member below.
            if (all || dest.equals(ARRAY))
            {
               final DataProvider provider = getArrayMsgProvider();
               if (locale == null)
               {
                  // With no locale given, only the entry under the empty name is set to null.
                  provider.set("", null);
               }
               else
               {
                  for (int m = 0, lmax = locale.size(); m < lmax; m++)
                  {
                     provider.set(locale.get(m).toString(), null);
                  }
               }
               LOG.clearedSystemMessage(dest, message);
            }
            else
            {
               // Any other destination goes to that server's provider without the membership check
               // that sendMessage makes.
               final DataProvider provider = ServerMessageManager.getServerMsgProvider(dest);
               message.put("objectclass", "top");
               provider.put("clear", message);
            }

            if (all)
            {
               for (final String server : ArrayAuthority.getInstance().getArrayMembers())
               {
                  final DataProvider provider = ServerMessageManager.getServerMsgProvider(server);
                  message.put("objectclass", "top");
                  provider.put("clear", message);
               }
            }
         }
         catch (final NamingException e) { LOG.unableToClearMessage(dest, message, e); }
         catch (final DataAccessException e) { LOG.unableToClearMessage(dest, message, e); }
      }
   }

   public void setMessageAttributes(final Attributes message)
   throws NamingException, ConfigException, DataAccessException {
      setMessageAttributes(ARRAY_MESSAGE, message);
   }

   public void sendAlert(final String dest, final Attributes message)
      throws DataAccessException, NamingException, ConfigException {

      // An unknown destination falls back to every member, the same as "array"; a matching name is
      // replaced by the member's own spelling.
      final String [] members = ArrayAuthority.getInstance().getArrayMembers();

      String [] peers = null;
      if (!dest.equals(ARRAY)) {
         for (final String server : members) {
            if (server.equalsIgnoreCase(dest)) {
               peers = new String [] { server };
               break;
            }
         }
         if (peers == null) { peers = members; }
      }
      else { peers = members; }

      message.put(TO, dest);
      message.put("objectclass", "top");
      // Exceptions are not caught here, so a failure on one peer stops delivery to the peers after
      // it.
      for (final String peer : peers) {
         final DataProvider configProvider = ServerMessageManager.getServerMsgProvider(peer);
         LOG.sendingAlert(peer, message);
         configProvider.put("send", message);
         LOG.alertSent(peer, message);
      }
   }

   public void resendMessage() throws NamingException, DataAccessException, ConfigException {
      // The stored attributes carry only body, enabled and timestamp, with no persist or to, so
      // the stored message goes out as an alert to every array member.
      sendMessage(getMessageAttributes());
   }

   protected DataProvider<String, Attributes> getConfigProvider(final String peer)
      throws DataAccessException, ConfigException {
         // The peer argument is ignored; the local config context is always used.
         return new JNDIDataProvider(".../_service/sco/tta/config");
   }

   /**
    * The store holding the system message itself; clearMessage clears entries in it by locale.
    */
   static DataProvider<String, Attributes> getArrayMsgProvider() throws DataAccessException {
      return new JNDIDataProvider(".../_service/sco/tta/messaging");
   }

   /**
    * Looks up the manager bound at the messaging name; MessageConfigListener uses it to resend
    * after a config change.
    */
   static MessageManager getMessageManager() throws NamingException, ConfigException {
      return (MessageManager) BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext()
         .lookup(".../_service/sco/tta/messaging");
   }

}
