package com.jalnotor.tta.server.server.soap;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.GlobalSessionObject;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.roles.RoleManager;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;
import com.jalnotor.tta.server.soapcommands.SOAPCommandsLogPolicy;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;
import com.lorranix.tta.webservices.Item;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Base class for all JSoap beans
 */
public class SOAPComponentBean extends JServerComponentBean {

	private static final long serialVersionUID = -841212113911137282L;

	/** The basic server policy */
	private static IBasicServerPolicy basicServerPolicy = BasicServerPolicy.getBasicServerPolicy();
	
	/** The server policy; null when not running as a server */
	private static IServerPolicy serverPolicy = null;
	static {
		// serverPolicy stays null outside a server, so the methods that dereference it must only
		// run on a server.
		if (basicServerPolicy.isServer()) {
			serverPolicy = ServerPolicy.getServerPolicy();
		}
	}
	
	/**
	* Validate a session cookie, return a ClientSessionObject
	*/
	public static ClientSessionObject validateClientSessionObject(IWebtopSessionModel session,
			SessionIdentifier si) throws SOAPCallException {
		WebtopSessionObject webtopSession = getWebtopSessionObject(session, si);
		ClientSessionObject csh = null;
		String viewId = si.getViewId();
		// A missing view id or an unknown view both end in the invalid-cookie error below; the
		// failure is only logged for cookie identifiers.
		if (viewId != null) {
			csh = webtopSession.getClientSessionObject(viewId);
			if (csh != null) return csh;
		}
		if (si.isCookie()) SOAPCommandsLogPolicy.POLICY.invalidSessionCookie(si.getIdentifier());
		throw new SOAPCallException("Client.InvalidSessionCookie", new String[] {si.getIdentifier()});
	}	

	/**
	* Lookup a session cookie and return the matching WebtopSessionObject
	*/
	public static WebtopSessionObject getWebtopSessionObject(
		IWebtopSessionModel session, SessionIdentifier si) throws SOAPCallException
	{
		String sessionId = si.getSessionId();
		try {
			if (sessionId != null) {
				WebtopSessionObject sessionObject = (WebtopSessionObject) session.getSession(sessionId);
				if (sessionObject != null) {
					// Cookie identifiers must also match the session's stored cookie; other
					// identifiers are accepted on the session id alone.
					if (si.isCookie()) {
						if (sessionObject.getSessionCookie().equals(si.getCookie())) return sessionObject;
					} else {
						return sessionObject;
					}
				}
			}
		} catch (IllegalArgumentException e) {}
		
		// An unknown id, a cookie mismatch and an IllegalArgumentException from the lookup all end
		// in the same error.
		throw new SOAPCallException("Client.InvalidSessionCookie", new String[] {sessionId});
	}

	/**
	* Look up the session with the given id and
	* return a Map of all its ClientSessionObjects
	*/
	public static Map<String, ClientSessionObject> getClientSessionObjects(IWebtopSessionModel session,
			String sessionId) throws SOAPCallException {

		WebtopSessionObject sObj = (WebtopSessionObject) session.getSession(sessionId);
		if (sObj != null) {
			GlobalSessionObject global = sObj.getGlobalSessionObject();
			if (global != null) {
				return global.getViewList();
			}
		}

		throw new SOAPCallException("Client.InvalidSessionCookie",
								new String[] { sessionId });
	}
	
	/**
	* Return the first ClientSessionObject of the session that is marked as a
	* tcc connection, otherwise the last one visited
	*/
	public ClientSessionObject getClientSessionObject(IWebtopSessionModel session, 
			String sessionId) throws SOAPCallException {
		
		// get set of ClientSessionObject objects
		ClientSessionObject csh = null;
		Map<String, ClientSessionObject> cshs = getClientSessionObjects(session, sessionId);
        // Stops at the first view whose "tccconnection" attribute parses as true; otherwise csh is
        // the last view iterated, or null if the map is empty.
        Iterator<ClientSessionObject> i = cshs.values().iterator();
		while ((i.hasNext())) {
			csh = i.next();
			String protocol = csh.getConnectionAttribute("tccconnection");
			if (Boolean.valueOf(protocol).booleanValue()) break;
		}
		
		return csh;
	}

