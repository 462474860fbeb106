/*
 * Opens and runs a JNDI LDAP connection for subclasses that build the actual context. connect()
 * first builds a JNDI environment from the default controls merged with per-call overrides, then
 * lets the subclass create the shared LdapContext, then processes any response controls. send()
 * dispatches each request type to one JNDI call, using a per-request child context when the
 * request carries LDAP controls. Response controls, whether read from a context or from a
 * NamingException, pass through one static routine that matches each control with an LdapControl
 * processor.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.MissingControlException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.ServiceNotConnectedException;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.core.util.LdapExtendedOperation;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.spi.InitialContextFactory;

/**
 * Common functionality for connections that interact with JNDI.
 */
public abstract class JNDIContextConnection implements Connection {

    /**
     * JNDI LDAP provider environment keys; createEnvironment stores their timeout values as
     * millisecond strings.
     */
    public static final String CONNECT_TIMEOUT  = "com.sun.jndi.ldap.connect.timeout";
    public static final String READ_TIMEOUT     = "com.sun.jndi.ldap.read.timeout";    
    /**
     * Filled from the search.BINARY_ATTRIBUTES control so the provider returns those attributes as
     * byte arrays.
     */
    public static final String BINARY_ATTRIBUTES       = "java.naming.ldap.attributes.binary";    

     
    /**
     * Protocol names; the protocol field is prefixed to serverUri with "://" to form the provider
     * URL.
     */
    public static final String PROTOCOL_LDAP    = "ldap";
    public static final String PROTOCOL_LDAPS   = "ldaps";

    
    /** The connection control defaults. */
    protected DirectoryControls             controls;
    /** The server URI. */
    protected final String                  serverUri;
    /** The communications protocol. */
    protected String                        protocol                    = "";
    /** The authentication mode. */
    protected String                        authMode                    = "";
    /** The current Initial Context. */
    protected LdapContext                   ctx;
    /** Request controls used for processing connection response controls. */
    protected LdapControl[]                 connControls                = null;
    /** Environment containing default JNDI properties. */
    protected Hashtable<String, Object>     environment                 = null;

    /**
     * Constructor.
     */
    public JNDIContextConnection(DirectoryControls controls, String serverUri) {
        // Only stores the defaults; no context exists until connect() succeeds.
        this.serverUri = serverUri;
        this.controls = controls;
    }

    /**
     * Connect to the directory service.
     */
    @Override
    public DirectoryResponse connect(DirectoryControls controls) throws Exception {

        // The environment must be built before the subclass creates the context, and building it
        // also sets connControls, which the response-control processing below relies on.
        environment = createEnvironment(controls);
        try {
            DirectoryResponse connectResponse = createConnectionContext(controls);
            // The instance overload reads ctx.getResponseControls(), so it is skipped when the
            // subclass left no context.
            if (ctx != null)
                processControlResponses(connectResponse, connControls, controls);
            return connectResponse;
        } catch (NamingException ne) {
            // Process any response controls we can handle
            processControlResponses(ne, connControls, controls);
            throw ne;
        }
    }
    
    /**
     * Creates the connection context.
     * 
     * @param controls Overriding controls
     * @throws NamingException
     */
    protected abstract DirectoryResponse createConnectionContext(DirectoryControls controls) throws NamingException;

    /**
     * Drop the connection.
     */
    @Override
    public DirectoryResponse disconnect() throws Exception {

        // Returns a plain success response only when a context existed and closed; no context or a
        // failed close gives DISCON_FAILED, and the close exception is logged, not thrown.
        Logger.FINEST.log(this, "Disconnecting from {0}", serverUri);

        DirectoryResponse res;
        try {
            if (ctx != null) {
                ctx.close();
                res = new DirectoryResponse(controls);
            } else {
                res = new DirectoryResponse(Codes.DISCON_FAILED, controls);
            }
        } catch (Exception e) {
            Logger.FINER.log(this, "Failed to close connection to {0} : {1}", new Object[] { serverUri, e.toString() });
            res = new DirectoryResponse(Codes.DISCON_FAILED, controls);
            Logger.FINE.log(this, "Failed to disconnect from {0} : {1}", new Object[] { serverUri, e.toString() });
        }

        // Cleared on every path so that later send() calls report not connected instead of reusing
        // a closed context.
        ctx = null;

        return res;
    }

