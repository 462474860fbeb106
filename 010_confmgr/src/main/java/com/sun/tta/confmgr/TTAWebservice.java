package com.sun.tta.confmgr;

import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Authentication;
import com.lorranix.tta.webservices.ILorranixAdmin;
import com.lorranix.tta.webservices.ILorranixDatastore;
import com.lorranix.tta.webservices.ILorranixEmulatorSession;
import com.lorranix.tta.webservices.ILorranixUtility;
import com.lorranix.tta.webservices.ILorranixWebtopSession;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.parser.DefaultResponseFactory;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers that fetch the session token, call the SGD web service and parse the XML reply
 * into an IResponse tree.
 */
public abstract class TTAWebservice
{
	/**
	 * Run an admin command.
	 * 
	 * @return An empty string in case of a timeout exception while attempting to contact the SGD server.
	 */
	public static String runAdminCmd(String cmd, String value, String [] parameters) throws RemoteException {
		// An empty token is passed on unchanged when the session has no Authentication.
		String sessionToken = getAuthenticationToken();
		ILorranixAdmin webserviceAdmin = ServiceLocatorHolder.getLocator().getAdmin();
		
		try {
			return webserviceAdmin.runCommand(sessionToken, cmd, value, parameters);
		}
		catch (TTAException se) {
			String faultString = se.getFaultString();
			// A socket timeout is turned into an alert plus an empty reply, so callers must handle
			// "" as a result.
			if (faultString != null && faultString.startsWith("java.net.SocketTimeoutException")) {
				ConfigManagerBean.getBean().setLazyAlertBinding("error", "sgdServer_timeout_label", "sgdServer_timeout_detail");
				return "";
			}
			Vector faultDetails = se.getFaultDetails();
			if (faultDetails != null) {
				// Each detail entry is cast to String, so a non-String entry would throw
				// ClassCastException here.
				for (int i = 0; i < faultDetails.size(); i++) {
					String s = (String) faultDetails.get(i);
					if (s.startsWith("java.lang.Exception: javax.naming.NoPermissionException")) {
						ConfigManagerBean.getBean().setLazyAlertBinding("error",	"sgdServer_nopermission_label", "sgdServer_nopermission_detail");
						return "";
					}
				}
			}
			// Any other fault is rethrown unchanged as the original TTAException.
			throw se;
		}
	}
    
	public static IResponse runAdminCmdWithResponse(String cmd, String value, String [] parameters) throws RemoteException
	{
	    try
	    {
	        // runAdminCmd has already turned timeouts and permission faults into "", so this catch
	        // only sees faults raised while parsing or passed through.
	        return parseXmlResponse(runAdminCmd(cmd, value, parameters));
	    }
	    catch (TTAException se)
	    {
            String faultString = se.getFaultString();
            if (faultString != null && faultString.startsWith("java.net.SocketTimeoutException"))
            {
                ConfigManagerBean.getBean().setLazyAlertBinding("error", "sgdServer_timeout_label", "sgdServer_timeout_detail");
                
                DefaultResponseFactory factory = DefaultResponseFactory.newInstance();
                // Returns an empty response object instead of null, so callers can still walk it
                // without a null check.
                return factory.newResponseObject("", new Hashtable());
            }
            Vector faultDetails = se.getFaultDetails();
            if (faultDetails != null)
            {
                for (int i = 0; i < faultDetails.size(); i++)
                {
                    String s = (String) faultDetails.get(i);
                    if (s.startsWith("java.lang.Exception: javax.naming.NoPermissionException"))
                    {
                        ConfigManagerBean.getBean().setLazyAlertBinding("error", "sgdServer_nopermission_label", "sgdServer_nopermission_detail");
                        
                        DefaultResponseFactory factory = DefaultResponseFactory.newInstance();
                        return factory.newResponseObject("", new Hashtable());
                    }
                }
            }
            throw se;
	    }
	}
    
