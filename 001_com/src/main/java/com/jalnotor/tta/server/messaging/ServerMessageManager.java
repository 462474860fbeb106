/*
 * Sends, stores, clears and re-sends server messages, and pushes them to browser sessions as
 * alerts. `sendMessage` splits the "to" values into recipients. A non-persisted message becomes an
 * alert through `sendAlert`, and a persisted message for the local server is flattened into a
 * "body" attribute and stored. `sendAlert` either dispatches once or looks up matching local
 * sessions and dispatches them in groups of 20. Dispatch builds a query-style event string and
 * hands it to a `Dispatcher` chosen by the session's helper type. Every step logs through
 * `MessagingLogPolicy`, and naming failures are logged per recipient instead of ending the loop.
 */
package com.jalnotor.tta.server.messaging;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.common.Dispatcher;
import com.jalnotor.tta.server.csh.CSHDispatcher;
import com.jalnotor.tta.server.csh.CSHEvent;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.data.DataAccessException;
import com.jalnotor.tta.server.data.DataProvider;
import com.jalnotor.tta.server.data.JNDIDataProvider;
import com.jalnotor.tta.server.websocket.WebsocketDispatcher;
import com.jalnotor.tta.server.wsv.WSVDispatcher;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Server message manager implementation.
 */
public class ServerMessageManager extends MessageManager
{

    public ServerMessageManager() throws NamingException
    {
        // Delegates to the `MessageManager` no-argument constructor.
        super();
    }

    public ServerMessageManager(Hashtable env) throws NamingException
    {
        // Passes the environment table unchanged to the `MessageManager` constructor.
        super(env);
    }

    public Attributes getAllMessageAttributes() throws NamingException, ConfigException, DataAccessException
    {
        // Unlike the `getMessageAttributes` overloads, this reads through `getConfigAttributes`
        // for the "servermessage" destination.
        return getConfigAttributes("servermessage", null, null);
    }

    public Attributes getMessageAttributes() throws NamingException, ConfigException, DataAccessException
    {
        return getMessageAttributes("servermessage", null, null);
    }

    public Attributes getMessageAttributes(String recipient) throws NamingException, ConfigException, DataAccessException
    {
        // The single recipient is wrapped in a one-element array and passed in the same slot that
        // the other overloads use for `enabledDisabled`.
        return getMessageAttributes("servermessage", new String[]{ recipient }, null);
    }

    public Attributes getMessageAttributes(String[] enabledDisabled) throws NamingException, ConfigException, DataAccessException
    {
        return getMessageAttributes("servermessage", enabledDisabled, null);
    }

    public Attributes getMessageAttributes(String[] enabledDisabled, String locale) throws NamingException, ConfigException, DataAccessException
    {
        return getMessageAttributes("servermessage", enabledDisabled, locale);
    }

