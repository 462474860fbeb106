/*
 * Keeps one shared peer connection per service URL and makes sure only one thread builds it, so
 * concurrent callers for the same URL do not each open a socket. getConnectionFor is the entry
 * point: it returns a cached Connection, waits for one that another thread is building, or stakes
 * a placeholder and builds one itself. Each Connection wraps an AsadPeerConnection that is opened
 * in its constructor and reopened on demand; login, submit and getNegotiateContext reconnect
 * whenever the wrapped connection is null, while the cache callbacks and closeNow drop it. The
 * table is the shared state, and its monitor serves as both the lock and the wake-up channel for
 * waiting threads.
 */
package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.cid.cache.Cache;
import com.jalnotor.cid.cache.CachedObject;
import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.cid.common.Alarm;
import com.jalnotor.cid.common.URLParser;
import com.jalnotor.cid.event.EventManager;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.security.ssl.UntrustedCAException;
import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asadutils.AuthenticationForResourceException;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.ConnectionAuthException;
import com.jalnotor.tta.common.connection.IPeerConnectionChecker;
import com.jalnotor.tta.common.connection.IPeerConnectionCheckerFactory;
import com.jalnotor.tta.common.connection.asad.AsadAuthException;
import com.jalnotor.tta.common.connection.asad.AsadNegotiateSetting;
import com.jalnotor.tta.common.connection.asad.AsadPeerConnection;
import com.jalnotor.tta.common.connection.asad.IAsadEncryption;
import com.jalnotor.tta.common.connection.asad.IAsadEventAcceptor;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateContext;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

class ConnectionTable {

    /**
     * Upper bound, in milliseconds, on how long getConnectionFor waits for another thread that is
     * already building a connection for the same URL; 30000 ms is 30 seconds.
     */
    static final long TIMEOUT = 30000L;
    /**
     * Read from a system property given in seconds and scaled to milliseconds, so a value of 60
     * gives 60000; when the property is absent it is 0 and the constructor starts no timeout
     * thread.
     */
    final long CONNECTION_TTL = 1000 * Integer.getInteger("com.jalnotor.jndi.provider.asad.ttl", 0).intValue();
    /**
     * Maps each URL either to a finished Connection or to a bare Object placeholder that marks a
     * connection still being built; it is also the monitor for the waits and notifications below.
     */
    final DictionaryCache table = new DictionaryCache(Long.MAX_VALUE);
    Thread connectionTimeoutThread;

    ConnectionTable() {
        // Runs the cache itself as the body of a daemon thread, and only when a positive TTL was
        // configured; daemon status keeps that thread from holding the JVM open.
        if (CONNECTION_TTL > 0) {
            ThreadGroup gThreadGroup = EventManager.getDefaultThreadGroup();
            connectionTimeoutThread = new Thread(gThreadGroup, table,
                                                 "Asad Connection Table Timeout");
            connectionTimeoutThread.setDaemon(true);
            connectionTimeoutThread.start();
        }
    }
    
