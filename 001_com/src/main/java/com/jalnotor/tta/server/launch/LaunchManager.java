/*
 * Tracks server-side launches through static state shared by all threads: per-key log listeners,
 * in-progress sessions per dn, appservers queued for creation, and a key-to-DNS map for
 * forwarding. Log calls and launchComplete first check that map, and when a key is mapped they
 * forward the call over SOAP to the other server instead of handling it here. Otherwise logMessage
 * lazily registers a numbered log file listener for the key. launchComplete clears the in-progress
 * entry, creates any queued appserver when returnCode is 0, logs the return message and stops the
 * listener. Webtop checks decide whether a launch is restricted and whether an application appears
 * in a user's directory context.
 */
package com.jalnotor.tta.server.launch;

import com.jalnotor.jndi.toolkit.utils.TFNParserHelper;
import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.cid.log.LogListener;
import com.jalnotor.tta.common.soap.ResourceManager;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.CSHLogPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.soapcommands.SOAPLaunchLogPolicy;
import com.lorranix.tta.webservices.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LaunchManager {

    public static final String WEBTOP_CHECKED = "webtopchecked";

    public static final String CLIENT_INFO = "clientinfo";

    /**
     * Maps a launch key (a dn or a log id) to a two-element list: index 0 is the log category
     * string, index 1 the LogListener, which is null when listener registration failed.
     */
    private static final HashMap<String, ArrayList> m_launchLoggers = new HashMap<String, ArrayList>();
    /**
     * Keys whose launch is handled by another server, mapped to that server's DNS name; filled by
     * storeSessionDnsMapping and read by both forward methods.
     */
    private static final HashMap<String, String> m_keyDnsMapping = new HashMap<String, String>();
    /**
     * Maps a dn to the LaunchInfo holding the sessions still launching for it; the cache is
     * started on its own thread in the static block.
     */
    private static final DictionaryCache m_inProgressLaunches = new DictionaryCache(300000L);
    /**
     * Maps a name to its pending HostCreation; assigned in the static initializer, which also
     * starts its thread.
     */
    private static final DictionaryCache m_createdAppservers;
    /**
     * Incremented only under the class lock in allocateLaunchId; it starts at 0, so the first id
     * handed out is 1.
     */
    private static int m_launchCounter;

    public static void logInfo(String key, String message) {
        logMessage(key, message, "info");
    }

    public static void logError(String key, String message) {
        logMessage(key, message, "error");
    }

    public static void logFatalError(String key, String message) {
        logMessage(key, message, "fatalerror");
    }

    /**
     * Returns silently when enhanced logging is off or any argument is null; a key mapped to
     * another server is logged there, not locally.
     */
    private static void logMessage(String key, String message, String level) {
        IServerPolicy policy = ServerPolicy.getServerPolicy();
        if (!policy.getEnhancedLogging()) {
            return;
        }

        if (key == null || message == null || level == null) {
            return;
        }

        if (forwardLogging(key, message, level, policy)) {
            return;
        }

        // Non-null only when this call created the logger, so the category can be rebuilt from the
        // id instead of read back from the list.
        String launchId = null;
        // The lookup and creation run under the lock, so only one logger is created per key.
        ArrayList list;
        synchronized (m_launchLoggers) {
        list = m_launchLoggers.get(key);
        if (list == null) {
            launchId = allocateLaunchId();
            String category = getCategory(launchId);

            LogListener listener = null;
            try {
                listener = policy.getLogManager().addListener(getFileName(launchId, policy), category);
            } catch (Exception e) {
                // list will contain category but no listener; no log output
            }

            list = new ArrayList();
            list.add(0, category);
            // this may be null, which is ok, as no logging will occur
            list.add(1, listener);

            // The monitor is reentrant, so this inner block simply re-acquires the lock this
            // thread already holds.
            synchronized (m_launchLoggers) {
                m_launchLoggers.put(key, list);
            }
        }
        }

        String category = null;
        if (launchId != null) {
            // logger was just created for this key
            category = getCategory(launchId);
        } else {
            // from cache
            category = list.get(0).toString();
        }

        // The level string selects the call; a level other than the three known ones builds the
        // policy object but logs nothing.
        SOAPLaunchLogPolicy log = new SOAPLaunchLogPolicy(category);
        if (level.equalsIgnoreCase("info")) {
            log.logInfo(message);
        } else if (level.equalsIgnoreCase("error")) {
            log.logError(message);
        } else if (level.equalsIgnoreCase("fatalerror")) {
            log.logFatalError(message);
        }
    }

    /**
     * Unregisters the listener under the category it was added with, then drops the key so a later
     * message for it starts a new launch id; errors from removal are swallowed and the entry is
     * still removed.
     */
    public static void stopLogging(String key, IServerPolicy policy) {
        if (key == null) {
            return;
        }

        ArrayList list = m_launchLoggers.get(key);
        if (list != null) {
            String category = list.get(0).toString();
            LogListener listener = (LogListener) list.get(1);
            try {
                policy.getLogManager().removeListener(category, listener);
            } catch (Exception e) {
            }

            synchronized (m_launchLoggers) {
                m_launchLoggers.remove(key);
            }
        }
    }

    /**
     * A null key or dns is a no-op, and a repeated key replaces the DNS stored earlier.
     */
    public static void storeSessionDnsMapping(String key, String dns, IServerPolicy policy) {
        if (key == null || dns == null) {
            return;
        }

        // do nothing if dns is the same as our peer
        // launchComplete() looks at this mapping and will forward using peer port
        if (policy.getPeerDNSName().equalsIgnoreCase(dns)) {
            return;
        }

        synchronized (m_keyDnsMapping) {
            m_keyDnsMapping.put(key, dns);
        }
    }

    /**
     * Moves an existing logger entry to a new key so later messages under newLogId reach the same
     * file and category; any logger already under newLogId is replaced.
     */
    public static void updateLogIdentifier(String oldLogId, String newLogId) {
        if (oldLogId == null || newLogId == null) {
            return;
        }

        // oldLogId may not have a logger; nothing to move then
        ArrayList list = m_launchLoggers.get(oldLogId);
        if (list == null) {
            return;
        }

        synchronized (m_launchLoggers) {
            m_launchLoggers.put(newLogId, list);
            m_launchLoggers.remove(oldLogId);
        }
    }

    /**
     * Forwarding is tested before any local cleanup, so for a mapped key none of the local
     * in-progress, appserver or logging state is touched and only the mapping is removed; a null
     * dn returns before anything runs.
     */
    public static void launchComplete(
        String dn,
        String handle,
        String sessionKey,
        String[] oldLocations,
        int returnCode,
        String returnMessage) {

        IServerPolicy policy = ServerPolicy.getServerPolicy();
        if (dn == null) {
            return;
        }

        applyLoadBalancingHostConstraint(dn, oldLocations, returnCode, policy);

        if (forwardLaunchComplete(
            dn,
            handle,
            sessionKey,
            oldLocations,
            returnCode,
            returnMessage,
            policy)) {

            return;
        }

        removeInProgressLaunch(sessionKey, handle);

        // appserver is only created when the launch succeeded
        HostCreation hostCreation = removeAppserverToCreate(dn);
        if (hostCreation != null) {
            if (returnCode == 0) {
                createAppserver(hostCreation, policy);
            }
        }

        if (!policy.getEnhancedLogging()) {
            return;
        }

        // A non-empty message goes to the launch log at info level for returnCode 0 and at error
        // level otherwise, before the listener is stopped.
        if (returnMessage.length() > 0) {
            if (returnCode == 0) {
                logInfo(dn, returnMessage);
            } else {
                logError(dn, returnMessage);
            }
        }

        // After this the key has no logger, so a later message for dn would allocate a fresh
        // launch id and file.
        stopLogging(dn, policy);
    }

    public static void logInfo(String key, String messageId, String[] args) {
        logMessage(key, messageId, args, "info");
    }

    public static void logError(String key, String messageId, String[] args) {
        logMessage(key, messageId, args, "error");
    }

    public static void logFatalError(String key, String messageId, String[] args) {
        logMessage(key, messageId, args, "fatalerror");
    }

    /**
     * Resolves messageId through the resource manager in the JVM default locale, substituting args
     * when given, then logs the text as the string overload does.
     */
    private static void logMessage(String key, String messageId, String[] args, String level) {
        String locale = Locale.getDefault().toString();
        ResourceManager rm = ResourceManager.getResourceManager();

        String message = null;
        if (args == null) {
            message = rm.getResource(messageId, locale);
        } else {
            message = rm.getResource(messageId, locale, args);
        }
        logMessage(key, message, level);
    }

    /**
     * Fetches or creates the LaunchInfo for dn under the cache lock, putting an existing entry
     * back as the same object. The session is added outside the lock, and false is returned when
     * addSessionName refuses the handle.
     */
    public static boolean addInProgressLaunch(String dn, String handle, String sessionName) {
        LaunchInfo info;
        synchronized (m_inProgressLaunches) {
            info = (LaunchInfo) m_inProgressLaunches.get(dn);
            if (info == null) {
                info = new LaunchInfo();
            }
            m_inProgressLaunches.put(dn, info);
        }
        boolean rejected = !info.addSessionName(handle, sessionName);
        if (rejected) {
            return false;
        }
        return true;
    }

    /**
     * A null dn or handle is ignored; the entry is dropped only when its session count reaches
     * zero, after which inProgressSessions reports false.
     */
    public static void removeInProgressLaunch(String dn, String handle) {
        if (dn == null || handle == null) {
            return;
        }

        LaunchInfo info = (LaunchInfo) m_inProgressLaunches.get(dn);
        if (info == null) {
            return;
        }

        // remove the session and, if no in-progress sessions remain, remove the entry
        info.removeSessionName(handle);
        int count = info.countSessions();
        if (count == 0) {
            synchronized (m_inProgressLaunches) {
                m_inProgressLaunches.remove(dn);
            }
        }

        return;
    }

    /*
        Appserver on-the-fly creation

        Records an appserver to be created once the launch completes successfully.
        Returns the previous entry for this name, if any.
    */
    public static String addAppserverToCreate(String name, String appserver, String dnsName) {
        String result = null;
        synchronized (m_createdAppservers) {
            // Created under the lock; put replaces any earlier pending creation for the same name,
            // and that old entry's toString is returned.
            HostCreation hostCreation = new HostCreation(appserver, dnsName);
            Object o = m_createdAppservers.put(name, hostCreation);
            if (o != null) {
                result = o.toString();
            }
        }
        return result;
    }

    /**
     * Removal consumes the pending entry, so each addAppserverToCreate leads to at most one
     * creation; null means nothing was queued for the name.
     */
    public static HostCreation removeAppserverToCreate(String name) {
        Object o = null;
        synchronized (m_createdAppservers) {
            o = m_createdAppservers.remove(name);
        }
        return (HostCreation) o;
    }

    /**
     * Both paths produce the same directory entry. A server that is not the primary sends a
     * datastore create request to the primary over the peer port, while the primary creates the
     * subcontext itself with the dns-name attribute and both object classes. Any exception is
     * logged as a failed creation and not rethrown.
     */
    protected static void createAppserver(HostCreation hostCreation, IServerPolicy policy) {
        String appserver = hostCreation.getName();
        String dnsName = hostCreation.getDns();

        try {
            boolean forwardCreateObject = false;

            // only the primary creates the object directly; others forward to it
            String primary = SOAPComponentBean.getPrimary();
            // The primary is identified by a case-insensitive match against this server's peer DNS
            // name.
            if (!policy.getPeerDNSName().equalsIgnoreCase(primary)) {
                forwardCreateObject = true;
            }

            if (forwardCreateObject) {
                Item objclass = new Item(
                    "objectClass",
                    new String[] { "device", "scottaauxhost" });
                Item dns = new Item("scottadnsname", dnsName);
                Item[] data = { objclass, dns };
                // Arguments for the forwarded create: the literal "sessionId", the object name,
                // then the attribute items.
                Object[] action = { "sessionId", appserver, data };
                ClientSessionObject.forwardRequest(
                        primary,
                        policy.getPeerPort(),
                        "datastore",
                        "create",
                        action,
                        true,
                        policy);

            } else {
                DirContext context = policy.getInitialTFNContext();
                Attributes attributes = new BasicAttributes();

                Attribute objclass = new BasicAttribute("scottadnsname");
                objclass.add(dnsName);
                attributes.put(objclass);

                objclass = new BasicAttribute("objectClass");
                objclass.add("device");
                objclass.add("scottaauxhost");
                attributes.put(objclass);

                // create appserver object
                context.createSubcontext(appserver, attributes);
            }

        } catch (Exception e) {
            CSHLogPolicy.POLICY.failedAppserverCreation(appserver, e);
        }
    }

    /**
     * Returns 0 when no launch is in progress for dn; otherwise LaunchInfo.countApplications
     * produces the count for sessionName and names.
     */
    public static int countInProgressSessions(String dn, String sessionName, List<String> names) {
        LaunchInfo info = (LaunchInfo) m_inProgressLaunches.get(dn);
        if (info == null) {
            return 0;
        }
        int count = info.countApplications(sessionName, names);
        return count;
    }

    /**
     * True only when an entry exists and holds at least one session.
     */
    public static boolean inProgressSessions(String dn) {
        LaunchInfo info = (LaunchInfo) m_inProgressLaunches.get(dn);
        if (info == null || info.countSessions() <= 0) {
            return false;
        }
        return true;
    }

    /*
        routing of sub-modules

        forwards launch completion to the server mapped for this key
    */
    private static boolean forwardLaunchComplete(
        String dn,
        String handle,
        String sessionKey,
        String[] oldLocations,
        int returnCode,
        String returnMessage,
        IServerPolicy policy) {

        // With no mapping the call is handled locally (false). With one, the same arguments are
        // forwarded with returnCode boxed, and SOAP or communication failures are ignored. The
        // mapping is then removed and true returned either way, so the caller skips local
        // processing.
        String dns = m_keyDnsMapping.get(dn);
        if (dns == null) {
            return false;
        }

        // route to correct primary or secondary
        try {
            Object[] args =
                {
                    dn,
                    handle,
                    sessionKey,
                    oldLocations,
                    Integer.valueOf(returnCode),
                    returnMessage };
            String namespace = "launch";
            String method = "launchComplete";

            ClientSessionObject.forwardRequest(dns, policy.getPeerPort(), namespace, method, args, false, policy);

        } catch (SOAPCallException e) {
        } catch (CommunicationException e) {
        }

        // remove the mapping
        synchronized (m_keyDnsMapping) {
            m_keyDnsMapping.remove(dn);
        }

        return true;
    }

    /*
        routing of sub-modules

        forwards log messages to the server mapped for this key
    */
    private static boolean forwardLogging(String key, String message, String level, IServerPolicy policy) {
        String namespace = "http://sgd.sun.com/webservices/document/launch";

        // Same routing test as forwardLaunchComplete, but the mapping is kept so later messages
        // and the final launchComplete for the key still reach that server.
        String dns = m_keyDnsMapping.get(key);
        if (dns == null) {
            return false;
        }

        // route to correct server
        try {
            Object[] args = { key, message, level };
            String method = "log";

            ClientSessionObject.forwardRequest(dns, policy.getPeerPort(), namespace, method, args, false, policy);

        } catch (SOAPCallException e) {
        } catch (CommunicationException e) {
        }

        return true;
    }

    /*
        launch id allocation

        counter that restarts per server instance, zero-padded to seven digits
        and used to name the launch log
    */
    private static String allocateLaunchId() {
        // Only the increment is locked; padding works on the local copy. Example: id 42 is under
        // 100, so it gets "00000" and becomes 0000042, while ids of 1000000 and above are left
        // unpadded.
        int id = 0;
        synchronized (LaunchManager.class) {
            id = ++m_launchCounter;
        }

        String padded = null;
        if (id < 10) {
            padded = "000000" + Integer.toString(id);
        } else if (id < 100) {
            padded = "00000" + Integer.toString(id);
        } else if (id < 1000) {
            padded = "0000" + Integer.toString(id);
        } else if (id < 10000) {
            padded = "000" + Integer.toString(id);
        } else if (id < 100000) {
            padded = "00" + Integer.toString(id);
        } else if (id < 1000000) {
            padded = "0" + Integer.toString(id);
        } else {
            padded = Integer.toString(id);
        }

        return padded;
    }

    /**
     * Builds <logDirectory>/launch<id>.log, so id 0000007 gives launch0000007.log inside the
     * policy's log directory, always joined with a forward slash.
     */
    private static String getFileName(String id, IServerPolicy policy) {
        StringBuilder sb = new StringBuilder(policy.getLogDirectory());
        sb.append("/launch");
        sb.append(id);
        sb.append(".log");
        return sb.toString();
    }

    private static String getCategory(String id) {
        StringBuilder sb = new StringBuilder("launch/internal");
        sb.append(id);
        sb.append("/*");
        return sb.toString();
    }

    /*
        load balancing constraint processing
    */
    private static void applyLoadBalancingHostConstraint(
        String dn,
        String[] oldLocations,
        int returnCode,
        IServerPolicy policy) {

        boolean constraintSet = false;
        switch (returnCode) {
            case 8 :
            case 18 :
            case 19 :
            case 21 :
                constraintSet = true;
                break;
            default :
                constraintSet = false;
        }
    }

    /*
        Method to check if launch of non-webtop application should be allowed
        or not
    */
    public static boolean checkLimitedToWebtop(String serialObjectName, IServerPolicy policy) {
        // no checking if webtop only restriction is not enabled
        if (policy.limitToWebtopLaunch() == false) {
            return false;
        }

        // objects under the system objects tree may always be launched
        String aak = ".../_ens/o=Lorranix System Objects";
        // Only the exact prefix and its all-lower-case form are tested, so any other mixed-case
        // spelling of the prefix counts as restricted.
        if (serialObjectName.startsWith(aak) == true
            || serialObjectName.startsWith(aak.toLowerCase()) == true) {
            return false;
        }

        // launch is restricted
        return true;
    }

    /*
        Method to check the users webtop to see if a requested application is on the user's webtop
        or not.
    */
    public static boolean isApplicationOnUserWebtop(String applicationId, DirContext context)
        throws NamingException {

        // Every entry under the context root is returned (subtree scope, no count or time limit,
        // all attributes), and matching is done in Java rather than by the directory filter.
        String filter = "(objectclass=*)";

        SearchControls constraints =
            new SearchControls(SearchControls.SUBTREE_SCOPE, 0L, 0, null, false, false);

        String searchbase = "";
        // The finally block closes the enumeration on the early true return and on the exception
        // path as well as at the end.
        NamingEnumeration nexts = context.search(searchbase, filter, constraints);
        try {

        while (nexts.hasMore()) {
            SearchResult entity = (SearchResult) nexts.nextElement();

            Attributes rattributes = entity.getAttributes();

            // Entries that lack the webtop object name attribute are skipped.
            Attribute nameAttribute = rattributes.get("scottawebtopobjectname");
            if (nameAttribute != null) {
                // Only the attribute's first value is compared, without regard to case; the first
                // match ends the search.
                // A person's webtop names its objects as its naming store does (an ENS name without .../_ens/).
                if (applicationId.equalsIgnoreCase(nameAttribute.get().toString()) == true
                    || String.valueOf(TFNParserHelper.getENSName(applicationId, true)).equalsIgnoreCase(nameAttribute.get().toString())) {
                    return true;
                }
            }
        }

        return false;
        } finally {
            nexts.close();
        }
    }

    /*
        Class used as place holder for appserver values used during launch processing
    */
    protected static class HostCreation {

        /**
         * name becomes the object name passed to createSubcontext or to the forwarded create; dns
         * becomes its dns-name attribute value.
         */
        private String name;
        private String dns;

        protected HostCreation(String app, String dns) {
            this.name = app;
            this.dns = dns;
        }

        protected String getName() {
            return this.name;
        }

        protected String getDns() {
            return this.dns;
        }
    }

    static {
        // class state that tracks (and helps count) in-progress launches
        new Thread(m_inProgressLaunches, "In-progress launches thread").start();

        // appservers to create after a launch completes successfully
        m_createdAppservers = new DictionaryCache(300000L);
        // Like the in-progress cache, this cache runs as a Runnable on its own named thread
        // started during class initialisation; it is a final field with no initializer, so it must
        // be assigned here.
        new Thread(m_createdAppservers, "Created appservers thread").start();
    }

}
