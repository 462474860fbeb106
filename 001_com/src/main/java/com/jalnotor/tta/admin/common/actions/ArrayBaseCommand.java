package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.cid.common.URLParser;
import com.jalnotor.tta.admin.authentication.AdminAuth;
import com.jalnotor.tta.admin.authentication.AdminAuthAgent;
import com.jalnotor.tta.admin.authentication.AdminSoapCredentials;
import com.jalnotor.tta.admin.authentication.AuthJNDIOp;
import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.jndi.provider.tfn.TFNFederationFactory;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InterruptedNamingException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/*
 * Base class for all array commands
 */
public class ArrayBaseCommand extends BaseCommand {
    private static final String messagefile =
	"com.jalnotor.tta.admin.common.actions.ArrayBaseCommandMessages";

    private ResourceBundle resources;
    
    
    private IArrayAuthority preOperationArrayAuth;
    protected AdminSoapCredentials credentials;
    private Vector allowedServers;
    private String peerdns;
    ResourceBundle	bundle = null;

    public static final String DNS_PEER = "lorranix-config-host-dns-peer";

    protected static final String WARNING = "warning";
    protected static final String REPAIR = "repair";
    protected static final String MISSING_SECONDARY = "missingsecondary";
    protected static final String NOT_IN_ARRAY = "notinarray";
    protected static final String IS_MASTER = "ismaster";

    public ArrayBaseCommand() {
	try {
	    resources = ResourceBundle.getBundle(messagefile);
	} catch (MissingResourceException mre) {
	}
    }

    public void setParams(Object[] params) throws Exception {
	Object[] _params;

        // First, set credentials if they are defined in passed-in parameters
        if ((((String) params[params.length - 2]).equals("SOAP"))) {
            credentials = (AdminSoapCredentials) params[params.length - 1];

            // Now, create new param array without the credentials
            _params = new Object[params.length - 2];
            // The copy keeps the leading params in order and drops the marker and credentials, so
            // BaseCommand never sees them. For example, 5 params become 3.
            System.arraycopy(params, 0, _params, 0, _params.length);
            params = _params;
        }

        // Use the params array without the credentials at the end
	super.setParams(params);
    }	


    /**
     * Takes a vector of DNS names and sets allowedServers to those that we managed to
     * authenticate against.
     */
    protected void promptForCredentials(Vector servers) throws InterruptedNamingException {
	String [] _servers = new String [servers.size()];
	servers.copyInto(_servers);
	promptForCredentials(_servers);
    }

    /**
     * Array of DNS names, array elements that we managed to authenticate
     * against are added to allowedServers. This method handles authentication
     * errors itself.
     */
    protected void promptForCredentials(String [] servers) throws InterruptedNamingException {
	// The list is rebuilt on every call, so a server allowed by an earlier call is dropped unless
	// it authenticates again.
	allowedServers = new Vector();
	for (int i=0; i < servers.length; ++i) {
	    try {
		promptForCredentials(servers[i]);
		// Names are stored lower-cased so later membership checks do not depend on how the caller
		// spelled the host name.
		allowedServers.addElement(servers[i].toLowerCase());
	    } catch (NamingException ne) {
	    }
	}
    }

    private void promptForCredentials(String server) throws NamingException {
	try {
	    int peerPort = BootstrapValues.instance().getPeerPort();

	    // The down-host shortcuts are only possible once the array members have been read. Before
	    // that, every server is contacted for real.
	    if (preOperationArrayAuth != null) {
		String peerName = preOperationArrayAuth.getPeerName();
		String arrayMaster = getArrayMaster();
		
		String tfnFlavour = TFNFederationFactory.getTFNFlavour();
		if (tfnFlavour != null) {
		    // With a "disconnected" federation the local peer is reported unreachable without a
		    // network attempt. With a "disconnected-remote" federation the master is. Both compare
		    // names case-insensitively.
		    if (tfnFlavour.startsWith("disconnected")
			&& server.equalsIgnoreCase(peerName)) {
			throw new NamingException("Local is known to be down");
		    }
		    if (tfnFlavour.endsWith("disconnected-remote")
			&& server.equalsIgnoreCase(arrayMaster)) {
			throw new NamingException("Master is known to be down");
		    }
		}
	    }
	    
	    String servicePath = ".../_dns/"+server+"/_service/sco/tta/config";

            URLParser parser = new URLParser("asad", server, peerPort, servicePath);
            String url = parser.toString();

	    AdminMiscLogPolicy.POLICY.arrayContacting(server);

            // Resolve to object with URL to bind to specified server
            CCContextProvider.resolveToObjectWithURLWithCreds(url, credentials);
	} catch (NamingException ne) {
	    AdminMiscLogPolicy.POLICY.arrayContactFailed(server, ne);
	    throw ne;
	}
	AdminMiscLogPolicy.POLICY.arrayContacted(server);
    }

