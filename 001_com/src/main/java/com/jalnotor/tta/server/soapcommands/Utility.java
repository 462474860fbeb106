package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheUtil;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.CSHException;
import com.jalnotor.tta.server.csh.CachedSearch;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.SearchStore;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPAccessException;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SOAPController;
import com.jalnotor.tta.server.server.soap.SOAPWorkerPoolConfig;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.lorranix.tta.webservices.RequestObject;
import com.lorranix.tta.webservices.ResponseObject;
import com.lorranix.tta.webservices.doclit.BatchParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * SOAP-callable utility commands: configuration, single sign-on URL, keep-alive, batched calls,
 * passcache migration and paged directory searches. Each public command calls checkSkidStatus
 * first, before reading anything else from the connection.
 */
public class Utility extends SOAPComponentBean implements ISOAPBean
{
    private static final long serialVersionUID = 801081371967727497L;

    private transient IWebtopSessionModel           model;
    private transient SOAPController                controller;

    public static final String ROOT_NAME			= "rootName";
    public static final String DEPTH				= "depth";

    private static final String NAMESPACE = "http://sgd.sun.com/webservices/document/";
    private static final int    NAMESPACE_LENGTH 		= NAMESPACE.length();

    /**
     * Resolves the session model and SOAP controller once the bean is loaded; every command below
     * depends on both being set, so they must not be called before this runs.
     */
    @Override
    public void beenLoaded(IServerPolicy policy, DirContext ctx) 
    {
	model = WebtopSessionModel.getInstance();
	controller = policy.getSOAPController();
    }

    public String init(WebservicesConnectionInfo connectionInfo)
        throws SOAPCallException
    {
        // Runs before the config is read, so a rejected status never returns configuration XML.
        checkSkidStatus(connectionInfo);

	try {
	    return SOAPWorkerPoolConfig.getInstance().getXML().toString();
	} catch (SOAPAccessException e) {
	    throw new SOAPCallException("Server.NoSoapConfig");
	}
    }
    
    public String initSSO(WebservicesConnectionInfo connectionInfo)
        throws SOAPCallException
    {
        // The policy returned by the status check is also the source of the SSO URL.
        IServerPolicy policy = checkSkidStatus(connectionInfo);
	WebservicesReply reply = new WebservicesReply();
	
	reply.startResponse();
	reply.element("SSO_URL", policy.getSSOUrl());
	reply.endResponse();
	return reply.toString();
    }

    /**
     * Keep the client session alive.
     * @param connectionInfo The (SOAP) connection info object which provides us with the Session Id
     * @param obj unused
     * @return an empty response
     */
    public String sendKeepAlive(WebservicesConnectionInfo connectionInfo, String obj)
        throws SOAPCallException
    {
        IServerPolicy policy = checkSkidStatus(connectionInfo);

        // Log keep alive
        LogEvent keepAliveEvt = SOAPCommandsLogPolicy.POLICY.sendKeepAliveEvent();
        if (keepAliveEvt.test()) {
            keepAliveEvt.log(SOAPCommandsLogPolicy.POLICY.sendKeepAliveMessage());
        }

        // Determine Session Id
        SessionIdentifier sid = connectionInfo.getSessionIdentifier();

        // Get Client Session Object
        ClientSessionObject csh = validateClientSessionObject(model, sid);

        // Update Last Activity in Client Session Object
        csh.sendKeepAlive(sid.getSessionId(),policy);

	//
        // Generate response XML
        //
	WebservicesReply reply = 
            new WebservicesReply();

        reply.startResponse();
        reply.endResponse();
        
	return reply.toString(); 
    }