    /**
     * Sends the message to each recipient in the "to" attribute.
     * <p>If the "to" attribute in the input is null or empty, the local server is the recipient.</p>
     * - If the message is not persisted, it is dispatched as an alert.
     * - If it is persisted and addressed to the local server, it is saved in the local server config store.
     * @param attributes Message attributes to send.
     * @throws NamingException
     * @throws ConfigException
     * @throws DataAccessException
     */
    public void sendMessage(Attributes attributes) throws NamingException, ConfigException, DataAccessException
    {
        // Persistence is read before "to" is removed, so the check sees the full attribute set.
        boolean persistence = isPersisted(attributes);
        // `remove` changes the caller's `Attributes`. After this line, "to" is absent from every
        // log record, the stored body and the alert event built below.
        Attribute toAttribute = attributes.remove("to");
        String localServer = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
        // A missing or empty "to" becomes a single recipient, the local server's peer DNS name.
        if(toAttribute == null || toAttribute.size() == 0) //by default, send to localServer
        {
            toAttribute = new BasicAttribute("to", localServer);
        }
        for(int i=0; i<toAttribute.size(); i++)
        {
            // Each value of "to" is one recipient, taken by its `toString()`.
            String to = toAttribute.get(i).toString();
            LOG.sendingMessage(to, attributes);

            try
            {
                if(persistence == false)
                {
                    // A non-persisted message goes to `sendAlert` for every recipient, including
                    // the local server.
                    sendAlert(to, attributes);
                }
                else if(to.equals(localServer))
                {
                    // Store the generated content as key=value values of the "body" attribute.
                    Attributes configAttributes = new BasicAttributes();
                    // Example: content {subject→"Hi", text→"Down"} becomes one "body" attribute
                    // with the values "subject=Hi" and "text=Down", in the map's iteration order.
                    Map content = generateMessageContent(attributes);
                    Attribute configAttribute = new BasicAttribute("body");
                    for(Iterator it=content.entrySet().iterator();it.hasNext();)
                    {
                        Map.Entry pairs = (Map.Entry)it.next();
                        configAttribute.add((String)pairs.getKey() + "=" + (String)pairs.getValue());
                    }
                    configAttributes.put(configAttribute);
                    // Only the "body" attribute is stored, under the "servermessage" destination.
                    setMessageAttributes(configAttributes);
                    LOG.savedSystemMessage(to, configAttributes);
                    // When the destination is disabled, the message is still stored, and the extra
                    // log record says it waits for the target to be enabled.
                    if(isDestEnabled("servermessage", null) == false)
                    {
                        LOG.messageSetButNotSent(to, configAttributes);
                    }
                }
                else
                {
                    // A persisted message for any recipient other than the exact local name is
                    // only logged, not stored. This comparison is case-sensitive, whereas
                    // `sendAlert` ignores case.
                    LOG.unknownMessageRecipient(to, attributes);
                }
            }
            catch(NamingException ne)
            {
                // Both catch blocks log and go on to the next recipient. A `ConfigException` or
                // runtime exception still leaves the method and ends the loop.
                LOG.unableToSendMessage(to, attributes, ne);
            }
            catch(DataAccessException dae)
            {
                LOG.unableToSendMessage(to, attributes, dae);
            }
        }
    }

    /**
     * Clears the saved message in local server config store.
     * <p>If the "to" attribute in the input is null, the message will be cleared from local store.</p>
     * @param attributes Attributes to clear.
     * @throws DataAccessException
     * @throws NamingException
     * @throws ConfigException
     */
    public void clearMessage(Attributes attributes) throws DataAccessException, NamingException, ConfigException
    {
        // Every clear acts only on the local store; remote hosts are never written.
        String localServer = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();

        // As in `sendMessage`, "to" is removed from the caller's attributes, and an empty or
        // missing list falls back to the local server.
        Attribute to = attributes.remove("to");
        if(to == null || to.size() == 0)
        {
            to = new BasicAttribute("to", localServer);
        }
        // "locale" is read, not removed, so it stays in the attributes that are logged.
        Attribute locales = attributes.get("locale");
        for(int i=0; i<to.size(); i++)
        {
            String client = to.get(i).toString();
            // "all" must match exactly, while the local server name below is compared ignoring
            // case.
            boolean isGlobal = (client.equals("all"))?true:false;
            LOG.clearingMessage(client, attributes);

            try
            {
                if(isGlobal || client.equalsIgnoreCase(localServer))
                {
                    DataProvider writer = getServerMsgProvider(localServer);
                    if(locales == null)
                    {
                        // With no locales, a single null value is written under the empty key.
                        writer.set("", null);
                    }
                    else
                    {
                        NamingEnumeration localesLoop = locales.getAll();
                        while(localesLoop.hasMore())
                        {
                            // With locales, a null value is written under each locale string, one
                            // write per value.
                            writer.set(localesLoop.next().toString(), null);
                        }
                    }
                    LOG.clearedSystemMessage(client, attributes);
                }
                else
                {
                    // Any other recipient is logged as unknown, and nothing is cleared for it.
                    LOG.unknownMessageRecipient(client, attributes);
                }
            }
            catch(NamingException ne)
            {
                // Errors are logged per recipient, and the loop goes on to the next one.
                LOG.unableToClearMessage(client, attributes, ne);
            }
            catch(DataAccessException dae)
            {
                LOG.unableToClearMessage(client, attributes, dae);
            }
        }
    }

    public void setMessageAttributes(Attributes attributes) throws NamingException, ConfigException, DataAccessException
    {
        setMessageAttributes("servermessage", attributes);
    }