    /**
     * Returns the Connection for iURL, building it if needed. Example: thread A finds no entry,
     * puts a placeholder and builds outside the lock; thread B arrives meanwhile, sees the
     * placeholder and waits. When A finishes, its finally block notifies, and B re-reads the
     * entry. B then returns A's Connection, or, if A failed and its placeholder was removed, finds
     * null and stakes its own claim.
     */
    Connection getConnectionFor(String iURL,
    							InetAddress localAddress,
                                int iAlarmCode,
                                IAsadEventAcceptor iHandler,
                                IPeerConnectionCheckerFactory factory,
                                AsadNegotiateSetting setting)
                    throws NamingException {

        // Set once this thread has placed its placeholder, so the finally block knows it may need
        // to clear that placeholder and wake waiters.
        boolean lGotStake = false;
        Object lThing = null;
        Alarm lTimeoutAlarm = null;
        try {
            long lStartTime = System.currentTimeMillis();
            long lEndTime = lStartTime + TIMEOUT;
            IPeerConnectionChecker  checker = null;  //default is that all connections are viable 
            // When a checker factory is supplied, the peer host is parsed from the URL so the
            // Connection constructor can ask the checker whether connecting is allowed now; a
            // malformed URL here ends in the ConfigurationException below.
            if (factory != null ) {
                URLParser   parser = new URLParser(iURL);
                String peerName = parser.getHost();
                checker = factory.getPeerConnectionChecker(peerName);
            }
            // The following synchronized block is a fancy
            // semaphore.  It is short-lived, and should not
            // cause deadlocks.
            synchronized (table) {
                for (;;) {
                    lThing = table.get(iURL);
                    // A finished connection is returned as is; a lost socket is reopened later by
                    // the Connection's own methods.
                    if (lThing instanceof Connection) {
                        return ((Connection)lThing);
                    }
                    // An empty slot means nobody is building; claim it with a placeholder so later
                    // callers wait instead of connecting in parallel.
                    if (lThing == null) {
                        table.put(iURL, new Object());
                        lGotStake = true;
                        break;
                    }
                    // Wait until someone does a notifyAll(), then check table.
                    try {
                        // wait releases the table lock, which lets the builder store its result
                        // and notify; waking can also come from the timeout, so the loop re-reads
                        // the entry in either case.
                        table.wait(lEndTime - lStartTime);
                    } catch (InterruptedException ex) {
                        throw new InterruptedNamingException();
                    }
                    // After the deadline the loop exits with lThing still holding the placeholder,
                    // and the check below turns that into a timeout error.
                    if (System.currentTimeMillis() >= lEndTime) {
                        break;
                    }
                }
            }
            // Non-null here only on the timeout path, because the stake path breaks out with
            // lThing null.
            if (lThing != null) {
                throw new ServiceUnavailableException(
                        "Timed out waiting for a connection.");
            }
            // The alarm code is also passed to Connection as its negotiate timeout; a value of
            // zero or less sets no alarm.
            if (iAlarmCode > 0) {
                lTimeoutAlarm = Alarm.setAlarm(iAlarmCode);
            }
            // Built outside the synchronized block so a slow handshake does not block lookups for
            // other URLs.
            Connection lConnection = new Connection(new URLParser(iURL),
            						localAddress,
                                    iHandler, iURL, checker, setting, iAlarmCode);
            // Replaces the placeholder; the finally block then sees a Connection and leaves it in
            // place.
            table.put(iURL, lConnection);
            return lConnection;
        } catch (MalformedURLException ex) {
            throw exception(new ConfigurationException(
                    "Bad service url: \"" + iURL + "\""), ex);
        } finally {
            // Cancels the alarm on every exit, success or failure, so it cannot fire after the
            // call ends.
            if (lTimeoutAlarm != null) {
                lTimeoutAlarm.cancel();
            }
            // Only the thread that placed the placeholder cleans up. If construction threw, the
            // entry is still the placeholder and is removed so the next caller can try again;
            // notifyAll then wakes every waiter to re-read the entry.
            if (lGotStake) {
                synchronized (table) {
                    lThing = table.get(iURL);
                    if (lThing != null && !(lThing instanceof Connection)) {
                        table.remove(iURL);
                    }
                    table.notifyAll();
                }
            }
        }

    }

    /**
     * Attaches the root cause and returns the same exception, so callers can write throw
     * exception(...) as one expression.
     */
    NamingException exception(NamingException ex, Throwable root) {
        ex.setRootCause(root);
        return ex;
    }