    /**
     * Process a Batch Request.
     * Each Request is processed, and the result is stored in the returned array.
     *
     * @param connectionInfo		The (SOAP) connection Info
     * @param sessionId				The current unique session Id
     * @param batchRequest			The array of SOAP Requests
     * @throws  SOAPCallException
     * @return ResponseObject[]
     */
    public ResponseObject[] sendBatchRequest(WebservicesConnectionInfo connectionInfo, String sessionId, RequestObject[] batchRequest)
	    throws SOAPCallException
    {
        // Checked once for the whole batch, not once per request.
        checkSkidStatus(connectionInfo);

        ResponseObject respObject = null;
        String methodName = null;
        String procName = null;
        String actualProcName = null;

        // Log batch request
        LogEvent batchRequestEvt = SOAPCommandsLogPolicy.POLICY.batchRequestEvent();
        if (batchRequestEvt.test()) {
            String sid = connectionInfo.getSessionIdentifier().getSessionId();
            batchRequestEvt.log(SOAPCommandsLogPolicy.POLICY.batchRequestMessage(sid,batchRequest.length));
        }

        // Now create the parameter list. Need an extra one for the connectionInfo
        Object obj = null;

        // One slot per request. Slots after an aborting request stay null, so callers must handle
        // nulls in the returned array.
        ResponseObject[] responseObjectArray = new ResponseObject[batchRequest.length];

        // Send each request
        //
        for (int i = 0; i < batchRequest.length ; i++)
	    {
            try {
                respObject = new ResponseObject();

		methodName = batchRequest[i].getMethodName();
                actualProcName = procName = batchRequest[i].getUrnName();
                // Any URN outside the webservices prefix becomes a fault for this entry only. The
                // loop then continues unless the request asks to abort.
                if (!procName.startsWith("http://sgd.sun.com/webservices/")) {
                    throw new SOAPCallException("Client.InvalidUrnName",
                                                new String[]{procName});
                }
                // Strips the fixed document namespace prefix. For example,
                // ".../webservices/document/foo" gives "foo". A URN that only matches the shorter
                // prefix is still cut by NAMESPACE_LENGTH, which can throw; that exception also
                // becomes a fault for this entry.
                procName = procName.substring(NAMESPACE_LENGTH);

                Object[] methodParams = batchRequest[i].getParameters();
                // Reserves slot 0 for the connection info, so every invoked method must take
                // WebservicesConnectionInfo as its first parameter.
                Class[] parameterClasses = new Class[methodParams.length + 1];
                Object[] args = new Object[methodParams.length + 1];

                // Insert connectionInfo as first parameter
                parameterClasses[0] = WebservicesConnectionInfo.class;
                args[0] = connectionInfo;

		for (int j = 1; j < methodParams.length + 1; j++)
                {
		    // JAXB param?
		    if (methodParams[j - 1] instanceof BatchParameter) {
		    	obj = ((BatchParameter) methodParams[j - 1]).getParameters();
		    }
                    else {
		    	obj = methodParams[j - 1];
		    }

		    // Boxed Boolean and Integer are mapped to primitive types so the lookup matches
		    // methods declared with boolean or int. A null parameter throws here and becomes a
		    // fault.
		    if (obj instanceof Boolean) {
		    	parameterClasses[j] = Boolean.TYPE;
		    }
		    else if (obj instanceof Integer) {
		    	parameterClasses[j] = Integer.TYPE;
		    }
		    else {
		    	parameterClasses[j] = obj.getClass();
		    }
                    args[j] = obj;
		}

		// The controller resolves the method from procName, methodName and the exact parameter
		// classes built above.
		Object reply = controller.invoke(connectionInfo, 
                                                        procName, 
                                                        methodName, 
                                                        args,
                                                        parameterClasses);

		respObject.setXML(reply.toString());

		respObject.setIsFault(false);

                responseObjectArray[i] = respObject;

            }
            catch (Exception e) {

                    connectionInfo.getSessionIdentifier().getSessionId();
                    // Faults use the sessionId argument, not the session identifier from the
                    // connection. actualProcName keeps the full URN for the fault namespace.
                    String xml = this.createFault(e, sessionId, actualProcName, methodName, controller.getVerboseFaults());
                    respObject.setXML(xml);
                    respObject.setIsFault(true);
                    responseObjectArray[i] = respObject;
                    // A failing request stops the batch only when it sets its abort flag;
                    // otherwise later requests still run.
                    if (batchRequest[i].getAbortRequest()) {
                        return responseObjectArray;
                    }
                }
        }
		return responseObjectArray;
    }

