/*
 * Holds one user's login to the remote webtop service and is kept in the HTTP session.
 * authenticate and createView call the service, then processSessionAuthResponse parses the reply.
 * That parsing keeps the session cookie, checks admin rights, builds the views list and looks up
 * the session owner and authoritative server. isSessionActive checks the remote session through a
 * lazily built SessionMonitor and clears session state when the session is gone, and removing this
 * object from a session ends the remote session. isLdapConfigured reads the server's
 * login-authority settings once and caches them until resetLdap.
 */
package com.sun.tta.confmgr.model;

import com.sun.tta.confmgr.DebugHelper;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.object.ServiceObject;
import com.sun.web.ui.component.Alert;
import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.ILorranixWebtopSession;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.client.views.SessionMonitor;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.faces.context.FacesContext;
import javax.naming.NamingException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Authentication implements HttpSessionBindingListener {

	private static Log log = LogFactory.getLog(Authentication.class);

	private String msScheme = "http";
	private String msServerName = "localhost";
	/**
	 * Set to the short server name before each service call, then replaced by the authoritative
	 * source when the session lookup reports one.
	 */
	private String msFullServerName = "";
	private String msUserName = "";
	private InterId mSessionOwnerId = null;
	private String msPassword = "";
	/**
	 * Receives the login password when processSessionAuthResponse clears msPassword;
	 * getInnerPassword returns it.
	 */
	private String msInnerPassword = "";
	private String msSessionId = "";
	private LdapConfig mLdapConfig = null;
	private boolean mbLdapAuth = false;
	private boolean mbAdAuth = false;
	private boolean mb3rdPartyLogin = false;
	private boolean mb3rdPartyLdap_defaultProfile = false;
	private boolean mb3rdPartyLdap_profileFromENS = false;
	private boolean mbSecuridLogin = false;
	private boolean mbSecurid_searchLdap = false;
	private boolean mbSecurid_searchEns = false;
	/**
	 * True until the LDAP settings are loaded; resetLdap sets it back so the next isLdapConfigured
	 * loads them again.
	 */
	private boolean mbIsConfigNew = true;
	private boolean mIsLdapUserPasswordReadable = false; // reserved but never used at the moment.
	/**
	 * Maps view ids to their tccconnection flag; null until the first reply has been processed.
	 */
	private HashMap mViewsList = null;
	private SessionMonitor mSessionMonitor = null;


	public Authentication(String serverName, String userName, String password) {

		// Everything from the first colon on is dropped, so "host:8080" stores "host".
		int colon = serverName.indexOf(":");
		if (colon != -1) {
			setServerName(serverName.substring(0, colon));
		} else {
			setServerName(serverName);
		}
		setUserName(userName);
		setPassword(password);
	}

	public void authenticate(Locale clientLocale, String clientId) 
	throws MalformedURLException, RemoteException {
			
		ILorranixWebtopSession serviceIface = getLocator().getWebtopSession();

	    // Only the language part of the locale is sent, so en_US is sent as "en".
	    String httpAcceptLanguage = clientLocale.getLanguage();

		// Without a caller-supplied id, the id comes from the TTA_CLIENT_COOKIE cookie, which is
		// created and sent when missing; that path needs a current FacesContext.
		if(null == clientId) {
			clientId = getClientId();
		}

		// The password must still be set at this point, because processSessionAuthResponse clears
		// it afterwards.
		String xmlResponse = serviceIface.authenticate(getUserName(), getPassword(), clientId, httpAcceptLanguage);
		processSessionAuthResponse(serviceIface, xmlResponse);
	}

	public boolean isSessionActive(HttpServletRequest request) {

		// The monitor is built once and then reused; if its constructor throws, the field stays
		// null and the next call tries to build it again.
		if (mSessionMonitor == null) {
			StringBuffer url = new StringBuffer();
	
			url.append(request.getScheme());
			url.append("://");
			url.append(request.getServerName());
	
			int serverPort = request.getServerPort();
			if ((serverPort != 80 && request.getScheme().equals("http")) || (serverPort != 443 && request.getScheme().equals("https"))) {
				url.append(":");
				url.append(serverPort);
			}
			try {
				mSessionMonitor = new SessionMonitor(getSessionId(), url.toString(), true);
			} catch (Exception e) {
				//no session is created we handle later
				if (log.isErrorEnabled()) {
		            log.error("Exception:", e);
		        }
			}
		}
		// A monitor that could not be created counts as an inactive session.
		boolean isActive = ((mSessionMonitor != null) && (mSessionMonitor.isSessionActive()));
		if (!isActive) {
			Alert alert = DebugHelper.createAlert(
					request,
					"warning",
					"login_SGDsession_error_label",
					"com.sun.tta.confmgr.resource.cm",
					"login_SGDsession_error_detail");

			// Removing the Authentication attribute fires valueUnbound on the stored object, which
			// ends its remote webtop session.
			HttpSession session = request.getSession(false);
			if (session != null) {
				session.setAttribute(Alert.class.getName(), alert);
				session.removeAttribute(Authentication.class.getName());
				session.removeAttribute(Exception.class.getName());
				session.removeAttribute(Preferences.class.getName());
			}
		}
		return isActive;
	}	

	public void createView(String sViewId)
	throws MalformedURLException, IOException, RemoteException {

		ILorranixWebtopSession serviceIface = getLocator().getWebtopSession();
		// The reply is handled like a login reply, so the session id, admin check and views list
		// are replaced by those of the new view.
		String xmlResponse = serviceIface.createView(sViewId, true);
		processSessionAuthResponse(serviceIface, xmlResponse);
		
	}
	
	public void valueBound(HttpSessionBindingEvent event) {
	}

		public void valueUnbound(HttpSessionBindingEvent event) {
		try {
			// Runs when this object leaves an HTTP session, whether through removal, replacement
			// or invalidation; any failure while ending the remote session is ignored.
			TTAWebservice.endWebtopSession(getSessionId());
		} catch (Exception e) {
			//ignore
		}
	}

	public void resetLdap() throws NamingException {
		// Setting this makes the next isLdapConfigured call run loadLdapConfigData again.
		mbIsConfigNew = true;
		mIsLdapUserPasswordReadable = false;

		if (mLdapConfig != null) {
			mLdapConfig = null;
		}
		mbLdapAuth = false;
		mbAdAuth = false;
	}

	public boolean isLdapConfigured() throws RemoteException {
		// Without config access, the LDAP settings are not loaded at all and the answer is false.
		if (!AdminResources.currentResources().allowConfig()) {
			return false;
		}
		loadLdapConfigData();
		// Third-party and SecurID login only count when they also search a directory or ENS; for
		// example, SecurID on with both search flags off gives false.
		return mbLdapAuth
				|| mbAdAuth
				|| (mb3rdPartyLogin && (mb3rdPartyLdap_defaultProfile || mb3rdPartyLdap_profileFromENS))
				|| (mbSecuridLogin && (mbSecurid_searchLdap || mbSecurid_searchEns));
	}

	private void loadLdapConfigData() throws RemoteException {
		// After the first load, the cached flags are reused until resetLdap.
		if (!mbIsConfigNew) {
			return;
		}

		String activeServiceStr = null;
		Preferences pref = Preferences.getPreferences();
		if (pref != null) {
			activeServiceStr = pref.getActiveService();
		}

		ServiceObject activeService = null;
		if (activeServiceStr != null) {
			// Asks the server for the names of all service objects and uses only the first child
			// of the reply.
			IResponse serviceObjectResponse = TTAWebservice.runAdminCmdWithResponse(
					"config", "list", new String[] {"--lorranix-config-service-objects"});
			Enumeration enumeration = serviceObjectResponse.getChildren();
			if (enumeration.hasMoreElements()) {
				serviceObjectResponse = (IResponse)enumeration.nextElement();
				String[] values = TTAWebservice.getAttributeIgnoreCase(serviceObjectResponse, "lorranix-config-service-objects");

				if ((values != null) && (values.length > 0)) {
					// Stops at the first name equal to the active service for which a
					// ServiceObject is returned; a match that returns null lets the loop go on.
					for (String serviceObjectName : values) {
						if (serviceObjectName.equals(activeServiceStr)) {
							activeService = ServiceObject.getServiceObject(
									serviceObjectName);
						}
						if (activeService != null) {
							break;
						}
					}
				}
			}
		}

		// With no preference, no matching name or an empty reply, the default service object is
		// used.
		if (activeService == null) {
			activeService = ServiceObject.getDefaultServiceObject();
		}

		mbIsConfigNew = false;
		// Each flag is read from an array server attribute and converted with
		// TypeConvertor.getBooleanValue.
		mbLdapAuth = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
				"lorranix-config-components-searchldaploginauthority"));

		mbAdAuth = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
				"lorranix-config-components-adloginauthority"));

		mb3rdPartyLdap_defaultProfile = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
				"lorranix-config-ldap-thirdpartyldapcandidate-useprofile"));

		mb3rdPartyLdap_profileFromENS = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
				"lorranix-config-ldap-thirdpartyldapcandidate-useens"));

		mb3rdPartyLogin = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
				"lorranix-config-components-thirdpartyloginauthority"));

		mbSecuridLogin = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
				"lorranix-config-components-securidloginauthority"));

		mbSecurid_searchLdap = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
				"lorranix-config-login-securid-searchds"));

		mbSecurid_searchEns = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
				"lorranix-config-login-securid-searchens"));


		if (mbLdapAuth
				|| mbAdAuth
				|| (mb3rdPartyLogin && (mb3rdPartyLdap_defaultProfile || mb3rdPartyLdap_profileFromENS))
				|| (mbSecuridLogin && (mbSecurid_searchLdap || mbSecurid_searchEns))
				) {
			if (activeService != null) {
				String[] url = activeService.getUrl().split(";");
				mLdapConfig = new LdapConfig(activeService.getName(), url);
			} else {
				// When directory login is enabled but there is no service object, an error alert
				// is left in the session and no LdapConfig is built.
				Alert alert = DebugHelper.createAlert("error",
						"webtopAuthWiz_ldapconf_error_label",
						"com.sun.tta.confmgr.resource.cm",
						"webtopAuthWiz_ldapconf_error_detail");
				Context.setSessionAttribute(Alert.class.getName(), alert);
			}
		}
	}

	public String getLdapBaseDn() throws NamingException {
		// Stays empty when the settings were never loaded or no LdapConfig was built.
		String ldapBaseDn = "";
		if (mLdapConfig != null) {
			ldapBaseDn = mLdapConfig.getLdapBaseDn();
		}
		return ldapBaseDn;
	}
	// Try to read the user's cookie. If it doesn't exist, create it.
	private String getClientId() {

		String clientId = null;

		// Try to find the cookie
		Cookie tta_cookie = Context.getCookie("TTA_CLIENT_COOKIE");
		if (tta_cookie != null) {
			clientId = tta_cookie.getValue();
		}

		// If we already have a cookie, just return the clientId
		if (clientId != null) {
			return clientId;
		}

		// If we don't already have a cookie, we have to create it.
		StringBuffer scratch = new StringBuffer();

		// First we create the clientId
		scratch.append(Long.toString(System.currentTimeMillis()));
		// Example: time 1000 and random -42 give the client id "1000-42"; the random part is any
		// signed long, so a minus sign can appear in the middle.
		SecureRandom secureRandom = new SecureRandom();
		long rannumber = secureRandom.nextLong();
		scratch.append(Long.toString(rannumber));
		clientId = scratch.toString();

		// Then create a cookie with it
		scratch = new StringBuffer();
		scratch.append("TTA_CLIENT_COOKIE"); 
		scratch.append("=");
		scratch.append(clientId); 
		scratch.append("; Expires=");

		// Set expiration date to 24 hours from now
		Date cookieDate = new Date();
		cookieDate.setTime(cookieDate.getTime() + 86400000); 
		// The US locale keeps the day and month names in English, whatever the server's default
		// locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT")); // needs to be in GMT
		// append the cookie expirey to the string buffer
		scratch.append(sdf.format(cookieDate)); 
		scratch.append("; Path=/"); 

		//Set the "secure" flag in the cookie if the HTTP protocol
		//in use is secure
		FacesContext fc = FacesContext.getCurrentInstance();
		HttpServletRequest tta_req = (HttpServletRequest) fc.getExternalContext().getRequest();
		// The Secure attribute is added only when the current request arrived over a secure
		// channel.
		if (Authentication.shouldCookieBeSecure(tta_req)) {
			scratch.append("; Secure");
		}

		//Set the "HttpOnly" flag to prevent this cookie being
		//accessed through the scripting language.
		scratch.append("; HttpOnly");

		// Send the cookie to the browser
		HttpServletResponse tta_resp = (HttpServletResponse) fc.getExternalContext().getResponse();
		// addHeader rather than setHeader, so any Set-Cookie header already on the response is
		// kept.
		tta_resp.addHeader("Set-Cookie", scratch.toString());

		return clientId;
	}

	private IServiceLocator getLocator() throws MalformedURLException {
		// Every service call resets the full server name to the short name, and
		// processSessionAuthResponse may then replace it.
		this.msFullServerName = msServerName;
		return ServiceLocatorHolder.getLocator();
	}
	
	private void processSessionAuthResponse(ILorranixWebtopSession serviceIface, String xmlResponse)
	throws RemoteException {
		
		IResponse xmlResponseRoot = TTAWebservice.parseXmlResponse(xmlResponse);
    	// The first scottasessioncookie value becomes the session id and is used for both the
    	// admin check and the session lookup.
    	String values[] = TTAWebservice.getAttributeIgnoreCase(xmlResponseRoot, "scottasessioncookie");
    	setSessionId(values[0]);
    	// Runs before the views list is built; for a non-administrator it ends the remote session
    	// and stores an error alert.
    	checkAdminPrivileges(xmlResponseRoot, serviceIface, values[0]);

    	generateViewsList(xmlResponseRoot); // store the views list

    	String sessionId = values[0];
    	xmlResponse = serviceIface.lookupSession(sessionId, new String[] {"scottaauthoritativesource", "scottasessionowner"});
    	xmlResponseRoot = TTAWebservice.parseXmlResponse(xmlResponse);    	
    	PreOrderEnumeration enumeration = new PreOrderEnumeration(xmlResponseRoot);
    	// Walks the whole reply tree in pre-order, so every serverattributes element can set the
    	// owner and full server name, and later elements override earlier ones.
    	while (enumeration.hasMoreElements() ) {
			IResponse response = (IResponse)enumeration.nextElement();
			String elementName = response.getElementName();

			if (elementName.equals("serverattributes")) {
				values = TTAWebservice.getAttributeIgnoreCase(response, "scottasessionowner");
				if ((values != null) && (values.length > 0)) {
					// The owner is kept as an identity with an unknown backend, and
					// getSessionOwner and getRawSessionOwner read paths from it.
					mSessionOwnerId = new InterId(values[0], InterId.Type.IDENTITY, InterId.Backend.UNKNOWN);
				}
				values = TTAWebservice.getAttributeIgnoreCase(response, "scottaauthoritativesource");
				if ((values != null) && (values.length > 0)) {
					this.msFullServerName = values[0];
				}
			}
    	}

    	// after done with the xmlResponse and retrieval of values, set the password to "".
    	if (getPassword().length() > 0) {
    		// The length check keeps an earlier password when this runs again after the password
    		// was already cleared, as after createView.
    		msInnerPassword = getPassword();
    	}
    	// From here on getPassword returns an empty string, so a second authenticate on this
    	// object sends an empty password.
    	setPassword("");
	}

	private void generateViewsList(IResponse xmlResponseRoot) {
		// Rebuilt from scratch on every reply, so views from an earlier reply do not carry over.
		mViewsList = new HashMap<String, Boolean>();
		
		Enumeration enumeration = xmlResponseRoot.getChildren();
		while (enumeration.hasMoreElements()) {
			IResponse currentResponse = (IResponse)enumeration.nextElement();
			// Only direct children named views are examined, and each of their children is one
			// view.
			if (currentResponse.getElementName().equals("views")) {
				Enumeration views = currentResponse.getChildren();
				while (views.hasMoreElements()) {
					String viewid = null;
					Boolean tccconn = null;
					IResponse view = (IResponse)views.nextElement();
					for (Enumeration attribEnum = view.getAttributeNames(); attribEnum.hasMoreElements(); ) {
						String attribName = (String)attribEnum.nextElement();
						// Only the first value of each attribute is used.
						String attribValue = view.getAttribute(attribName)[0];
						if (attribName.equalsIgnoreCase("viewid")) {
							viewid = attribValue;
						} else if (attribName.equalsIgnoreCase("tccconnection")) {
							// Boolean.valueOf gives true only for "true" in any letter case; any
							// other text gives false.
							tccconn = Boolean.valueOf(attribValue);
						}
					}
					// A view lacking either attribute is skipped, and a repeated view id keeps the
					// last flag seen.
					if ((viewid != null) && (tccconn != null)) {
						mViewsList.put(viewid, tccconn);
					}
				}
			}
		}		
	}
	
	private void checkAdminPrivileges(IResponse xmlResponseRoot, ILorranixWebtopSession serviceIface, String sessionCookie)
	throws RemoteException {

    	String values[] = TTAWebservice.getAttributeIgnoreCase(xmlResponseRoot, "isadministrator");
    	String isAdmin = values[0];
    	// With no isadministrator value, the method returns early: no resources are stored, no
    	// alert is set and the session stays open.
    	if(isAdmin == null) {
    		return;
    	}
		// parseBoolean is true only for "true" ignoring case, so any other value is treated as a
		// non-administrator.
		if(Boolean.parseBoolean(isAdmin)) {
			values = TTAWebservice.getAttributeIgnoreCase(xmlResponseRoot, "adminresources");
			String adminResources = values[0];
			// The comma-separated namespace:permission list is merged into this session's
			// AdminResources.
			AdminResources.currentResources().store(adminResources);
		} else {
		    	// Only allow administrators to use webtopadmin.
	    	    serviceIface.endSession(sessionCookie, true);
		}
    	
    	// Save the alert for the login page.
    	if (!Boolean.parseBoolean(isAdmin)) {
    		Alert alert = DebugHelper.createAlert("error",
    				"login_auth_error_label",
    				"com.sun.tta.confmgr.resource.cm",
    		"login_noadminprivilege_error_detail");
    		Context.setSessionAttribute(Alert.class.getName(), alert);
    		
    	}   		
	}    	

	public void setSessionId(String msSessionId) {
		this.msSessionId = msSessionId;
	}

	public String getSessionId() {
		return msSessionId;
	}

	public void setServerName(String msServerName) {
		this.msServerName = msServerName;
	}

	public String getServerName() {
		return msServerName;
	}

	public void setUserName(String msUserName) {
		this.msUserName = msUserName;
	}

	public String getUserName() {
		return msUserName;
	}

	private void setPassword(String msPassword) {
		this.msPassword = msPassword;
	}

	private String getPassword() {
		return msPassword;
	}

	public String getFullServerName() {
		return msFullServerName;
	}

	public String getSessionOwner() {
		// Needs a session owner found by processSessionAuthResponse; until then mSessionOwnerId is
		// null.
		return mSessionOwnerId.getUiPath();
	}

	public String getRawSessionOwner() {
		return mSessionOwnerId.getLocalPath();
	}

	public String getInnerPassword() {
		return msInnerPassword;
	}

	public HashMap getViewsList() {
		return mViewsList;
	}
	   
    public static boolean shouldCookieBeSecure(HttpServletRequest tta_req) {
    	// isSecure reports whether the request came over a secure channel such as HTTPS, which
    	// decides the cookie's Secure attribute.
    	return tta_req.isSecure();
    }
}