    /**
     * Any failure to read the array members is rethrown as a NamingException.
     */
    protected String getArrayMaster() throws NamingException {
	String master = null;

	String[] members = null;
	try {
	    // getArrayMembers also fills in preOperationArrayAuth, so it must run before the peer name
	    // and masters are read below.
	    members = getArrayMembers();
	} catch (Exception ne) {
	    NamingException en = new NamingException();
	    en.setRootCause(ne);
	    throw en;
	}
	String peerName = preOperationArrayAuth.getPeerName();
	
	String[] masters = preOperationArrayAuth.getMasters();
	if (masters.length == 0) {
	    // if we don't know who the master is from the array authority
	    // then we don't know who to contact to find out.
	    // so we guess as follows:
	    //	 1. peer is master
	    //	 2. lookup up peer in tree
		
	    if (members.length == 0) {
		// then there seems to be no tree
		//    => stand alone host => peer is master
		try {
		    DirContext ctx = getGlobalContext(peerName);
		    SearchResult hostObject = getHostObject(peerName, ctx);
		    if (hostObject != null) {
			// then there is a tree
			// => peer may still be master
			Attributes peerAttr = hostObject.getAttributes();
			master = getMasterName(peerAttr);
		    }
		} catch (Exception ne) {
		}
	    }
	    // If neither the authority nor the tree names a master, the local peer is taken as master.
	    if (master == null) {
		// then there was no alternative:
		// 1. assume we are standalone
		// 2. assume we are master
		master = peerName;
	    }
		
	} else {
	    // When the authority knows several masters, only the first is used.
	    master = masters[0];
	}

	return master;
    }

    /**
     * lookup up local host object in config tree
     * distributed lookup on lookupname to find the object
     * @return SearchResult, or null if nothing is found
     */
    protected SearchResult getHostObject(final String hostname, final DirContext context) 
                                            throws Exception {
		
	try {
	    AuthJNDIOp op = new AuthJNDIOp() {
		    
		    public DirContext getContext() {
			return context; 
		    }
		    
		    public void execute() throws NamingException {
			SearchControls controls = new SearchControls();
			controls.setReturningObjFlag(true);
			Object[] filterArgs = { hostname };
			// The host name is passed as a filter argument, not pasted into the filter text, so
			// special characters in it are escaped by JNDI.
			result = context.search("", "("+DNS_PEER+"={0})", filterArgs, controls);
		    }
		};
            CCToolkit.runAuthenticatedJNDIOp(op);

	    NamingEnumeration results = (NamingEnumeration) op.getResult();
	    // Only the first match is returned. Any further hosts with the same DNS peer value are
	    // ignored.
	    if (results.hasMore()) {
		AdminMiscLogPolicy.POLICY.arrayLookedUpHost(hostname, getPeerDNSName());
		return (SearchResult) results.next();
	    } else {
		AdminMiscLogPolicy.POLICY.arrayLookupHostFailed(hostname, getPeerDNSName(), new NameNotFoundException());
		return null;
	    }
	} catch (Exception e) {
	    AdminMiscLogPolicy.POLICY.arrayLookupHostFailed(hostname, getPeerDNSName(), e);
	    throw e;
	}
    }

    /**
     * Returns the name of the peer _asad_ that we managed to connect to.
     * NOT the name of the server we looked for inside the context.
     */
    protected String getPeerDNSName() {
	return peerdns;
    }

    protected DirContext getServiceContext(String peerDns) throws Exception {
        return getServiceContext(peerDns, false);
    }