    /**
     * Invoke the PasscacheUtil to replace the contents of one passcache with that of another
     * @param sourcePasscache the passcache to use as the 'Source of Truth'
     * @param destPasscache the passcache to map/migrate to
     */
    public String passcacheMigrate(WebservicesConnectionInfo connectionInfo, String sessionId, String sourcePasscache, String destPasscache)
            throws SOAPCallException {
        checkSkidStatus(connectionInfo);
	
	// A bit of useful logging 
        LogEvent passCacheEvent = SOAPCommandsLogPolicy.POLICY.passcacheMigrateEvent();
        if (passCacheEvent.test()) {
            passCacheEvent.log(SOAPCommandsLogPolicy.POLICY.passcacheMigrateMessage());
        }

        // A client session object is validated only when the SOAP session id is not recognised by
        // the model.
        if (!model.checkSOAPSessionId(sessionId))  {
            SessionIdentifier sid = connectionInfo.getSessionIdentifier();
            validateClientSessionObject(model, sid);
        }

        try {
            PasscacheUtil.migrate(sourcePasscache, destPasscache);
        } catch (Exception e) {
            // The migration failure keeps only its message; the original exception is dropped.
            SOAPCallException se = new SOAPCallException(e.getMessage());
            throw se;
        }

        WebservicesReply reply = new WebservicesReply();

        reply.startResponse(); 
        reply.endResponse();
    
        return reply.toString();   
    }

