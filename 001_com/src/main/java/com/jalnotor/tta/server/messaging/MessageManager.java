/*
 * Provides the shared storage logic for array and server messages. Subclasses supply
 * getConfigProvider, sendMessage and sendAlert, while this class reads and writes
 * <object>.properties entries whose keys start with lorranix-config-<object>-. A message body is
 * stored as one multi-valued body attribute of locale=text strings, which getMessageAttributes
 * filters and setMessageAttributes merges. Every local read through getConfigAttributes refreshes
 * a static cache shared by all subclasses, and loading the class starts a MessageConfigListener so
 * that config changes trigger a resend.
 */
package com.jalnotor.tta.server.messaging;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.messaging.MessageContext;
import com.jalnotor.tta.server.data.DataAccessException;
import com.jalnotor.tta.server.data.DataProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Messaging manager.
 * @see com.jalnotor.tta.common.jndi.provider.messaging.MessageContext
*/
public abstract class MessageManager extends MessageContext {

   protected static final MessagingLogPolicy LOG = MessagingLogPolicy.POLICY;

   /** Local message configuration cache */
   private static final Map<String, Attributes> messageConfigCache =
      new HashMap<String, Attributes>();

   /**
    * Listens for changes to the array and server message config files
    * (to make them respond immediately when the config file is changed)
    */
   private static MessageConfigListener configListener = null;

   /* Static initializer block to turn on persistent search */
   static {
      // Any failure, including errors, is printed and swallowed so the class still loads;
      // configListener then stays null and no change notifications arrive.
      try { configListener = new MessageConfigListener(); }
      catch (final NamingException e) { e.printStackTrace(); }
      catch (final ConfigException e) { e.printStackTrace(); }
      catch (final Throwable t) { t.printStackTrace(); }
   }

   /**
    * An object name selects the properties file, e.g. arraymessage.properties, and also forms part
    * of each config key.
    */
   public static final String ARRAY_MESSAGE = "arraymessage";
   public static final String SERVER_MESSAGE = "servermessage";

   public static final String BODY_ATTR = "body";
   public static final String TIME_ATTR = "timestamp";
   public static final String ENABLED_ATTR = "enabled";
   public static final String LOCALE_ATTR = "locale";
   public static final String SERVER_ATTR = "server";

   public static final String TO = "to";

   public static final String PERSIST = "persist";

   /**
    * The "to" value meaning the whole array; it is also the default when "to" is missing or empty.
    */
   public static final String ARRAY = "array";
   public static final String PEER = "peer";
   public static final String USERS = "users";

   public static final String MESSAGE = "message";
   public static final String ALL = "all";
   public static final String DEFAULT = "default";

   public static final String CONFIG_PREFIX = "lorranix-config";


   public MessageManager() throws NamingException {
      super(new Hashtable());
   }

   public MessageManager(final Hashtable environ) throws NamingException {
      super(environ);
   }

   public abstract void sendMessage(final Attributes message)
      throws NamingException, ConfigException, DataAccessException;

   /** Send the alert to the given destination */
   abstract public void sendAlert(final String dest, final Attributes message)
      throws DataAccessException, NamingException, ConfigException;

   /**
    * Only attributes whose ID starts with "message" are used, and only their first value:
    * "message" maps to the key default, and "message-fr" maps to fr, the text after the first
    * hyphen.
    */
   protected Map<String, String> generateMessageContent(final Attributes message)
      throws NamingException {
      final Map<String, String > body = new HashMap<String, String>();
      for (final NamingEnumeration enumerator = message.getAll(); enumerator.hasMore(); ) {
         final Attribute attr = (Attribute) enumerator.next();
         final String name = attr.getID();
         if (name.startsWith(MESSAGE)) {
            final String key = name.equals(MESSAGE) ?
               DEFAULT : name.split("-", 2)[1];
            final String val = attr.get().toString();
            body.put(key, val);
         }
      }

      return body;
   }

   protected UnsupportedOperationException unsupported() {
      return new UnsupportedOperationException();
   }

   /**
    * Removes a leading "<prefix>-" from the ID and copies all values, e.g. the prefix
    * lorranix-config-arraymessage turns lorranix-config-arraymessage-body into body; an ID without
    * the prefix keeps its name.
    */
   protected static final Attribute stripPrefix(final String prefix, final Attribute attr)
      throws NamingException {

      final String id = attr.getID();
      final String chomp = id.replaceFirst("^" + prefix + "-", "");
      final Attribute chomped = new BasicAttribute(chomp);

      for (int n = 0; n < attr.size(); n++) {
         chomped.add(attr.get(n));
      }

      return chomped;
   }

   /**
    * A message counts as persisted only when its first persist value equals the string "1".
    */
   protected static final boolean isPersisted(final Attributes message) throws NamingException {
      final Attribute persist = message.get(PERSIST);
      return (persist != null
         && persist.size() > 0
         && persist.get().equals("1"));
   }