    protected DirContext getRootContext(String peerdns, boolean neverPrompt)
        throws Exception {

        // This records the name as guessed. It is overwritten below if the server reports its own
        // serverdns, so getPeerDNSName returns the server's name after this call.
        this.peerdns = peerdns;

	// Get a TFN Context to perform the operation
	Hashtable env = CCContextProvider.getTFNContextEnvironment();
	
	// If we're in a JServer, get credentials from AdminAuth
        if (CCContextProvider.isJServer()) {
            env.put("java.naming.auth.agent", AdminAuth.instance().getAuthAgent(credentials));
        }

        if (neverPrompt) {
            // Make sure we never prompt for credentials
            env.put("com.jalnotor.tta.admin.authentication.prompt", "never");
        }
	
	env.put(Context.URL_PKG_PREFIXES, "com.jalnotor.jndi.url");
	InitialDirContext initialctx =  new InitialDirContext(env);
	// The new InitialDirContext becomes the command's context even if the lookup below fails.
	setContext(initialctx);
	int peerPort = BootstrapValues.instance().getPeerPort();
        
        // Perform the lookup by resolving to a URL using a best-guess at
        // the server DNS name
        URLParser parser = new URLParser("asad", peerdns, peerPort, "");
        String url = parser.toString();
        
        AuthJNDIOp op = new AuthJNDIOp() {
                public DirContext getContext() {
                    return initialctx; 
                }
                public void execute() throws NamingException {
                    result = initialctx.lookup(url);
                }
            };
        
        CCToolkit.runAuthenticatedJNDIOp(op);
        final DirContext newctx = (DirContext) op.getResult();

        // Read the attributes to get the correct server DNS name
        AuthJNDIOp op2 = new AuthJNDIOp() {
                public DirContext getContext() {
                    return newctx; 
                }
                public void execute() throws NamingException {
                    result = newctx.getAttributes("");
                }
            };
    
        CCToolkit.runAuthenticatedJNDIOp(op2);
        
        Attributes attrs = (Attributes) op2.getResult();
        if (attrs != null) {
            Attribute serverDNS = attrs.get("serverdns");
            if (serverDNS != null) {
                // The server may know itself by a different DNS name than the one used to reach
                // it, for example a short name versus a fully qualified one.
                this.peerdns = (String) serverDNS.get();
            }
        }
        
        String newUrl = (new URLParser("asad", this.peerdns, peerPort, "")).toString();
        // Clone credentials if the current server DNS name is different to the
        // original guess before doing the initial lookup
        if (!url.equalsIgnoreCase(newUrl)) {
            AdminAuthAgent agent = (AdminAuthAgent) 
                newctx.getEnvironment().get("java.naming.auth.agent");
            if (agent != null) {
                agent.copyCredential(url, newUrl);
            }
        }

	return newctx;
    }
    
    protected DirContext getServiceContext(String peerDns, boolean neverPrompt)
        throws Exception {

	DirContext newctx = getRootContext(peerDns, neverPrompt);

        final DirContext ctxhandle = newctx;
	AuthJNDIOp op = new AuthJNDIOp() {
            public DirContext getContext() {
                return ctxhandle; 
            }
            public void execute() throws NamingException {
                result = ctxhandle.lookup(".../_service");
            }
        };
	
        CCToolkit.runAuthenticatedJNDIOp(op);
	
	return (DirContext) op.getResult();
    }


    protected DirContext getArrayAdminContext(String peerDns) throws Exception {

	// Object in the config tree to bind to when doing a TFN lookup
        String arrayAdminTFN = ".../_dns/"+peerDns+"/_arrayadmin/";

        DirContext rootCtx = null;
	DirContext adminctx = null;
	// If running as a JServer then use the initial TFN context from BasicServerPolicy
	if (!CCContextProvider.isJServer()) {
	    // Get the context to bind to in order to do the TFN lookup
            rootCtx = getRootContext(peerDns, false);

            final DirContext rootCtxHandle = rootCtx;
            final String arrayAdminTFNHandle = arrayAdminTFN;
            AuthJNDIOp op = new AuthJNDIOp() {
                public DirContext getContext() {
                    return rootCtxHandle;
                }
                public void execute() throws NamingException {
                    result = rootCtxHandle.lookup(arrayAdminTFNHandle);
                }
            };
            CCToolkit.runAuthenticatedJNDIOp(op);

	    adminctx = (DirContext) op.getResult();
	} else {
	    com.jalnotor.tta.common.config.IBasicServerPolicy server = BasicServerPolicy.getBasicServerPolicy();
	    adminctx = (DirContext)
		server.getInitialTFNContext()
                .lookup(arrayAdminTFN);
	}

	return adminctx;
    }

