package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.cid.common.Alarm;
import com.jalnotor.cid.common.URLParser;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.jndi.auth.Closeable;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.toolkit.provider.VerifyException;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.connection.IPeerConnectionChecker;
import com.jalnotor.tta.common.connection.IPeerConnectionCheckerFactory;
import com.jalnotor.tta.common.connection.asad.AsadNegotiateSetting;
import com.jalnotor.tta.common.connection.asad.DefaultAsadEncryptionFactory;
import com.jalnotor.tta.common.connection.asad.IAsadEncryption;
import com.jalnotor.tta.common.connection.asad.IAsadEncryptionFactory;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;
import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

/** JNDI Context supporting TTA events.
 *  This is the DirContext object returned by AsadContextFactory for TTA naming.
 */
public class AsadContext extends AbstractAsadContext implements Closeable {
	
    private static final String URLPROP = "provider.url";
    private static final String PRINCIPALPROP = "security.principal";
    private static final String PASSWORDPROP = "security.credentials";
    private static final String DONTCACHE_ASAD_PARAM = "dontcachecred";
    
    /**
     * Lowest remote protocol version this client accepts; kept as a plain static int, so it can be
     * changed at runtime.
     */
    private static int VERSION_OLDESTSUPPORTED = 120000;
    
    // authentication state
    boolean dirty_auth = true;		// true if the authentication is dirty
    /**
     * Set only by updateAuthProperties, as a clone of the names taken from the auth agent or from
     * the properties; child contexts share this array with their parent.
     */
    String principals[];  // principal, in the terms required by the protocol level
    String sourcePrincipals[];    // principal, in the terms required by the protocol level
    Object passwords[];
    /**
     * Resource logins already recorded by sendResourceLogin. It is dropped whenever the principals
     * change, and a child context gets its own clone of it.
     */
    Vector resourceCredentials;
    
    // connection state
    ConnectionTable.Connection currentConnection;
    /**
     * True when the next connection() call must look up a connection again instead of reusing
     * currentConnection.
     */
    boolean dirty_connection = true;

    IAsadEncryption encryption;
    
    static IAsadEncryptionFactory cryptoFactory = new DefaultAsadEncryptionFactory();
    
    /**
     * Shared by every AsadContext in the JVM, keyed by the normalized url, so contexts that use
     * the same server share one connection.
     */
    private static ConnectionTable conntable = new ConnectionTable();

    /**
     * Passed to the auth agent so that a later agent logout can log these principals out over this
     * context's connection. The checker alarm is armed only while that logout runs.
     */
    class AgentLogoutControl implements Closeable {
	IPeerConnectionChecker checker;

        public AgentLogoutControl(IPeerConnectionChecker checker) {
		this.checker = checker;
        }
	public void close() throws NamingException {
		try {
			if (null != checker)
				checker.setStateChangeAlarm();

			// Status 1 is the only state this logout accepts. The login checks also allow 0 and 4.
			if ((null != checker) && (checker.getStatus() != 1) ) 
				throw new ConnectionUnavailableException("PeerConnectionChecker indicates remote host (" +
						checker.getPeername() + ") is not connected" );

			connection().logout(principals, passwords, null);

		} finally {
			if (null != checker)
				checker.cancelStateChangeAlarm();
		}
        }

	public Hashtable getEnvironment() throws NamingException {
		return AsadContext.this.getEnvironment();
	}
    }

    /** Construct an AsadContext to a given server (as with an InitialDirContext).
     *  This connects to the server (if not already connected) and sets up
     *  the client encryption for the connection.
     *  @param env The environment for this context (must contain the "provider.url" property)
     */
    public AsadContext (Hashtable env) throws NamingException {
        // The super constructor can trigger verifyProperties and updateConnection, which set both
        // flags. Clearing them here makes the first connection() call below reuse that connection.
        super(env);
        dirty_connection = false;
        dirty_auth = false;

        try {
	    // Negotiation has to finish before the client encryption can be built from its context, so
	    // this call may open the connection.
	    encryption = cryptoFactory.getClientEncryption(connection().getNegotiateContext(), env);
        } catch (NamingException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e; // because the following Exception catch would trash the trace information.
        } catch (Exception e) {
            throw namingException(ConfigurationException.class, e, null);
        }
    }