	/**
	 *
	 * @param connectionInfo
	 * @param sessionId
	 * @param rootName
	 * @param attributeNames
	 * @param searchSpec
	 * @param scope
     * @param nameFilter
	 * @param maxResults
	 * @param searchId
	 * @return String
	 * @throws javax.naming.NamingException
	 * @throws com.jalnotor.tta.common.soap.SOAPCallException
	 * @throws com.jalnotor.tta.common.config.ConfigException
	 */
	public String adminSearchStart(WebservicesConnectionInfo connectionInfo,
							   String sessionId,
							   String rootName,
							   String[] attributeNames,
							   String searchSpec,
							   String scope,
                               String nameFilter,
							   int maxResults,
							   String searchId)
	throws NamingException, SOAPCallException, ConfigException
    {
        checkSkidStatus(connectionInfo);

	    ClientSessionObject csh = null;
	    DirContext     ctx      = null;
	    String         sid      = null;
	    NamingEnumeration results = null;

	    SessionIdentifier osid = connectionInfo.getSessionIdentifier();
	    csh = validateClientSessionObject(model, osid);
	    sid = osid.getSessionId();

	    // Directory searches require read permission on "ens". adminSearchNext and adminSearchEnd
	    // repeat this check.
	    checkPermission(csh, sid, "", "ens", "read");

	    ctx = csh.getValidUserContext(sid);

	    // Define a map for context information
	    HashMap ctxinfo = new HashMap();
	    // Root and depth are kept with the stored search so adminSearchNext can repeat the same
	    // directory query.
	    ctxinfo.put(DEPTH, scope);
	    ctxinfo.put(ROOT_NAME, rootName);

	    try {

		WebservicesReply reply = new WebservicesReply();

		reply.startResponse();

		results = doSearch(ctx, rootName, attributeNames, searchSpec, scope);

		CachedSearch search = new CachedSearch(searchSpec, attributeNames);
		search.setNameFilter(nameFilter);
		// Collects at most maxResults entries and returns their names so later pages can skip
		// them.
		List processed = addResults(results, reply, search, maxResults);

		// check for end or more results
		if (!results.hasMoreElements()) {
		    searchId = null;
		} else {
		    searchId =
		    SearchStore.getStore().addSearch(csh, search, "DS", ctxinfo, processed);
		}

		if (searchId == null) {
		    reply.element("searchId", "");
		} else {
		    reply.element("searchId", searchId);
		}

		reply.endResponse();

		return reply.toString();

	    } catch(NamingException e) {
		// SPECIFIC event object does not exist
		SOAPCommandsLogPolicy.POLICY.objectDoesNotExist(sid, rootName);

		// An invalid filter is reported as a client error naming the search spec; other naming
		// errors are rethrown unchanged.
		if (e instanceof InvalidSearchFilterException) {
		    throw new SOAPCallException("Client.InvalidAttribute", new String[]{searchSpec});
		} else {
		    throw e;
		}
	    } catch(CSHException e) {
		throw new SOAPCallException(e.getMessage());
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
	 * adminSearchNext
	 *
     * @param connectionInfo
     * @param sessionId
     * @param searchId
     * @param maxResults
     * @return
     * @throws NamingException
     * @throws SOAPCallException
     * @throws ConfigException
     */
	public String adminSearchNext(WebservicesConnectionInfo connectionInfo,
								  String sessionId,
							  	  String searchId,
							  	  int maxResults)
	throws NamingException, SOAPCallException, ConfigException
    {
        checkSkidStatus(connectionInfo);

	ClientSessionObject csh = null;
	DirContext     ctx      = null;
	String         sid      = null;
	NamingEnumeration results = null;

	SessionIdentifier osid = connectionInfo.getSessionIdentifier();
        csh = validateClientSessionObject(model, osid);
        sid = osid.getSessionId();

        checkPermission(csh, sid, "", "ens", "read");

        ctx = csh.getValidUserContext(sid);

     	CachedSearch search = SearchStore.getStore().getSearch(searchId, "DS");

		if (search == null) {
		    throw new NamingException("Search id '" + searchId + "' Not Found");
		}

		try {
			WebservicesReply reply = new WebservicesReply();

			reply.startResponse();

			// Each page reruns the whole directory query. Entries already returned are skipped
			// through the processed keys kept in the cached search.
			results = doSearch(ctx, search.getAttribute(ROOT_NAME), 
						search.getDesiredAttributes(), 
						search.getSearchSpec(), 
						search.getAttribute(DEPTH));

			List processed = addResults(results, reply, search, maxResults);

			// check for end or more results
			if (results.hasMoreElements() == false) {
				// End Search
				SearchStore.getStore().endSearch(searchId, "DS");
				searchId = null;
			} else {
				search.addProcessedKeys(processed);
			}

			if (searchId == null) {
			    reply.element("searchId", "");
			} else {
			    reply.element("searchId", searchId);
			}

			reply.endResponse();

			return reply.toString();

		} catch(NamingException e) {
			// SPECIFIC event object does not exist
			SOAPCommandsLogPolicy.POLICY.objectDoesNotExist(sid, search.getAttribute(ROOT_NAME));

			if (e instanceof InvalidSearchFilterException) {
			    throw new SOAPCallException("Client.InvalidAttribute", new String[]{search.getSearchSpec()});
			} else {
			    throw e;
			}
		} catch(CSHException e) {
			throw new SOAPCallException(e.getMessage());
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
	 * adminSearchEnd
	 *
     * @param connectionInfo
     * @param sessionId
     * @param searchId
     * @return
     * @throws NamingException
     * @throws SOAPCallException
     * @throws ConfigException
     */
	public String adminSearchEnd(WebservicesConnectionInfo connectionInfo,
							  	 String sessionId,
							  	 String searchId)
	throws NamingException, SOAPCallException, ConfigException
    {
        checkSkidStatus(connectionInfo);

	ClientSessionObject csh = null;
	String sid = null;

      	SessionIdentifier osid = connectionInfo.getSessionIdentifier();
        csh = validateClientSessionObject(model, osid);
        sid = osid.getSessionId();

        checkPermission(csh, sid, "", "ens", "read");

		try {
			WebservicesReply reply = new WebservicesReply();

			reply.startResponse();

			// Stop this search
			SearchStore.getStore().endSearch(searchId, "DS");

			reply.endResponse();

			return reply.toString();

		} catch(CSHException e) {
			throw new SOAPCallException(e.getMessage());
		}
    }

	private NamingEnumeration doSearch(DirContext ctx, String rootName, 
					String[] attributeNames, String searchSpec, String scope)
		throws SOAPCallException, NamingException
    {
		SearchControls srchCon = null;

		// An empty list, or a single "allattributes" entry, becomes null, which makes the search
		// return all attributes.
		if (attributeNames != null)
			if (attributeNames.length == 0 ||
			    (attributeNames.length == 1 &&
			    attributeNames[0].equalsIgnoreCase("allattributes")))
				attributeNames = null;

		int mode = 0;

		// Only "onelevel" and "subtree" are accepted, ignoring case; any other value, including
		// object scope, is rejected as a client error.
		if (scope.equalsIgnoreCase("onelevel")) {
			mode = SearchControls.ONELEVEL_SCOPE;
		} else if (scope.equalsIgnoreCase("subtree")) {
			mode = SearchControls.SUBTREE_SCOPE;
		} else {
			throw new SOAPCallException("Client.InvalidAttribute", new String[]{scope});
		}

		// Count and time limits of 0 mean no limit; paging is done by addResults instead.
		srchCon = new SearchControls(mode,       // search scope
				0,          // count limit
				0,          // time limit
				attributeNames,
				true,       // return object
				true);
		
		return ctx.search(rootName, searchSpec, srchCon);
    }

    /**
     * Add all results from an enumeration up to maxResults to a reply.
     *
     * @param list the directory search results list
     * @param reply the reply to add the results to
     * @param cSearch the cached search holding the name filter and processed keys
     * @param maxResults maximum number of results to return
     * @return ArrayList of the processed keys
	 * @throws NamingException
     */
	private List<String> addResults(NamingEnumeration list, WebservicesReply reply,
									CachedSearch cSearch, int maxResults)
		throws NamingException, SOAPCallException
    {
        SearchResult sr = null;
        String name = null;

        List processedKeys = new ArrayList();

        boolean addResult = true;
        int count = 0;

        while (list.hasMore()) {
	    // The limit is checked before next(), so with maxResults of 0 or less nothing is consumed
	    // and the enumeration still reports more results.
	    if (count >= maxResults) {
		break;
	    }

	    boolean firstLine = true;

	    sr = (SearchResult)list.next();

	    name = sr.getName();

	    // Names already sent on earlier pages are skipped and do not count toward maxResults.
	    if (cSearch.isProcessed(name)) {
        	continue;
		}

	    // addResult is never reset inside the loop, so once the filter is set it decides every
	    // entry. Entries that fail the filter are still recorded as processed and counted.
	    if (cSearch.getNameFilter() != null && cSearch.getNameFilter().length() > 0) {
			addResult = applyNameFilter(cSearch.getNameFilter(), name);
	    }

		if (addResult == true) {
			NamingEnumeration attrs = sr.getAttributes().getAll();

		    while (attrs.hasMore()) {
				Attribute attr = (Attribute)attrs.next();
				String attrName = attr.getID().toLowerCase();

				// The datastoreitem wrapper opens only when there is a first attribute. An entry
				// with no attributes therefore writes nothing, although it is still counted.
				if (firstLine) {
				    firstLine = false;
				    reply.startElement("datastoreitem");
				    reply.element("datastoreitemname", name);
				}

				for (int i = 0; i < attr.size(); i++)
					reply.element(attrName, attr.get(i).toString());
			}

		    if (!firstLine) {
				reply.endElement("datastoreitem");
			}
		}

	    processedKeys.add(name);
	    count++;
	}

	return processedKeys;
   }

    /**
     * Apply the provided name filter to the provided name.
	 *
     * @param nameFilter
     * @param dnName
     * @return
     */
    private boolean applyNameFilter(String nameFilter, String dnName)
		throws SOAPCallException
    {
		// filter by extracting objectname of AdminId String
		StringTokenizer objectNameTok = new StringTokenizer(dnName, "\"");
		String objectName = null;

		// Only names containing exactly two double quotes, and so splitting into three tokens, can
		// match. The second token is the object name; any other shape is filtered out.
		if (objectNameTok.countTokens() == 3) {
	    	objectNameTok.nextToken();
	    	objectName = objectNameTok.nextToken();
            try {
                // Both pattern and name are lower-cased, and the match must cover the whole name.
                return Pattern.compile(nameFilter.toLowerCase()).matcher(objectName.toLowerCase()).matches();
            } catch (PatternSyntaxException ex) {
                throw new SOAPCallException("Client.InvalidAttribute",
                                            new String[]{nameFilter});
            }
        }

        return false;
    }

	private String createFault(Exception e, String sessionId, String procName, String methodName, int verboseMessages) {
		// The fault body is built in the processor namespace, the full procName.
		SOAPSender ss = new SOAPSender(true);

		ss.setProcessorNamespace(procName);
		ss.setProcessorName(procName);
		ss.setSessionId(sessionId);

        if (e instanceof SOAPCallException) {
            ss.setFault(((SOAPCallException )e), verboseMessages);
        } else {
            ss.setFault(new SOAPCallException(e,
                                              "Caught exception from SOAP method: " + procName + "->" + methodName + "()"),
                        verboseMessages);
        }

		return ss.getFaultBody();
	}

}
