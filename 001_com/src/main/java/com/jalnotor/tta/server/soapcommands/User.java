/*
 * SOAP commands that act on the calling user's own directory data: they read and edit webtop
 * preferences, read user attributes, read, store and list password cache entries, give the default
 * cache scope, and check a user name and password through the login bean. Every public command
 * starts with checkSkidStatus on the connection info. Most then resolve a client session and use
 * the user context and user name it holds for the session ID. Replies are built with
 * WebservicesReply between startResponse and endResponse and returned as a string. beenLoaded must
 * run before any command, since it sets the session model, the root context and the login bean.
 */
package com.jalnotor.tta.server.soapcommands;

import com.oracle.sgd.server.passcache.PasscacheConstants;
import com.oracle.sgd.server.passcache.PasscacheLifecycleHandler;
import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.search.IFilterNode;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.client.common.StringUtils;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheFileModel;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheRead;
import com.jalnotor.tta.common.jndi.provider.passcache.StringPair;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.glue.LoginAsadOp;
import com.jalnotor.tta.server.glue.LoginCtx;
import com.jalnotor.tta.server.launch.ClientOverrides;
import com.jalnotor.tta.server.login.AnonUserLoginAuthority;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPCommandPrefsMapper;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;
import com.lorranix.tta.webservices.Item;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class User extends SOAPComponentBean implements ISOAPBean {

	private static final long	serialVersionUID	= 3772760768973050310L;
	
	/**
	 * Transient fields come back null after deserialization, so they are usable only once
	 * beenLoaded has set them.
	 */
	private transient IWebtopSessionModel model;
	private transient DirContext initialTFNContext;
	/**
	 * Set only by setLoginBean, which keeps the earlier value (null at first) when the lookup
	 * fails or returns null.
	 */
	private LoginAsadOp loginBean;
	/**
	 * Profile name that modifyPrefs compares with the session's template owner to refuse anonymous
	 * sessions.
	 */
	private String m_anonymousProfile;
	
	// Caches whether a host DN refers to a virtual (dynamic) application server
	private static final Map<String, Boolean> sm_HostTypes = new HashMap<String, Boolean>();
	/**
	 * Fair lock guarding sm_HostTypes. Lookups take the read lock, and a cache miss takes the
	 * write lock only to store its result, so two threads may both read the directory for one host
	 * and the later put overwrites the earlier.
	 */
	private static final ReentrantReadWriteLock sm_HostLock = new ReentrantReadWriteLock(true);
	
	public User() {
		super();
	}
	
	    /**
	     * Keys in the client-override allowed-values set that getPasswordEntry tests before it
	     * returns a password cache entry.
	     */
	    private static final String PW_ARRAY="array_pw";
	    private static final String PW_VAPPSERVER="dynamicappserver_pw";
	    private static final String PW_APPSERVER="appserver_pw";
	    private static final String PW_SSO="sso_pw";
		/**
		 * The leading slash is part of the match, so only a final "/cn=broker" component is
		 * stripped.
		 */
		private static final String BROKER_SUFFIX = "/cn=broker";
		
		/**
		 * Directory name of the login bean that beenLoaded looks up through setLoginBean.
		 */
		private static final String LOGIN_BEAN_NAME =
			".../_service/sco/tta/config/beans/login.properties";

	
	@Override
	public void beenLoaded(IServerPolicy policy, DirContext initialTFNContext) {
		this.model = WebtopSessionModel.getInstance();
		this.initialTFNContext = initialTFNContext;
		this.m_anonymousProfile = new AnonUserLoginAuthority().getAnonymousProfile();
		
		setLoginBean(LOGIN_BEAN_NAME, this.initialTFNContext);
	}

	/**
	 * Each requested name becomes an Item keyed "--name" with an empty value, and the flattened
	 * list goes to the prefs mapper's "list" action. The result is written as one element per
	 * attribute value or as a single CDATA element.
	 */
	public String lookupPrefs(WebservicesConnectionInfo info, 
			String theSessionKey, 
			String[] prefList)
	throws SOAPCallException, NamingException  {
		
		checkSkidStatus(info);
		SessionIdentifier sessionIdentifier = info.getSessionIdentifier();   
		ClientSessionObject cso = validateClientSessionObject(this.model, sessionIdentifier);
		
		// The session ID, not the view ID, selects the user context and user name.
		String theViewId = sessionIdentifier.getSessionId();
		
		SOAPCommandsLogPolicy.POLICY.lookupPrefs(theViewId);
		
		DirContext ctx = cso.getValidUserContext(theViewId);
		String userName = cso.getValidUsername(theViewId);


		List<Item> prefs = new ArrayList<Item>();
		// Example: {"theme", "lang"} gives items --theme and --lang, while {"theme",
		// "AllPreferences"} gives null, so the array built below holds only the name item.
		for (int i = 0; i < prefList.length; i++) {
			if (prefList[i].equalsIgnoreCase("allpreferences")) {
				prefs = null;
				break;
			}
			
			Item item = new Item();
			item.setKey("--" + prefList[i]);
			item.setValue("");
			prefs.add(item);
		}

		
		Item[] list = null;

		if (prefs == null) {
			list = new Item[1];
		} else {
			// Slot 0 is kept for the --name item, so the requested items shift up by one.
			list = new Item[prefs.size() + 1];
			for (int i = 0; i < prefs.size(); i++) {
				list[i + 1] = prefs.get(i);
			}
		}
		// The user name always goes first; getStringArray then turns it into ["--name", user,
		// "--theme", ""].
		list[0] = setUserName(userName);

		SOAPCommandPrefsMapper cpm = new SOAPCommandPrefsMapper("prefs",
				"list", getStringArray(list));
		cpm.setContext(ctx);

		boolean done = false;
		

		WebservicesReply reply = new WebservicesReply();
		reply.startResponse();
		
		try {
			Object result = cpm.getActionMap()
					.doAction(cpm.getActionName(), cpm.getActionParameters());
			
			if (result != null) {
				boolean vector = false;
				// Only the first element is tested, so a non-empty Vector that starts with an
				// Attribute has every element cast to Attribute below.
				if (result instanceof Vector && ((Vector) result).size() > 0) {
					Object therealthing = ((Vector) result).elementAt(0);
					if (therealthing instanceof Attribute) {
						vector = true;
					}
				}

				if (vector == true) {

					for (int j = 0; j < ((Vector) result).size(); j++) {
						Object therealthing = ((Vector) result).elementAt(j);
						NamingEnumeration ne = ((Attribute) therealthing)
								.getAll();
						// Each value becomes its own element named by the attribute ID, so a
						// multi-valued attribute repeats the element.
						while (ne.hasMoreElements()) {
							reply.element(((Attribute) therealthing).getID(), ne
									.next().toString());
						}
					}
					done = true;
				}

				// Any other non-null result, including an empty Vector, is sent whole as
				// webtopprefs; a null result leaves the reply empty.
				if (done == false) {
					reply.cdataElement("webtopprefs", result.toString());
				}
			}
		} catch (NameNotFoundException e) {
			// A user who has never saved preferences has no prefs object yet; the reply is empty.
		} catch (Exception e) {
			// Every other failure is reported with the single fault code Server.Failed.
			throw new SOAPCallException("Server.Failed");
		}
		
		reply.endResponse();
		return reply.toString();
	}
	
   /**
    * Saves the given preferences for the session user through the prefs mapper's "edit" action and
    * writes the action's result the same way lookupPrefs does. Sessions owned by the anonymous
    * profile get Client.PermissionDenied.
    */
   public String modifyPrefs(WebservicesConnectionInfo info, String theSessionKey, Item[] preferences) throws SOAPCallException, NamingException {
	   
	    WebservicesReply reply = null;
	    
	    checkSkidStatus(info);
	    SessionIdentifier sessionIdentifier = info.getSessionIdentifier();   
		// The webtop session object is fetched first because the template owner test needs it; the
		// client session is then chosen by view ID.
		WebtopSessionObject wso = getWebtopSessionObject( this.model, sessionIdentifier);
	    ClientSessionObject cso = wso.getClientSessionObject(sessionIdentifier.getViewId());
	    
		String theViewId = sessionIdentifier.getSessionId();
		
		SOAPCommandsLogPolicy.POLICY.modifyPrefs(theViewId);
		
		DirContext ctx = cso.getValidUserContext(theViewId);
	    String userName = cso.getValidUsername(theViewId);
	    
		if( wso.getTemplateOwner().equals( m_anonymousProfile ) ) {
			throw new SOAPCallException("Client.PermissionDenied");
		}


		// Slot 0 holds the --name item, so the caller's items fill slots 1 to n.
		Item[] prefs = new Item[preferences.length + 1];
		prefs[0] = setUserName(userName);
		
		for (int i = 0; i < preferences.length; i++) {
			prefs[i + 1] = preferences[i];
			// The caller's Item objects are changed in place, so the array passed in ends up with
			// keys such as --theme instead of theme.
			prefs[i + 1].setKey("--" + prefs[i + 1].getKey());
		}

		SOAPCommandPrefsMapper cpm = new SOAPCommandPrefsMapper("prefs", "edit",
				getStringArray(prefs));
		cpm.setContext(ctx);

		boolean done = false;
		
		reply = new WebservicesReply();
		reply.startResponse();
		
		try {
			Object result = cpm.getActionMap()
					.doAction(cpm.getActionName(), cpm.getActionParameters());
			
			if (result != null) {
				boolean vector = false;
				if (result instanceof Vector && ((Vector) result).size() > 0) {
					Object therealthing = ((Vector) result).elementAt(0);
					if (therealthing instanceof Attribute) {
						vector = true;
					}
				}
				if (vector == true) {
					for (int j = 0; j < ((Vector) result).size(); j++) {
						Object result0 = ((Vector) result).elementAt(j);
						NamingEnumeration namingEnumer = ((Attribute) result0)
								.getAll();
						while (namingEnumer.hasMoreElements()) {
							reply.element(((Attribute) result0).getID(),
									namingEnumer.next().toString());
						}
					}
					done = true;
				}
				if (done == false) {
					reply.cdataElement("webtopprefs", result.toString());
				}
			}
		} catch (Exception e) {
			// Unlike lookupPrefs, a NameNotFoundException is not treated as an empty result here
			// and also becomes Server.Failed.
			throw new SOAPCallException("Server.Failed");

		}

		reply.endResponse();
		return reply.toString();
	}


	/**
	 * Returns the attributes of the session user's own entry, one element per value.
	 */
	public String lookupUser(                                     
			WebservicesConnectionInfo info, 
			String sessionKey, 
			String[] attributeArray) throws SOAPCallException, NamingException {   

		Attributes attributes = null;
		Attribute attribute  = null;
		NamingEnumeration namingEnumer = null;

		checkSkidStatus(info);
		SessionIdentifier sessionIdentifier = info.getSessionIdentifier();   
		ClientSessionObject cso = validateClientSessionObject(this.model, sessionIdentifier);	
		
		String theViewId = sessionIdentifier.getSessionId();
		
		SOAPCommandsLogPolicy.POLICY.lookupUser(theViewId);
		
		DirContext ctx = cso.getValidUserContext(theViewId);
		String userName = cso.getValidUsername(theViewId);

		for(int i=0; i < attributeArray.length; i++) {
			// If any requested name equals LocalAttributes in any case, the whole list becomes
			// null, and JNDI getAttributes with null IDs returns every attribute.
			if(attributeArray[i].equalsIgnoreCase("LocalAttributes")){
				attributeArray=null;
				break;
			}
		}
		
		attributes = ctx.getAttributes(userName,attributeArray);
		WebservicesReply reply = new WebservicesReply();
		reply.startResponse();
		
		// An entry with no attributes gives an empty reply.
		if (attributes.size() > 0) {
			namingEnumer = attributes.getAll();
			while (namingEnumer.hasMore()) {
				attribute = (Attribute) namingEnumer.next();

				String attr_name = attribute.getID();
				for (int i = 0; i < attribute.size(); i++) {
					String attr_data = attribute.get(i).toString();
					reply.element(attr_name, attr_data);
				}

			}
		}
		
		reply.endResponse();
		return reply.toString();
	}    



	/**
	 * Returns the cached third-tier user name and password for the session user and the given
	 * resource name, but only after client overrides allow that kind of resource. The resource may
	 * be the array entry, the SSO entry or a host, and a host counts as a plain or a virtual
	 * application server by its object classes.
	 */
	public String getPasswordEntry( WebservicesConnectionInfo info, 
			String theSessionKey, 
			String password) throws SOAPCallException, NamingException {

		boolean allowed = false;
		IServerPolicy p = checkSkidStatus(info);
		// The existing ClientOverrides instance is reused; one is built from the policy's launch
		// setting only when none exists.
		ClientOverrides co = ClientOverrides.getInstance();
		if (co == null) {
			co = ClientOverrides.getInstance(p.getLaunchAllowClientOverrides());
		}
		
		Set prefs = co.getAllowedValues();
       
        // Only the array and SSO names are fixed; every other name is treated as a host name.
        if (".../_array".equals(password)) {
            allowed = prefs.contains(this.PW_ARRAY);
        } else if (password.equals(".../_sso/SSO_resource")) {
            allowed = prefs.contains(this.PW_SSO);
        } else {
        	boolean allowedpw = prefs.contains(this.PW_APPSERVER);
        	boolean allowedvpw = prefs.contains(this.PW_VAPPSERVER);
        	// With both host kinds allowed the host need not be read; with neither, allowed stays
        	// false.
        	if (allowedpw && allowedvpw) {
        		allowed = true;
        	} else if (allowedpw || allowedvpw) {
				boolean vmode = false;
				// Strip the broker suffix only when the remaining last component is a cn
				String hostName = password;
				// Example: "a/cn=h/cn=broker" becomes "a/cn=h" because its last component starts
				// with cn=. For "a/ou=x/cn=broker" the remainder "a/ou=x" fails the test, so the
				// full name is kept.
				if (password != null &&
					password.endsWith(BROKER_SUFFIX)) {
					hostName = hostName.replaceAll(BROKER_SUFFIX + "$", "");

					String findLC = hostName.substring(hostName.lastIndexOf("/") + 1);
					if (!findLC.matches("cn=.*")) {
						hostName = password;
					}
				}
        		boolean found = false;
				// A cache hit avoids a directory read. Nothing removes entries, so the first
				// answer for a host stays cached.
				ReentrantReadWriteLock.ReadLock readLock = sm_HostLock.readLock();
				readLock.lock();
				try {
					Boolean v = sm_HostTypes.get(hostName);
					if (v != null) {
						vmode = v.booleanValue();
						found = true;
					}
				} finally {
					readLock.unlock();
				}
				if (!found) {
					try {
						// A host whose objectClass includes scottavirtualhost is virtual; a
						// missing entry attribute counts as a plain application server.
						Attributes af = initialTFNContext.getAttributes(hostName);
						if (af != null) {
							Attribute oca = af.get(ISchemaConstants.LCOBJECTCLASS);
							if (oca != null) {
								vmode = oca.contains("scottavirtualhost");
							}
						}
					} catch (NameNotFoundException nNFE) {
						// An unknown host is reported as a permission failure, and nothing is
						// cached for it.
						throw new SOAPCallException("Client.PermissionDenied");
					}
					ReentrantReadWriteLock.WriteLock writeLock = sm_HostLock.writeLock();
					writeLock.lock();
					try {
						sm_HostTypes.put(hostName, vmode);
					} finally {
						writeLock.unlock();
					}
				}
				// Example: with only appserver_pw allowed and a virtual host, allowed is false and
				// the call is refused.
				allowed = (vmode ? allowedvpw : allowedpw);
        	}
        }
        if (!allowed) {
			throw new SOAPCallException(
					"Client.PermissionDenied");
		}

		// Unlike the preference commands, the session comes from theSessionKey rather than from
		// info.
		SessionIdentifier sessionIdentifier = new SessionIdentifier(theSessionKey, true);
		ClientSessionObject cso = validateClientSessionObject(this.model, sessionIdentifier);
		String theViewId = sessionIdentifier.getSessionId();
		
		SOAPCommandsLogPolicy.POLICY.getPasswordEntry(theViewId, password);
		
		cso.getValidUserContext(theViewId);
		String userName = cso.getValidUsername(theViewId);
		
		// Entries sit at the user's name plus _service/sco/tta/passcache/<resource>, and the
		// resource is added as one component even if it holds slashes.
		Name n = new CompositeName(userName);
		n.add("_service").add("sco").add("tta").add("passcache").add(password);
		
		StringPair data = PasscacheRead.getCachedPassword(n);
		
		WebservicesReply reply = new WebservicesReply();
		reply.startResponse();
		// With no cached entry the reply has no elements.
		if (data != null) {
			reply.element("username", data.getThirdTierUserName());
			reply.element("password", data.getPassword());
		}
		reply.endResponse();
		
		return reply.toString();
	}
	
	public String setPasswordEntry(WebservicesConnectionInfo info, 
			String theSessionKey, 
			String password, 
			String username, 
			String userPassword) 
	                   throws SOAPCallException, 
	                          NamingException,
	                          ConfigException {
		// Stores the entry with type 0.
		return setPasswordEntryWithType(info, theSessionKey, password, username, userPassword, 
                                        String.valueOf(0));
	}
	
	/**
	 * Writes or replaces the cache entry for the session user and the resource named by the
	 * password parameter, holding username, userPassword and the numeric type. It is refused when
	 * determineScope returns 1 for the user or the passcache login handler is disabled.
	 */
	public String setPasswordEntryWithType(WebservicesConnectionInfo info, 
			String theSessionKey, 
			String password, 
			String username, 
			String userPassword,
			String type) 
	                         throws SOAPCallException, 
	                                NamingException,
	                                ConfigException {

		IServerPolicy policy = checkSkidStatus(info);

		SessionIdentifier sessionIdentifier = new SessionIdentifier(theSessionKey, true);
		ClientSessionObject cso = validateClientSessionObject(this.model, sessionIdentifier);
		String theViewId = sessionIdentifier.getSessionId();
		
		SOAPCommandsLogPolicy.POLICY.setPasswordEntry(theViewId, password, username);
		
		String adn = cso.getValidUsername(theViewId);

		if (PasscacheLifecycleHandler.determineScope(adn) == 1 ||
			!policy.isPasscacheLoginHandlerEnabled()) {
			throw new SOAPCallException(
					"Client.PermissionDenied");
		}
		
		BasicAttributes credentialcacheEntry = new BasicAttributes();
		
		BasicAttribute oca = new BasicAttribute(AttributeNames.LCOBJECTCLASS);
		// Object classes are added from PasscacheFileModel in index order 0 to OBJCLASS_COUNT-1.
		for (int i=0; i<PasscacheFileModel.OBJCLASS_COUNT; ++i) {
			oca.add(PasscacheFileModel.getObjectClassString(i));
		}
		credentialcacheEntry.put(oca);

		credentialcacheEntry.put(new BasicAttribute("scottapasscacheuid", username));
		credentialcacheEntry.put(new BasicAttribute("scottapasscachepassword", userPassword));
		// A type that is not a decimal integer throws NumberFormatException, which is not turned
		// into a SOAP fault; a number outside VALID_TYPES gives Server.Failed.
		int inttype = Integer.valueOf(type).intValue();
		if (PasscacheConstants.VALID_TYPES.contains(inttype)) {
			credentialcacheEntry.put(new BasicAttribute("scottapasscachetype", type));
		} else {
			throw new SOAPCallException("Server.Failed");
		} 
		
		// Two components, the full user name and the resource name, each added whole under the
		// passcache root looked up next.
		Name n = new CompositeName();
		n.add(adn);
		n.add(password);
		
		DirContext passcacheroot = (DirContext) this.initialTFNContext.lookup(".../_service/sco/tta/passcache");
		
		try {
			// bind fails when the entry exists, and rebind then replaces it, so repeated calls
			// overwrite the earlier entry.
			passcacheroot.bind(n, null, credentialcacheEntry);
		} catch (NameAlreadyBoundException nabe) {
			passcacheroot.rebind(n, null, credentialcacheEntry);
		}
		
		WebservicesReply reply = new WebservicesReply();
		// Success is an empty response.
		reply.startResponse();
		reply.endResponse();
		
		return reply.toString();
	}
	
	public String getSystemDefaultPasscacheScope(WebservicesConnectionInfo info, String notused) throws SOAPCallException {

		IServerPolicy policy = checkSkidStatus(info);
		// Returns the policy's default password cache scope as the element PASSCACHE_SCOPE.
		String defaultScope = String.valueOf(policy.getDefaultPasscacheScope());
		
		WebservicesReply reply = new WebservicesReply();
		reply.startResponse();
		reply.element("PASSCACHE_SCOPE", defaultScope);
		reply.endResponse();
		return reply.toString();
	}
	
	/**
	 * Lists the session user's password cache entries without their secrets. It searches one level
	 * under the global passcache root plus the user name for objects of class
	 * scottapasscacheentry, and writes one passcacheitem element per entry.
	 */
	public String getPasswordList(WebservicesConnectionInfo info, 
			String theSessionKey) throws SOAPCallException, NamingException {

		checkSkidStatus(info);
		
		DirContext ctx = CCContextProvider.resolveToContextInTFN("");
		Name n = BasicServerPolicy.getBasicServerPolicy().getTFNGlobalServiceRoot(
				"passcache");
		SessionIdentifier sessionIdentifier = new SessionIdentifier(theSessionKey, true);
		ClientSessionObject cso = validateClientSessionObject(this.model, sessionIdentifier);

		n.add(cso.getValidUsername(theSessionKey));

		String[] returnedAttrs = { "scottapasscacheisdomain",
				"scottapasscacheuid",
				"scottapasscacheresource",
				"scottapasscachetype",
				"scottapasscachescope",
				"scottapasscachettl"
		};
		// ONELEVEL_SCOPE takes only direct children of the user node, and a count or time limit of
		// 0 means no limit.
		SearchControls ctrl = new SearchControls(SearchControls.ONELEVEL_SCOPE,
				0, 0, returnedAttrs, false, false);
		IFilterNode filter = new Filter("(&({0}={1}))", 
				new Object[] { "objectClass",
				"scottapasscacheentry" });
		Vector params = new Vector();
		// The filter text and its argument values are passed to search separately.
		String filterStr = filter.formatAsRFC2254Search(params);
		Object[] paramsArray = new Object[params.size()];
		params.copyInto(paramsArray);
		
		NamingEnumeration ne = ctx.search(n, filterStr, paramsArray, ctrl);
		
		WebservicesReply reply = new WebservicesReply();
		reply.startResponse();
		while (ne.hasMore()) {
			reply.startElement("passcacheitem");
			SearchResult sr = (SearchResult) ne.next();
			Attributes attrs = sr.getAttributes();
			// Never return the stored secret material
			attrs.remove("scottapasscachesalt");
			attrs.remove("scottapasscachepassword");
			attrs.remove("objectClass");
			NamingEnumeration attrsne = attrs.getAll();
			while (attrsne.hasMore()) {
				Attribute a = (Attribute) attrsne.next();
				// Attribute names are lower-cased, and only the first value of each attribute is
				// sent.
				reply.element(a.getID().toLowerCase(), a.get().toString());
			}
			reply.endElement("passcacheitem");
		}
		reply.endResponse();
		return reply.toString();
	}
	
	/**
	 * Checks a user name and password through the login bean without a session and returns the
	 * matched user's fully qualified name. Code 0 is success, 13 gives Client.AmbiguousLogin, 41
	 * gives Client.PasswordAged and any other code gives Client.LoginFailed.
	 */
	public String verifyCredential(WebservicesConnectionInfo info, 
			                       String username, 
			                       String password) 
	                 throws SOAPCallException, 
	                        NamingException, UnsupportedEncodingException {
			
		IServerPolicy p = checkSkidStatus(info);
		
		SOAPCommandsLogPolicy.POLICY.verifyCredential(username);
		
        boolean _username = username.isEmpty();
        boolean _password = password.isEmpty();

        // Only the case where both are empty is rejected; an empty name with a password, or the
        // reverse, still goes to the login bean.
        if (_username && _password) {
        	throw new SOAPCallException("Client.InvalidData");
        }
        
		
		DirContext Root_DirContext =
			(DirContext) initialTFNContext.lookup("");

		// The password is encoded as UTF-8 and passed through StringUtils.Penc before it is
		// wrapped in AsadBinary.
		LoginCtx loginCtx =
			new LoginCtx(
				Root_DirContext,
				false,
				username,
				1,
				new AsadBinary(StringUtils.Penc(password.getBytes("UTF-8"))),
				info);


		loginBean.verifyCredential(loginCtx, p);

		int errorcode = loginCtx.getErrorcode();
		// The error code is read first, then the context is marked complete, so this happens on
		// success and on failure alike.
		loginCtx.setLoginCompleted();
		
		if (errorcode == 0) {
			WebservicesReply reply = new WebservicesReply();
			reply.startResponse();
			reply.element("scottasessionowner", loginCtx.getFQName());
			reply.endResponse();
			return reply.toString();
		} else if( errorcode == 13 ) {
			throw new SOAPCallException("Client.AmbiguousLogin");
		} else if( errorcode == 41 ) {
			throw new SOAPCallException("Client.PasswordAged");
		} else {
			throw new SOAPCallException("Client.LoginFailed");
		}
	}

	

	/**
	 * Builds the --name item that both preference commands place first.
	 */
	private Item setUserName(String name) {
		Item item = new Item();
		item.setKey("--name");
		item.setValue(name);
		
		return item;
	}

	/**
	 * Flattens items into key/value pairs, and a null value becomes "". Example: {--name:u1,
	 * --lang:null} gives [--name, u1, --lang, ""].
	 */
	protected String[] getStringArray(Item[] items){
		String[] strArray=new String[items.length*2];
		for(int i=0;i<items.length;i++){
			strArray[i*2]=items[i].getKey();
			if(items[i].getValue()==null){
				strArray[(i*2)+1]="";
			}
			else{
				strArray[(i*2)+1]= items[i].getValue().toString();
			}
		}
		return strArray;
	}

	
	/**
	 * Failures are logged and swallowed, leaving loginBean as it was.
	 */
	private void setLoginBean(String loginClassName, DirContext root_DirContext) {
		try {
			LoginAsadOp newLoginBean =
				(LoginAsadOp) root_DirContext.lookup(loginClassName);

			if (newLoginBean != null) {
				loginBean = newLoginBean;
			}
		} catch (Exception e) {
			SOAPCommandsLogPolicy.POLICY.loadLoginBeanFailed();
		}
	}

}