    /** Construct an AsadContext to the server for a given object.
     *  Constructs an AsadContext that points directly to the AsadObject
     *  object (no ServerNSectory call).
     *  @param conn The connection on which to establish this context.
     *  Presumably this connection's ServerNSectory context points to the
     *  AsadObject
     *  @param obj The ServerNSectory object to which to point.
     */
    protected AsadContext (AsadContext conn, AsadObject obj) throws NamingException {
        // A child shares the parent's principal and password arrays and its connection without
        // reconnecting. Only resourceCredentials is cloned, so the two contexts can record
        // resource logins separately.
        super(conn, obj);

        // Inherit dirty state of parent
        dirty_auth = conn.dirty_auth;

        // share connection references with parent
        principals = conn.principals;
        sourcePrincipals = conn.sourcePrincipals;
        passwords = conn.passwords;
        if (conn.resourceCredentials != null) {
            resourceCredentials = (Vector) conn.resourceCredentials.clone();
        }
        currentConnection = conn.currentConnection;
        dirty_connection = conn.dirty_connection;

	// use the parent's encryption key for now
	encryption = conn.encryption;
    }

    /** Construct an AsadContext that shadows another.
     *  Used by Context.lookupLink().
     *  @param conn The connection from which to steal state.
     */
    public AsadContext(AsadContext conn) throws NamingException {
        // Copies all state from conn and points at the same object.
        this(conn, conn.object);
    }

    /** Produce a more meaningful object description than the Object default. */
    public String toString () {
        StringBuilder buf = new StringBuilder();
        buf.append("AsadPeerContext");
        return buf.toString();
    }

    /** The "public" portion of the constructor that must be done by any public method.
     *  This method also does the per-Context authentication and connection checking
     *  described in verifyProperties.</br>
     *  (If the authentication properties have not changed, and this Context is
     *  still connected to the correct server, then verifyProperties is essentially
     *  a non-operation.)
     *  @exception NamingException Either the properties are not valid, or the server
     *  could not be contacted.
     */

    public void verifyProperties () throws NamingException {

    	// in case it has changed
    	protocol_locale = AsadConvert.mapLdapLocalesToAsad(getPropertyString("language"));

    	// Must run before the connection is updated: it rewrites the normalized resource url into
    	// the environment and reports whether the principals changed.
    	boolean didAuthenticate = updateAuthProperties();

    	// Dropping the table entry for the normalized url forces a new connection. The table key is
    	// the normalized url that updateAuthProperties has just written into the environment.
    	Boolean shouldRemove = (Boolean) getEnvironment().get("java.naming.remove.existing.connection");
    	if (shouldRemove != null && shouldRemove.booleanValue() == true) {
    		String url = getPropertyString(URLPROP);
    		if (url != null) {
    			conntable.table.remove((String) getEnvironment().get("java.naming.auth.resource.url"));
    		}
    	}

    	IPeerConnectionChecker checker = null;

    	// New principals make earlier resource logins invalid.
    	if (didAuthenticate)
    		resourceCredentials = null;

    	try {
    		if (getPropertyString(URLPROP) == null) {
    			VerifyException e = (VerifyException) namingException(VerifyException.class, "bad url", null);
    			e.addBadProperty(getPropertyName(URLPROP));
    			throw e;
    		}
    		updateConnection();
    	} catch (NamingException e) {
    		e.setResolvedObj(this);
    		throw e;
    	} catch (Exception e) {
    		// any other failure is reported as a bad url
    		VerifyException ve = (VerifyException) namingException(VerifyException.class, "bad url", e, null);
    		ve.addBadProperty(getPropertyName(URLPROP));
    		throw ve;
    	}

    	try {
		checker = getPeerConnectionChecker(connection());
		if (null != checker)
			checker.setStateChangeAlarm();

		// The connection is treated as usable when the checker reports status 1, 0 or 4. Any other
		// status aborts before login is attempted.
		if ((null != checker) && (checker.getStatus() != 1) &&
				(checker.getStatus() != 0) &&
				(checker.getStatus() != 4)) 
			throw new ConnectionUnavailableException("PeerConnectionChecker indicates remote host (" +
					checker.getPeername() + ") is not connected" );
    	} finally {
		if (null != checker)
			checker.cancelStateChangeAlarm();
	}

	// The state-change alarm was already cancelled in the finally block above, so the cancel in
	// this block's finally has no matching set.
	if (didAuthenticate) {
		try {
			XAsadMessage rmsg = null;
			try {
				// On NoPermissionException the login is retried exactly once. A second failure
				// propagates.
				rmsg = connection().login(principals, passwords);
			} catch (NoPermissionException e) {
				// re-try once - this might be a corrupted connection
				rmsg = connection().login(principals, passwords);
			}
			// An empty principal list gives the agent a null service principal.
			String servicePrincipal = (principals != null && principals.length > 0)? principals[0] : null;
			AgentLogoutControl closure = new AgentLogoutControl(checker);
			getAuthAgent().login(closure, servicePrincipal);
			// Does a raw substring search of the reply payload. When the server's reply contains
			// the marker, the agent is asked to supply fresh credentials next time.
			if (asadMessageContains(rmsg, DONTCACHE_ASAD_PARAM)) {
				getAuthAgent().supplyFreshCredentials();
			}
		} catch (NamingException e) {
			e.setResolvedObj(this);
			throw e;
		} finally {
			if (null != checker)
				checker.cancelStateChangeAlarm();
		}
	}
    	// Also reached when nothing changed; only the auth flag is cleared here.
    	dirty_auth = false;
    }