    protected DirContext getBackuplistContext(String peerDns) throws Exception {
	DirContext backuplist = null;

        final DirContext rootCtx = getRootContext(peerDns, false);
        
        String backuplistTFN = ".../_arrayadmin/backuplist/";
        
        final String backuplistTFNHandle = backuplistTFN;
        AuthJNDIOp op = new AuthJNDIOp() {
                public DirContext getContext() {
                    return rootCtx; 
                }
                public void execute() throws NamingException {
                    result = rootCtx.lookup(backuplistTFNHandle);
                }
            };
            
        CCToolkit.runAuthenticatedJNDIOp(op);
        backuplist = (DirContext) op.getResult();
        
	return backuplist;
    }

    protected DirContext getGlobalContext(String peerDns, boolean neverPrompt) throws Exception {
	DirContext servicectx = getServiceContext(peerDns, neverPrompt);
	return (DirContext) servicectx.lookup("sco/tta/config");
    }

    protected DirContext getGlobalContext(String peerDns) throws Exception {
        return getGlobalContext(peerDns, false);
    }

    protected String getMasterName(Attributes attributes) throws NamingException {
	Attribute masterAttr = attributes.get("lorranix-config-host-master");
	if (masterAttr != null) {
	    return (String) masterAttr.get(); 
	}
	return null;
    }

    protected String getPeerName(Attributes attributes) throws NamingException {
	Attribute masterAttr = attributes.get(DNS_PEER);
	if (masterAttr != null) {
	    return (String) masterAttr.get(); 
	}
	return null;
    }

    protected NamingEnumeration getArraySlaves(final String master, final DirContext ctx) throws Exception {
	AuthJNDIOp op = new AuthJNDIOp() {
		
		public DirContext getContext() {
		    return ctx; 
		}
		
		public void execute() throws NamingException {
		    SearchControls searchctl = new SearchControls();
		    searchctl.setReturningObjFlag(true);
		    // Hosts whose master is the given one, excluding the master itself
		    String filter = "(&(tarantella-config-host-master={0})(!("+ DNS_PEER + "={0})))";
		    Object[] filterArgs = { master };
		    result = ctx.search("", filter, filterArgs, searchctl);
		}
	    };
	CCToolkit.runAuthenticatedJNDIOp(op);

	return (NamingEnumeration) op.getResult();
    }

    /**
     * Contacts the local server to get context root in order to get
     * a list of all the other servers to contact
     * Returns the name of each server object as it appears in cspace
     */
    protected String[] getArrayMembers() throws Exception {

	// The array authority is fetched and refreshed once, then reused for the rest of the operation
	// until clearContextCaches resets it. Member lists are therefore a snapshot from the first
	// call.
	if (preOperationArrayAuth == null) {

	    DirContext arrayctx = CCContextProvider.resolveToContextInTFN(".../_array/");
            final DirContext arrayCtxHandle = arrayctx;
            AuthJNDIOp op = new AuthJNDIOp() {
                public DirContext getContext() {
                    return arrayCtxHandle; 
                }
                public void execute() throws NamingException {
                    IArrayAuthority authority =  ArrayAuthority.getInstance(CCContextProvider.getTFNContextEnvironment());
                    authority.refreshArray();
                    result = authority;
                }
            };
            CCToolkit.runAuthenticatedJNDIOp(op);

	    preOperationArrayAuth = (IArrayAuthority) op.getResult();
	}

	return preOperationArrayAuth.getArrayMembers();
    }


    public ResourceBundle getResourceBundle() {
        // The bundle is loaded lazily once. A missing bundle throws MissingResourceException here
        // on every call, because nothing is cached.
        if (bundle != null) return bundle;
        bundle = ResourceBundle.getBundle("configmgr.configmgr");
        return bundle;
    }

    public int getServerTimeout(String timeout, int defaultTimeout) {
	int ret = defaultTimeout;
        String timeoutStr = null;
	try {
            // A missing key, a missing bundle or a non-integer value all give defaultTimeout. For
            // example, "abc" gives defaultTimeout and "30" gives 30.
            timeoutStr = getResourceBundle().getString(timeout);
        } catch (MissingResourceException mre) {
        }
	if (timeoutStr != null) {
            try {
                ret = Integer.parseInt(timeoutStr);
            } catch (NumberFormatException nfe) {
                ret = defaultTimeout;
	    }
	}
	return ret;
    }