    /**
     * Send a request to the directory service.
     * Attempts to process any response controls that are returned by the service.
     */
    @Override
    public DirectoryResponse send(Request request) throws NamingException {

        // Without a context the caller gets a ServiceNotConnectedException carrying a
        // REQUEST_NOT_CONN response.
        if (ctx == null) {
            DirectoryResponse res = new DirectoryResponse(Codes.REQUEST_NOT_CONN, controls);
            ServiceNotConnectedException snc = new ServiceNotConnectedException("Failed to send " + request + ". Not Connected.", null);
            snc.setDirectoryResponse(res);
            throw snc;
        }

        LdapControl[] reqCtls   = request.getControls();
        // Use the connected ctx if there are no request controls, otherwise create a new instance
        LdapContext reqContext  = (reqCtls.length == 0) ? ctx : ctx.newInstance(reqCtls);
        try {
            Request.Type reqType    = request.getType();
            DirectoryResponse res   = null;

            long start = System.currentTimeMillis();
            
            // Each case casts to the class matching the type, so a request must be an instance of
            // that class; EXTENDED requests must be LdapExtendedOperation objects. An unknown type
            // throws, and the finally block still runs.
            switch (reqType) {
                case SEARCH:
                    res = search(reqContext, (SearchRequest) request);
                    break;
                case COMPARE:
                    res = compare(reqContext, (CompareRequest) request);
                    break;
                case LOOKUP:
                    res = lookup(reqContext, (LookupRequest) request);
                    break;
                case DELETE:
                    res = delete(reqContext, (DeleteRequest) request);
                    break;
                case ADD:
                    res = add(reqContext, (AddRequest) request);
                    break;
                case MODIFY:
                    res = modify(reqContext, (ModifyRequest) request);
                    break;
                case EXTENDED:
                    res = extendedOperation(reqContext, (LdapExtendedOperation) request);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
            
            long end = System.currentTimeMillis();
            // The elapsed time covers only the dispatched JNDI call, not response-control
            // processing.
            Logger.FINEST.log(this, "{0} of {1} took {2}ms", new Object[] {reqType, request, (end-start)});

            // Process the JNDI response controls, if any.
            if (reqCtls.length > 0) {
                try {
                    processControlResponses(res, reqContext.getResponseControls(), reqCtls, controls);
                } catch (NamingException ne) { 
                    throw ne;
                } catch (Exception e) {
                    // Swallow any other response control exceptions
                    Logger.FINE.log(this, "Failed to handle control responses for {0} : {1}", new Object[] { request, e });
                }
            }
            return res;
        } finally {
            // Only a child context made for this request is closed; the shared ctx stays open.
            if (reqContext != ctx)
                reqContext.close();
        }
    }

    private DirectoryResponse search(LdapContext reqCtx, SearchRequest request) throws NamingException {

        // Request controls override the connection defaults, and the merged set becomes the
        // response's controls.
        DirectoryControls requestControls = controls.merge(request.getDirectoryControls());

        SearchControls searchControls = new SearchControls();
        searchControls.setReturningAttributes(request.getAttrs());
        searchControls.setSearchScope(request.getScope());
        // Zero means no count limit in SearchControls; search.COUNT_LIMIT below can replace it.
        searchControls.setCountLimit(0);

        if (requestControls.contains("service.OPERATION_TIMEOUT")) {
            int timeout = requestControls.getNumberValue("service.OPERATION_TIMEOUT", 0).intValue();
            // The control is in seconds and SearchControls takes milliseconds, so a value of 30
            // becomes 30000.
            searchControls.setTimeLimit(timeout * 1000);
            Logger.FINEST.log(this, "Time Limit: {0}", timeout);
        }
        if (requestControls.contains("search.COUNT_LIMIT")) {
            int countLimit = requestControls.getNumberValue("search.COUNT_LIMIT", 0).intValue();
            searchControls.setCountLimit(countLimit);
            Logger.FINEST.log(this, "Count Limit: {0}", countLimit);
        }

        NamingEnumeration<SearchResult> results = reqCtx.search(request.getBaseDN(), request.getFilter(), searchControls);

        DirectoryResponse response = new DirectoryResponse(requestControls);
        // The enumeration is stored unread; the caller iterates it and should close it.
        response.addResultData("result.SEARCH", results);

        return response;
    }

    private DirectoryResponse compare(LdapContext reqCtx, CompareRequest request) throws NamingException {

        // A compare is done as a base-object search, with no attributes returned, for an entry
        // matching (name=value).
        SearchControls searchControls = new SearchControls();
        searchControls.setReturningAttributes(new String[] {});
        searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);

        // Construct the search filter as (attributeName=attributeValue)
        NamingEnumeration<SearchResult> result = reqCtx.search(request.getDN(), "({0}={1})", new Object[] { request.getAttributeName(), request.getAttributeValue() },
                searchControls);
        // JNDI substitutes {0} and {1} from the argument array, escaping the values as filter
        // arguments. Any match means success; otherwise FAILED_REQ. The enumeration is closed on
        // both paths.
        try {
            if (result.hasMore()) {
                // The attribute exists
                return new DirectoryResponse(controls);
            }
        } finally {
            result.close();
        }
        return new DirectoryResponse(Codes.FAILED_REQ, controls);
    }