    /**
     * Get utility object.
     */
    public static ILorranixUtility getUtility() throws RemoteException {
    	getAuthenticationToken();
		return ServiceLocatorHolder.getLocator().getUtility();
    }
    
    /**
     * Returns true if the SGD server matching the serverDn parameter is a primary.
     * Returns false if the SGD server is a mirror or not found.
     */
    public static boolean isPrimary(String serverDn) throws RemoteException {
    	// Walks the whole status tree in pre-order and stops at the first "server" element whose
    	// name equals serverDn.
    	IResponse response = runAdminCmdWithResponse("status", "", new String[] { });
    	PreOrderEnumeration servers = new PreOrderEnumeration(response);
    	while (servers.hasMoreElements()) {
    		IResponse server = (IResponse) servers.nextElement();
    		if (server.getElementName().equals("server")) {
    			// A server element without a name gives [null], and serverDn.equals(null) is
    			// false, so that element is skipped.
    			String name = getAttributeIgnoreCase(server, "name")[0]; 
    			if (serverDn.equals(name)) {
    				String type = getAttributeIgnoreCase(server, "type")[0]; 
    				// Comparing from the literal side means a missing type gives false rather than
    				// an exception.
    				return "primary".equals(type);
    			}
    		}
    	}
		return false;
    }
    
    /**
    * Get datastore object.
    */
    public static ILorranixDatastore getDatastore() throws RemoteException {
    	getAuthenticationToken();
		return ServiceLocatorHolder.getLocator().getDatastore();
    }
	
	public static int getDatastoreCount(String baseDn, String filter, boolean treeSearch) throws RemoteException {
		String sessionToken = getAuthenticationToken();
		ILorranixDatastore datastore = ServiceLocatorHolder.getLocator().getDatastore();
		String xml = datastore.count(sessionToken, baseDn, filter, 
				treeSearch ? "subtree" : "onelevel");
		
		// Retrieve the response 
		IResponse response = parseXmlResponse(xml);
		String [] total = getAttributeIgnoreCase(response, "total");
		// A missing "total" attribute gives [null], and parseInt then throws
		// NumberFormatException.
		return Integer.parseInt(total[0]);
	}
	
    public static Enumeration searchDatastore(String baseDn, String filter, String [] attributes, boolean treeSearch) throws RemoteException {
        int sizeLimit = Context.getDisplayLimit();
    	return searchDatastore(baseDn, filter, attributes, treeSearch, sizeLimit);
    }

    public static Enumeration searchDatastore(String baseDn, String filter, String [] attributes, boolean treeSearch, int sizeLimit) throws RemoteException {
        ILorranixDatastore datastore = getDatastore();
		String sessionToken = getAuthenticationToken();
        String xml;
    	
		// A limit of 2147483646 or more counts as unlimited and takes the plain search, which
		// leaves no cached result on the server.
		if (sizeLimit >= 2147483646) {
			xml = datastore.search(sessionToken, baseDn, attributes, filter, 
					   treeSearch ? "subtree" : "onelevel");
		}
		else {
			// A limited search can leave a cached result on the server, which must be released
			// with searchEnd.
			xml = datastore.searchStart(sessionToken, baseDn, attributes, filter, 
										treeSearch ? "subtree" : "onelevel",
										sizeLimit, "" /* ctrl */);
		}
        // Retrieve the response 
		IResponse response = parseXmlResponse(xml);
		// If searchId exists then we have to call searchEnd to delete the cached object.
		if (sizeLimit < 2147483646) {
			String [] searchId = getAttributeIgnoreCase(response, "searchId");
			// searchEnd is only called for a non-blank id; an id of only spaces is skipped here,
			// unlike the other search helpers.
			if (searchId != null && searchId.length > 0 && searchId[0] != null && searchId[0].length() > 0 && searchId[0].trim().length() > 0) {
				datastore.searchEnd(sessionToken, searchId[0]);
			}
		}
        // Return an enumeration of objects in a ldap:search response.
        return new PreOrderEnumeration(response);
    }
    