    /**
     * @see com.jalnotor.jndi.auth.Closeable#close()
     */
    public void close() throws NamingException {
        internalClose();
        super.close();
    }

    /**
     * Closes this context and the connection in which it runs right now.
     * All subsequent operations invoked upon this context or upon any object derived from
     * it will fail. All pending operations on this context or on any object derived from
     * it will fail too as soon as possible.
     * Derived objects may fail not before this context.
     */
    public void closeNow() throws NamingException {
        // Closes the shared connection itself, so every context using it fails, and only then
        // drops this context's reference.
        connection().closeNow();
        internalClose();
    }

    protected void finalize() throws Throwable {
        try {
            internalClose();
        } catch (NamingException e) {
            // this is normal if we are not holding a connection
        }
        super.finalize();
    }
    
    /**
     * Only drops this context's reference and marks the connection dirty. The shared connection
     * stays open in the table for other contexts.
     */
    private void internalClose() throws NamingException {
        if (currentConnection != null) {
            ConnectionTable.Connection conn = currentConnection;
            currentConnection = null;
        }
        dirty_connection = true;
    }
    
    protected void environmentChangedEvent() throws NamingException {
        super.environmentChangedEvent();
        // Any environment change forces re-authentication and a fresh connection lookup on the
        // next call.
        dirty_auth = true;
        dirty_connection = true;
    }

    protected IAsadNegotiateResponseContext getNegotiateResponseContext() throws NamingException {
        return connection().getNegotiateContext().getNegotiateResponseContext();
    }

    /** Return whether or not this is a protocol level 2 connection. */
    protected boolean isTTA2 () throws NamingException {
        // A protocolVersion of 3 or higher counts as level 2.
        return connection().protocolVersion() >= 3;
    }

    /** Return the INTERNET name (not "host:port") of the remote TFN. */
    public String remoteTFNHost () throws NamingException {
        return connection().remoteTFNHost();
    }

    /** Send a resource-based Logon call.
     *  @return true if successful, false if the same credentials already used.
     */
    protected boolean sendResourceLogin (String resource, String user, Object password) {
        // Duplicate detection relies on ResourceCredential.equals; nothing is sent from here, the
        // credential is only recorded.
        ResourceCredential cred = new ResourceCredential(resource, user, password);

        if (resourceCredentials == null) {
            resourceCredentials = new Vector(2);
        } else if (resourceCredentials.contains(cred)) {
            return false;
        }
        
        resourceCredentials.addElement(cred);
        return true;
    }

