/*
 * Handles the SOAP commands that act on a user's emulator (application) sessions: ending, looking
 * up, searching in pages, counting, suspending, starting, resuming and opening them. Every public
 * handler first calls checkSkidStatus to get the server policy, then validates the caller's
 * ClientSessionObject. Directory work goes through getOperationContext, which starts
 * administrators at serverCtx and other users at their own views subtree. Launch and resume build
 * a LaunchObject plus a "requestLaunch" SOAPSender, send it through the client session object,
 * then kick off the launch. beenLoaded must run before any handler, because it sets the shared
 * model and serverCtx fields.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.common.HexCharacterEscaper;
import com.jalnotor.tta.admin.common.ITFNConstants;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.jndi.provider.applaunch.MissingOverridesException;
import com.jalnotor.tta.common.jndi.provider.applaunch.MultipleQueryStringMatchesException;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.common.DatastoreAttributeFinder;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.CSHException;
import com.jalnotor.tta.server.csh.CachedSearch;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.GatewayTokenDigestCache;
import com.jalnotor.tta.server.csh.LaunchObject;
import com.jalnotor.tta.server.csh.SearchStore;
import com.jalnotor.tta.server.launch.ClientOverrides;
import com.jalnotor.tta.server.launch.LaunchManager;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.server.webservices.WebservicesInfo;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.SessionId;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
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

/**
 * This class contains SOAP commands related to emulator sessions.
 *
 */
public class EmulatorSession extends SOAPComponentBean implements ISOAPBean {

	private static final long serialVersionUID = 5201906851106325404L;

    /**
     * Marked transient, so it is null after deserialization until beenLoaded runs again. Every
     * handler passes it to validateClientSessionObject and getWebtopSessionObject.
     */
    private transient IWebtopSessionModel model;
    /**
     * The directory context handed to beenLoaded. getOperationContext uses it as the starting
     * point for administrators, and addResults uses it to look up application objects when filling
     * in attributes that a session entry lacks.
     */
    private transient DirContext serverCtx;
    /**
     * suspendSessions runs this filter over the user's whole views subtree, so every application
     * session the user owns is matched.
     */
    private static final String SUSPEND_SPEC = "(objectClass=scottaapplicationsession)";
    
    /**
     * Attribute list that findSession requests when it matches a session to resume.
     */
    private static final String [] m_resumeAttributes = {
        "scottasessionid",
        "scottasessionwidth",
        "scottasessionheight",
        "scottasessionappname",
        "scottasessionpeerdnsname",
        "scottasessionname",
        "scottasessionlaunchtime"
    };
    
    /**
     * When a short application name matches more than one webtop object, these attributes of each
     * match are listed in the Client.AmbiguousApplication reply so the client can choose one.
     */
    private static final String [] m_ambiguousLaunchAttrs = {
        "cn",
        "scottawebtopobjectname"
    };
    /**
     * The same listing for ambiguous resume matches, which findSession makes by session name.
     */
    private static final String[] m_ambiguousResumeAttrs = {
    	"scottasessionname",
    	"scottasessionlaunchtime",
    	"scottasessionid"
    };
    
    /**
     * Attribute names that addAttributes never copies into a search reply, even when the client
     * asks for them.
     */
    private static final String[] toBeFiltered = {"dataversion", "scottaaction"};
    /**
     * Holds the lowercased form of toBeFiltered. addAttributes compares attribute IDs against it
     * case-sensitively, so an ID is dropped only when it arrives in lowercase.
     */
    private static final Collection<String> attributesToFilter;
    	
    
    
    static {
    	// Built once at class load, sized to the source array so the list never grows.
    	attributesToFilter = new ArrayList<String>(toBeFiltered.length);
    	for(int i = 0; i < toBeFiltered.length; i++) {
    		attributesToFilter.add(toBeFiltered[i].toLowerCase());
    	}
    }
    

    /**
     * Names of attributes held on the session entry itself. If every attribute a search asks for
     * is in this set, doSearch turns off link dereferencing, because no linked application object
     * is needed. It holds 26 names; 64 is only the initial capacity.
     */
    private static final Set<String> LOCAL_ATTRIBUTES = new HashSet<String>(64);
    static {
        LOCAL_ATTRIBUTES.add("scottaauthoritativesource");
        LOCAL_ATTRIBUTES.add("scottasessiontemplateowner");
        LOCAL_ATTRIBUTES.add("scottasessionappname");
        LOCAL_ATTRIBUTES.add("scottasessionusername");
        LOCAL_ATTRIBUTES.add("scottabillingliveperiod");
        LOCAL_ATTRIBUTES.add("objectclass");
        LOCAL_ATTRIBUTES.add("scottaprintingconfig");
        LOCAL_ATTRIBUTES.add("scottasessionexternaldnsname");
        LOCAL_ATTRIBUTES.add("scottasessionowner");
        LOCAL_ATTRIBUTES.add("scottasessionappclass");
        LOCAL_ATTRIBUTES.add("scottasessiondisplayusing");
        LOCAL_ATTRIBUTES.add("scottasessionid");
        LOCAL_ATTRIBUTES.add("scottapename");
        LOCAL_ATTRIBUTES.add("scottasessionpeerdnsname");
        LOCAL_ATTRIBUTES.add("scottasessionwidth");
        LOCAL_ATTRIBUTES.add("scottasessionheight");
        LOCAL_ATTRIBUTES.add("scottasessionlaunchtime");
        LOCAL_ATTRIBUTES.add("scottasessionport");
        LOCAL_ATTRIBUTES.add("scottasessionlaunchhostens");
        LOCAL_ATTRIBUTES.add("scottasessionlaunchhostname");
        LOCAL_ATTRIBUTES.add("scottasessionpeid");
        LOCAL_ATTRIBUTES.add("scottasessionresumable");
        LOCAL_ATTRIBUTES.add("scottasessionxauthcookie");
        LOCAL_ATTRIBUTES.add("scottasessionresumablefor");
        LOCAL_ATTRIBUTES.add("scottasessionsecurity");
        LOCAL_ATTRIBUTES.add("sunsgdsessionvappname");
    }
    
    
    
    /**
     * Stores the webtop session model and the server context used for administrator operations.
     * 
     * @param serverContext DirContext to the LDAP server.
     */
    @Override
    public void beenLoaded(IServerPolicy policy, DirContext serverContext) {
        // Uses the shared singleton model, so every instance of this bean validates sessions
        // against the same model.
        model = WebtopSessionModel.getInstance();
        
        try {
            // Stored without a copy; later administrator operations run against this same context.
            serverCtx = serverContext;
        } catch (Exception e) {
        }
    }
    

    /**
     * Lenient form of ending sessions: one id failing does not stop the others. Ids whose SOAP
     * error code is not Client.DoesNotExist are collected and reported together at the end. The
     * array must not be null, because endSessionWork reads its length.
     */
    public String endSessions(WebservicesConnectionInfo connInfo, String is,
            String[] emulatorsessionidarray_optional) throws com.jalnotor.tta.common.soap.SOAPCallException,
        javax.naming.NamingException, com.jalnotor.tta.common.config.ConfigException {

    	return endSessionWork(connInfo, is, emulatorsessionidarray_optional, false);

    }
    
    /**
     * Strict form for a single id. The id is wrapped in a one-element array and throwExOnError is
     * true, so the first error reaches the caller instead of being collected.
     */
    public String endSession(WebservicesConnectionInfo connInfo, String is, String emulatorsessionid) 
    	throws SOAPCallException, NamingException, ConfigException {
    	String arr[] = new String[1];
    	arr[0] = emulatorsessionid;
    	return endSessionWork(connInfo, is, arr, true);
    }
    
    /**
     * Ends each listed emulator session in turn by finding its directory entry, unbinding it and
     * removing it from the client session's list. Naming failures fall back to purging the session
     * from the emulator session model. The throwExOnError flag decides whether SOAP errors,
     * communication errors and interruptions are thrown at once or handled per id.
     */
    private String endSessionWork(WebservicesConnectionInfo connInfo, 
    		String is, 
    		String[] emulatorsessionidarray_optional, 
    		boolean throwExOnError)
        throws com.jalnotor.tta.common.soap.SOAPCallException,
        javax.naming.NamingException, com.jalnotor.tta.common.config.ConfigException {

		// checkSkidStatus comes first in every handler, and the policy it returns is passed down
		// to every helper.
		IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sessionID);
        String sessionId = sessionID.getSessionId();
        DirContext operationContext;

        // Opened in read-write mode because the loop unbinds entries. The administrator check
        // inside getOperationContext uses that mode for the "session" permission.
        operationContext = getOperationContext(cso, sessionId, policy, "read-write");

        // hold onto the objects we could not end
        ArrayList missing = new ArrayList();
        
        // Each id gets its own try block, so with throwExOnError false one failing id never stops
        // the later ones.
        for (int i = 0; i < emulatorsessionidarray_optional.length; i++) {
            SearchResult result = null;
            
            try {
                // Logged before the lookup, so an attempt is logged even when the lookup then
                // fails.
                SOAPCommandsLogPolicy.POLICY.endEmulatorSession(sessionId, emulatorsessionidarray_optional[i]);
                // delete the application session specified by the sessionID
                result = getSessionObject(operationContext, sessionId, emulatorsessionidarray_optional[i], policy);
                if (result != null) {
                	// getSessionName throws Server.ForwardFailed when the entry's authoritative
                	// peer is not responding, so the unbind is skipped for sessions owned by an
                	// unreachable peer. The trailing slash matches the name form used for the
                	// other session entry operations here.
                	operationContext.unbind(getSessionName(result, policy) + "/");                	
                }
                // Reached only after the unbind succeeds, so the client session's list and the
                // directory stay in step.
                cso.removeEmulatorSession(emulatorsessionidarray_optional[i]);
                
            } catch (javax.naming.CannotProceedException cpex) {
            	// A null result means the naming failure came before the entry was found, so there
            	// are no attributes to purge and the id is skipped.
            	if(result == null)
            		continue;
            	// When the directory cannot go on with the unbind, the session is purged from the
            	// emulator session model, using the attributes already read by the search.
            	purgeSession(sessionId, policy, emulatorsessionidarray_optional[i], result.getAttributes());
            } catch (javax.naming.NameNotFoundException nnfex) {
            	// Same rule as the CannotProceedException case: nothing can be purged without the
            	// search result.
            	if(result == null)
            		continue;
            	// The entry vanished between the search and the unbind, so only the model's copy
            	// of the session is purged.
            	purgeSession(sessionId, policy, emulatorsessionidarray_optional[i], result.getAttributes());
            } catch (com.jalnotor.tta.common.soap.SOAPCallException sex) {
            	// In strict mode the original SOAP exception is rethrown unchanged, keeping its
            	// error code.
            	if(throwExOnError)
            		throw sex;
            	// In lenient mode, ids with the Client.DoesNotExist code are dropped quietly. Any
            	// other code puts the id on the missing list. Example: for ids {a, b, c} where
            	// only b fails with another code, a and c are still ended and the reply lists b.
            	if(!"Client.DoesNotExist".equals(sex.getFaultString()))
            		missing.add(emulatorsessionidarray_optional[i]);
            } catch (javax.naming.CommunicationException cmex) {
            	// In strict mode a lost directory connection is reported as Server.DeleteFailed,
            	// carrying the naming exception's message.
            	if(throwExOnError)
            		throw new com.jalnotor.tta.common.soap.SOAPCallException(cmex.getMessage(), "Server.DeleteFailed");
            } catch (javax.naming.InterruptedNamingException inex) {
            	// An interrupted forward to another peer becomes Server.ForwardFailed, naming the
            	// id that was being ended.
            	if(throwExOnError)
            		throw new com.jalnotor.tta.common.soap.SOAPCallException("Server.ForwardFailed", new String[]{emulatorsessionidarray_optional[i]});
            } 
        }
        