    public static Enumeration adminSearchDatastore(String baseDn, String filter, String [] attributes, boolean treeSearch, int sizeLimit, String sortKey) throws RemoteException {
        ILorranixUtility utility = getUtility();
		String sessionToken = getAuthenticationToken();

		IResponse response;
        String xml, searchId[];
    	
   		if (sizeLimit >= 2147483646) {
   			// For this call 0 stands for no limit, so the large-value marker is mapped to 0 before
   			// the request.
   			sizeLimit = 0;
   		}
    	xml = utility.adminSearchStart(sessionToken, baseDn, attributes, filter, 
    			                       treeSearch ? "subtree" : "onelevel", sortKey,
    			                       sizeLimit, "" /* ctrl */);
        // Retrieve the response 
		response = parseXmlResponse(xml);
		
		// If searchId exists then we have to call searchEnd to delete the cached objects.
		searchId = getAttributeIgnoreCase(response, "searchId");
		// The id is checked without the limit guard because both the limited and the unlimited
		// search go through adminSearchStart.
		if (searchId != null && searchId.length > 0 && searchId[0] != null && searchId[0].length() > 0) {
			utility.adminSearchEnd(sessionToken, searchId[0]);
		}
        // Return an enumeration of objects in a ldap:search response.
        return new PreOrderEnumeration(response);
    }

    public static Enumeration lookupDatastore(String dn, String [] attributes) throws RemoteException {
		ILorranixDatastore datastore = getDatastore();
		String sessionToken = getAuthenticationToken();
		String xml = datastore.lookup(sessionToken, dn, attributes);
        IResponse response = parseXmlResponse(xml);
        // Return an enumeration of objects in a datastore:lookup response.
        return new PreOrderEnumeration(response);
    }
    
    public static void deleteEntity(String dn) throws RemoteException {
    	String sessionToken = getAuthenticationToken();
    	ILorranixDatastore datastore = ServiceLocatorHolder.getLocator().getDatastore();
        // The true flag deletes dn together with everything under it.
        datastore.delete(sessionToken, dn, true /* tree delete */);
    }

    public static int getEmulatorCount(String templateDn) throws RemoteException {
    	ILorranixEmulatorSession emulatorSession = getEmulatorSession();
		String sessionToken = getAuthenticationToken();
		String xml = emulatorSession.adminCount(sessionToken, templateDn);

   		// Parse the response to get the count value.
		IResponse response = parseXmlResponse(xml);
		String [] count = getAttributeIgnoreCase(response, "total");
        // Throws NumberFormatException if the reply has no "total" attribute.
        return Integer.parseInt(count[0]);
    }
    
    /**
     * Used by getEmulatorXXX().
     */
    public static ILorranixEmulatorSession getEmulatorSession() {
		return ServiceLocatorHolder.getLocator().getEmulatorSession();
    }
    
    public static IResponse getEmulatorSessions(String templateDn, String [] args, int count) throws RemoteException {
    	String sessionToken = getAuthenticationToken();
		ILorranixEmulatorSession emulatorSession = getEmulatorSession();
    	String xml;
    	
		if (count >= 2147483646) {
			xml = emulatorSession.search(sessionToken, templateDn, args);
		}
		else {
			xml = emulatorSession.adminSearchStart(sessionToken, templateDn, args, count, "" /* ctrlStr */);
		}
		// Retrieve the response 
		IResponse response = parseXmlResponse(xml);
		// If searchId exists then we have to call searchEnd to delete the cached objects.
		if (count < 2147483646) {
			String [] searchId = getAttributeIgnoreCase(response, "searchId");
			if (searchId != null && searchId.length > 0 && searchId[0] != null && searchId[0].length() > 0) {
				emulatorSession.adminSearchEnd(sessionToken, searchId[0]);
			}
		}
		return response;
    }
    