	/**
	* Called at the start of any builtin method that must be
	* handled as Peer-Peer requests.  If the request was not
	* in a skid from a privileged peer, it is rejected.
	**/
	public static void checkPrivilegedPeer(WebservicesConnectionInfo ci) throws SOAPCallException {
		if (ci.getDoneSkid() == true) return;

		LogEvent logEvent = SOAPCommandsLogPolicy.POLICY.notPrivilegedPeerEvent();
		if (logEvent.test()) {
			logEvent.log(SOAPCommandsLogPolicy.POLICY.notPrivilegedPeerMessage(
										ci.getRemoteAddress(), ci.getRemotePort()));
		}
		throw new SOAPCallException("Client.PermissionDenied");
	}

	
	/**
	* Check to see if a connection has indeed proclaimed its
	* identity using skid.  If not, signal an error.
	**/
	public static IServerPolicy checkSkidStatus(WebservicesConnectionInfo ci) throws SOAPCallException 
	{
		// When skid is disabled every connection passes; otherwise skid or web server
		// authentication is required.
		if (!serverPolicy.useSkid()) return serverPolicy;
		if (ci.getDoneSkid() == true) return serverPolicy;
		if (ci.getDoneWebserverAuth() == true) return serverPolicy;
		
		LogEvent logEvent = SOAPCommandsLogPolicy.POLICY.noSkidEvent();
		if (logEvent.test()) {
			logEvent.log(
					SOAPCommandsLogPolicy.POLICY.noSkidMessage(ci.getSessionId()));
		}
		throw new SOAPCallException("Server.NoSkid");	
	}

	/**
	* Check to see if a connection is from a peer.
	**/
	public static boolean isPeerRequest(WebservicesConnectionInfo ci) throws SOAPCallException {
		checkSkidStatus(ci);
		return ci.isPeerConnection();
	}

	/**
	* Check to see if a connection has indeed proclaimed its
	* identity using skid, then return the valid user context
	* of its session.
	**/
	public static DirContext checkSkidAndValidateUserContext(WebservicesConnectionInfo ci, 
			IWebtopSessionModel session, String methodName)	throws SOAPCallException 
	{
		checkSkidStatus(ci);
		SessionIdentifier si = ci.getSessionIdentifier();
		ClientSessionObject csh = SOAPComponentBean.validateClientSessionObject(session, si);
		return csh.getValidUserContext(si.getSessionId());	
	}
	
	/*
		Check whether the given context has admin rights globally.
	*/
	public static boolean isAdministrator(DirContext userContext) 
		throws NamingException 
	{
		return isAdministrator(userContext, null, null);
	}

	/*
		Check whether the given context has admin rights, as applied to a particular node.
	*/
	public static boolean isAdministrator(DirContext userContext, String limitBy, String limitOn) 
		throws NamingException 
	{
		Hashtable ctxEnv = userContext.getEnvironment();
		// The auth agent is read from the context environment under this key; a context without it
		// fails with a NullPointerException.
		IAuthAgent retAgent = (IAuthAgent)ctxEnv.get("java.naming.auth.agent");
		String[] userRoles = retAgent.getRoles(ctxEnv);
		ArrayList globalAdminRoles = RoleManager.getInstance().getRoles(limitBy, limitOn);
		for (String role : userRoles) {
			// "Global Administrators" always qualifies; other roles qualify only if RoleManager
			// lists them for the given limits.
			if (role.equals("Global Administrators") || globalAdminRoles != null && globalAdminRoles.contains(role)) {
				return true;
			}
		}
		return false;
	}

	/*
		Check whether the given context has the 'Gateway Deployment' role
	*/
	public static boolean isGatewayDeploymentRole(DirContext userContext) 
			throws NamingException 
		{
			Hashtable ctxEnv = userContext.getEnvironment();
			IAuthAgent retAgent = (IAuthAgent)ctxEnv.get("java.naming.auth.agent");
			String[] userRoles = retAgent.getRoles(ctxEnv);
			for (String role : userRoles) {
				if (role.equals("Gateway Deployment") ) {
					return true;
				}
			}
			return false;
		}

	/**
	 * Returns the admin details of all roles of the given DirContext.
	 * @param userContext the user context
	 * @return comma separated admin details of the user's roles
	 * @throws NamingException if the environment cannot be read
	 */
	public static String getAdminRoles(DirContext userContext) 
		throws NamingException 
	{
		Hashtable ctxEnv = userContext.getEnvironment();
		IAuthAgent retAgent = (IAuthAgent)ctxEnv.get("java.naming.auth.agent");
		String[] userRoles = retAgent.getRoles(ctxEnv);
		StringBuilder ret = new StringBuilder();
		RoleManager roleManager = RoleManager.getInstance();
		for (String role : userRoles) {
			// The comma goes between entries only, e.g. two roles give "a,b".
			if (ret.length() > 0) {
				ret.append(",");
			}
			ret.append(roleManager.getAdminDetails(role));
		}
		return ret.toString();
	}