    public XAsadMessage submit (XAsadMessage msg, TvPacket param, Integer transaction) throws NamingException {
        Alarm alm = null;
        ConnectionTable.Connection localCurrentConnection;
        IPeerConnectionChecker checker = null;
        // The connection is captured once, so failure reporting names the host that was actually
        // used even if currentConnection changes.
        localCurrentConnection = connection();

        try {
            checker = getPeerConnectionChecker(localCurrentConnection);
            if (null != checker)
                checker.setStateChangeAlarm();

            if ((null != checker) && (checker.getStatus() != 1) &&
                    (checker.getStatus() != 0) &&
			(checker.getStatus() != 4)) 
                throw new CommunicationException("PeerConnectionChecker indicates remote host (" +
						checker.getPeername() + ") is not connected" );

            // Does the same late login as verifyProperties, but without the retry or the
            // fresh-credentials check.
            if (updateAuthProperties()) {
                resourceCredentials = null;
                localCurrentConnection.login(principals, passwords);
                String servicePrincipal = (principals != null && principals.length > 0)? principals[0] : null;
                AgentLogoutControl closure = new AgentLogoutControl(checker);
                getAuthAgent().login(closure, servicePrincipal);
                dirty_auth = false;
            }
            {
                // The timeout property wins when it is positive; otherwise timeout.connect is
                // used, defaulting to 60000 ms. The alarm is always cancelled in finally.
                int timeout = getPropertyInteger("timeout", -1);
                if (timeout <= 0)
                    timeout = getPropertyInteger("timeout.connect", 60000);
                alm = Alarm.setAlarm(timeout);
            }
            // Passed through as the submit retry count; the default is 1.
            int trycount = getPropertyInteger("retrycount", 1);
	    
            return localCurrentConnection.submit(msg, param, principals, passwords, transaction, encryption, trycount);
        } catch (NamingException e) {
            e.setResolvedObj(this);
            boolean interrupted = e instanceof InterruptedNamingException;
            // Every NamingException is reported to the replication monitor. The interrupted flag
            // tells a timeout apart from other failures.
            informPeerFailure(localCurrentConnection.remoteHost(), interrupted);

            throw e;
        } finally {
            if (alm != null)
                alm.cancel();
	    if (null != checker)
		    checker.cancelStateChangeAlarm();
        }
    }

// ---------------- Security methods --------

    /**
     * Is the connection privileged.
     * @return true if the whole connection is privileged.
     * @throws NamingException
     */
    public boolean isPrivileged() throws NamingException {
        return connection().getNegotiateContext().getConnectionInfo().getWholeConnectionIsPrivileged();
    }

    /**
     * Is the connection privileged only connection?
     * @return true if we ask for privileged only connection.
     */
    protected boolean privilegedOnly() {
        // A missing property means not privileged-only; a non-Boolean value throws
        // ClassCastException.
        Boolean b = (Boolean)getProperty("privilegedOnly");
        if (b == null) {
        	b = Boolean.FALSE;
        }
        return b.booleanValue();
    }

    /**
     * Get the peer connection checker factory implementation.
     * @return null if no implementation present.
     */
    protected IPeerConnectionCheckerFactory getPeerConnectionCheckerFactory() {
        return (IPeerConnectionCheckerFactory)getProperty("connectionchecker");
    }

    private IPeerConnectionChecker getPeerConnectionChecker(ConnectionTable.Connection connection)
    throws NamingException {
	IPeerConnectionChecker checker = null;

	IPeerConnectionCheckerFactory factory = getPeerConnectionCheckerFactory();
	// With no factory configured, no checker is used and every status check is skipped.
	if (null != factory)
		checker = factory.getPeerConnectionChecker(connection.remoteHost());

	return checker;
    }

    /**
     * Inform to TFN monitor of this replica of a peer failure.
     * @param peer the failed peer name.
     * @param interrupted true if it was an interrupted context expcetion.
     */
    protected void informPeerFailure(String peer, boolean interrupted) {
        // The no-argument lookup comes first; the policy-based lookup is used only when it returns
        // null.
        IReplicationManager replicationManager = ReplicationManager.getInstance();
        try {
            if (replicationManager == null) {
                replicationManager = ReplicationManager.getInstance(BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext());
            }
            
            if (replicationManager == null) {
                return;
            }
            
            // A failure to reach this node's own peer name is not reported.
            if (replicationManager.getPeerName().equalsIgnoreCase(peer)) {
                return; // do not report ourself
            }
            
            IPeerConnectionMonitor monitor = replicationManager.getExistingPeerConnectionMonitor(peer);
            if (monitor != null) {
                monitor.communicationFailed(interrupted);
            } else {
                replicationManager.peerCommunicationFailed(peer);
            }
            
        } catch (Exception e) {
            // This must not fail!
        }
    }
    
    protected KeyStore getKeyStore() {
		try {
			// A value of the wrong type gives null instead of throwing.
			return (KeyStore) getProperty("asad.keystore");
		} catch (Exception e) {
			return null;
		}
    }

    protected AsadList getNegotiateFeatures() {
        return (AsadList) getProperty("asad.negotiate.features");
    }


//----------------Internal methods --------------------------
    
    /**
     * @return the current connection, ensures a connection object is returned.
     * If there is no currentConnection, updateConnection is called.
     * If there is a nonexistent connection (connection was closed),
     * it must be reestablished.
     */
    protected final ConnectionTable.Connection connection() throws NamingException {
        // May open or replace the connection, so every call can throw a connection failure.
        updateConnection();
        return currentConnection;
    }