    public static int endEmulatorSessions(String[] sessionsToEnd) throws RemoteException {
		ILorranixEmulatorSession emulatorSession = getEmulatorSession();
		String sessionToken = getAuthenticationToken();
		
		try {
			emulatorSession.endSessions(sessionToken, sessionsToEnd);
		}
		catch (TTAException e) {
			// Assumes at least one fault detail; an empty or null detail list rethrows the
			// original fault.
			Vector faultDetails = e.getFaultDetails();
			if (faultDetails == null || faultDetails.isEmpty()) {
				throw e;
			}
			String fd = (String) faultDetails.get(0);
			// A detail that begins with "<obj" is an XML object list, and its objectname values
			// are counted as the returned result.
			if (fd.startsWith("<obj")) {
				IResponse response = parseXmlResponse(fd);
	            PreOrderEnumeration en = new PreOrderEnumeration(response);
				// Search for the "objectnames" element and get a count.
				while (en.hasMoreElements()) {
					IResponse node = (IResponse) en.nextElement();
					if (node.getElementName().equals("objectnames")) {
						// This count is returned even though the call failed.
						return getAttributeIgnoreCase(node, "objectname").length;
					}
				}
			}
			else {
				// Other faults are wrapped unchecked, so callers catching RemoteException will not
				// see them.
				throw new RuntimeException("rethrow", e);
			}
		}
		// A fault whose XML has no "objectnames" element also ends here and returns 0.
		return 0;
    }
    
    public static int getWebtopCount(String templateDn) throws RemoteException {
		ILorranixWebtopSession webtopSession = getWebtopSession();
		String sessionToken = getAuthenticationToken();
		String xml = webtopSession.adminCount(sessionToken, templateDn);

   		// Parse the response to get the count value.
		IResponse response = parseXmlResponse(xml);
		String [] count = getAttributeIgnoreCase(response, "total");
        // Throws NumberFormatException if the reply has no "total" attribute.
        return Integer.parseInt(count[0]);
    }
    
    /**
     * Used by getWebtopXXX().
     */
    public static ILorranixWebtopSession getWebtopSession() {
		return ServiceLocatorHolder.getLocator().getWebtopSession();
    }
    
    public static IResponse getWebtopSessions(String templateDn, String [] args, int count) throws RemoteException {
		String sessionToken = getAuthenticationToken();
		ILorranixWebtopSession webtopSession = getWebtopSession();
        String xml;
    	
		if (count >= 2147483646) {
			// The unlimited case uses adminSearchSession, which is a different call from the one
			// in getEmulatorSessions.
			xml = webtopSession.adminSearchSession(sessionToken, templateDn, args);
		}
		else {
			xml = webtopSession.adminSearchStart(sessionToken, templateDn, args, count, "" /* ctrlStr */);
		}
		// Retrieve the response 
		IResponse response = parseXmlResponse(xml);
		// If searchId exists then we have to call searchEnd to delete the cached objects.
		if (count < 2147483646) {
			String [] searchId = getAttributeIgnoreCase(response, "searchId");
			if (searchId != null && searchId.length > 0 && searchId[0] != null && searchId[0].length() > 0) {
				webtopSession.adminSearchEnd(sessionToken, searchId[0]);
			}
		}
		return response;
    }
    
    public static void endWebtopSession(String dn) throws RemoteException {
		ILorranixWebtopSession webtopSession = getWebtopSession();
		String sessionToken = getAuthenticationToken();
		
		// A null dn, or a token that starts with dn, means the caller's own session is ended using
		// the token.
		if (dn == null || sessionToken.startsWith(dn)) {
			webtopSession.endSession(sessionToken, true); // removeClientWebSessions
		} 
		else if (sessionToken.length() == 0) {
			// With no token, dn itself is passed where the session token is normally expected.
			webtopSession.endSession(dn, true);
		}
		else {
			webtopSession.adminEndSession(sessionToken, dn, true);
		}
    }
    