    private DirectoryResponse lookup(LdapContext reqCtx, LookupRequest request) throws NamingException {

        // Reads only the requested attribute IDs of the named entry; the response uses the
        // connection defaults, not merged request controls.
        Attributes result = reqCtx.getAttributes(request.getName(), request.getLookupAttrs());

        DirectoryResponse response = new DirectoryResponse(controls);
        response.addResultData("result.LOOKUP", result);

        return response;
    }

    private DirectoryResponse delete(LdapContext reqCtx, DeleteRequest request) throws NamingException {
        // Delete, add and modify return a plain success response; any failure reaches the caller
        // as a NamingException.
        reqCtx.destroySubcontext(request.getName());
        return new DirectoryResponse(controls);
    }

    private DirectoryResponse add(LdapContext reqCtx, AddRequest request) throws NamingException {
        reqCtx.createSubcontext(request.getName(), request.getAttrs());
        return new DirectoryResponse(controls);
    }

    private DirectoryResponse modify(LdapContext reqCtx, ModifyRequest request) throws NamingException {
        reqCtx.modifyAttributes(request.getName(), request.getModificationItems());
        return new DirectoryResponse(controls);
    }

    /**
     * The operation object is passed to JNDI as the extended request, and whatever response it
     * holds after the call is returned.
     */
    private DirectoryResponse extendedOperation(LdapContext reqCtx, LdapExtendedOperation operation) throws NamingException {
        reqCtx.extendedOperation(operation);
        return operation.getDirectoryResponse();
    }

    /**
     * Obtain the associated <code>InitialContextFactory</code> for this connection
     **/
    public InitialContextFactory getContextFactory() throws NamingException {

        // The control must exist and hold at least one value, otherwise a MissingControlException
        // with a FAILED_CON response is thrown.
        Attribute ctxFactoryAttr = controls.get("service.CONTEXT_FACTORY");
        if (ctxFactoryAttr == null || ctxFactoryAttr.size() == 0) {
            DirectoryResponse res = new DirectoryResponse(Codes.FAILED_CON, controls);
            MissingControlException mse =  new MissingControlException("A DirectoryServiceUtils.CONTEXT_FACTORY control must be specified", "service.CONTEXT_FACTORY");
            mse.setDirectoryResponse(res);
            throw mse;
        }

        String ctxFactoryClass = (String) ctxFactoryAttr.get();

        try {
            // The class is loaded and built through its no-argument constructor; a missing class,
            // failed construction or wrong type all end in a ControlConfigException with
            // FAILED_CON.
            return (InitialContextFactory) Class.forName(ctxFactoryClass).newInstance();
        } catch (Exception e) {
            DirectoryResponse res = new DirectoryResponse(Codes.FAILED_CON, controls);
            ControlConfigException cce = new ControlConfigException("Exception occurred whilst attempting to initialise context factory", e, ctxFactoryAttr);
            cce.setDirectoryResponse(res);
            throw cce;
        }
    }

    /**
     * Null before connect() succeeds and after disconnect().
     */
    public LdapContext getLdapContext() {
        return ctx;
    }