   protected Attributes getMessageAttributes(final String object, final String [] keys, final String peer)
   throws NamingException, ConfigException, DataAccessException {
      // Config keys take the form "lorranix-config-<object>-<attr>", e.g.
      // "lorranix-config-arraymessage-body".
      final String prefix = CONFIG_PREFIX + "-" + object;
      // Only the enabled, timestamp and body keys are read, so no other config entry reaches
      // callers.
      final Attributes config = getConfigAttributes(object,
         new String [] {
              prefix + "-" + ENABLED_ATTR,
              prefix + "-" + TIME_ATTR,
              prefix + "-" + BODY_ATTR
         },
         peer);

      final Attributes send = new BasicAttributes();

      /* Get body */
      Attribute body = config.remove(prefix + "-" + BODY_ATTR);
      if (body == null) {
         body = new BasicAttribute(BODY_ATTR);
      }
      final Attribute bodyAttr = new BasicAttribute(BODY_ATTR);
      Attribute actualBody = new BasicAttribute(bodyAttr.getID());

      // When no body attribute is stored, body is empty and nothing is added.
      for (NamingEnumeration enumerator = body.getAll(); enumerator.hasMore(); ) {
         final String entry = enumerator.next().toString();

         if (keys != null) {
            for (final String key : keys) {
               // Appending "=" makes the key match exact, so the key fr keeps fr=Salut but not
               // french=Bonjour; duplicate keys add nothing extra, since an unordered
               // BasicAttribute ignores a value it already holds.
               if (entry.startsWith(key + "=")) {
                  actualBody.add(entry);
               }
            }
         } else {
            actualBody.add(entry);
         }
      }

      // The body attribute is always present in the result, and is empty when no entries were
      // stored or matched.
      send.put(actualBody);

      for (NamingEnumeration enumerator = config.getAll(); enumerator.hasMore(); ) {
         final Attribute attr = (Attribute) enumerator.next();
         // Stripping the prefix gives callers plain names such as enabled and timestamp.
         final String name = attr.getID().replace(prefix + "-", "");
         final Attribute value = new BasicAttribute(name);

         for (NamingEnumeration valueEnum = attr.getAll(); valueEnum.hasMore(); ) {
            value.add(valueEnum.next());
         }

         send.put(value);
      }

      return send;
   }

   protected final void setMessageAttributes(final String object, final Attributes message)
      throws NamingException, ConfigException, DataAccessException {
      /* Read the current body from the config */
      Attributes config = getConfigAttributes(object, 
         new String [] { CONFIG_PREFIX + "-" + object + "-" + BODY_ATTR },
         null);

      final String prefix = CONFIG_PREFIX + "-" + object;

      // A null message stores an empty string as the body, dropping all stored entries.
      if (message == null) {
         config.put(prefix + "-" + BODY_ATTR, "");
      } else {
         Attribute newBody = message.get(BODY_ATTR);
         final Attribute currentBody = config.get(prefix + "-" + BODY_ATTR);
         Attribute newBn = new BasicAttribute(prefix + "-" + BODY_ATTR);

         // Any stored body is merged with the new body; with neither, an empty body is written.
         if (currentBody != null || newBody != null) {
            final Map<String, String> body = new HashMap<String, String>();
   
            if (currentBody != null) {
               for (NamingEnumeration names = currentBody.getAll(); names.hasMore(); ) {
                  final String name = names.next().toString();
                  // Stored entries without "=" are dropped during the merge.
                  final String[] data = name.split("=", 2);
                  if (data.length == 2) {
                     body.put(data[0], data[1]);
                  }
               }
            }
   
            // An empty value removes the entry
            for (NamingEnumeration names = newBody.getAll(); names.hasMore();) {
               final String name = names.next().toString();
               final String[] data = (name.split("=", 2));
               if (data.length == 2) {
                  // For example, stored default=Hi and fr=Salut merged with the new entries fr=
                  // and de=Hallo leave default=Hi and de=Hallo.
                  if (data[1].length() > 0) {
                     body.put(data[0], data[1]);
                  } else {
                     body.remove(data[0]);
                  }
               }
            }
   
            for (final Map.Entry<String, String> entry : body.entrySet()) {
               // The body is rebuilt from the map, so the order of entries is not kept.
               newBn.add(entry.getKey() + "=" + entry.getValue());
            }
         }

         config.put(newBn);
      }

      // The result is written through the subclass's local provider (peer null) under
      // <object>.properties, and the config written holds only the body attribute read above.
      final DataProvider<String, Attributes> provider = getConfigProvider(null);
      provider.set(object + ".properties", config);
   }

   protected Attributes getConfigAttributes(final String object, final String [] keys, final String peer)
   throws NamingException, ConfigException, DataAccessException {
      final Attributes config = new BasicAttributes();
      final String prop = object + ".properties";
      // The peer is passed to the subclass provider, which decides where the file is read from.
      final Attributes configFile = getConfigProvider(peer).get(prop);

      /* Cache the local message attributes */
      if (peer == null) {
         // Only local reads refresh the cache, which stores the attributes as the provider
         // returned them.
         messageConfigCache.put(object, configFile);
      }

      if (keys == null) {
         // The clone keeps callers' changes out of the cached attributes; when keys are given,
         // only keys that are present are copied and missing ones are skipped.
         return (Attributes) configFile.clone();
      }

      for (final String key : keys) {
         final Attribute attr = configFile.get(key);
         if (attr != null) {
            config.put(attr);
         }
      }

      return config;
   }

   protected boolean isDestEnabled(final String object, final String peer)
   throws NamingException, ConfigException, DataAccessException {
      final String prop = CONFIG_PREFIX + "-" + object + "-" + ENABLED_ATTR;

      Attribute enabled = getConfigAttributes(object, new String [] { prop }, peer).get(prop);

      // The destination is disabled unless the first enabled value prints as "1"; a missing key
      // also means disabled.
      return enabled != null && enabled.size() > 0
         && enabled.get().toString().equals("1");
   }

   protected abstract DataProvider<String, Attributes> getConfigProvider(final String peer)
      throws DataAccessException, ConfigException;

   /**
    * Returns the attributes last read locally for the object name, or null if none has been read;
    * getConfigAttributes is the only code that fills the cache.
    */
   protected static final Attributes getFromCache(final String objectclass) {
      if (!messageConfigCache.containsKey(objectclass)) {
         return null;
      } else {
         return messageConfigCache.get(objectclass);
      }
   }

}