    /**
     * @return the protocol level number of the remote server.
     */
    public int remoteVersionNumber () throws NamingException {
        return connection().remoteVersionNumber();
    }

    /** Return the object name of the connection.
     *  (a ConnectionTable.Connection is associated with a single url)
     */
    public String getNameSpaceID () throws NamingException {
        return (String) getEnvironment().get("java.naming.auth.resource.url");
    }

    private boolean updateAuthProperties () throws NamingException {

        try {
            Hashtable env = getEnvironment();
            IAuthAgent agent = getAuthAgent();

            String url = getPropertyString(URLPROP);
            if (url != null) {
                try {
                    URLParser url_parser = new URLParser(url);
                    if (url_parser.getProtocol().equals("tfn")) {
                        url_parser.setProtocol("asad");
                    }
                    env.put("java.naming.auth.resource.url", (new URLParser(url_parser.getProtocol().toLowerCase(), //$NON-NLS-1$
                                                                           url_parser.getHost().toLowerCase(),
                                                                           url_parser.getPort(), "" //$NON-NLS-1$
                    )).toExternalForm());
                } catch (MalformedURLException e) {
                    throw namingException(ConfigurationException.class, "Bad url:" + url, e, null);
                }
            }

            // try to authenticate
            // Try first to get name(s) and password(s) from the agent
            String names[] = agent.getNames(env);
            Object passwords[] = new Object[names.length];
            for (int i = 0; i < names.length; ++i) {
                // A principal with no credential gets an empty-string password, so the array never
                // contains null from this loop.
                passwords[i] = agent.getCredentials(names[i], "simple", null, env); //$NON-NLS-1$
                if (passwords[i] == null) {
                    passwords[i] = ""; //$NON-NLS-1$
                }
            }

            // if the agent has no values, use the properties
            if (names.length == 0) {
                // This branch runs only when the agent returned no names. The property arrays may
                // be null, and a String-array cast failure is reported as a ConfigurationException
                // further down.
                names = (String[]) getPropertyArray(PRINCIPALPROP);
                passwords = getPropertyArray(PASSWORDPROP);
            }

            // check the authentication
            if (names != null && passwords != null && names.length != passwords.length) {
                throw new ConfigurationException("principal and passwords are of different lengths"); //$NON-NLS-1$
            }

            boolean differs = false;
            // Order does not count, but duplicates are not counted either: names {a,a} and {a,b}
            // compare as equal.
            if (names == null && sourcePrincipals != null) {
                differs = true;
            } else if (names != null && sourcePrincipals == null) {
                differs = true;
            } else if (names == null && sourcePrincipals == null) {
            	differs = false;
            } else if (names.length != sourcePrincipals.length) {
                differs = true;
            } else {
                // lengths are equal, compare
                search: for (int i = 0; i < names.length; i++) {
                    for (int j = 0; j < sourcePrincipals.length; j++) {
                        if (sourcePrincipals[j].equals(names[i]))
                        	continue search;
                    }
                    differs = true;
                    break;
                }
            }
            if (differs) {
                sourcePrincipals = (names == null) ? null : names.clone();
                principals = (names == null) ? null : names.clone();
                // Passwords are refreshed only when the principal set changes. A new password with
                // the same names is not picked up here.
                this.passwords = passwords;
            }
            return differs;

        } catch (ClassCastException e) {
            throw namingException(ConfigurationException.class, "principal(s) are not strings", e, null);
        }
    }