    /**
     * Process control responses received with a JNDI NamingException.
     * The response controls are taken from the exception's resolved object
     * when it is an LdapContext.
     * Any controls not handled will not be added to the directory response.
     * 
     * @param ne
     * @param processor
     * @param controls
     * @throws DirectoryServiceException
     */
    public static void processControlResponses(NamingException ne, LdapControl[] processor, DirectoryControls controls) throws DirectoryServiceException {

        // Only an LdapContext resolved object can supply controls; for any other object the method
        // does nothing.
        Object resolvedObj = ne.getResolvedObj();
        // Check for JNDI LdapContext
        if (resolvedObj instanceof LdapContext) {
            Control[] bindResponseControls;
            try {
                bindResponseControls = ((LdapContext) resolvedObj).getResponseControls();
            } catch (NamingException e) {
                // Failing to read the controls is logged and ends processing without error.
                Logger.FINER.log(JNDIContextConnection.class, "Response controls from resolvedObj error {0} : {1}", new Object[] { resolvedObj, e.toString() });
                return;
            }

            if (bindResponseControls == null)
                return;

            // Wrap back around to a DirectoryResponse and add the Exception
            DirectoryResponse response = (ne instanceof DirectoryServiceException) ? ((DirectoryServiceException) ne).getDirectoryResponse() : new DirectoryResponse(-1);
            response.addResultData("response.EXCEPTION", ne);

            processControlResponses(response, bindResponseControls, processor, controls);
        }
    }

    /**
     * Process the response controls of the current context.
     * Any controls not handled will not be added to the directory response.
     * 
     * @param dirResponse
     * @param processor
     * @param controls
     * @throws Exception
     */
    @Override
    public void processControlResponses(DirectoryResponse dirResponse, LdapControl[] processor, DirectoryControls controls) throws Exception {
        // Needs a live ctx; connect() only calls this when the context is non-null.
        Control[] controlResponses = ctx.getResponseControls();
        processControlResponses(dirResponse, controlResponses, processor, controls);
    }

    /**
     * Processes a set of response controls with the provided <code>LdapControl</code>
     * processor array and adds any <code>DirectoryResponse</code> to the <code>dirResponse</code>.
     * If no <code>LdapControl</code> processor can be found for the response control,
     * it will not be added to the <code>dirResponse</code>.
     * 
     * @param dirResponse
     * @param controlResponses
     * @param processor
     * @param controls
     * @throws DirectoryServiceException
     */
    public static void processControlResponses(DirectoryResponse dirResponse, Control[] controlResponses, LdapControl[] processor, DirectoryControls controls)
            throws DirectoryServiceException {

        // Null controls or processors skip processing; empty arrays simply loop zero times.
        if (controlResponses == null || processor == null) {
            Logger.FINEST.log(JNDIContextConnection.class, "Skipping process of LDAP control responses");
            return;
        }

        for (Control responseControl : controlResponses) {

            DirectoryResponse controlResponse = null;
            String controlName = null;

            // The first processor that supports the control ID and handles it without
            // UnsupportedOperationException wins. For example, with processors [null, A, B] where
            // A throws, the null is skipped, A is logged, and B's result is used.
            for (LdapControl curr : processor) {
                if (curr == null)
                    continue;

                if (curr.isResponseSupported(responseControl.getID())) {
                    try {
                        controlName = curr.getResponseID();
                        controlResponse = curr.handleResponse(responseControl, controls);
                        break;
                    } catch (UnsupportedOperationException uoe) {
                        // Unhandled control
                        Logger.FINER.log(JNDIContextConnection.class, "Unable to handle response for control {0}", new Object[] { curr.getID() });
                        continue;
                    }
                }
            }

            // A null result adds nothing; otherwise the response is filed under the winning
            // processor's response ID.
            if (controlResponse != null)
                dirResponse.addResponse(controlName, controlResponse);
        }
    }

    @Override
    public void testConnection(DirectoryControls controls) throws NamingException {
        // An empty-name lookup with no attributes and no controls goes through send() on the
        // shared ctx. It throws ServiceNotConnectedException when there is no context, and any
        // JNDI failure propagates.
        Request testLookup = new LookupRequest("", new String[] {}, new LdapControl[] {});
        send(testLookup);
        Logger.FINEST.log(this, "Completed test lookup on {0} ", serverUri);
    }