    /**
     * Dispatches message to browser(s) via dispatchLocal calls.
     * <p>If the recipient is "array" or the local server, the event is dispatched to it directly.</p>
     * - Otherwise the recipient is used as a session filter and the event is dispatched to the
     *   matching sessions in chunks of 20 users.
     * @param to Recipient of the alert.
     * @param attributes Message attributes to send.
     * @throws NamingException
     * @throws ConfigException
     * @throws IllegalArgumentException
     */
    public void sendAlert(String to, Attributes attributes) throws NamingException, ConfigException, IllegalArgumentException
    {
        String localServer = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
        // Both "array" and the local server name match ignoring case, and get one event whose name
        // is the recipient itself.
        if(to.equalsIgnoreCase("array") || to.equalsIgnoreCase(localServer))
        {
            String event = getMessageEventData(to, attributes);
            LOG.sendingAlert(to, attributes);
            dispatchLocal(to, event);
            LOG.alertSent(to, attributes);
            return;
        }

        // Any other recipient is treated as a directory filter for sessions on this server.
        List sessions = findLocalSessions(to);

        int usersInBunch = 20;
        // Example: 45 sessions give chunks 0, 1 and 2 with 20, 20 and 5 users. The loop stops at
        // chunk 3 because 60 is not less than 45. No sessions means no dispatch and no log.
        for(int currentBunch=0; (usersInBunch * currentBunch) < sessions.size(); currentBunch++)
        {
            Attribute users = new BasicAttribute("users");
            // Stops at 20 users or at the end of the list, whichever comes first.
            for(int currentUser = 0; currentUser < usersInBunch && (((usersInBunch * currentBunch) + currentUser) < sessions.size()); currentUser++)
            {
                String user = (String)sessions.get((usersInBunch * currentBunch) + currentUser);
                users.add(user);
            }
            // `put` replaces the previous "users" attribute, so each chunk's event lists only its
            // own users. The last chunk's "users" stays in the caller's attributes.
            attributes.put(users);

            // The event is named "users" rather than the filter, and the session ids travel in the
            // "users" attribute.
            String event = getMessageEventData("users", attributes);
            // `currentBunch` is an `int`, so this call resolves to the `int` overload; numbering
            // starts at 0.
            LOG.sendingAlertChunk(to, currentBunch, attributes);
            dispatchLocal("users", event);
            // Success is logged per chunk with `alertSent`, not with `alertChunkSent`.
            LOG.alertSent(to, attributes);
        }
    }

    public void resendMessage() throws DataAccessException, ConfigException, NamingException
    {
        // Reads the stored message and runs it back through `sendMessage`, so the "to" defaulting
        // and persistence choice apply again.
        sendMessage(getMessageAttributes());
    }

    /**
     * Finds local sessions using tta/views tree
     * @param filter attributes to filter
     * @exception NamingException
     * @exception ConfigException
     */
    protected List<String> findLocalSessions(String filter) throws NamingException, ConfigException
    {
        List<String> localSessions = new ArrayList<String>();
        IBasicServerPolicy srvpol = BasicServerPolicy.getBasicServerPolicy();

        // The filter is wrapped only when it neither starts with "(" nor ends with ")". A filter
        // with just one of the two parentheses is left as it is.
        if(filter.startsWith("(") == false && filter.endsWith(")") == false)
        {
            filter = "(" + filter + ")";
        }

        // Example: "cn=bob" becomes "(cn=bob)", then "(&(cn=bob)(scottasessionpeerdnsname=<local
        // peer name>))", which limits results to sessions on this server.
        filter = "(&" + filter + "(scottasessionpeerdnsname=" + srvpol.getPeerDNSName() + "))";

        DirContext ctx = (DirContext)srvpol.getInitialTFNContext().lookup(srvpol.getTFNGlobalServiceRoot("views"));
        // Subtree search with no count or time limit, all attributes returned, no objects returned
        // and links not dereferenced.
        NamingEnumeration results = ctx.search("", filter, new SearchControls(SearchControls.SUBTREE_SCOPE,0,0,null,false,false));
        while(results.hasMore()){
            SearchResult result = (SearchResult) results.next();
            Attributes attrs = result.getAttributes();
            // Entries without "scottawebtopstate" are skipped, so only those carrying it yield
            // session ids.
            if(attrs.get("scottawebtopstate")==null)
            {
                continue;
            }
            // The first value of "scottasessionid" is collected as a string; these ids become the
            // "users" values in `sendAlert`.
            localSessions.add(attrs.get("scottasessionid").get().toString());
        }
        return localSessions;
    }