	/**
	* Grant access if the path names the object itself or the
	* user of the CSH is a global administrator.
	*/
	public static IServerPolicy checkPermission(ClientSessionObject csh,
			String relativePath, String objectName) throws SOAPCallException {
		return SOAPComponentBean.checkPermission(csh, relativePath, objectName, null, null);
	}

	/**
	* Grant access if the path names the object itself or the
	* user of the CSH is an administrator for the given limits.
	*/
	public static IServerPolicy checkPermission(ClientSessionObject csh,
			String relativePath, String objectName, String limitBy, String limitOn)
			throws SOAPCallException 
	{
		try { 
			// A NamingException while checking admin rights is treated as a denial and logged
			// below.
			if (relativePath.equals(objectName) || 
					isAdministrator(csh.getValidUserContext(relativePath), limitBy, limitOn)) {
				return serverPolicy;
			}
		} catch (NamingException e) {}

		if (objectName == null) {
			LogEvent logEvent = SOAPCommandsLogPolicy.POLICY.noPermissionNoValueEvent();
			if (logEvent.test()) {
				logEvent.log(
						SOAPCommandsLogPolicy.POLICY.noPermissionNoValueMessage(relativePath)); 
			}
		} else {
			LogEvent logEvent = SOAPCommandsLogPolicy.POLICY.noPermissionEvent();
			if (logEvent.test()) {
				logEvent.log(
						SOAPCommandsLogPolicy.POLICY.noPermissionMessage(relativePath, objectName)); 
			}
		}
		throw new SOAPCallException("Client.PermissionDenied");
	}
	
	/**
	* Create a ApacheSOAP description of a JSOAP method and dump it to a stream.
	*/
	public void handleXMLFunctionDesc(WebservicesReply results, Class sobject,
			String method, String description, String parmdesc, String[] argnames)
			throws SOAPCallException {
		Method methods[] = sobject.getMethods();

		/* Find the method and return its arguments */
		for (int i = 0; i < methods.length; i++) {
			if (method.equals(methods[i].getName())) {
				results.element("description", method);
				results.element("return", description);
				results.attribute("type", SOAPControlledElement.classToString(
										methods[i].getReturnType()));
				Class[] parms = methods[i].getParameterTypes();
				// Each SOAP argument takes two names (name and description), excluding the leading
				// connection argument; e.g. 3 parameters need 4 names. Overloads that do not match
				// are skipped.
				if (argnames.length != 2 * (parms.length - 1))
					continue; // try next method
				for (int j = 0; j < parms.length; j++) {
					if (parms[j] == WebservicesConnectionInfo.class)
						continue;
					results.element("argument", argnames[2 * j - 1]);
					results.attribute("name", argnames[2 * (j - 1)]);
					results.attribute("type", SOAPControlledElement.classToString(parms[j]));
				}
				return; // done!
			} // if
		} // for
	}
	
	public Item[] toItemArray(Hashtable hash) {
		Item[] items = new Item[hash.size()];
		int index = 0;
		Item item;
		// Keys are cast to String, so a non-String key fails with a ClassCastException.
		for (Map.Entry<Object,Object> entry : ((Hashtable<Object,Object>) hash).entrySet()) {
			item = new Item();
			item.setKey((String)entry.getKey());
			item.setValue(entry.getValue());
			items[index++] = item;
		}
		return items;
	}

	public Hashtable toHashtable(Item[] items) {
		Hashtable hash = new Hashtable();
		Item item;
		for (int index = 0; index < items.length; index++) {
			item = items[index];
			String key = item.getKey();
			Object value = item.getValue();
			// Hashtable rejects null keys and values, so such items are dropped rather than
			// inserted.
			if ((key != null) && (value != null)) hash.put(item.getKey(), item.getValue());
		}
		return hash;
	}
	
    /**
     * @return Name of the primary (master) array member, or null if there is none.
     */
    public static String getPrimary() throws ConfigException, NamingException
    {
    	String primary = null;
    	com.jalnotor.tta.server.replication.IArrayAuthority aa = ArrayAuthority.getInstance(serverPolicy.getServerConfig().getTFNProperties());
    	String[] masters = aa.getMasters();
    	// The first master is taken as primary; null is returned when there are none.
    	if (masters.length > 0) {
    		primary = masters[0];
    	}
    	return primary;
    }
    	    
	/**
	 * Adds a timeout for SOAP calls to peers.
	 */
	protected void addPeerTimeout(DirContext ctx) throws NamingException {
		Integer soapTimeout = serverPolicy.getPeerSOAPTimeout(); 
		if (soapTimeout != null) {
			// Added only when a peer timeout is configured; otherwise the context's existing
			// setting is kept.
			ctx.addToEnvironment("java.naming.timeout", soapTimeout.toString());
		}
	}
}