    /**
     * The environment starts as a copy of the default controls. The factory, credentials, referral
     * policy and alias dereferencing come from the defaults only, while timeouts, binary
     * attributes, LdapContext properties and connection controls come from the merged set.
     */
    protected Hashtable<String, Object> createEnvironment(DirectoryControls overrides) throws NamingException {

        // Merge overriding controls
        DirectoryControls merged = controls.merge(overrides);

        // Copy other controls in order to set the factory and url
        Hashtable<String, Object> env = controls.asHashtable();
        // Sets the initial context factory only when the default controls name one.
        String factory = controls.getStringValue("service.CONTEXT_FACTORY", 0);
        if (factory != null)
            env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        env.put(Context.PROVIDER_URL, protocol + "://" + serverUri);

        // Cannot use a Credential type which has a null password.
        Credential authCred = (Credential) controls.getValue("service.AUTHENTICATION_CREDENTIALS", 0);
        // A credential with a null password is rejected with NULL_CREDS before any connection is
        // tried.
        if (authCred != null && authCred.getPassword() == null) {
            DirectoryResponse res = new DirectoryResponse(Codes.NULL_CREDS, merged);
            ControlConfigException cce = new ControlConfigException("Password for Credential cannot be null", null, controls.get("service.AUTHENTICATION_CREDENTIALS"));
            cce.setDirectoryResponse(res);
            throw cce;
        }

        // authMode defaults to "", which is non-null, so the key is written unless a subclass sets
        // the field to null.
        if (authMode != null) {
            env.put(Context.SECURITY_AUTHENTICATION, authMode);
        }

        // Timeouts are seconds turned into milliseconds. OPERATION_TIMEOUT 10 alone gives read and
        // connect timeouts of "10000". Adding CONNECT_TIMEOUT 5 gives connect "5000" while read
        // stays "10000". With CONNECT_TIMEOUT 0, no connect timeout is written.
        long timeout = 0L;

        if (merged.contains("service.OPERATION_TIMEOUT")) {
            timeout = merged.getNumberValue("service.OPERATION_TIMEOUT", 0).longValue() * 1000;
            env.put(READ_TIMEOUT, Long.toString(timeout));
        }

        if (merged.contains("service.CONNECT_TIMEOUT"))
            timeout = merged.getNumberValue("service.CONNECT_TIMEOUT", 0).longValue() * 1000;
        if (timeout > 0)
            env.put(CONNECT_TIMEOUT, Long.toString(timeout));

        String referralPolicy = controls.getStringValue("service.REFERRAL_POLICY", 0);
        if (referralPolicy != null)
            env.put(Context.REFERRAL, referralPolicy);

        boolean derefAliases = controls.isSet("search.DEREF_ALIASES");
        // Always written, as either "always" or "never" depending on whether the flag is set.
        env.put("java.naming.ldap.derefAliases", derefAliases ? "always" : "never");
        
        if(merged.contains("search.BINARY_ATTRIBUTES")){
        	// Only the first value of the control is used.
        	env.put(BINARY_ATTRIBUTES, merged.getStringValue("search.BINARY_ATTRIBUTES", 0));
        }

        // Each "LdapContext." prefixed control becomes a raw environment key, so
        // "LdapContext.java.naming.batchsize" becomes "java.naming.batchsize". These are put last,
        // so they override keys set above; replace removes every occurrence of the text, not just
        // the prefix.
        Hashtable<String, Object> ctxProps = merged.getByPrefix("LdapContext").asHashtable();
        for (Map.Entry<String, Object> entry : ctxProps.entrySet()) {
            String name = entry.getKey().replace("LdapContext.", "");
            env.put(name, entry.getValue());
        }
        
        // Only set when present, so connControls otherwise keeps the value from an earlier
        // connect, or null.
        if (merged.contains("conn.ldaprequest.controls")) {
            connControls = merged.getValues("conn.ldaprequest.controls", new LdapControl[0]);
        }

        Logger.FINEST.log(this, "Environment for {0} is : {1}", new Object[] { serverUri, env });
        return env;
    }
}