    /**
     * Dispatches the event data to the given browser client(s) through the server-side handler.
     * @param id Id of the client
     * @throws IllegalArgumentException
     */
    protected void dispatchLocal(String id, String event) throws IllegalArgumentException
    {
        // Passes only the id, the app name "serversidehandler" and the event; the client-session
        // object and path arguments are null.
        dispatchToSession(null, id, null, null, null, "serversidehandler", event);
    }

    /**
     * Dispatches the message content to a particular user.
     * This method is common to the server-side and client webstart dispatch calls.
     * @param csobj CSH or Webstart CSH
     * @param id Id of the client
     * @throws IllegalArgumentException
     */
    public static void dispatchToSession(ClientSessionObject csobj, String id, String contextPath,
                                         String sessionID, String htmlPathInContext, String appName, String message)
            throws IllegalArgumentException
    {
        // The helper type from the session object selects the dispatcher, compared ignoring case.
        String helpertype = csobj.getTCCAttribute("tcchelpertype");
        Dispatcher dispatcher;
        if(helpertype.equalsIgnoreCase("Webstart"))
        {
            // "Webstart" selects the websocket dispatcher, with empty strings for two of its
            // arguments.
            dispatcher = new WebsocketDispatcher(id, contextPath, sessionID, htmlPathInContext, "", "", csobj);
        }
        else if(helpertype.equalsIgnoreCase("H5C"))
        {
            // "H5C" selects the WSV dispatcher, which also takes the app name.
            dispatcher = new WSVDispatcher(id, contextPath, sessionID, htmlPathInContext, "", "", appName, csobj,null);
        }
        else
        {
            // Any other helper type falls back to the CSH dispatcher.
            dispatcher = new CSHDispatcher(id, contextPath, sessionID, htmlPathInContext, appName, csobj);
        }

        // One event carrying the id and the message is handed to the chosen dispatcher.
        dispatcher.messageSent(new CSHEvent(id, "", message));
    }

    public String getMessageEventData(String name, Attributes attributes) throws NamingException
    {
        StringBuilder builder = new StringBuilder();
        builder.append("name=");
        builder.append(name);
        builder.append("&action=alert&data=");
        // The current time in milliseconds fills the "data" parameter, so two events built from
        // the same attributes still differ.
        builder.append(System.currentTimeMillis());
        builder.append("&");
        // Example: name "array" with subject "Hi" gives
        // "name=array&action=alert&data=<millis>&subject=Hi,&". Each value ends with a comma and
        // each attribute with "&".
        for(NamingEnumeration e = attributes.getAll(); e.hasMore(); )
        {
            Attribute attribute = (Attribute)e.next();
            // Attributes with no values are left out entirely.
            if(attribute.size()>0)
            {
                builder.append(attribute.getID());
                builder.append("=");
                for(NamingEnumeration  values=attribute.getAll() ; values.hasMore() ;)
                {
                    // Values are appended by `toString()` as they are, with no encoding.
                    builder.append(values.next().toString());
                    builder.append(",");
                }
                builder.append("&");
            }
        }

        return builder.toString();
    }

    protected DataProvider<String, Attributes> getConfigProvider(String dnsName) throws DataAccessException, ConfigException
    {
        IBasicServerPolicy bsp = BasicServerPolicy.getBasicServerPolicy();
        // A null name falls back to the local server's peer DNS name.
        if(dnsName == null)
        {
            dnsName = bsp.getPeerDNSName();
        }

        // Config provider for the given host's tta config service, addressed by a JNDI name.
        return new JNDIDataProvider(".../_dns/" + dnsName + "/_service/sco/tta/config");
    }

    static DataProvider<String, Attributes> getServerMsgProvider(String dnsName) throws DataAccessException
    {
        // Same naming pattern as the config provider, but for the messaging service;
        // `clearMessage` writes through it.
        return new JNDIDataProvider(".../_dns/" + dnsName + "/_service/sco/tta/messaging");
    }

    static MessageManager getMessageManager() throws NamingException, ConfigException
    {
        IBasicServerPolicy bsp = BasicServerPolicy.getBasicServerPolicy();
        // Looks up the local host's messaging service name, the same name `getServerMsgProvider`
        // uses, and casts the bound object to `MessageManager`.
        return (MessageManager)bsp.getInitialTFNContext().lookup(".../_dns/" + bsp.getPeerDNSName() + "/_service/sco/tta/messaging");
    }

}