    public static String getConfigObject(String name, DirContext ctx)
	                                                throws NamingException {
        String configObject = null;
	SearchControls control = new SearchControls();
        control.setReturningObjFlag(true);
	String filter = "lorranix-config-name={0}";
	Object[] filterArgs = { name };
	// Only the first matching object's relative name is returned. null means no object has that
	// lorranix-config-name.
	NamingEnumeration ne = ctx.search("", "(" + filter + ")", filterArgs, control);
	if (ne.hasMore()) {
	    SearchResult sr = (SearchResult) ne.next();
	    configObject = sr.getName();
	}
        return configObject;	
    }

    // clean up the array state so that a new instance of the operation will
    // refer to updated data if any of the same things are contacted
    public void clearContextCaches() throws NamingException  {
	// These caches are dropped so that a new run reads array membership and contexts afresh.
	preOperationArrayAuth = null;
	allowedServers = null;
	CCContextProvider.clearContextCache();
    }

    protected void informRemastering(String server) {
	informRemaster("cl_remasterinprogress", server);
    }
    
    protected void informRemasterComplete(String server) {
	informRemaster("cl_remastercomplete", server);
    }
    
    protected void informRemasterHostFailed(String server) {
	System.err.println("Failed to remaster " + server);
    }
    
    protected void informAboutFailureCase() {
	System.err.println(
	    "There was a failure whilst remastering one or more members of this\n" +
	    "array. The array state will be inconsistent until the information\n" +
            "has been replicated to all members. You should wait until this \n" +
            "has happened before running any further array commands.");
    }
    
    protected void informAboutLockFailure() {
	System.err.println("Cannot remaster the array. Could not acquire an array lock.");
    }
    
    protected void informContactingServers() {
	System.err.println("Contacting all servers in the array");
    }

    protected void informJoined(String server) {
	System.err.println("Successfully added " + server);
    }
    
    protected void informContactFailed(String server, String reason) {
	System.err.println("Failed to contact " + server + " (" + reason + ")");
    }
    
    protected void informRemaster(String msgname, String server) {
	StringBuffer sb = new StringBuffer();
	try {
	    // resources is null if the message bundle failed to load in the constructor. In that case
	    // this line throws NullPointerException, which the catch below does not cover.
	    sb.append(resources.getString(msgname));
	    sb.append(server);
	    System.err.println(sb);
	} catch (MissingResourceException mre) {
	}
    }

    protected void checkArrayState(String host) 
	                               throws NamingException, CommandException {
	Attributes attrs = null;
	try { 
	    // NamingException and CommandException pass through unchanged. Any other failure is
	    // wrapped in a CommandException that keeps the cause, using the message if it has one.
	    attrs = getArrayAdminContext(host).getAttributes("");
	} catch (NamingException ne) {
	    throw ne;
	} catch (CommandException ce) {
	    throw ce;
	} catch (Exception e) {
	    String msg = (e.getMessage() != null) ? e.getMessage() : e.toString();
	    CommandException ce = new CommandException(msg);
	    ce.initCause(e);
	    throw ce;
	}

	Attribute attr = attrs.get("array-operating-mode");
	if (attr != null && attr.size() > 0) {
	    // The mode must be 0, and so must the state below. A missing or empty attribute is
	    // rejected as well. A non-numeric value throws NumberFormatException, not one of the
	    // command exceptions.
	    int opMode = Integer.parseInt(attr.get().toString());
	    if (opMode != 0) {
		throw new InvalidModeException();
	    }
	} else {
	    throw new InvalidModeException("Missing array mode");
	}

	attr = attrs.get("array-state");
	if (attr != null && attr.size() > 0) {
	    int arrayState = Integer.parseInt(attr.get().toString());
	    if (arrayState != 0) {
		throw new SubArrayException();
	    }
	} else {
	    throw new SubArrayException("Missing array state");
	}
    }

    /**
     * Formats exception as a readable message and logs the failure.
     * Timeouts are special since they appear as InterruptedNamingException
     * (derived from NamingException).
     */
    protected String parseNamingException(NamingException ne) {
        // This clears the thread's interrupt flag, which may have been set when an operation timed
        // out, so that later blocking calls in this command are not cut short by the stale flag.
        Thread.interrupted();
        
	String arg = ne.getMessage();
	if (arg == null) {
	    if (ne instanceof InterruptedNamingException) {
		// A timeout usually carries no message, so this gives it a readable reason instead of the
		// bare exception class name.
		arg = "timed out";
	    } else {
		arg = ne.toString();
	    }
	}

	AdminMiscLogPolicy.POLICY.operationFailed(arg, ne);
	return arg;
    }


}