    public static int endWebtopSessions(String[] sessionstoEnd) throws RemoteException {
		ILorranixWebtopSession webtopSession = getWebtopSession();
		String sessionToken = getAuthenticationToken();
		
		try {
			webtopSession.adminEndSessions(sessionToken, sessionstoEnd, true);
		}
		catch (TTAException e) {
			// Same fault handling as endEmulatorSessions: an empty detail list rethrows the
			// original fault.
			Vector faultDetails = e.getFaultDetails();
			if (faultDetails == null || faultDetails.isEmpty()) {
				throw e;
			}
			String fd = (String) faultDetails.get(0);
			if (fd.startsWith("<obj")) {
				IResponse response = parseXmlResponse(fd);
	            PreOrderEnumeration en = new PreOrderEnumeration(response);
				// Search for the "objectnames" element and get a count.
				while (en.hasMoreElements()) {
					IResponse node = (IResponse) en.nextElement();
					if (node.getElementName().equals("objectnames")) {
						return getAttributeIgnoreCase(node, "objectname").length;
					}
				}
			}
			else {
				throw new RuntimeException("rethrow", e);
			}
		}
		return 0;
    }
    
    /**
     * @return The token representing the client connection to the SGD server.  An empty
     *           string is returned if no such token exists, or if Authentication
     *           is null.
     */
    public static String getAuthenticationToken() {
        String sessionToken = "";
        Authentication auth = null;
        try
        {
            // Any failure while reading the session attribute is treated the same as having no
            // Authentication.
            auth = (Authentication)Context.getSessionAttribute(Authentication.class.getName());
        }
        catch (Exception e)
        {
            // Treated as having no authentication
        }
        if (auth != null) {
        	sessionToken = auth.getSessionId();
        }
        return sessionToken;
    }
    
	/**
	 * @return The views list of the session's Authentication, or null if there is none.
	 */
	public static HashMap getViewsList() {
		HashMap viewsList = null;
        // Unlike getAuthenticationToken, an exception from the session lookup is not caught here.
        Authentication auth = (Authentication)Context.getSessionAttribute(Authentication.class.getName());
        if (auth != null) {
            viewsList = auth.getViewsList();
        }
        return viewsList;
    }

	/**
	 * This method parses the XML string into an object model.
	 * @param str an xml string, specifically one that is contained in the reply from 
	 *        one of the ILorranix* web service calls (e.g. search, searchStart, lookup).
	 */
	public static IResponse parseXmlResponse(String str) {
		ResponseParser parser = new ResponseParser();
		return parser.parse(str);
	}
	
	/**
	 * Some TTA web services, like runAdminCmd, return attribute names that 
	 * might have different case than we expect.  So this call is a replacement
	 * for response.getAttribute() that will perform a case-insensitive search
	 * for the requested attribute name and, if found, will perform a
	 * case-sensitive search using the actual name found.
	 * @param response an object model representation of an xml response string.
	 * @param attributeName the name of the attribute we're looking for.
	 * @return  the attribute value of the attribute name, or an array with a 
	 *           single null element if not found.
	 */
	public static String[] getAttributeIgnoreCase(IResponse response, String attributeName) {
		// Tries the exact name first, and only if that finds nothing, scans all attribute names
		// ignoring case; the first case-insensitive match wins.
		String [] value = response.getAttribute(attributeName);
		// If the attribute was not found, the array will contain a single null element.
		if (value.length == 1 && value[0] == null) {
			Enumeration attribs = response.getAttributeNames();
			while (attribs.hasMoreElements()) {
				String eachAttribName = (String) attribs.nextElement();
				if (attributeName.equalsIgnoreCase(eachAttribName)) {
					return response.getAttribute(eachAttribName);
				}
			}			
		}
		return value;
	}
}