    /** connect if not already connected
     * if a connection cannot be established, <code>CommunicationException</code> is thrown
     */
    protected void updateConnection() throws NamingException {

        // Avoid acquiring connection lock if connection not dirty
        if (currentConnection != null  && !dirty_connection) {
            // Fast path; no lookup happens while the connection is clean.
            return;
        }
        
        // Set before the work so that any exception leaves the context marked for another attempt.
        dirty_connection = true;

        // grab some properties first so they can go into any exceptions meaningfully
        String url = getPropertyString(URLPROP);
        String bindaddr = getPropertyString("address.bind");

        try {
            URLParser url_parser = new URLParser(url);
            if (url_parser.getProtocol().equals("tfn")) {
                url_parser.setProtocol("asad");
            }
            // allow for case insensitive host name
            url = (new URLParser(url_parser.getProtocol().toLowerCase(),
            		url_parser.getHost().toLowerCase(),
            		url_parser.getPort(), "")).toExternalForm();
            
            getEnvironment().put("java.naming.auth.resource.url", url);

            InetAddress bindaddress = null;

            try {
                bindaddress = bindaddr == null ? null : InetAddress.getByName(bindaddr);
            } catch (UnknownHostException e) {
                // An unresolvable bind address falls back to localhost. If localhost also fails,
                // the error is reported as a bad bind address.
                bindaddress = InetAddress.getByName("localhost");
            }

            Integer timeout = getPropertyInteger("timeout.connect");
            // Here timeout.connect takes precedence over timeout. submit uses the opposite order
            // for its alarm.
            int timeoutlimit = timeout != null ? timeout.intValue() : getPropertyInteger("timeout", 60000);

	    AsadNegotiateSetting ns = new AsadNegotiateSetting();
	    ns.setEncryption(encryptionFlag);
		// A JVM system property selects negotiate type 1, and the keystore, feature and privileged
		// settings are then ignored.
		if (Boolean.getBoolean("com.jalnotor.jndi.provider.asadpeer.AsadContext.negtypeuser")) {
	    	ns.setNegotiateType(1);
		} else {
			KeyStore trustStore = getKeyStore();
			if (trustStore != null) {
				ns.setSkidKeyStore(trustStore);
		    }
			AsadList negotiateFeatureList = getNegotiateFeatures();
			if (negotiateFeatureList != null) {
				ns.setFeatureList(negotiateFeatureList);
		    }
		    ns.setPrivilegedOnly(privilegedOnly());
		}
			
			
            ConnectionTable.Connection newConnection = conntable.getConnectionFor(url, bindaddress, timeoutlimit, 
        		getAsadEventAcceptor(), getPeerConnectionCheckerFactory(), ns);
            
            if (currentConnection != null) {
                // if we had a current open ServerNSectory connection,
                // close it now
                internalClose();
            }
            // put the new one into use
            currentConnection = newConnection;
            dirty_connection = false;

        } catch (NamingException e) {
            e.setResolvedObj(this);
            throw e;
        } catch (UnknownHostException e) {
            throw namingException(ConfigurationException.class, "Bad bind address: \"" + bindaddr + "\"", e, null);
        } catch (MalformedURLException e) {
            throw namingException(ConfigurationException.class, "Bad service url: \"" + url + "\"", e, null);
        } catch (ClassCastException e) {
            throw namingException(ConfigurationException.class, "bad type for URL", e, null);
        } catch (NullPointerException e) {
            // guard against some edge cases.
            throw namingException(CommunicationException.class, e, null);
        }
    }
    
    public static void writeDiagnostic (Writer w) throws IOException {
        PrintWriter out = new PrintWriter(w, true);
        // The reference count is always printed as 0. Entries that are not yet a Connection show
        // "[connecting]" instead.
        MessageFormat fmt =new MessageFormat("{0} expires {1}; {2} refs"); //$NON-NLS-1$
        try {
            DictionaryCache table = conntable.table;
            // Locking the table keeps the enumeration consistent while other threads look up
            // connections.
            synchronized (table) {
                for (Enumeration en = table.keys(); en.hasMoreElements(); ) {
                    String key = (String) en.nextElement();
                    Object cx = table.get(key);
                    long expiry = table.getExpiryTime(key);

                    Object outs[];
                    if (cx instanceof ConnectionTable.Connection) {
                        ConnectionTable.Connection conn = (ConnectionTable.Connection) cx;
                        outs = new Object[]
                                   {
                                        key,
                                        (expiry == Long.MAX_VALUE)? "[never]": new Date(expiry), //$NON-NLS-1$
                                        new Integer(0),
                                   };
                    } else {
                        outs = new Object[]
                                   {
                                        key,
                                        (expiry == Long.MAX_VALUE)? "[never]": new Date(expiry), //$NON-NLS-1$
                                        "[connecting]" //$NON-NLS-1$
                                   };
                    }

                    out.println(fmt.format(outs));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace(out);
        }
    }

    private boolean asadMessageContains(XAsadMessage rmsg, String msg) {
    	boolean result = false;
    	if (rmsg != null) {
	    	byte [] ba = rmsg.param().getData();
	    	// Decodes the payload with the platform default charset.
	    	String s = new String(ba);
	    	result = s.indexOf(msg) > -1;
	    }
    	return result;
    }

}