        // Every id was ended or skipped, so the reply is an empty response element.
        if (missing.size() == 0) {
            // build reply packet
            WebservicesReply packet = new WebservicesReply(connInfo.getResponseType());
            packet.startResponse();
            packet.endResponse();
            
            return packet.toString();
        } else {
            // Otherwise the ids that could not be ended are written as objectname elements. The
            // whole reply text becomes the message of a Client.DoesNotExist exception, so the
            // client gets the list inside the error.
            WebservicesReply missingReply = new WebservicesReply(connInfo.getResponseType());
            missingReply.startElement("objectnames");
            for (int j = 0; j < missing.size(); j++) {
                missingReply.element("objectname", missing.get(j));
            }
            missingReply.endElement("objectname");
            
            throw new com.jalnotor.tta.common.soap.SOAPCallException(missingReply.toString(), "Client.DoesNotExist");
        }
    }
    
    
    /**
     * Looks up the emulator sessions named by id and returns the requested attributes for each
     * match, through doLookup and doSearch.
     */
    public String lookupSessions(WebservicesConnectionInfo connInfo, String a1,
        String[] emulatorsessionidarray_optional, String [] emulatorsessionattrarray_optional) 
        throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException, InvalidNameException, 
        com.jalnotor.tta.common.config.ConfigException {

		IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sessionID);
  
        String sessionId = sessionID.getSessionId();
        // Logged before the search, so a lookup that then fails is still recorded.
        SOAPCommandsLogPolicy.POLICY.lookupSessions(sessionId, emulatorsessionidarray_optional);
        return doLookup(cso, sessionId, emulatorsessionattrarray_optional, emulatorsessionidarray_optional, policy);
    }
    
    /**
     * The emulator session id goes into doResumeSession's third parameter, which findSession
     * matches either as a session id or as part of a session name. The resume is not in place and
     * has no helper id.
     */
    public String resumeSession(WebservicesConnectionInfo connInfo, String admin_token, String emulatorsessionid) 
        throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException {

		IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sessionID);
  
        SOAPCommandsLogPolicy.POLICY.resume(sessionID.getSessionId(), emulatorsessionid, false);
        return doResumeSession(sessionID, cso, emulatorsessionid, null, false, policy, connInfo);
    }

    public String resumeSessionInPlace(WebservicesConnectionInfo connInfo, String admin_token, String emulatorsessionid, String helperid_optional) 
        throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException {

		IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sessionID);
  
        SOAPCommandsLogPolicy.POLICY.resume(sessionID.getSessionId(), emulatorsessionid, false);
        return doResumeSession(sessionID, cso, emulatorsessionid, null, false, policy, connInfo);
    }

    
    /**
     * Runs the client's filter, ANDed with the application-session object class, and returns every
     * match in one reply. Page size 0 means no limit, and nothing is stored in the search store.
     */
    public String search 
        (WebservicesConnectionInfo connInfo, String admin_token, String is, String[] emulatorsessionattrarray_optional) 
            throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException, InvalidNameException, com.jalnotor.tta.common.config.ConfigException   {
        String sessionId;
        ClientSessionObject cso;
		IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        cso = validateClientSessionObject(model, sessionID);
  
        sessionId = sessionID.getSessionId();
        SOAPCommandsLogPolicy.POLICY.searchEmulatorSessions(sessionId);
        WebservicesReply ldifReply = new WebservicesReply(connInfo.getResponseType());
        
        try {
            String searchString = is;
            NamingEnumeration results = doSearch(cso, sessionId, searchString, emulatorsessionattrarray_optional, policy);
            
            // The CachedSearch only carries the filter, the attribute list and the set of
            // processed names into addResults. This search is never stored, so it cannot be
            // continued.
            CachedSearch search = new CachedSearch(searchString, emulatorsessionattrarray_optional);
            ldifReply.startResponse();
            //augmented search result returned to client
            addResults(cso, sessionId, results, ldifReply, search, 0, policy);
        } catch (javax.naming.NamingException naex) {
            // A malformed client filter becomes Client.InvalidAttribute, naming the filter the
            // client sent. Every other naming error passes through unchanged.
            if (naex instanceof javax.naming.directory.InvalidSearchFilterException) {
                throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.InvalidAttribute", new String[]{is});
            } else {
                throw naex;
            }
        }
        
        ldifReply.endResponse();
        return ldifReply.toString();
    }
    
    /**
     * Counts the application sessions that match the client filter is2, after checking that the
     * caller has read permission on sessions. Only the total is returned, not the entries.
     */
    public String adminCount(WebservicesConnectionInfo connInfo, String is, String is2) 
            throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException,  com.jalnotor.tta.common.config.ConfigException {
        
        String sessionId;
        ClientSessionObject cso;
		IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        cso = validateClientSessionObject(model, sessionID);
        sessionId = sessionID.getSessionId();
        
        // The empty name together with "session" and "read" asks for read permission on sessions
        // in general, not on one entry.
        checkPermission(cso, sessionId, "", "session", "read");
        SOAPCommandsLogPolicy.POLICY.countEmulatorSessions(sessionId);
        //build reply packet
        WebservicesReply ldifReply = new WebservicesReply();
        ldifReply.startResponse();
        
        DirContext operationContext;
        operationContext = getOperationContext(cso, sessionId, policy, "read");
        
        //SetupSearchControls
        String finalSearch = mergeSearchSpecs(is2, "(objectclass=scottaapplicationsession)");
        // Subtree scope, no count or time limit, all attributes, no objects returned and no
        // dereferencing. Only the number of results matters here.
        SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
            
        int currentResult = 0;
        try {
            Enumeration results = operationContext.search("", finalSearch, sc);
            // Each result is read only to be counted, so currentResult ends as the number of
            // matching entries.
            while(results.hasMoreElements()) {
                SearchResult result = (SearchResult)results.nextElement();
                currentResult++;
            }
            ldifReply.element("total", Integer.toString(currentResult));
            ldifReply.endResponse();
        } catch (javax.naming.NamingException naex) {
            if (naex instanceof javax.naming.directory.InvalidSearchFilterException) {
                throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.InvalidAttribute", new String[]{is2});
            } else {
                throw naex;
            }
        }
        return ldifReply.toString();
    }    
    
    /**
     * Starts a new session of the named application for the caller. Logging is skipped unless the
     * launch event is enabled. The work is done by doStartSession with no helper id and not in
     * place.
     */
    public String startSession(WebservicesConnectionInfo connInfo, String admin_token,
        String application, com.lorranix.tta.webservices.Item[] options_optional) 
        throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException {
        String sessionId;
        ClientSessionObject cso;
		IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        cso = validateClientSessionObject(model, sessionID);
        
        sessionId = sessionID.getSessionId();
        if (SOAPCommandsLogPolicy.POLICY.launchEvent().test())
            SOAPCommandsLogPolicy.POLICY.launch(sessionId, application, false);

        return doStartSession(sessionID, cso, application, null, options_optional, false, policy, admin_token, connInfo);
    }
    
    
    public String startSessionInPlace(WebservicesConnectionInfo connInfo, String admin_token,
        String application, String helperid_optional, com.lorranix.tta.webservices.Item[] options_optional)
        throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException {
        String sessionId;
        ClientSessionObject cso;
		IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        cso = validateClientSessionObject(model, sessionID);
        
        sessionId = sessionID.getSessionId();
        if (SOAPCommandsLogPolicy.POLICY.launchEvent().test())
            SOAPCommandsLogPolicy.POLICY.launch(sessionId, application, false);

        return doStartSession(sessionID, cso, application, null, options_optional, false, policy, admin_token, connInfo);
    }

    
    /**
     * Marks one emulator session as suspended by replacing its scottasessionstate attribute, then
     * drops it from the client session's list of active sessions.
     */
    public String suspendSession(WebservicesConnectionInfo connInfo, String is, String emulatorsessionid) 
            throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException, com.jalnotor.tta.common.config.ConfigException {
        String sessionId;
        ClientSessionObject cso;
		IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        cso = validateClientSessionObject(model, sessionID);
  
        sessionId = sessionID.getSessionId();
        
        String newSessionState;
        
        // Read-write mode, because the entry's attributes are changed below.
        DirContext operationContext = getOperationContext(cso, sessionId, policy, "read-write");
            
        SOAPCommandsLogPolicy.POLICY.suspendEmulatorSession(sessionId, emulatorsessionid);           
        // Resolves the entry name through getSessionObject and then getSessionName, with the same
        // id matching used when ending a session.
        String sessionName = getSessionObjectName(operationContext, sessionId, emulatorsessionid, policy);
            
        newSessionState = "suspended";
        // REPLACE_ATTRIBUTE overwrites any existing state value, so suspending an already
        // suspended session leaves it suspended.
        BasicAttributes attrs = new BasicAttributes("scottasessionstate", newSessionState);
        
        try {
            operationContext.modifyAttributes(sessionName + "/", DirContext.REPLACE_ATTRIBUTE, attrs);
        } catch(javax.naming.CommunicationException cmex) {
            // A lost directory connection is reported as Server.SuspendFailed, carrying the naming
            // exception's message.
            throw new com.jalnotor.tta.common.soap.SOAPCallException(cmex.getMessage(), "Server.SuspendFailed");
        } catch (javax.naming.InterruptedNamingException inex) {
            throw new com.jalnotor.tta.common.soap.SOAPCallException("Server.ForwardFailed", new String[]{emulatorsessionid});
        }
        
        // Runs only after the directory change succeeded, so a failed suspend leaves the client
        // session's list unchanged.
        cso.removeEmulatorSession(emulatorsessionid);
        
        WebservicesReply ldifReply = new WebservicesReply(connInfo.getResponseType());
        ldifReply.startResponse();
        ldifReply.endResponse();
        
        return ldifReply.toString();
    }
    
    
    /**
     * Starts a paged administrator search that returns at most pageSize entries. If more results
     * remain, the search is stored under type "ES" together with the names already returned, and
     * its id is sent back. An empty searchId tells the client there are no more pages.
     */
    public String adminSearchStart(WebservicesConnectionInfo connInfo, String requestType,
        String is, String[] emulatorsessionattrarray_optional, int pageSize, String a4)
        throws NamingException, com.jalnotor.tta.common.soap.SOAPCallException, com.jalnotor.tta.common.config.ConfigException {
        ClientSessionObject cso;
        String sessionId;
        
        IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        cso = validateClientSessionObject(model, sessionID);
        
        sessionId = sessionID.getSessionId();
        // Read permission on sessions is required even for the first page, before any search runs.
        checkPermission(cso, sessionId, "", "session", "read");
        

        NamingEnumeration results = null;
        try {
            WebservicesReply ldifReply = new WebservicesReply();
            ldifReply.startResponse();
            String searchString = is;
            results = doSearch(cso, sessionId, searchString, emulatorsessionattrarray_optional, policy);
            String searchId = null;
            
            CachedSearch search = new CachedSearch(searchString, emulatorsessionattrarray_optional);
            // addResults returns the names of the entries written into this page. They are stored
            // so later pages can skip them.
            List processedKeys = addResults(cso, sessionId, results, ldifReply, search, pageSize, policy);
            // hasMore is checked on the same enumeration after the page is filled, so a search id
            // is issued only when at least one more result exists.
            if(results.hasMore()) {
                searchId = SearchStore.getStore().addSearch(cso, search, "ES", new HashMap(), processedKeys); 
            }
            ldifReply.element("searchId", searchId ==null ? "" : searchId);
            ldifReply.endResponse();
            return ldifReply.toString();
        } catch (javax.naming.NamingException naex) {
            if (naex instanceof javax.naming.directory.InvalidSearchFilterException) {
                throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.InvalidAttribute", new String[]{is});
            } else {
                throw naex;
            }
        } catch (CSHException cshex) {
            // Search store errors are passed to the client as a SOAP exception that keeps the
            // store's message.
            throw new com.jalnotor.tta.common.soap.SOAPCallException(cshex.getMessage());
        } finally {
            // The enumeration is closed on every path, including after an exception, and a failure
            // to close is ignored so it cannot hide the real outcome.
            if (results != null) {
                try {
                    results.close();
                } catch (NamingException e) {
                    // ignore close failure
                }
            }
        }
    }
    
    
    /**
     * Returns the next page of a stored search. The stored filter is run again from the start, and
     * addResults skips every entry name already returned. Example: with 25 matches and pageSize
     * 10, the start call returns 1 to 10, the first next call skips those and returns 11 to 20,
     * and the second returns 21 to 25 and ends the search.
     */
    public String adminSearchNext(WebservicesConnectionInfo connInfo, String requestType, String searchID, int pageSize)
         throws NamingException, com.jalnotor.tta.common.soap.SOAPCallException, com.jalnotor.tta.common.config.ConfigException {
        
        ClientSessionObject cso;
        String sessionId;
        IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        cso = validateClientSessionObject(model, sessionID);
        sessionId = sessionID.getSessionId();
        checkPermission(cso, sessionId, "", "session", "read");
    
        // An unknown or expired search id becomes a plain NamingException, not a SOAP error code.
        CachedSearch search = SearchStore.getStore().getSearch(searchID, "ES");
        if(search == null) {
            throw new NamingException("Search id '" + searchID + "' Not Found");
        }
            
        NamingEnumeration results = null;
        try {
            WebservicesReply ldifReply = new WebservicesReply();
            ldifReply.startResponse();
            // The stored filter and attribute list are reused, so every page of one search sees
            // the same query.
            results = doSearch(cso, sessionId, search.getSearchSpec(), search.getDesiredAttributes(), policy);
            
            List processedKeys = addResults(cso, sessionId, results, ldifReply, search, pageSize, policy);
            if(results.hasMore()) {
                // The names from this page are added to the stored search, so the following call
                // skips them too.
                search.addProcessedKeys(processedKeys);
            } else {
                // On the last page the stored search is removed and an empty searchId is returned,
                // so the same id cannot be used again.
                SearchStore.getStore().endSearch(searchID, "ES");
                searchID = null;
            }
            
            ldifReply.element("searchId", searchID  == null ? "" : searchID);
            ldifReply.endResponse();
            return ldifReply.toString();
        } catch (javax.naming.NamingException naex) {
            if (naex instanceof javax.naming.directory.InvalidSearchFilterException) {
                // The error names the stored filter, because this call carries only a search id.
                throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.InvalidAttribute", new String[]{search.getSearchSpec()});
            } else {
                throw naex;
            }
        } catch (CSHException cshex) {
            throw new com.jalnotor.tta.common.soap.SOAPCallException(cshex.getMessage());
        } finally {
            if (results != null) {
                try {
                    results.close();
                } catch (NamingException e) {
                    // ignore close failure
                }
            }
        }
    }
    
    
    /**
     * Discards a stored paged search. The caller must still hold read permission on sessions, and
     * search store errors become SOAP exceptions.
     */
    public String adminSearchEnd(WebservicesConnectionInfo connInfo, String requestType, String searchID)
         throws NamingException, com.jalnotor.tta.common.soap.SOAPCallException {
        
        ClientSessionObject cso;
        String sessionId;
        IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        cso = validateClientSessionObject(model, sessionID);
        sessionId = sessionID.getSessionId();
        checkPermission(cso, sessionId, "", "session", "read");
    
        try {
            WebservicesReply ldifReply = new WebservicesReply();
            ldifReply.startResponse();
            SearchStore.getStore().endSearch(searchID, "ES");
            ldifReply.endResponse();
            return ldifReply.toString();
        } catch (CSHException cshex) {
            throw new com.jalnotor.tta.common.soap.SOAPCallException(cshex.getMessage());
        }
    }
    
    
    /**
     * Passes the call straight to openPE with the same arguments.
     */
    public String openXPE(WebservicesConnectionInfo connInfo, String a1, String application, com.lorranix.tta.webservices.Item[] options_optional) 
            throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException {
        return openPE(connInfo, a1, application, options_optional);
    }
    
    /**
     * Opens an application for the caller. If the application string matches one of the user's
     * existing sessions, that session is resumed. Otherwise a new session of the matching webtop
     * application is started. Either way a LaunchObject is filled from the webtop session and the
     * application attributes, and the directory attributes returned by the launch or resume become
     * the reply.
     */
    public String openPE(WebservicesConnectionInfo connInfo, String admin_token, String application, com.lorranix.tta.webservices.Item[] options_optional) 
            throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException {
		
		IServerPolicy policy = checkSkidStatus(connInfo);
        SessionIdentifier sessionID = connInfo.getSessionIdentifier();
        ClientSessionObject cso = validateClientSessionObject(model, sessionID);
  
        String sessionId = sessionID.getSessionId();
        SOAPCommandsLogPolicy.POLICY.openPE(sessionId);
        // All three are read before any launch work, and the option map drops tcc.-prefixed keys,
        // which loadOptions applies as overrides instead.
        DirContext user = cso.getValidUserContext(sessionId);
        String u_id = cso.getValidUsername(sessionId);
        Map options = loadOptions(options_optional);
        // suspend the user's other sessions first if requested
        boolean suspendOnLaunch = Boolean.parseBoolean((String)options.get("suspendonlaunch"));
        if (suspendOnLaunch) {
            // Every application session the user owns is marked suspended before the lookup below.
            // Any session found for resuming is therefore one that has just been suspended.
            suspendSessions(policy, cso, sessionId);
        }
        
        //Get next transID
        int transID = cso.getTransactionId();
        
        //Should we allow partial matches??
        boolean fqNameInLaunchOptions = false;
        // When fullyqualifiedname is true, the application string is used as a full object name
        // instead of being matched as a short name.
        String fqName = (String) options.get("fullyqualifiedname");
        if (fqName != null) {
            fqNameInLaunchOptions = Boolean.valueOf(fqName).booleanValue();
        }

        Attributes rs = null;
        boolean session_found = false;
        try {
            // Any failure here, including Client.NoMatch when no session fits, is ignored and
            // treated as no existing session. The call then goes on to start a new one.
            rs = findSession(user, u_id, application, policy);
            if (rs != null) {
                session_found = true;
            }
        } catch (Exception ignore) {
        }
        
        // look up the trusted object just like the applaunch channels
        Attributes attrs = getApplicationAttributes(session_found, rs, user, fqNameInLaunchOptions, u_id, application, cso, sessionId, policy);
        // scottawebtopobjectname is the full object name that addFullyQualifiedObjectName puts
        // into the attributes it returns.
        String objectName_string = attrs.get("scottawebtopobjectname").get().toString();
        
        // we don't want to launch an HTML document from client COM API
        if (isDocument(attrs)) {
            // Document objects are refused here, although doStartSession accepts them.
            throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.NoDocLaunch");
        }

        LaunchObject lo = null;
        WebtopSessionObject wtso = null;
        SOAPSender ss = null;
        // On the resume path the LaunchObject is built without an application name.
        // buildResumeSender sets that name, along with the size and placement, from the session
        // entry.
        if (session_found) {
            // resume the existing session
            lo = new LaunchObject(cso, sessionId);
            wtso = getWebtopSessionObject(model, sessionID);
            // The connection and emulator security and the three client IP values are copied from
            // the webtop session on both paths, so a resumed session carries the same client
            // details as a new one.
            lo.setConnectionSecurity(wtso.getConnectionSecurity());
            lo.setEmulationSecurity(wtso.getEmulatorSecurity());
            lo.setClientIP(wtso.getClientIP());
            lo.setXForwardClientIP(wtso.getXForwardClientIP());
            lo.setTCCClientIP(wtso.getTCCClientIP());
            ss = buildResumeSender(user, lo, transID, rs, null, false, false, policy);
            // getAttribute throws Client.MissingAttribute when the session entry has no peer name,
            // so a session cannot be resumed without one.
            lo.setHost(getAttribute(rs, "scottasessionpeerdnsname").toString());
            lo.setEmulatorSessionId(rs.get("scottasessionid").get().toString());
        } else {
            // start a new session
            lo = new LaunchObject(cso, sessionId, objectName_string);
            // Dynamic launch options are set before SSO setup and before handleDynamicApplication,
            // which may read them.
            lo.setDynamicLaunchOptions(options);
            setupSSO(policy, lo, admin_token, attrs);
            // When handleDynamicApplication returns true, the attributes are reloaded from the
            // application it now names. buildSender still gets the originally matched object name.
            if (lo.handleDynamicApplication(user)) {
                attrs = ((DirContext) user.lookup(lo.getApplication())).getAttributes("");
            }
            wtso = getWebtopSessionObject(model, sessionID);
            lo.setConnectionSecurity(wtso.getConnectionSecurity());
            lo.setEmulationSecurity(wtso.getEmulatorSecurity());
            lo.setClientIP(wtso.getClientIP());
            lo.setXForwardClientIP(wtso.getXForwardClientIP());
            lo.setTCCClientIP(wtso.getTCCClientIP());

            ss = buildSender(attrs, options, cso, lo, transID, objectName_string, false, sessionId, policy, user);
        }
        // scottamaxinstances defaults to 0 when the attribute is absent. A value that is not a
        // number throws NumberFormatException.
        Attribute a_mi = attrs.get("scottamaxinstances");
        Integer max_instances = 0;
        if (a_mi != null) {
            max_instances = Integer.valueOf(a_mi.get().toString());
        }
        lo.setMaxInstances(max_instances);
        
        a_mi = attrs.get("scottascalable");
        if (a_mi != null) {
            lo.setScalable(Integer.valueOf(a_mi.get().toString()));
        }
        // openPE sets randr and enhanced graphics only for X applications. doStartSession and
        // doResumeSessionWork set them for every application.
        if (isXApp(attrs)) {
            lo.setRandr(getRandrEnabled(attrs, wtso.getTemplateOwner(), user));
            setEnhancedGraphics(lo, cso, attrs);
        }
        setAllowKioskEscape(lo, cso, attrs);
        setColorDepth(lo, cso, attrs);
        lo.setOptions(options);
        
        lo.setUserLocale(cso.getPreferredLanguage());
        // scottatransport is required: a missing attribute gives a NullPointerException before the
        // launch.
        lo.setTransport(attrs.get("scottatransport").get().toString());
        
        // Both paths return the attributes of the launched or resumed session entry, which
        // buildOpenPEResponse turns into the reply.
        Attributes ne = null;
        try {
            if (session_found) {
                ne = lo.resumeApplication(user, policy);
            } else {
                ne = lo.launchApplication(attrs, user, policy);
            }
       } catch (NamingException ne_top) {
            
            // Only the pattern where the cause is a NamingException wrapping one of three root
            // causes is unwrapped. Multiple host matches become a possible-hosts error. Missing
            // overrides become an error when the LaunchObject can build one. A wrapped SOAP
            // exception is thrown as it is. Anything else rethrows the original exception.
            Throwable t = ne_top.getCause();
            if (t instanceof NamingException) {
                Throwable t2 = ((NamingException) t).getRootCause();
                if (t2 instanceof MultipleQueryStringMatchesException) {
                    SOAPCallException fe = lo.getPossibleHostsException(user, (MultipleQueryStringMatchesException) t2);
                    throw fe;
                } else if (t2 instanceof MissingOverridesException) {
                    SOAPCallException soapCEx = lo.getMissingOverridesException(user, lo.getSessionId());
                    if (soapCEx != null) {
                        throw soapCEx;
                    }
                } else if  (t2 instanceof com.jalnotor.tta.common.soap.SOAPCallException) {
                    throw (com.jalnotor.tta.common.soap.SOAPCallException)t2;
                }
            }
            // don't do anything with the exception thrown otherwise
            throw ne_top;
        }
        
        // The first objectClass value of the application attributes is sent back as the object
        // class.
        return buildOpenPEResponse(ne, attrs, lo, cso, policy, transID, getFromAttrs(attrs, "objectClass"), connInfo);
    }

    /**
     * Returns the first value of the attribute as a string. The result is null when the attribute
     * is absent or its first value is null, and further values of a multi-valued attribute are
     * ignored.
     */
    private String getFromAttrs(Attributes attributes, String id) throws NamingException {
    	String value = null;
		Attribute attribute = attributes.get(id);
		if (attribute != null) {
		    Object attrValue = attribute.get();
		    if (attrValue != null) {
		        value = attrValue.toString();
		    }
		}
		return value;
    }

    private void addToResponseFromAttrs(WebservicesReply reply, Attributes attrs, String id) 
    		throws SOAPCallException, NamingException {
    	addToResponseFromAttrs(reply, attrs, id, null);
    }
    /**
     * Writes an element only when the attribute has a value. A non-null newId changes the element
     * name while the value is still read under id.
     */
    private void addToResponseFromAttrs(WebservicesReply reply, Attributes ss, String id, String newId) 
    throws SOAPCallException, NamingException {
    	String value = getFromAttrs(ss, id);
    	if (value != null) {
    		if (newId != null) {
    			id = newId;
    		}
    		reply.element(id, value);
    	}
    }
    /**
     * A null value writes no element, so optional launch object and policy values simply drop out
     * of the reply.
     */
    private void addToResponse(WebservicesReply reply, String id, String value) 
    throws SOAPCallException {
    	if (value != null) {
    		reply.element(id, value);
    	}
    }
    /**
     * Builds the openPE reply from the launched or resumed session attributes (ss), the
     * application attributes, the LaunchObject and the policy. Most elements are written only when
     * a value exists. The port and the transaction id are always written.
     */
    private String buildOpenPEResponse(Attributes ss, Attributes attrs, LaunchObject lo, ClientSessionObject cso, 
    						IServerPolicy policy, int transID, String objectclass, WebservicesConnectionInfo connInfo)
							throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException {
        WebservicesReply reply = new WebservicesReply(connInfo.getResponseType());
        reply.startResponse();
        addToResponseFromAttrs(reply, ss, "scottasessionsecurity");
        addToResponseFromAttrs(reply, ss, "scottasessionwidth");
        addToResponseFromAttrs(reply, ss, "scottasessionheight");
        addToResponseFromAttrs(reply, ss, "scottasessionpeerdnsname");
        addToResponseFromAttrs(reply, ss, "scottasuspend");
        addToResponseFromAttrs(reply, ss, "scottasessionlaunchhostname");
        addToResponseFromAttrs(reply, ss, "scottaapplicationplacement");
        addToResponseFromAttrs(reply, ss, "scottasessionlaunchhostname");
        addToResponseFromAttrs(reply, attrs, "cn");
        addToResponse(reply, "scottasessionappname", lo.getApplication());
        addToResponse(reply, "scottawebtopsessionemulatorsecurity", lo.getEmulationSecurity());
        addToResponse(reply, "scottasessionowner", cso.getLoginCtx().getFQName());
        addToResponse(reply, "scottalaunchdetailsinitialstate", policy.getLaunchDetailsInitialState());
        addToResponse(reply, "scottalaunchdetailsactivestate", policy.getLaunchDetailsActiveState());
        addToResponse(reply, "scottalaunchdetailsshowonerror", policy.getLaunchDetailsShowOnError());
        addToResponse(reply, "scottashowlaunchdialogafter", Integer.toString(policy.getLaunchShowDialogAfter()));
        addToResponse(reply, "scottawebtopconnectiontype", lo.getConnectionSecurity());
        addToResponse(reply, "scottascalable", Boolean.toString(lo.getScalable()));
        addToResponse(reply, "sunsgdxrandr", Boolean.toString(lo.getRandr()));
        addToResponse(reply, "sunsgdsessionvappname", lo.getDynamicApplication());
        addToResponse(reply, "helperid", lo.getHelperId());
        addToResponse(reply, "scottatransport", lo.getTransport());
        addToResponse(reply, AttributeNames.LCOBJECTCLASS, objectclass);
        
        String vhost = getFromAttrs(ss, "scottasessionexternaldnsname");
        String ch = getFromAttrs(ss, "scottasessioncookie");
        String esid = getFromAttrs(ss, "scottasessionid");
        // The launch result must include scottasessionport as a number. Integer.valueOf throws
        // NumberFormatException for null or for text that is not a number.
        Integer xport = Integer.valueOf(getFromAttrs(ss, "scottasessionport"));
        
        // When a gateway is in use, a digest mapped from the emulator session id under type "APPL"
        // is added to the session cookie, together with the gateway token host from the launch
        // result.
        if (cso.isGatewayInUse()) {
			String digest = GatewayTokenDigestCache.generateMapping(esid, "APPL");
        	ch = cso.addGatewayTokenToCookie(digest, ch, getFromAttrs(ss, "sgdgatewaytokenhost"));
        }
        addToResponse(reply, "scottasessioncookie", ch);
        addToResponse(reply, "scottasessionexternaldnsname", vhost);
        addToResponse(reply, "scottasessionid", esid);
        reply.element("scottasessionport", xport);
        reply.element("requesttransactionid", transID);
        
        reply.endResponse();
        return reply.toString();
    }
    
    /**
     * Chooses the application attributes for openPE. A found session displayed as multiplewindows
     * or seamlesswindows is refused with Server.NoResume. Otherwise the attributes come from the
     * application named by the session. With no session, the application string is matched against
     * the user's webtop.
     */
    private Attributes getApplicationAttributes(boolean session_found, Attributes rs,
    		DirContext user, boolean fqNameInLaunchOptions, String u_id, String application, ClientSessionObject cso, String sessionId,
			IServerPolicy policy) throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException {
        Attributes attrs = null;
       // look up the trusted object just like the applaunch channels
        if (session_found) {
            String presentation = getFromAttrs(rs, "scottasessiondisplayusing");
            if (("multiplewindows".equals(presentation)) || ("seamlesswindows".equals(presentation))) {
                throw new com.jalnotor.tta.common.soap.SOAPCallException("Server.NoResume", new String[]{presentation});
            }            
            attrs = addFullyQualifiedObjectName(user, getFromAttrs(rs, "scottasessionappname"));
        } else {
            attrs = lookupWebtopObject(application, user, fqNameInLaunchOptions, cso.getWebtopContext(sessionId), policy);
            String objectName_string = attrs.get("scottawebtopobjectname").get().toString();
        }
        return attrs;
    }



    /**
     * Marks every application session under the user's views subtree as suspended. A single entry
     * that fails to update is skipped. If the result enumeration throws
     * ConcurrentModificationException, the search restarts after 200 ms, for at most three passes.
     */
    private void suspendSessions(IServerPolicy policy, ClientSessionObject cso, String sessionId) throws NamingException, SOAPCallException {
    	Name views = policy.getTFNGlobalServiceRoot("views");
    	DirContext user = cso.getValidUserContext(sessionId);
    	String u_id = cso.getValidUsername(sessionId);
    	// The path becomes the views root, then "_user", then the user name: the same subtree that
    	// getUserViewsTable builds.
    	views.add("_user");
    	views.add(u_id);
    	DirContext userctx = (DirContext)user.lookup(views);
    	SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
    	BasicAttributes attrs = new BasicAttributes("scottasessionstate", "suspended");
    	// Counted down only after a ConcurrentModificationException: after the first it goes 3 to
    	// 2 and retries, after the second 2 to 1 and retries, and after the third it reaches 0 and
    	// the loop stops.
    	int maxAttempts = 3;
    	getlabelSuspend:
    	do {
    		Enumeration results = userctx.search("", SUSPEND_SPEC, cons);
    		try {
        		while(results.hasMoreElements()) {
        			SearchResult result = (SearchResult)results.nextElement();
        			try {
            			// Entries already updated before a restart are updated again on the next
            			// pass. Because this replaces the value, that has no further effect.
            			userctx.modifyAttributes(result.getName() + "/", DirContext.REPLACE_ATTRIBUTE, attrs);
        			} catch (NamingException ne) {
        				// best effort: a failed modification is not retried
        			}
        		}
    		} catch (ConcurrentModificationException cme) {
        		try {
        			Thread.sleep(200);
        		} catch(InterruptedException ie) {}
                if(--maxAttempts > 0)
                    continue getlabelSuspend;
    		}
    		// Reached after a full pass, or after the last allowed retry, so the loop runs at most
    		// three times.
    		break getlabelSuspend;
    	} while (true);
    }
    
    /**
     * Hands the purge to the shared emulator session model, together with the attributes from the
     * session search.
     */
    private void purgeSession(String sessionId, IServerPolicy policy, 
    		String emulatorsessionid, Attributes attrs) {
    	EmulatorSessionModel.getInstance().purgeEmulatorSession(policy, emulatorsessionid, attrs);
    }
    
    /**
     * Starts a new session in a fixed order. It resolves the application, prepares the
     * LaunchObject from the webtop session, SSO and options, and handles documents and dynamic
     * applications. Then it builds the requestLaunch sender, sends it and waits, starts the launch
     * and records ownership. The reply is built last from the LaunchObject.
     */
    private String doStartSession(SessionIdentifier sessionID, 
    		ClientSessionObject cso,
    		String application,
    		String helperid,
    		com.lorranix.tta.webservices.Item[] options_optional,
    		boolean inPlace,
			IServerPolicy policy, 
			String admin_token,
			WebservicesConnectionInfo connInfo)
			throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException {

		String sessionId = sessionID.getSessionId();
		DirContext user = cso.getValidUserContext(sessionId);
    	String u_id = cso.getValidUsername(sessionId);
		cso.checkServiceLaunch(u_id, application);
    	cso.checkServiceLaunch(u_id, application);
    	Map options = loadOptions(options_optional);
		// The transaction id is taken before the launch request is built. It becomes the request's
		// message id and is returned to the client.
		int transID = cso.getTransactionId();
		boolean fqNameInLaunchOptions = false;
		String fqName = (String) options.get("fullyqualifiedname");
		if (fqName != null) {
		    fqNameInLaunchOptions = Boolean.valueOf(fqName).booleanValue();
		}
		
		// The cached webtop context limits short-name matching to applications on the user's
		// webtop.
		Attributes attrs = lookupWebtopObject(application, user, fqNameInLaunchOptions, cso.getWebtopContext(sessionId), policy);
		String objectName_string = attrs.get("scottawebtopobjectname").get().toString();
		LaunchObject lo = new LaunchObject(cso, sessionId, objectName_string);
		
		WebtopSessionObject wtso = getWebtopSessionObject(model, sessionID);
		lo.setConnectionSecurity(wtso.getConnectionSecurity());
		lo.setEmulationSecurity(wtso.getEmulatorSecurity());
		lo.setClientIP(wtso.getClientIP());
		lo.setXForwardClientIP(wtso.getXForwardClientIP());
		lo.setTCCClientIP(wtso.getTCCClientIP());
		
		setupSSO(policy, lo, admin_token, attrs);
		lo.setDynamicLaunchOptions(options);
		
		// For a mainbrowser or newbrowser document, handleDocument returns the complete reply and
		// nothing is launched. For other placements it returns null, and the document viewer
		// application is launched instead, with its own attributes.
		if (isDocument(attrs)) {
		    String ret = handleDocument(attrs, cso, options, sessionId, lo);
		    if (ret != null)
		        return ret;
		    // the document is shown through the document viewer application
		    String viewer = ITFNConstants.LCTSO_DOC_VIEWER;
		    attrs = ((DirContext) user.lookup(viewer)).getAttributes("");
		}
		
		if (helperid != null) {
		    lo.setHelperId(helperid);
		}
		// A dynamic application replaces the attributes, so the size, placement and flags below
		// come from the application that is really launched.
		if (lo.handleDynamicApplication(user)) {
		    attrs = ((DirContext) user.lookup(lo.getApplication())).getAttributes("");
		}
		// buildSender can throw Server.ModeNotSupported for localx placement or for an in-place
		// launch of a placement that cannot run in place. No launch has been sent at that point.
		SOAPSender ss = buildSender(attrs, options, cso, lo, transID, objectName_string, inPlace, sessionId, policy, user);
		
		Attribute a_mi = attrs.get("scottamaxinstances");
		Integer max_instances = Integer.valueOf(0);
		if(a_mi != null)
		    max_instances = Integer.valueOf(a_mi.get().toString());
		
		lo.setMaxInstances(max_instances);
		a_mi = attrs.get("scottascalable");
		if(a_mi != null) {
    		lo.setScalable(Integer.valueOf(a_mi.get().toString()));
		}
		// Randr here is decided by the organisation-level setting as well as the application's own
		// attribute, through getRandrEnabled.
		lo.setRandr(getRandrEnabled(attrs, wtso.getTemplateOwner(), user));
		setEnhancedGraphics(lo, cso, attrs);
		setAllowKioskEscape(lo, cso, attrs);
		setColorDepth(lo, cso, attrs);
		lo.setOptions(options);
		
		lo.setUserLocale(cso.getPreferredLanguage());
		lo.setTransport(attrs.get("scottatransport").get().toString());

		// The requestLaunch sender goes out and is waited for before kickOffLaunch sends the
		// actual launch. Swapping the two calls would change the order of messages the client
		// receives.
		cso.sendRequestLaunchAndWait(ss, sessionId, u_id, policy);
		kickOffLaunch(cso, user, lo, transID, sessionId, policy);

		// objectClass is read from the final attributes, which may belong to the document viewer
		// or to a dynamic application rather than the matched object.
		Attribute oc = attrs.get("objectClass");
		// set 'sessionowner' attribute if session is found.
		setSessionOwner(cso, lo.getEmulatorSessionId());
		
		// The web application id is set on the LaunchObject only by handleDocument, so this
		// mapping links a document launch to its emulator session.
		cso.storeWebappMappings(lo.getWebappId(), lo.getEmulatorSessionId());
		
		//Build response
		return generateDetailsResponse(lo, transID, oc, policy, connInfo);
    }
    
    /**
     * Instance wrapper that passes the shared model and turns automatic resume off.
     */
    private String doResumeSession(SessionIdentifier sessionID,
    		ClientSessionObject cso,
    		String admin_token,
    		String helperid,
    		boolean inPlace,
			IServerPolicy policy,
			WebservicesConnectionInfo connInfo
		) throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException {
    	return doResumeSessionWork(sessionID, cso, admin_token, helperid, inPlace, policy, connInfo, model, false);
    }    

    /**
     * Resumes a user's existing session that matches admin_token by session id or by name. It is
     * static and takes the model, so callers without an instance can use it. When aResume is true,
     * the resume runs as an automatic resume, with error display off and a fixed dialog delay.
     * When connInfo is null the session is still resumed, but no reply is built and null is
     * returned.
     */
    public static String doResumeSessionWork(SessionIdentifier sessionID,
    		ClientSessionObject cso,
    		String admin_token,
    		String helperid,
    		boolean inPlace,
			IServerPolicy policy,
			WebservicesConnectionInfo connInfo,
			IWebtopSessionModel model,
			boolean aResume
		) throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException {
        
        String sessionId = sessionID.getSessionId();
        DirContext user = cso.getValidUserContext(sessionId);
        String u_id = cso.getValidUsername(sessionId);
        // The transaction id is taken before the session search, so it is used even if the resume
        // then fails.
        int transID = cso.getTransactionId();
        
    	// findSession returns null only when the user's views path cannot be resolved.
    	// Client.NoMatch and Client.AmbiguousApplication from the search reach the caller as
    	// exceptions.
    	Attributes rs = findSession(user, u_id, admin_token, policy);
    	if (rs == null) {
    	    SOAPCommandsLogPolicy.POLICY.noResume(sessionId, admin_token);
    	    // reportSessionNotFoundError throws on every path, so rs is never null below this
    	    // point.
    	    reportSessionNotFoundError(admin_token, policy);
    	}

        //Chase down the other data we need, LO, CSP, defaults...
        LaunchObject lo = new LaunchObject(cso, sessionId);
        WebtopSessionObject wtso = SOAPComponentBean.getWebtopSessionObject(model, sessionID);
        lo.setConnectionSecurity(wtso.getConnectionSecurity());
        lo.setEmulationSecurity(wtso.getEmulatorSecurity());
        lo.setClientIP(wtso.getClientIP());
        lo.setXForwardClientIP(wtso.getXForwardClientIP());
        lo.setTCCClientIP(wtso.getTCCClientIP());
        // The automatic-resume flag is set on the LaunchObject before the sender is built, and is
        // also passed to buildResumeSender.
        lo.setAutoResume(aResume);
        SOAPSender ss = buildResumeSender(user, lo, transID, rs, helperid, inPlace, aResume, policy);
        
        // If the application object cannot be looked up, this yields empty attributes. The
        // scalable, graphics, kiosk and colour settings below are then skipped, because each is
        // applied only when its attribute is present.
        Attributes attrs = addFullyQualifiedObjectName(user, rs.get("scottasessionappname").get().toString());
        Attribute a_mi = attrs.get("scottascalable");
        if (a_mi != null) {
            lo.setScalable(Integer.valueOf(a_mi.get().toString()));
        }
        lo.setRandr(getRandrEnabled(attrs, wtso.getTemplateOwner(), user));
        setEnhancedGraphics(lo, cso, attrs);
        setAllowKioskEscape(lo, cso, attrs);
        setColorDepth(lo, cso, attrs);
        
        // Host and emulator session id come from the stored session, so the resumed launch goes
        // back to the same peer and keeps the same id.
        lo.setHost(getAttribute(rs, "scottasessionpeerdnsname").toString());
        lo.setEmulatorSessionId(rs.get("scottasessionid").get().toString());

        cso.sendRequestLaunchAndWait(ss, sessionId, u_id, policy);
        
        kickOffLaunch(cso, user, lo, transID, sessionId, policy);
        
        setSessionOwner(cso, lo.getEmulatorSessionId());
        
        // Keeping track of parent-child relationships
        cso.assignParent(lo.getEmulatorSessionId());
        
        String responseString = null;
        if (connInfo != null) {
            // The session's scottasessionappclass attribute is passed where
            // generateDetailsResponse expects the object class, which it writes only for
            // mainbrowser placement.
            responseString = generateDetailsResponse(lo, transID, rs.get("scottasessionappclass"), policy, connInfo);
        }
        
        return responseString;
    } 
    
    /**
     * Resolves a session id to its directory entry name. Any exception from the search or from the
     * name check gives null instead of being thrown.
     */
    private String getSessionObjectName(DirContext ctx, String sessionID, String admin_token, IServerPolicy policy) throws SOAPCallException {
    	String sessionName = null;
    	try {
    		SearchResult sr = getSessionObject(ctx, sessionID, admin_token, policy);
    		sessionName = sr == null ? null : getSessionName(sr, policy);
    	} catch (Exception ex) {
    		sessionName = null;
    	}
    	return sessionName;
    }    
    
    /**
     * Returns the entry's name unless the peer named in its scottaauthoritativesource is not
     * responding, in which case it throws Server.ForwardFailed. Any other failure gives null. The
     * replication manager singleton is created from the policy's initial context if it does not
     * exist yet.
     */
    private String getSessionName(SearchResult sr, IServerPolicy policy)
		throws com.jalnotor.tta.common.soap.SOAPCallException {
    	String sessionName = null;
    	try {
    		IReplicationManager replMan = ReplicationManager.getInstance();
    		if(replMan == null) {
    			replMan = ReplicationManager.getInstance(policy.getInitialTFNContext());
    		}
    		Attributes attrs = sr.getAttributes();
    		Attribute ns = attrs.get("scottaauthoritativesource");
    		if(ns != null) {
    			String authSource = ns.get().toString();
    			if(replMan.peerNotResponding(authSource)) {
    				throw new com.jalnotor.tta.common.soap.SOAPCallException(" ", "Server.ForwardFailed", new String[]{authSource});
    			}
    		}
    		sessionName = sr.getName();
    	} catch (com.jalnotor.tta.common.soap.SOAPCallException pcex) {
    		throw pcex;
    	} catch (Exception ex) {
    		sessionName = null;
    	}
    	return sessionName;
    	
    }

    /**
     * Finds the session entry whose scottasessionid equals admin_token, searching the whole
     * subtree below ctx. The first entry that matches, or that has no id attribute, is used, after
     * checking that its authoritative peer is responding. Other search errors become
     * Client.PermissionDenied. No match goes to reportSessionNotFoundError, so the method never
     * returns null.
     */
    private SearchResult getSessionObject(DirContext ctx, String sessionID, String admin_token, IServerPolicy policy)
    	throws com.jalnotor.tta.common.soap.SOAPCallException {
    	Enumeration searchResults;
    	SearchResult result = null;
    	try {
    		IReplicationManager replMan = ReplicationManager.getInstance(policy.getInitialTFNContext());
    		if(replMan == null) {
    			replMan = ReplicationManager.getInstance(policy.getInitialTFNContext());
    		}
    		StringBuilder sb = new StringBuilder("(");
    		sb.append("scottasessionid");
    		sb.append("=");
    		// The id is escaped for the characters *, ( and ), so it cannot change the filter's
    		// structure. String.valueOf turns a null id into the text "null" instead of throwing.
    		sb.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(String.valueOf(admin_token), "*()"));
    		sb.append(")");
    		CompositeName cwd = new CompositeName();
    		// No returned-attribute list and no dereferencing, so every attribute of each session
    		// entry comes back as stored.
    		searchResults = searchNamespace(ctx, sb.toString(), null, cwd, false);
    		while(searchResults.hasMoreElements()) {
    			SearchResult sr = (SearchResult)searchResults.nextElement();
    			Attributes attrs = sr.getAttributes();
    			if(attrs != null) {
    				Attribute eid = attrs.get("scottasessionid");
    				// The id is compared exactly again on the client side, while an entry with no
    				// scottasessionid attribute is accepted as it is.
    				if((eid == null || eid.get().toString().equals(admin_token))) {
    					Attribute ns = attrs.get("scottaauthoritativesource");
    					if(ns != null) {
    						String authSource = ns.get().toString();
    						if(replMan.peerNotResponding(authSource)) {
    							throw new com.jalnotor.tta.common.soap.SOAPCallException(" ", "Server.ForwardFailed", new String[]{authSource});
    						}
    					}
    					result = sr;
    					break;
    				}
    			}
    		}
    	} catch (com.jalnotor.tta.common.soap.SOAPCallException pcex) {
    		throw pcex;
    	} catch (Exception ex) {
    		// Every failure other than a SOAP exception is logged as missing permission and
    		// reported to the client as Client.PermissionDenied.
    		SOAPCommandsLogPolicy.POLICY.noPermission(sessionID, admin_token);
    		throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.PermissionDenied");
    	}
    	if(result == null) {
        	SOAPCommandsLogPolicy.POLICY.objectDoesNotExist(sessionID, admin_token);
            reportSessionNotFoundError(admin_token, policy);
    	}
    	return result;
    }

    /**
     * Subtree search with no count or time limit. The deref flag sets both the return-object and
     * the link-dereference options of the SearchControls.
     */
    private Enumeration searchNamespace(DirContext userCtx, String filter, String [] returnedAtts, Name cwd, boolean deref)
	throws javax.naming.NamingException {        
        SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, returnedAtts, deref, deref);
        return userCtx.search(cwd, filter, sc);
   }

    /**
     * Builds one OR filter over all requested ids, then runs it through doSearch and writes every
     * match into a single reply. Example: ids {a, b} give
     * "(|(scottasessionid=a)(scottasessionid=b))". doSearch then ANDs this with the
     * application-session object class.
     */
    private String doLookup
        (ClientSessionObject cso, String sessionId, String[] returnList, String[] emulatorsessionarray, IServerPolicy policy) 
                throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException, InvalidNameException,
                com.jalnotor.tta.common.config.ConfigException  {
        String searchString;
        
        //At least one ID is required
        if (emulatorsessionarray.length == 0) {
            // An empty id array is rejected before any search, naming emulatorsessionid as the
            // missing data.
            throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.MandatoryDataMissing", "emulatorsessionid");
        }
        StringBuilder app_search = new StringBuilder("(|");        
        
        for (int i = 0; i < emulatorsessionarray.length; i++) {

            app_search.append("(");
            app_search.append("scottasessionid");
            app_search.append("=");
            // Each id is escaped for *, ( and ) separately, so one id cannot widen the OR filter.
            app_search.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(String.valueOf(emulatorsessionarray[i]), "*()"));
            app_search.append(")");
        }
        app_search.append(")");//end OR
        WebservicesReply ldifReply = new WebservicesReply();
        try {
            searchString = app_search.toString();
            NamingEnumeration results =  doSearch(cso, sessionId, searchString, returnList, policy);
            CachedSearch search = new CachedSearch(searchString, returnList);
            ldifReply.startResponse();
            addResults(cso, sessionId, results, ldifReply, search, 0, policy);
        } catch (javax.naming.NamingException naex) {
            if (naex instanceof javax.naming.directory.InvalidSearchFilterException) {
                // The error reports the built OR filter, not the client's ids.
                throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.InvalidAttribute", new String[]{app_search.toString()});
            } else {
                throw naex;
            }
        }
        
        ldifReply.endResponse();
        return ldifReply.toString();
    }
    
    
    /**
     * Runs the session search in read mode and decides which attributes to request and whether to
     * dereference links. Listing "localattributes" in any case requests all attributes with no
     * dereferencing. Otherwise dereferencing stays on unless every requested name is in
     * LOCAL_ATTRIBUTES, and scottasessionappname and scottasessionid are added when missing,
     * because later steps read them. The list must not be null.
     */
    private 
    NamingEnumeration doSearch(ClientSessionObject cso, String sessionId,
        String searchString, String[] desired_atts, IServerPolicy policy ) throws com.jalnotor.tta.common.soap.SOAPCallException, NamingException, 
        InvalidNameException, com.jalnotor.tta.common.config.ConfigException {

            DirContext operationContext;            
            operationContext = getOperationContext(cso, sessionId, policy, "read");


        boolean deref = true;
        boolean allLocal = true;
        boolean appNameRequested  = false;
        boolean sessionIDRequested = false;
        for (int i = 0; i < desired_atts.length; i++) {
            // Matched without regard to case and ends the scan, so any names after it are not
            // examined.
            if (desired_atts[i].equalsIgnoreCase("localattributes")) {
                deref = false;
                break;
            }
            
            // The other names are compared case-sensitively, so "ScottaSessionId" counts as not
            // requested and also makes the request non-local.
            if (!appNameRequested && "scottasessionappname".equals(desired_atts[i])) {
                appNameRequested = true;
            } else if (!sessionIDRequested && "scottasessionid".equals(desired_atts[i])) {
                sessionIDRequested = true;
            }
             
            // if any of the attributes are non trivial then do a dereferening search rather 
            // than the base object search
            if ( !LOCAL_ATTRIBUTES.contains(desired_atts[i])) {
                allLocal = false;
            }
        }
        
        if (!deref) {
            // A null list asks the directory for every attribute of each entry.
            desired_atts = null;
        } else {
            // When only entry-held attributes are wanted, nothing linked needs to be followed, so
            // the cheaper search without dereferencing is used. An empty list also counts as all
            // local.
            if (allLocal) {
                deref = false;
            }
            int missingAttributesCount = 0;
            if (!appNameRequested) {
                missingAttributesCount += 1;
            }
            if (!sessionIDRequested) {
                missingAttributesCount += 1;
            } 
            if(missingAttributesCount > 0) {
                // The two required names go in after the client's names. Example:
                // ["scottasessionwidth", "cn"] with both missing gives length 4. The
                // post-decrement puts scottasessionappname at index 3 and scottasessionid at index
                // 2.
                String[] tmp = new String[desired_atts.length + missingAttributesCount];
                System.arraycopy(desired_atts, 0, tmp, 0, desired_atts.length);
                if (!appNameRequested) {
                    tmp[desired_atts.length - 1 + missingAttributesCount--] = "scottasessionappname";
                }   
                if (!sessionIDRequested) {
                    tmp[desired_atts.length - 1 + missingAttributesCount] = "scottasessionid";
                } 
                desired_atts = tmp;
            }
        }
        StringBuilder object_search = new StringBuilder("(objectclass=scottaapplicationsession)");
        // The client text is placed after the object class inside an AND, so it must be a complete
        // parenthesised filter.
        String final_search = mergeSearchSpecs(searchString,  object_search.toString());

        boolean deref2 = deref; 
        // The third-from-last argument, returning objects, is always false here. Only link
        // dereferencing follows the deref decision.
        SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, desired_atts, false, deref2);
        // Set on the operation context before searching. A property added with addToEnvironment
        // stays on that context for later operations.
        operationContext.addToEnvironment("java.naming.views.provider.search.excludeFailedDeref", "true");
        NamingEnumeration results = operationContext.search("", final_search, sc);
        return results;
    }

    
    /**
     * Writes search results into the reply, one emulatorsession element per entry, and returns the
     * names written. pageSize of 0 or less means no limit, otherwise it stops after pageSize new
     * entries. Names already processed are skipped and do not count toward the page.
     */
    private List<String> addResults(ClientSessionObject cso, String sessionId, NamingEnumeration searchResults, WebservicesReply ldifReply, CachedSearch search, int pageSize, 
				IServerPolicy policy) throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException, com.jalnotor.tta.common.config.ConfigException {
        List processedKeys = new ArrayList();
        String[] desiredAttributes = search.getDesiredAttributes();
        
        boolean allAttrs = true;
        Collection desiredAttrs = new HashSet();
        
        // "localattributes" in any case turns filtering off so every attribute of the entry is
        // written. Empty names are left out of the wanted set.
        for(int i = 0; i < desiredAttributes.length; i++) {
            if(desiredAttributes[i].equalsIgnoreCase("localattributes")) {
                allAttrs = false;
            } else if(desiredAttributes[i].length() > 0) {
                desiredAttrs.add(desiredAttributes[i]);
            }
        }
        
        // Last activity is an extra attribute that no entry holds. It is fetched separately below,
        // and only when filtering is on.
        boolean requestedAppsLastActivity = 
            desiredAttrs.contains("scottaemulatorsessionlastactivity");

        boolean startElement = true;
        while(searchResults.hasMore() && (pageSize <= 0 || processedKeys.size() < pageSize) ) {
            
            SearchResult sr = (SearchResult)searchResults.next();
            String sessionName = sr.getName();
            if(search.isProcessed(sessionName)) {
                continue;
            }
            
            // The element is opened here so that last activity is written first. startElement is
            // set false so addAttributes does not open a second element.
            if(allAttrs && requestedAppsLastActivity) {
                // A fresh read-mode operation context is obtained for each entry that needs last
                // activity.
                DirContext operationContext = getOperationContext(cso, sessionId, policy, "read");
                ldifReply.startElement("emulatorsession");
                ldifReply.setAsArray();
                startElement = false;
                String emsid = sr.getAttributes().get("scottasessionid").get().toString();
                if(emsid != null) {
                    addLastActivityFromPE(ldifReply, operationContext, emsid, policy);
                }
            }
            // Collects the entry's application name. addAttributes clears it when the entry
            // already supplied every wanted attribute.
            List lda = new ArrayList();
            startElement = addAttributes(ldifReply, sr.getAttributes().getAll(), desiredAttrs, allAttrs, lda, startElement);
            if(lda.size() > 0 && allAttrs) {
                // fetch the remaining attributes from the application object
                Attributes dvc = addFullyQualifiedObjectName(serverCtx, (String)lda.get(0));
                startElement = addAttributes(ldifReply, dvc.getAll(), desiredAttrs, true, lda, startElement);
            }
            // An entry that supplied no attributes never opened an element, so nothing is closed.
            // Its name is still recorded as processed.
            if(!startElement) {
                ldifReply.endElement("emulatorsession");
            }
            startElement = true;
            processedKeys.add(sessionName);
        }
        return processedKeys;    
    }
    
    /**
     * Copies the allowed attributes from ne into the current emulatorsession element and opens the
     * element on the first one written. It returns the updated startElement flag. Each value of a
     * multi-valued attribute becomes its own element. If the count of attributes written, plus one
     * for requested last activity, equals the wanted count, lda is cleared so no application
     * lookup follows.
     */
    private boolean addAttributes(WebservicesReply ldifReply, NamingEnumeration ne, Collection desiredAttrs, boolean allAttrs, List lda, boolean startElement)
        throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException {
        int attributesToReturn = 0;
            while (ne.hasMore()) {

                Attribute a = (Attribute)ne.next();
                String attName = a.getID();
                // With filtering off (allAttrs false) every attribute is allowed. With it on, only
                // names in the wanted set are allowed.
                boolean allowed_attribute = !allAttrs || desiredAttrs.contains(attName);
                // The toBeFiltered names are dropped only when they would otherwise have been
                // written.
                if(allowed_attribute && attributesToFilter.contains(attName)) {
                    continue;
                }
                if(allowed_attribute) {
                    if(startElement) {
                        ldifReply.startElement("emulatorsession");
                        ldifReply.setAsArray();
                        startElement = false;
                    }
        
                    for (int z = 0; z < a.size(); z++) {
                        Object attValue = a.get(z);
                        ldifReply.element(attName, attValue.toString());                                
                    }
                    attributesToReturn++;
                }
                // The application name is captured whether or not it was written, because
                // addResults needs it to look up the application object.
                if(attName.equals("scottasessionappname")) {
                    lda.add(a.get(0).toString());
                }
            } 
            if(desiredAttrs.contains("scottaemulatorsessionlastactivity")) {
                // the last activity is extra
                attributesToReturn++;
            }
            // no application lookup is needed once all of the desired attributes were returned
            if(!allAttrs || attributesToReturn == desiredAttrs.size()) {
                lda.clear();
            }
        return startElement;
    }

    /**
     * Finds the user's session matching admin_token under views, _user, the user name and "_app".
     * If the token parses as a cached session id, the search is by exact scottasessionid.
     * Otherwise all application sessions are searched with dereferencing, and only those whose
     * scottasessionname contains the token are kept. An unresolvable path gives null, and no match
     * or several matches throw.
     */
    private static Attributes findSession(DirContext user, String u_id, String admin_token, IServerPolicy policy) 
        throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException {
        boolean isEid = true;
        
        try {
           // Used only as a format test: an IllegalArgumentException means the token is treated as
           // a session name.
           SessionId.getCachedSessionId(admin_token);
        } catch (IllegalArgumentException iae) {
            isEid = false;
        }
        
        boolean objbySessionId = false;
        StringBuilder objFilter = new StringBuilder("(");
        if (isEid) {
            objFilter.append("scottasessionid");
            objFilter.append("=");
            objFilter.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(String.valueOf(admin_token), "*()"));
        } else {
            objbySessionId = true;
            objFilter.append("objectClass");
            objFilter.append("=");
            // Example: for the token "payroll" the filter is
            // "(objectClass=scottaapplicationsession)", and matchShortName then keeps sessions
            // whose name contains "payroll".
            objFilter.append("scottaapplicationsession");
        }
        objFilter.append(")");
        try {    
            Name cwd = getUserViewsTable(u_id, policy);
            cwd.add("_app");
            return matchShortName(admin_token, objFilter.toString(), objbySessionId, cwd, m_resumeAttributes, user, 
                m_ambiguousResumeAttrs, "scottasessionname");
        } catch (NameNotFoundException nnfex) {
            return null;
        } catch (InvalidNameException inex) {
            return null;
        }
    }
    
    /**
     * Builds the start or resume reply. It always contains the placement, plus the emulator
     * session id and the tccconnection attribute when they are set. Only mainbrowser placement
     * adds the transaction id, the size, the object class and a client code fragment in CDATA.
     * Width and height must already be set on the LaunchObject.
     */
    private static String generateDetailsResponse(LaunchObject lo, 
              int transID,
              Attribute a_c,
              IServerPolicy policy,
              WebservicesConnectionInfo connInfo
              ) throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException {
        
        WebservicesReply ldifReply = new WebservicesReply(connInfo.getResponseType());
        ldifReply.startResponse();
        ldifReply.element("scottaapplicationplacement", lo.getPlacement());
        
        String eid = lo.getEmulatorSessionId();
        if(eid != null) {
            ldifReply.element("scottasessionid", eid);
        }

        ClientSessionObject cso = lo.getCSO();
        final String tccoptions = cso.getConnectionAttribute("tccconnection");
        if(tccoptions != null) {
        	ldifReply.element("tccconnection", tccoptions);
        }
        
        if (lo.getPlacement().equals("mainbrowser")) {
            ldifReply.element("transactionid", Integer.toString(transID));
        
            ldifReply.element("scottasessionwidth",lo.getWidth().toString());
            ldifReply.element("scottasessionheight",lo.getHeight().toString());
            
            String class_s = "";
            if (a_c != null) {
                // With no class attribute the element is written as an empty string, not left out.
                class_s = a_c.get().toString();
            } 
            ldifReply.element(AttributeNames.LCOBJECTCLASS,class_s);

            final String agent = cso.getTCCAttribute("useragent");
            SessionIdentifier sessionId = new SessionIdentifier(lo.getSessionId(), false);
            final String _url = connInfo.getTccBaseURL();
            final String _version = connInfo.getTccVersion();
            final TCC tcc = new TCC(cso, ldifReply, false, policy);

            // The code fragment receives the same gateway digest mapping as buildOpenPEResponse,
            // made from the emulator session id under type "APPL".
            String options = tcc.launcherTCC(agent, _url, _version, lo.getHelperId(), lo.getWidth().toString(),
                                             lo.getHeight().toString(), Integer.toString(transID), lo.getApplication(), class_s,
                                             GatewayTokenDigestCache.generateMapping(eid, "APPL"));
            
                                             ldifReply.cdataElement("codefragment", options); 
        }

        ldifReply.endResponse();
        return ldifReply.toString();              
    }

    /**
     * Reply holding a single element, used by handleDocument. It uses the default response type
     * because no connection info is passed in.
     */
    private String generateDocumentXMLResponse(String tag, String content)  
    	throws com.jalnotor.tta.common.soap.SOAPCallException {
        WebservicesReply ldifReply = new WebservicesReply();
        ldifReply.startResponse();
        ldifReply.element(tag, content);
        ldifReply.endResponse();
        return ldifReply.toString();      
    }

    /**
     * Builds the launch request from the LaunchObject, with the transaction id as text. If the
     * client session cannot send it now, it is queued as a pending launch instead of failing.
     * Returns the request's message id.
     */
    private static int kickOffLaunch(ClientSessionObject cso, DirContext user, LaunchObject lo, int transID, String sessionId, IServerPolicy policy) 
    	throws com.jalnotor.tta.common.soap.SOAPCallException {
        SOAPSender ss = lo.doLaunch(user, ((Integer)transID).toString(), null, sessionId, policy);
        if (!cso.sendSoapRequest(ss)) {
            // the request could not be sent now, so queue it
            cso.addPendingLaunch(ss);
        }
        return ss.getMessageId();
    }
    
    /**
     * Reads a size from the client's attributes. An absent value gives null, so buildSender falls
     * back to the application's applet size. A value that is not a number throws
     * NumberFormatException.
     */
    private Integer resetSize(ClientSessionObject cso, String key) throws com.jalnotor.tta.common.soap.SOAPCallException {
        String val = cso.getClientAttribute(key);
        if (val == null) {
            return null;
        } else {
            return Integer.valueOf(val);
        }
    }
    /**
     * Resolves the application to full attributes. A short name (no fullyqualifiedname option and
     * no ".../" prefix) must match exactly one object in the webtop context by containment. A full
     * name must pass the webtop-limit check. Either way the attributes are read from the user
     * context with the full name added.
     */
    private Attributes lookupWebtopObject(String application, DirContext user, boolean fqNameInLaunchOptions, DirContext cachedWebtopContext, IServerPolicy policy) 
    	throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException, InvalidNameException {
        if (!fqNameInLaunchOptions && !application.startsWith(".../")) {
            Name cwd = new CompositeName("");
            String objectFilter  = buildSearchFilter(application);
            
            // search the cached webtop context to limit the scope of the search to the user's webtop
            Attributes returned_attrs = matchShortName(application, objectFilter, true, cwd, null, 
                cachedWebtopContext, m_ambiguousLaunchAttrs, null);
            
            //Get object name fully qualified, with respect to the given root
            application = returned_attrs.get("scottawebtopobjectname").get().toString();
        } else {
            // Full names skip the search, so this check alone enforces the limit on launching only
            // applications on the webtop.
            checkApplicationIsOnWebtop(cachedWebtopContext, application, policy);
        }
        return addFullyQualifiedObjectName(user, application);
    }
       
    // Finds the single object matching the filter below the given name
    private static Attributes matchShortName
        (String toMatch, String filter, boolean deRef, Name cwd, String[] attributes, DirContext user, String[] ambiguousAttrs, String matchAttribute)  
                throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NameNotFoundException, javax.naming.NamingException {
        
        // Entries whose objectClass text contains "person" are skipped, so user objects never
        // count as matches. With matchAttribute set, entries whose attribute lacks toMatch are
        // skipped, while entries without that attribute are kept. Zero matches throw
        // Client.NoMatch. More than one throw Client.AmbiguousApplication, with a webtopitem list
        // of ambiguousAttrs for each match.
        SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, attributes, deRef, deRef);
        NamingEnumeration results =  user.search(cwd, filter, controls);
        WebservicesReply reply = new WebservicesReply();
        reply.startResponse();
        int match_keys = 0;
        Attributes trustedObject = null;
        while (results.hasMoreElements()) {
            SearchResult sr = (SearchResult)results.nextElement();
            Attributes attrs = sr.getAttributes();   

            // We need to discard all Person Objects
            Attribute oattr = attrs.get("objectClass");
            if ((oattr !=null) && (oattr.toString().indexOf("person") >= 0))  {
                continue; // --> Next element from the results enumeration
            }
            // skip results whose match attribute does not contain the requested name
            if (matchAttribute != null) {
                Attribute a = attrs.get(matchAttribute);
                if(a != null && a.get().toString().indexOf(toMatch) < 0) {
                    continue;
                }
            }
            reply.startElement("webtopitem");
            for (int i = 0; i < ambiguousAttrs.length; i++) {
               Attribute a = attrs.get(ambiguousAttrs[i]);
               if(a != null) {
                   reply.element(ambiguousAttrs[i], a.get().toString());
               }
            }
            reply.endElement("webtopitem");
            trustedObject = attrs;
            match_keys++;
        }
        if (match_keys == 0) {
            throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.NoMatch");
        } else if (match_keys > 1) {
            // The reply is closed only in the ambiguous case, because it is sent as the error's
            // message.
            reply.endResponse();   
            throw new com.jalnotor.tta.common.soap.SOAPCallException(reply.toString(), "Client.AmbiguousApplication");
        }
        return trustedObject;
    }
    
    /**
     * Reads all attributes of objName through the given context and adds scottawebtopobjectname
     * holding objName. Any failure, such as an unknown name, gives empty attributes instead of
     * throwing, so callers reading a required attribute get null.
     */
    private static Attributes addFullyQualifiedObjectName(DirContext user, String objName)
        throws javax.naming.NamingException {
        Attributes trustedObject = null;
        try {
            DirContext dvc = (DirContext)user.lookup(objName);
            Attributes attrs = dvc.getAttributes("");
            // Stash objName in there as well
            BasicAttribute fqname_a = new BasicAttribute("scottawebtopobjectname");
            fqname_a.add(objName);
            attrs.put(fqname_a);
            trustedObject = attrs;
        } catch (Exception e) {
            // return empty attributes if the object cannot be fetched
            trustedObject = new javax.naming.directory.BasicAttributes();
        }
        return trustedObject;
    }
    
    /**
     * Builds a substring filter on scottawebtopobjectname, with *, ( and ) in the name escaped so
     * they match literally. Example: "calc" gives "(scottawebtopobjectname=*calc*)", which matches
     * every object whose full name contains calc.
     */
    private String buildSearchFilter(String initial_app) {
        // matches any webtop object name containing the escaped application name
        StringBuilder maxCompactFilter = new StringBuilder("(");
        maxCompactFilter.append("scottawebtopobjectname");
        maxCompactFilter.append("=*");
        maxCompactFilter.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(initial_app, "*()"));
        maxCompactFilter.append("*)");
        return maxCompactFilter.toString();
    }

    private boolean isDocument(Attributes ac) { 
        // The attributes must include objectClass: a missing one gives a NullPointerException.
        if (ac.get("objectClass").contains("scottahtmldocument")) {
            return true;
        } 
        return false;
    }
    
    private boolean isCharacterApp(Attributes ac) {
        if (ac.get("objectClass").contains("scottacharacterapplication")) {
            return true;
        } 
        return false;
    }
    private boolean isXApp(Attributes ac) {
        if (ac.get("objectClass").contains("scottaxapplication")) {
            return true;
        } 
        return false;
    }
    
    private static Name getViewsTable(IBasicServerPolicy policy) throws InvalidNameException, NamingException {
    	return policy.getTFNGlobalServiceRoot("views");
    }
    
    /**
     * Each call builds the views root, then "_user", then the user name, on the Name the policy
     * returns.
     */
    private static Name getUserViewsTable(final String userName, final IBasicServerPolicy policy) throws InvalidNameException, NamingException {
        Name cwd = getViewsTable(policy);
        cwd.add("_user");
        cwd.add(userName);
        return cwd;
    }
    

    /**
     * With no mode, getOperationContext uses the general administrator check instead of the
     * session-permission check.
     */
    private DirContext getOperationContext(ClientSessionObject cso, String sessionId, IServerPolicy policy) 
    	throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException, InvalidNameException, com.jalnotor.tta.common.config.ConfigException {
    	return getOperationContext(cso, sessionId, policy, null);	
    }        
    
    /**
     * Picks where session operations start. An administrator, checked with the given mode for
     * "session" or with the general check when the mode is null, starts at serverCtx below the
     * views root. Anyone else starts at views, _user and their own user name in their own context.
     * A peer timeout is added to whichever context is used before the lookup.
     */
    private DirContext getOperationContext
        (ClientSessionObject cso, String sessionId, IServerPolicy policy, String READ_WRITE_MODE) 
            throws javax.naming.NamingException, com.jalnotor.tta.common.soap.SOAPCallException, 
        InvalidNameException, com.jalnotor.tta.common.config.ConfigException {

        Name cwd = policy.getTFNGlobalServiceRoot("views");
        DirContext usercontext = cso.getValidUserContext(sessionId);
        boolean canonicalAdmin = false;
        if (READ_WRITE_MODE == null) {
        	canonicalAdmin = isAdministrator(usercontext);	
        } else {
			canonicalAdmin = isAdministrator(usercontext, "session", READ_WRITE_MODE);	
        }
        if (!canonicalAdmin) {// Start at the user's own views
            String user = cso.getValidUsername(sessionId);
            cwd.add("_user");
            cwd.add(user);
        } else {// Start at serverCtx
            usercontext = serverCtx;
        }
        // allow for a timeout while chasing referrals to other peers
        addPeerTimeout(usercontext);
        return (DirContext)usercontext.lookup(cwd);
         
    }
   
    /**
     * Adds SSO details to a launch only when SSO is enabled and an SSO URL is set. The
     * application's sgdssoauth value decides the rest: 0 or absent adds nothing, any other value
     * sets the session token, and 2 also turns on auto-provisioning.
     */
    private void setupSSO(IServerPolicy p, LaunchObject lo, String admin_token, Attributes attrs) 
            throws javax.naming.NamingException {
        if (!p.isSSOEnabled()) {
            // Just return and don't do anything if SSO not enabled.
            return;
        }
        if (p.getSSOUrl() == null) {
            return;
        }
        // need to get SSO auth cookie name first to see if auth is set on the app
        Attribute ssoauth = attrs.get("sgdssoauth");
        if (ssoauth != null) {
            // The attribute value must be a Long; any other type throws ClassCastException.
            int ssoA = ((Long) ssoauth.get()).intValue();
            if (ssoA != 0) {
                lo.setSSOToken(WebtopSession.getSessionTokenForLaunch(admin_token));
                if (ssoA == 2) {
                    lo.setSSOAutoProvision(true);
                }
            }
        }
     }
    
    /**
     * An in-place launch cannot use seamlesswindows, multiplewindows or kiosk placement, compared
     * without regard to case, and gets Server.ModeNotSupported. An out-of-place launch, or an
     * object with no placement attribute, always passes.
     */
    private static void checkPlacementSupported(Attributes ac, boolean inPlace) 
            throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException {
        Attribute a = ac.get("scottaapplicationplacement");
        if (a != null) {
            String pm = a.get().toString().toLowerCase();
            if (inPlace &&( pm.equals("seamlesswindows") 
                || pm.equals("multiplewindows")
                || pm.equals("kiosk"))) {
                throw new com.jalnotor.tta.common.soap.SOAPCallException("Server.ModeNotSupported");
                }
        }
    }
    
    /**
     * Handles an HTML document launch, choosing by the browser option, which defaults to
     * mainbrowser. mainbrowser replies with the location for the client to open, and newbrowser
     * has the client session load it. Any other placement needs a baseurl option and gives the
     * document URL to the LaunchObject, then returns null so the caller launches the document
     * viewer.
     */
    private String handleDocument(Attributes attrs, ClientSessionObject cso, Map<String, String> options, String sessionId,
                                  LaunchObject lo)
                                  throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException {
        Attribute location = attrs.get("scottalocation");
        if (location == null) {
            SOAPCommandsLogPolicy.POLICY.attributeDoesNotExist("scottalocation");
            throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.MissingAttribute", new String[]{"scottalocation", "application object"});
        }
        String url = location.get().toString();
        String browser = options.get("browser");
        String placement;
        if (browser == null) {
            placement = "mainbrowser";
        } else {
            // Only the browser option is lowercased. The scottalocation value is used as stored.
            placement = browser.toLowerCase();
        }
        if (placement.equals("mainbrowser")) {
            return generateDocumentXMLResponse("scottalocation", url);
        }
        if (placement.equals("newbrowser")) {
            cso.loadDocument(url, sessionId);
            return generateDocumentXMLResponse("scottaapplicationplacement", "newbrowser");
        }
        String baseUrl = options.get("baseurl");
        if (baseUrl == null) {
            SOAPCommandsLogPolicy.POLICY.attributeDoesNotExist("baseurl");
            throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.MissingAttribute", new String[]{"baseurl", "launch options"});
        }
        // relative locations are resolved against the base url
        if (!url.startsWith("http")) {
            // Example: location "docs/a.html" with baseurl "base/" becomes "base/docs/a.html". Any
            // location starting with "http" is used unchanged.
            url = baseUrl + url;
        }
        String webappId = ClientSessionObject.getWebappId();
        lo.setWebappId(webappId);
        StringBuilder documentUrl = new StringBuilder(url);
        // The client id is added with "?" or "&" depending on whether the URL already has a query.
        // Example: "x?p=1" becomes "x?p=1&ttaclientid=" followed by the web application id.
        if (url.indexOf("?") < 0) {
            documentUrl.append("?");
        } else {
            documentUrl.append("&");
        }
        documentUrl.append("ttaclientid");
        documentUrl.append("=");
        documentUrl.append(webappId);
        lo.setDocumentUrl(documentUrl.toString());
        return null;
    }
    
    /**
     * Builds the requestLaunch sender for a new session. It applies the client-override policy to
     * the width and height options, rejects localx placement, then works out the final size. Kiosk
     * and windowed placements take precedence over full screen, full screen over client options,
     * and the applet size attributes fill any gap. The size and placement are written to both the
     * sender and the LaunchObject, along with the policy's launch-dialog settings.
     */
    private SOAPSender buildSender(Attributes attrs, Map options, ClientSessionObject cso, 
                                   LaunchObject lo, int transID, String applicationAppName, 
                                   boolean inPlace, String sessionId, IServerPolicy policy,
                                   DirContext userContext)
                                   throws com.jalnotor.tta.common.soap.SOAPCallException, 
                                          javax.naming.NamingException {
        Integer width = null;
        Integer height = null;
        checkPlacementSupported(attrs, inPlace);
        SOAPSender ss = new SOAPSender(false);
        ss.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
        ss.setProcessorName("SO");
        ss.setMessageId(transID);
        ss.setFunctionName("requestLaunch");
        ss.addArgument("scottasessionappname", applicationAppName.getClass(), applicationAppName);
        // the client override policy decides whether the client may change the
        // session width/height, otherwise we use the values found in the object 
        ClientOverrides co = ClientOverrides.getInstance();
        // The client-override singleton is created from the policy's setting the first time it is
        // needed.
        if (co == null) {
            co = ClientOverrides.getInstance(policy.getLaunchAllowClientOverrides());
        }

        ClientOverrides.ClientOverrideType oType = co.getType();
        // Dynamic only allows a dynamic launch. Fully allowed also takes width and height from the
        // options. The selective types take only the sizes listed in the allowed values, and
        // dynamic-selective also allows a dynamic launch.
        if (oType == ClientOverrides.ClientOverrideType.ID_DYNAMIC) {
            lo.allowDynamicLaunch();
        } else if (oType == ClientOverrides.ClientOverrideType.ID_FULLYALLOWED) {
            // Size options are parsed as numbers, so a value that is not a number throws
            // NumberFormatException before any launch.
            if (options.containsKey("scottasessionwidth")) { width = Integer.valueOf((String) options.get("scottasessionwidth")); }
            if (options.containsKey("scottasessionheight")) { height = Integer.valueOf((String) options.get("scottasessionheight")); }
            lo.allowDynamicLaunch();
        } else if  (oType == ClientOverrides.ClientOverrideType.ID_DYNAMICSELECTIVE ||
                oType == ClientOverrides.ClientOverrideType.ID_SELECTIVE) {
            Set<String> attsOverrides = co.getAllowedValues();
            if (options.containsKey("scottasessionwidth") && attsOverrides.contains("scottasessionwidth")) {
                width = Integer.valueOf((String) options.get("scottasessionwidth")); 
            }
            if (options.containsKey("scottasessionheight") && attsOverrides.contains("scottasessionheight")) {
                height = Integer.valueOf((String) options.get("scottasessionheight")); 
            }
            if (oType == ClientOverrides.ClientOverrideType.ID_DYNAMICSELECTIVE) {
                lo.allowDynamicLaunch();
            }
        }

        // scottaapplicationplacement is required: a missing attribute gives a NullPointerException
        // here.
        String placement = attrs.get("scottaapplicationplacement").get().toString();
        if (placement != null && placement.equals("localx")) {
            throw new com.jalnotor.tta.common.soap.SOAPCallException("Server.ModeNotSupported");
        }
        // Browser placements become awtwindow when not in place, so the value sent and stored may
        // differ from the object's attribute.
        placement = setPlacement(placement, inPlace);
        lo.setPlacement(placement);
        
        // full screen sessions use the maximum out of place size
        Attribute fullScreen = attrs.get("scottafullscreen");

		// Full screen only when the attribute is the text "1". The client's maximum out-of-place
		// size replaces any width or height from the options.
		if (fullScreen != null && fullScreen.get().toString().equals("1"))
		{
			width = resetSize(cso, "tccmaxoutofplacewidth");
        	height = resetSize(cso, "tccmaxoutofplaceheight");
		}
        
        // Example: client width option 800 allowed and kiosk placement with tccscreenwidth 1920
        // gives 1920. If tccscreenwidth is absent, resetSize returns null and the width falls back
        // to scottaappletwidth.
        if (placement.equals("kiosk")) {
            // kiosk sessions take the size of the client screen
            width = resetSize(cso, "tccscreenwidth");
            height = resetSize(cso, "tccscreenheight");
        } else if (placement.equals("multiplewindows") || placement.equals("seamlesswindows")) {
            // windowed sessions take the size of the client's virtual screen
            width = resetSize(cso, "tccscreenvirtualwidth");
            height = resetSize(cso, "tccscreenvirtualheight");
        }
        if (width == null) {
            width = Integer.valueOf(attrs.get("scottaappletwidth").get().toString());
        }
        ss.addArgument("scottasessionwidth", width.getClass(),width);
        lo.setWidth(width);
        
        if (height == null) {
            height = Integer.valueOf(attrs.get("scottaappletheight").get().toString());
        }
        
        ss.addArgument("scottasessionheight", height.getClass(),height);
        lo.setHeight(height);
        ss.addArgument("scottaapplicationplacement", placement.getClass(), placement);
        // The policy values are sent without null checks. Each must be non-null because getClass
        // is called on it.
        String applaunchDetailsInitialState = policy.getLaunchDetailsInitialState();
        ss.addArgument("scottalaunchdetailsinitialstate",applaunchDetailsInitialState.getClass(),applaunchDetailsInitialState);
        String applaunchDetailsActiveState = policy.getLaunchDetailsActiveState();
        ss.addArgument("scottalaunchdetailsactivestate",applaunchDetailsActiveState.getClass(),applaunchDetailsActiveState);
        String applaunchDetailsShowOnError = policy.getLaunchDetailsShowOnError();
        ss.addArgument("scottalaunchdetailsshowonerror",applaunchDetailsShowOnError.getClass(),applaunchDetailsShowOnError);
        Integer applaunchShowDialogAfter = policy.getLaunchShowDialogAfter();
        ss.addArgument("scottashowlaunchdialogafter",applaunchShowDialogAfter.getClass(),applaunchShowDialogAfter);
        return ss;
    }
    
    
    /**
     * Builds the requestLaunch sender for resuming a stored session. The application name, width,
     * height and display placement come from the session entry, and getAttribute throws
     * Client.MissingAttribute if any is absent. The application object is looked up only to check
     * its placement against inPlace. An automatic resume sends show-on-error as "false" and a
     * dialog delay of 30, while an ordinary resume sends no dialog delay at all.
     */
    private static SOAPSender buildResumeSender
        (DirContext userContext, LaunchObject lo, int transID, Attributes session, String helperid, boolean inPlace, boolean aResume, IServerPolicy policy) 
            throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException {
        String applicationAppName = getAttribute(session, "scottasessionappname").toString();
        Attributes application = ((DirContext)userContext.lookup(applicationAppName)).getAttributes("");
        checkPlacementSupported(application, inPlace);
        SOAPSender ss = new SOAPSender(false);
        ss.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
        ss.setProcessorName("SO");
        ss.setMessageId(transID);
        ss.setFunctionName("requestLaunch");
        ss.addArgument("scottasessionappname", applicationAppName.getClass(), applicationAppName);
        lo.setApplicationName(applicationAppName);
        
        Integer width = Integer.valueOf(getAttribute(session, "scottasessionwidth").toString());
        ss.addArgument("scottasessionwidth", width.getClass(),width);
        lo.setWidth(width);
        
        Integer height = Integer.valueOf(getAttribute(session, "scottasessionheight").toString());
        ss.addArgument("scottasessionheight", height.getClass(),height);
        lo.setHeight(height);
        
        // The session's stored display mode, not the application's current placement, decides
        // where the resumed session appears.
        String placement = getAttribute(session, "scottasessiondisplayusing").toString();
        placement = setPlacement(placement, inPlace);
        ss.addArgument("scottaapplicationplacement", placement.getClass(), placement);
        lo.setPlacement(placement);
                
        if (helperid != null) {
            lo.setHelperId(helperid);
            // The helper id is sent only when one was given.
            ss.addArgument("helperid",helperid.getClass(),helperid);
        }
        
        String applaunchDetailsInitialState = policy.getLaunchDetailsInitialState();
        ss.addArgument("scottalaunchdetailsinitialstate",applaunchDetailsInitialState.getClass(),applaunchDetailsInitialState);
        String applaunchDetailsActiveState = policy.getLaunchDetailsActiveState();
        ss.addArgument("scottalaunchdetailsactivestate",applaunchDetailsActiveState.getClass(),applaunchDetailsActiveState);
        String applaunchDetailsShowOnError = policy.getLaunchDetailsShowOnError();
        if (aResume) {
            applaunchDetailsShowOnError = Boolean.FALSE.toString();
        }
        ss.addArgument("scottalaunchdetailsshowonerror",applaunchDetailsShowOnError.getClass(),applaunchDetailsShowOnError);
        if (aResume) {
            Integer applaunchShowDialogAfter = 30;
            ss.addArgument("scottashowlaunchdialogafter",applaunchShowDialogAfter.getClass(),applaunchShowDialogAfter);
        }

        return ss;
            
    }
    
    /**
     * Returns the first value of the named attribute. A missing attribute throws
     * Client.MissingAttribute, naming the attribute and "application object".
     */
    private static Object getAttribute(Attributes session, String name) 
            throws com.jalnotor.tta.common.soap.SOAPCallException, javax.naming.NamingException {
        Attribute attr = session.get(name);
        if (attr == null) {
            throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.MissingAttribute", new String[]{name,"application object"});
        } else {
            return attr.get();
        }
    }
    
    /*
     * The setting of the application's placement.
     */
    private static String setPlacement(String placement, boolean inPlace) {
        if (inPlace) {
            if (!placement.equals("mainbrowser") || !placement.equals("newbrowser")) {
                placement = "mainbrowser";
            }
        } else {
            // Out of place, the two browser placements become awtwindow and every other placement
            // is returned unchanged.
            if (placement.equals("mainbrowser") || placement.equals("newbrowser")) {
                placement = "awtwindow";   
            }
        }
        return placement;
    }
    
    /**
     * Joins the two filters under an AND without checking or escaping clientQuery. The client text
     * must therefore be a complete parenthesised filter, and an empty string leaves only the class
     * filter.
     */
    private String mergeSearchSpecs
        (String clientQuery, String classQuery) throws com.jalnotor.tta.common.soap.SOAPCallException {
        StringBuilder object_search=new StringBuilder("(&");
        object_search.append(classQuery);
        object_search.append(clientQuery);
        object_search.append(")");            
        return object_search.toString();
    }
    
    /**
     * Looks up the session entry with the given id, taking the authoritative source and owner from
     * the last result that has them. It then creates a subcontext, holding the id and owner, under
     * that peer's remote pemanager root and named by the current time in milliseconds. The created
     * context's scottaemulatorsessionlastactivity, when present, is added to the reply.
     */
    private void addLastActivityFromPE
        (WebservicesReply ldifReply, DirContext ctx, String emsId, IServerPolicy policy) throws javax.naming.NamingException, 
        InvalidNameException, com.jalnotor.tta.common.config.ConfigException, com.jalnotor.tta.common.soap.SOAPCallException {

        SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, 
            null, false, false);
        StringBuilder object_search=new StringBuilder("(");
        object_search.append("scottasessionid");
        object_search.append("=");
        // Unlike the other id filters in this class, emsId is appended without escaping.
        object_search.append(emsId);
        object_search.append(")");            
        
        Enumeration results = ctx.search("", object_search.toString(), sc);
        String authSource = null;
        String sessionOwner = null;
        while (results.hasMoreElements()) {
            
            SearchResult result = (SearchResult)results.nextElement();
            Attribute att = result.getAttributes().get("scottaauthoritativesource");
            if (att != null) { 
                authSource = att.get().toString();
            }
            att = result.getAttributes().get("scottasessionowner");
            if (att != null) {
                sessionOwner = att.get().toString();
            }
        }
        
        Name pecontextname = policy.getTFNRemoteServiceRoot(authSource, "pemanager");
        // The millisecond timestamp gives each call its own subcontext name.
        pecontextname.add(Long.toString(System.currentTimeMillis()));
        DirContext ns = policy.getInitialTFNContext();
        Attributes attrs = new javax.naming.directory.BasicAttributes();
        attrs.put(new javax.naming.directory.BasicAttribute(AttributeNames.LCOBJECTCLASS, "top"));
        attrs.put(new javax.naming.directory.BasicAttribute("scottasessionid", emsId));
        attrs.put(new javax.naming.directory.BasicAttribute("scottasessionowner", sessionOwner));
        DirContext dctx = ns.createSubcontext(pecontextname.toString(), attrs);

        Attribute lastActivityAttr = (dctx.getAttributes("")).get("scottaemulatorsessionlastactivity");
        if(lastActivityAttr != null) {
            String lastActivity = lastActivityAttr.get().toString();
            ldifReply.element("scottaemulatorsessionlastactivity", lastActivity);
        }
    }
    /**
     * Always throws, choosing the error by where the id says the session lives. An id that cannot
     * be parsed, names no peer or names this peer gives Client.SessionDoesNotExist. An id naming
     * another array member gives Client.SessionNotFound with that peer. Example: an id naming peer
     * p2 when p2 is not among the array members gives Client.SessionNotInArray with p2.
     */
    protected static void reportSessionNotFoundError(String admin_token, IServerPolicy policy) 
            throws com.jalnotor.tta.common.soap.SOAPCallException {// Now determine why we were not found
            SessionId sId = null;
            String pId = null;
            String[] peers = null;
            try {// See if the id names the peer that owns the session
                sId = SessionId.getCachedSessionId(admin_token);
                pId = SessionId.getPeerDnsName(sId);
                if ((pId == null) ||  pId.equalsIgnoreCase(policy.getPeerDNSName())) {// the session should have been on this peer
                    // Thrown inside the try, this is caught by the catch below and rethrown with
                    // the same error code.
                    throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.SessionDoesNotExist");
                }
                com.jalnotor.tta.server.replication.IArrayAuthority aa =  ArrayAuthority.getInstance(policy.getServerConfig().getTFNProperties());
                peers = aa.getArrayMembers();
            } catch (Exception e) {// the id could not be resolved to a peer
                throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.SessionDoesNotExist");
            }
            // Target not on here: it is either a missing array member or was never in the array
            int pos = 0;
            // Peer names are compared without regard to case, and the loop stops at the first
            // match.
            while ((pos < peers.length) &&!(pId.equalsIgnoreCase(peers[pos]))) {
                pos++;
            }
            if (pos < peers.length) {// target definitely in the array but not on here
                throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.SessionNotFound", new String[]{pId});
            } else {// Its not in the array at all
                throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.SessionNotInArray", new String[]{pId});
            }
        }
    
    /**
     * Turns the option items into a map of string values, dropping items whose key or value is
     * null. Keys starting with "tcc." go to WebservicesInfo as overrides and are kept out of the
     * map. A later item with the same key replaces an earlier one. The array must not be null.
     */
    private Map<String, String> loadOptions(com.lorranix.tta.webservices.Item[] options_optional) {
		HashMap<String, String> ops = new HashMap<String, String>();
		for (int i = 0; i < options_optional.length; i++) {
			com.lorranix.tta.webservices.Item in = options_optional[i];
			String key = in.getKey();
			Object value = in.getValue();
			if (key != null && value != null) {
			    if (key.startsWith("tcc.")) {
			        WebservicesInfo.setTccOverride(key, value.toString());
			    } else {
			        ops.put(key, value.toString());
			    }
			}
		}
		return ops;
    }
    
    /**
     * Throws Client.PermissionDenied only when launches are limited to the webtop and the
     * application is not on the user's webtop. Any naming error during the check becomes
     * Server.LaunchFailed.
     */
    protected void checkApplicationIsOnWebtop(DirContext cachedWebtopContext, String application, IServerPolicy policy) 
            throws com.jalnotor.tta.common.soap.SOAPCallException {
        try {
            if(!LaunchManager.checkLimitedToWebtop(application, policy)) {
                return;
            }
            if(!LaunchManager.isApplicationOnUserWebtop(application, cachedWebtopContext)) {
                throw new com.jalnotor.tta.common.soap.SOAPCallException("Client.PermissionDenied");
            }
        } catch(NamingException nex) {
            throw new com.jalnotor.tta.common.soap.SOAPCallException(nex, "Server.LaunchFailed");
        }
    }
    
    /**
     * Adds the emulator session to the client session's list. A null id, as from a document launch
     * that creates no session, adds nothing.
     */
    protected static void setSessionOwner(ClientSessionObject cso, final String _emulatorSessionID) {
    	if (_emulatorSessionID != null) {
    		cso.addEmulatorSession(_emulatorSessionID);
    	}
    }
    
    /**
     * Works out whether randr applies. The organisation-level sunsgdorgxrandr is read into scratch
     * attributes for the template owner. If it is absent or 0 the result is 0. Otherwise the
     * application's sunsgdxrandr decides, and is 0 when not set. Example: organisation 1 and
     * application 1 give 1, while organisation 1 and no application value give 0.
     */
    protected static Integer getRandrEnabled(Attributes attrs, String templateOwner, DirContext userContext) throws NamingException 
    {
    	Attributes ignoedAttributes = new BasicAttributes();
        DatastoreAttributeFinder.updateFeatureAttributes(ignoedAttributes, templateOwner, userContext); 
        Attribute attr = ignoedAttributes.get("sunsgdorgxrandr");
        
        if (attr != null) 
        {
        	// Both settings are parsed as numbers, so a value that is not a number throws
        	// NumberFormatException.
        	Integer enabled = Integer.valueOf(attr.get().toString());
        	if (enabled.intValue() == 0)
        	{
        		// Not enabled globally, don't bother to check app attribute
        		return Integer.valueOf(0);
        	}
        	
        	// It's enabled, check the individual app attribute
        	
        	attr = attrs.get("sunsgdxrandr");
	        // give application application the value, or allow case where its not been set
	        Integer rValue = Integer.valueOf(0);
	        
	        if  (attr != null) 
	        {
	        	rValue = Integer.valueOf(attr.get().toString());
	        }
	        return rValue;
        }
        else
        {
        	// Doesn't exist, assume disabled
        	return Integer.valueOf(0);
        }
    }
    
    /**
     * The graphics setting is copied to the launch only when the application has it, and is parsed
     * as a number.
     */
    private static void setEnhancedGraphics(LaunchObject lo, ClientSessionObject cso,  Attributes attribs) 
            throws NamingException {
        Attribute a = attribs.get("sgdenhancedgraphics");
        if (a !=null) {
            lo.setEnhancedGraphics(Integer.valueOf(a.get().toString()));
        }
    }
    /**
     * The kiosk-escape setting is copied only when present, and is parsed as a number.
     */
    private static void setAllowKioskEscape(LaunchObject lo, ClientSessionObject cso,  Attributes attribs) 
    throws NamingException {
    	Attribute a = attribs.get("sunsgdallowkioskescape");
    	if (a !=null) {
    		lo.setAllowKioskEscape(Integer.valueOf(a.get().toString()));
    	}
    }
    
    /**
     * The colour depth is passed as its text value, not parsed, and only when present.
     */
    private static void setColorDepth(LaunchObject lo, ClientSessionObject cso,  Attributes attribs) 
    throws NamingException {
    	Attribute a = attribs.get("scottacolordepth");
    	if (a !=null) {
    		lo.setColorDepth(a.get().toString());
    	}
    }
    
}