    /**
     * Wraps one AsadPeerConnection together with the settings needed to recreate it, so operations
     * can reconnect on their own; as a CachedObject it closes its socket when the cache removes or
     * expires it.
     */
    public class Connection
                implements CachedObject {

        /**
         * Creation time in milliseconds, set when the instance is made.
         */
        public final long m_id = System.currentTimeMillis();

        /**
         * Guards closing and replacing conn across cache callbacks, closeNow and the retry paths,
         * which can run on different threads.
         */
        private final Object connMon = new Object();
        AsadPeerConnection conn;
        IAsadEventAcceptor callback;
        String url;
        int port;
        InetAddress localAddress;
        /**
         * Overwritten by the constructor; later reconnects reuse this value.
         */
        int negotiateTimeout = -1;
        String host;
        private int protocolversion;
        private int remoteversionnumber = 200001; // Default used when the version
                                                  // cannot be retrieved.
        private String remotetfnhost = "";
        /**
         * The table key this connection is stored under, which closeNow uses to remove it.
         */
        private String connectionid;
        private AsadNegotiateSetting setting;

        public Connection(URLParser iURL, InetAddress localAddress,
							IAsadEventAcceptor iHandler, String iId,
                          IPeerConnectionChecker pcc, AsadNegotiateSetting setting,
                          int iNegotiateTimeout)
                throws NamingException {
            // Only asad URLs are accepted; anything else fails before any socket is opened.
            if (!iURL.getProtocol().equals("asad")) {
                throw new ConfigurationException(
                        "asad protocol not specified in url");
            }
            url = iURL.toString();
            connectionid = iId;
            callback = iHandler;
            this.localAddress = localAddress;
            this.setting = setting;
            negotiateTimeout = iNegotiateTimeout;
            host = iURL.getHost();
            // An empty host is mapped to null, which makes connect use the host-less
            // AsadPeerConnection constructor.
            if (host.length() == 0) {
                host = null;
            }
            port = iURL.getPort();
            // Ports outside 1 to 65535 fall back to 3144, so a port of 0 and a port of 70000 both
            // become 3144.
            if ((port <= 0) || (port > 0xffff)) {
                port = 3144;
            }
            if (null != pcc) {  // check if we're able to connect at this time
                // Only checker statuses 0, 1 and 4 let construction go on; any other status aborts
                // with InterruptedNamingException before connect is attempted.
                if (pcc.getStatus() != 1 && pcc.getStatus() != 0 && pcc.getStatus() != 4) {
                    throw(new InterruptedNamingException());
                }
            }
            
            // Connecting in the constructor means a Connection reaches the table only after
            // connect returned without throwing.
            connect(iNegotiateTimeout);
        }

        /**
         * Removes this connection's table entry and closes the socket only if the removed entry
         * was a Connection; a placeholder under the same key is still removed, but nothing is
         * closed. Close errors are ignored.
         */
        public void closeNow() {
            Object lThing = table.remove(connectionid);
            if (lThing != null && lThing instanceof Connection) {
                // Close connection now
                try {
                    synchronized (connMon) {
                        if (conn != null) {
                            conn.close();
                        }
                        conn = null;
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void objectAdded(Cache iCache, Object iObject) {
        }

        @Override
        public void objectExpired(Cache iCache, Object iObject) {
            // Expiry is handled exactly like removal: the socket is closed.
            objectRemoved(iCache, iObject);
        }

        @Override
        public void objectRemoved(Cache iCache, Object iObject) {
            // Closes and clears conn so that a later operation on this Connection reconnects;
            // close failures are swallowed because this cache callback has no caller to report to.
            try {
                synchronized (connMon) {
                    if (conn != null) {
                        conn.close();
                        conn = null;
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Opens the socket when conn is null, enforces the privileged-only setting and registers
         * the event handler. It is synchronized on the Connection so two threads reconnecting
         * cannot both open a socket, and the early return makes repeat calls cheap.
         */
        protected final synchronized void connect(int iNegotiateTimeout)
                throws NamingException {
            if (conn != null) {
                return;
            }
            try {
            	// With no host the shorter constructor is used, which takes no local address and
            	// no negotiate setting.
            	if (host == null) {
            		synchronized (connMon) {
            			conn = new AsadPeerConnection(port, iNegotiateTimeout);
            		}
            	}
            	else {
            		synchronized (connMon) {
            			conn = new AsadPeerConnection(port, host, this.localAddress, setting, iNegotiateTimeout);
            		}
            	}
                try {
                    try {
                        // Walks the negotiated feature list and stops at the first feature named
                        // Capabilities.
                        Enumeration enumFeatures = conn.getAsadNegotiateContext().getNegotiateResponseContext()
                                .getFeatureList().items().enumerator();
                        String keyValue = null;
                        AsadFeature lFeature;
                        while (enumFeatures.hasMoreElements()) {
                            lFeature = (AsadFeature) enumFeatures.nextElement();
                            keyValue = lFeature.name().toString();
                            if (keyValue.equals("Capabilities")) {
                                lFeature.data().toUTF8String();
                                break;
                            }
                        }
                    } catch (NullPointerException e) {
                        // No feature list; continue with the privilege check
                    }
                   
                    // When the setting demands a privileged link and the peer did not grant one,
                    // the socket is closed and conn cleared, and the local array membership is
                    // adjusted around this host before the connection is refused.
                    if (setting.getPrivilegedOnly() == true && conn.isPrivileged() == false) {
                        /*
                         *	Privileged is required and we are not.
                         */
                        conn.close();
                        conn =  null;
                        try {
                            // Reads the local array's master and slave names from the admin
                            // attributes; a missing attribute leaves the master as an empty string
                            // or the slave list empty.
                            Attributes  attributes = ArrayAdminUtil.getLocalArrayAdminData();
                            attributes.getAll();
                            String arrayMaster = "";
                            Attribute   memberAttribute = attributes.get("array-master");
                            if (memberAttribute != null) {
                                Object  value = memberAttribute.get();
                                if (value != null) {
                                    arrayMaster = value.toString();
                                }                                
                            }
                            List<String>    slavesList = new ArrayList<String>();
                            memberAttribute = attributes.get("array-slaves");
                            if (memberAttribute != null) {
                                for (NamingEnumeration<?> valueEnum = memberAttribute.getAll(); valueEnum.hasMore(); ) {
                                    Object  value = valueEnum.next();
                                    if (value != null) {
                                        String slaveDNS = value.toString();
                                        if (slaveDNS.equals("") == false) {
                                            // One slave value may hold several names separated by
                                            // whitespace, so "a b" adds two entries; empty values
                                            // are skipped.
                                            slavesList.addAll(Arrays.asList(slaveDNS.split("\\s")));
                                        }
                                    }
                                }
                            }
                            String configKeepDNSName = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
                            // Names are compared ignoring case. If the refused host is our master,
                            // this node becomes standalone; if this node is the master and not a
                            // subarray secondary, each other slave and this node are reset with
                            // the host as their only head master.
                            if (arrayMaster.equalsIgnoreCase(host)) {
                                /*
                                 * The connecting host is our array master: become standalone.
                                 */
                                ArrayAdminUtil.remasterHostToStandalone(configKeepDNSName);
                            }
                            else if (arrayMaster.equalsIgnoreCase(configKeepDNSName) && setting.isSubarraySecondary() == false) {
                                /*
                                 * We are the top master of this subarray, so remaster away from the host.
                                 */
                                ArrayList<String> headMastersList = new ArrayList<String>();
                                headMastersList.add(host);
                                Iterator<String>    slaves = slavesList.iterator();
                                while(slaves.hasNext()) {
                                    /*
                                     * reset the membership of each slave other than the host.
                                     */
                                    String  slaveDNS = slaves.next();
                                    // The host itself is skipped, since it is the one named as
                                    // head master.
                                    if (slaveDNS.equalsIgnoreCase(host) == false) {
                                        try {
                                            ArrayAdminUtil.resetArrayMembership(slaveDNS, false, new ArrayList<String>(), headMastersList);
                                        }
                                        catch (NameNotFoundException tootle) {
                                            //  okay if not found we will accept the discrepancy
                                        }
                                    }
                                }
                                try {
                                    ArrayAdminUtil.resetArrayMembership(configKeepDNSName, false, new ArrayList<String>(), headMastersList);
                                } catch (NameNotFoundException tootle) {
                                    //  okay if not found we will accept the discrepancy
                                }
                            }
                        }
                        catch (ConfigException goDie) {
                            //  configuration unavailable; ignore
                        }
                        catch (NamingException tootle)	{
                            // Naming errors from the array update are ignored, as are
                            // configuration errors above, so the NoPermissionException below is
                            // still thrown.
                            ;
                        }
                        
                        // conn was already cleared, so a later call on this Connection will try to
                        // connect again.
                        throw (new NoPermissionException("This connection is not privileged"));
                    }
                } catch (NullPointerException e) {
                    // Do nothing
                }
            } catch (InterruptedIOException ie) {
                // This clause sits before the general IOException clause because
                // InterruptedIOException is a subclass; an interrupted connect becomes
                // InterruptedNamingException.
                throw new InterruptedNamingException();
            } catch (IOException ex) {

                // A TLS failure to verify the peer's certificate authority arrives as the cause of
                // the IOException.
                Throwable cause = ex.getCause();

                // Check for the TLS certificate violation where we cannot verify the CA

                if ((cause instanceof UntrustedCAException) && (CCContextProvider.isJServer() == true)) {
                    AdminMiscLogPolicy lMiscPolicy = AdminMiscLogPolicy.POLICY;   
                    String  localArrayDNS = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();  // who we think we are
                    // Array action is taken only when running as the server and the host shares an
                    // array with this node; otherwise the plain communication error at the end is
                    // thrown.
                    if (ArrayAdminUtil.isInArray(host, localArrayDNS)) {
                        // A secondary host under this primary is detached; a primary host makes
                        // this node standalone; any other host is only logged.
                        boolean	inSubArray = ArrayAdminUtil.isSecondary(host) && ArrayAdminUtil.isPrimary(localArrayDNS);
                        if (inSubArray == true)	{	// sub array top master detaches the host
                            lMiscPolicy.cannotTrustPeerCADetach(host);
                            ArrayAdminUtil.detachHost(host, localArrayDNS);
                        }
                        else {
                            boolean primaryFailure = ArrayAdminUtil.isPrimary(host);
                            if (primaryFailure == true) {
                                lMiscPolicy.cannotTrustPrimaryCAStandalone(host);
                                ArrayAdminUtil.remasterHostToStandalone(localArrayDNS);
                            }
                            else {
                                lMiscPolicy.cannotTrustPeerCAReport(host);
                            }
                        }
            		    // The root cause here is the certificate error itself, not the wrapping
            		    // IOException.
            		    NamingException	toThrow = exception(new CommunicationException("failed to connect"), cause);
            		    throw(toThrow);
                    }
                }
                throw exception(new CommunicationException("failed to connect"), ex);
            }

            // Guards the registration below so callers do not continue without a connection
            // object.
            if (conn == null) {
                throw exception(new CommunicationException(
                        "failed to connect"),
                        new Exception ("conn is null"));
            }
            // Registers the handler on each new socket so peer events keep reaching it after a
            // reconnect.
            conn.registerEventAcceptor(callback);
        }

        /**
         * Returns the negotiate context and caches the peer's protocol version, TFN prefix and
         * version number for the accessors below. A NullPointerException gets one retry: the
         * socket is closed, conn is cleared, and the connect at the loop top opens a fresh one; a
         * second failure becomes CommunicationException.
         */
        public IAsadNegotiateContext getNegotiateContext()
                throws NamingException {
            // Starting at 1, lRetries-- > 0 is true once (1 becomes 0) and false on the next
            // failure.
            int lRetries = 1;
            for (;;) {
                try {
                    if (conn == null) {
                        connect(negotiateTimeout);
                    }
                    IAsadNegotiateContext
                            iAsadNegotiateContext = conn.getAsadNegotiateContext();
                    IAsadNegotiateResponseContext iNegContext =
                            iAsadNegotiateContext.getNegotiateResponseContext();
                    protocolversion = iNegContext.getProtocolVersion();
                    remotetfnhost = iNegContext.getServerTFNPrefix();
                    remoteversionnumber = iNegContext.getServerVersionAsNumber();
                    return iAsadNegotiateContext;
                } catch (NullPointerException e) {
                    if (lRetries-- > 0) {
                        synchronized (connMon) {
                            try {
                                if (conn != null) {
                                    conn.close();
                                }
                            } catch (IOException ioex) {
                                // A failed close is only logged; conn is cleared anyway, so the
                                // retry reconnects.
                                AdminMiscLogPolicy.POLICY.closeConnectionFailed(url, ioex);
                            }
                            conn = null;
                        }
                        continue;
                    }
                    throw exception(new CommunicationException(
                            "connect failed"), e);
                }
            }
        }

        /**
         * Logs in with the given subject and credentials, reconnecting first if needed, and maps
         * authentication and I/O errors to naming exceptions.
         */
        public XAsadMessage login(String[] iSubject, Object[] iCredential)
                throws NamingException {
            XAsadMessage msg = null;
            int lRetries = 1;
            for (;;) {
                if (conn == null) {
                    connect(negotiateTimeout);
                }
                // This check runs after connect, so a call with null credentials still opens the
                // connection before returning null.
                if (iSubject == null || iCredential == null)
                    return null;
                try {
                    msg = conn.login(iSubject, iCredential);
                    break;
                } catch (AsadAuthException e) {
                    String additionalText = "login failed";
                    boolean gotLoginMessage = false;
                    // Check for the extended error which has the possible
                    // login warning or error in it
                    if (e.getExtendedError().length() > 0) {
                        // The extended error is parsed as attributes; scottaloginproblem is
                        // preferred, and scottaloginwarning is used when the problem attribute is
                        // absent or empty. Its first value replaces the default message.
                        Attributes extError =
                                new AttributesWrapper(e.getExtendedError(),
                                0, null);
                        Attribute extAttr =
                                extError.get("scottaloginproblem");
                        if (extAttr == null || extAttr.size() < 1)
                            extAttr =
                                    extError.get("scottaloginwarning");
                        if (extAttr != null && extAttr.size() > 0) {
                            additionalText = String.valueOf(extAttr.get());
                            gotLoginMessage = true;
                        }
                    }

                    // Error 13 always throws with the disambiguation data and retry hints; 17
                    // throws the same exception type only when a login message was found and
                    // otherwise falls through to the generic failure; 37 throws
                    // AmbiguousNotAcceptedException.
                    switch (e.getAsadError()) {
                        case 13:
                            // No need to retry, requires interaction
                            Attributes amb =
                                    new AttributesWrapper(e.getDisambiguation(),
                                    0, null);
                            java.util.Hashtable retries =
                                    new java.util.Hashtable();
                            if (e.getFeatureList() != null) {
                                String retryName = null;
                                String retryValue = null;
                                String retryHelp = null;

                                for (java.util.Enumeration features =
                                        e.getFeatureList().enumerator();
                                        features.hasMoreElements();) {

                                    AsadFeature feature = (AsadFeature) features.nextElement();

                                    // Feature names are lowercased to form the keys; a feature
                                    // with no data maps to an empty string, and a repeated name
                                    // keeps its last value.
                                    retryName = feature.name().toUTF8String().toLowerCase();
                                    if (feature.data() != null) {
                                        retryValue = feature.data().toUTF8String();
                                    } else {
                                        retryValue = "";
                                    }
                                    retries.put(retryName, retryValue);
                                }
                            }
                            throw exception(
                                    new AmbiguousAuthenticationException(
                                    additionalText, url, amb, retries), e);

                        case 17:
                            if (gotLoginMessage) {
                                amb =
                                        new AttributesWrapper(e.getDisambiguation(),
                                        0, null);
                                throw exception(
                                        new AmbiguousAuthenticationException(
                                        additionalText, url, amb), e);
                            }
                            break;

                        case 37:
                            throw(exception(
                                    new AmbiguousNotAcceptedException(
                                    additionalText, url), e));
                        default:
                            break;

                    }
                    // Reached for any other error code, or for 17 without a login message.
                    throw exception(new AuthenticationForResourceException(
                            additionalText, url), e);
                } catch (ConnectionAuthException e) {
                    throw exception(new AuthenticationForResourceException(
                            "login failed", url), e);
                } catch (IOException e) {
                    // One retry after closing and clearing the socket, with the loop top
                    // reconnecting; lRetries is never reset, so a second I/O failure falls through
                    // to the mapping below.
                    if (lRetries-- > 0) {
                        synchronized (connMon) {
                            try {
                                if (conn != null) {
                                    conn.close();
                                }
                            } catch (IOException ioex) {
                                AdminMiscLogPolicy.POLICY.closeConnectionFailed(url, ioex);
                            }
                            conn = null;
                        }
                        continue;
                    }
                    // Map EOF to communication exception
                    if (e instanceof java.io.EOFException) {
                        // Reached only after the retry was used up; EOF is tested before
                        // InterruptedIOException, and both are IOException subtypes.
                        throw exception(new CommunicationException("login failed"), e);
                    }
                    // Interrupted IO is mapped to an interrupted naming exception
                    if (e instanceof InterruptedIOException) {
                        synchronized (connMon) {
                            // Cleared so the next call reconnects instead of reusing a socket that
                            // was interrupted mid-exchange.
                            conn = null;
                        }
                        throw exception(new InterruptedNamingException(), e);
                    }
                    throw exception(new CommunicationException(
                            "login failed"), e);
                }
            }
            return msg;
        }

        public void logout(String[] iSubject,
                           Object[] iCredential,
                           Integer iId)
                throws NamingException {
            // No-op when there is no connection or no credentials; authentication errors and
            // ordinary I/O errors during logout are ignored, and only an interrupted I/O is
            // reported.
            if (conn == null) {
                return;
            }
            if (iSubject == null || iCredential == null ) {
                return;
            }
            try {
                conn.logout(iSubject, iCredential, iId);
                return;
            } catch (ConnectionAuthException e) {
            } catch (InterruptedIOException e) {
                throw exception(new InterruptedNamingException(), e);
            } catch (IOException e) {
            }

            return;
        }

        /**
         * Sends the request with the body attached, encrypting before and decrypting after when an
         * encryptor is given. iRetries counts extra attempts after I/O errors: with 1, the first
         * IOException leaves 0 and triggers a reconnect and re-login, and a second IOException is
         * mapped to an exception.
         */
        public XAsadMessage submit(XAsadMessage iXRequest,
                                   TvPacket iBody,
                                   String[] iSubject,
                                   Object[] iCredential,
                                   Integer iSequenceNumber,
                                   IAsadEncryption iEncryptor,
                                   int iRetries)
                throws NamingException {
            XAsadMessage lRequest = iXRequest;
            XAsadMessage lResponse;
            // The body is attached once, before the loop, so retries resend the same request
            // object.
            lRequest.param(iBody);
            lRequest.param_length(iBody.howBig());
            for (;;) {
                try {
                    if (conn == null) {
                        connect(negotiateTimeout);
                    }
                    if (iEncryptor != null) {
                        iEncryptor.encrypt(lRequest);
                    }
                    lResponse = conn.submit(lRequest, iSubject,
                            iCredential, iSequenceNumber);

                    if (iEncryptor != null) {
                        iEncryptor.decrypt(lResponse);
                    }
                    return lResponse;
                } catch (AsadAuthException e) {
                    switch (e.getAsadError()) {

                        // Error 13 hands the disambiguation attributes to the caller; every other
                        // authentication error becomes AuthenticationForResourceException.
                        case 13:
                        	Attributes	ambiguityResponse = new AttributesWrapper(e.getDisambiguation(),
                        																0,
                        																null);
                            throw exception(new AmbiguousAuthenticationException("submit failed",
                                    url, ambiguityResponse), e);
                        default:
                            break;
                    }
                    throw exception(new AuthenticationForResourceException(
                            "submit failed", url), e);
                } catch (ConnectionAuthException e) {
                    throw exception(new AuthenticationForResourceException(
                            "submit failed", url), e);
                } catch (IOException e) {
                    if (iRetries-- > 0) {

                        synchronized (connMon) {
                            try {
                                if (conn != null) {
                                    conn.close();
                                }
                            } catch (IOException ioex) {
                                // log failure and continue
                                AdminMiscLogPolicy miscPolicy =
                                        AdminMiscLogPolicy.POLICY;
                                miscPolicy.closeConnectionFailed(url, ioex);
                            }
                            conn = null;
                        }
                        // Reconnects and logs in again because the new socket has no session; if
                        // that login throws, the exception propagates and no further retry
                        // happens.
                        connect(negotiateTimeout);
                        login(iSubject, iCredential);
                        continue;
                    }
                    // Map EOF to communication exception
                    if (e instanceof java.io.EOFException) {
                        throw exception(new CommunicationException("submit failed"), e);
                    }
                    // Interrupted IO is mapped to an interrupted naming exception
                    if (e instanceof InterruptedIOException) {
                        throw exception(new InterruptedNamingException(), e);
                    }
                    throw exception(new CommunicationException(
                            "submit failed"), e);
                }
            }
        }

        String remoteHost() {
            return host;
        }

        /**
         * Zero until getNegotiateContext has stored the negotiated value.
         */
        int protocolVersion() {
            return protocolversion;
        }

        /**
         * Returns 200001 until getNegotiateContext stores the peer's value.
         */
        int remoteVersionNumber() {
            return remoteversionnumber;
        }

        /**
         * Empty until getNegotiateContext stores the peer's TFN prefix.
         */
        String remoteTFNHost() {
            return remotetfnhost;
        }

        String connectionID() {
            return connectionid;
        }

        AsadNegotiateSetting setting() {
            return setting;
        }
    }
}
