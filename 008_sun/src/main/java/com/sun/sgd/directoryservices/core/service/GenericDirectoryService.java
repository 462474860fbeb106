package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.directoryservices.service.ServiceNotConnectedException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.auth.managers.UserManagerType;
import com.sun.sgd.directoryservices.core.cache.LookupCache;
import com.sun.sgd.directoryservices.core.connect.AddRequest;
import com.sun.sgd.directoryservices.core.connect.DeleteRequest;
import com.sun.sgd.directoryservices.core.connect.DirectoryConnector;
import com.sun.sgd.directoryservices.core.connect.ModifyRequest;
import com.sun.sgd.directoryservices.core.connect.Request;
import com.sun.sgd.directoryservices.core.connect.SearchRequest;
import com.sun.sgd.directoryservices.core.jmx.ManagedBean;
import com.sun.sgd.directoryservices.core.jmx.ServiceManager;
import com.sun.sgd.directoryservices.core.search.JNDISearchResults;
import com.sun.sgd.directoryservices.core.util.CapabilitiesAgent;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.management.NotCompliantMBeanException;
import javax.naming.AuthenticationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

public abstract class GenericDirectoryService implements ManagedBean {
    // Keys for service controls

    public static final String PORT =
            "PORT";
    public static final String BASE_LOOKUP_ATTRIBUTES =
            "service.BASE_LOOKUP_ATTRIBUTES";
    public static final String IGNORE_NAMING_CONTEXTS =
            "service.IGNORE_NAMING_CONTEXTS";
    public static final String CONTROL_PREFIX =
            "service";
    protected static final DirectoryControls DEFAULT_CONTROLS =
            getDefaultControls();
    protected final DirectoryControls globalControls;
    protected DirectoryControls controls;
    protected DirectoryConnector connector;
    protected final String externalId;
    protected String serviceId;  // service URI, plus a unique suffix when a white list is set
    protected String serviceVersion = "";
    protected ServiceURI serviceUri;
    protected ServiceHandler handler;
    protected UserManager userManager;
    protected CapabilitiesAgent capAgent;
    protected LinkedHashSet<String> baseDNs = new LinkedHashSet<java.lang.String>();
    protected LinkedHashSet<LdapName> baseNames = new LinkedHashSet<LdapName>();
    protected LookupCache lookupCache;
    protected boolean connected;
    private static long lastServiceID = 0;
    private static final Object SERVICE_ID_LOCK = new Object();

    public GenericDirectoryService(String id, DirectoryControls globalControls, ServiceURI serviceUri)
            throws DirectoryServiceException {
        this.globalControls = globalControls;
        this.serviceUri = serviceUri;
        this.externalId = id;
        // Order matters: initControls sets controls, which initGenericService and getControls
        // read; the cache setup below depends on both.
        initControls();
        initGenericService();
        connected = false;

        // init cache controls
        DirectoryControls cacheControls = new DirectoryControls(getControls(null));
        // An explicitly set cache id is kept but wrapped the same way as the default, so every
        // lookup cache id has the form DS:Lookup(...).
        if (cacheControls.contains("cache.CACHE_ID")) {
            String cacheId = cacheControls.getStringValue("cache.CACHE_ID", 0);
            cacheControls.add("cache.CACHE_ID", "DS:Lookup(" + cacheId + ")");
        } else {
            cacheControls.add(
                    "cache.CACHE_ID",
                    "DS:Lookup(" + externalId + ")");
        }
        // Tests the copy but reads the value from a fresh merge; both hold the same merged value,
        // so the lookup timeout is carried over under the key the cache reads.
        if (cacheControls.contains("search.LOOKUP_CACHE_TIMEOUT")) {
            cacheControls.add(
                    "cache.CACHE_TIMEOUT",
                    getControls(null).getNumberValue("search.LOOKUP_CACHE_TIMEOUT", 0));
        }
        lookupCache = new LookupCache(this, cacheControls);
    }

    /**
     * Contains the code called from the constructor. Does not require the service
     * to be connected. May be called from the constructor.
     *
     * <p>ie. should not be fetching data from the directory</p>
     * @throws DirectoryServiceException
     */
    final protected void initGenericService() throws DirectoryServiceException {

        // Keeps a serviceId set before this call. With a white list the URI alone is not unique,
        // so a numeric suffix from getUniqueServiceID keeps two services for the same URI apart.
        if (serviceId == null || serviceId.length() == 0) {
            if (hasWhitelist()) {
                serviceId = serviceUri.toString() + "_" + getUniqueServiceID();
            } else {
                serviceId = serviceUri.toString();
            }
        }


        handler = new ServiceHandler(this);
        capAgent = new CapabilitiesAgent(this);
        if (controls.contains("service.caps.VERSION_ATTRIBUTES")) {
            serviceVersion =
                    controls.getStringValue("service.caps.VERSION_ATTRIBUTES", 0);
            Logger.FINE.log(this, "Service version set to {0}", serviceVersion);
        }

        // The service is not connected here, so getVersion returns the configured version
        // attribute or an empty string rather than querying the directory. connect() makes the
        // user manager again once the real version can be fetched.
        try {
            // use the service's version string to determine the user manager
            // (and so the authentication mechanism) to use
            userManager = UserManagerType.create(getVersion(), this);
            getServiceControls().add(
                    "core.auth.USER_MANAGER",
                    userManager);
        } catch (Exception e) {
            Logger.throwing(this, "Failed to load default user manager for {0} : {1}", new Object[]{
                        this, e
                    });
            // Any failure to build the user manager is reported as one DirectoryServiceException
            // carrying response code 52, so the constructor fails instead of leaving userManager
            // null.
            DirectoryResponse res = new DirectoryResponse(Codes.SERVICE_UNAVAIL, globalControls);
            throw new DirectoryServiceException("Failed to load the default user manager", res);
        }
    }

    /**
     * Called when connectng to initialize the base DNs for this service. This method
     * will get the <i>namingContexts</i>attribute from the lookup, and use that as the
     * baseDNs for the service. An override may use values from the connection controls
     * if desired.
     *
     * @throws NamingException if a problem occurs lookuping the <i>namingContexts</i>
     * attribute
     */
    protected void initBaseDNs() throws NamingException {
        // A base DN in the service URI takes precedence. Otherwise every value of the root entry's
        // namingContexts attribute becomes a base, in the order returned. A missing entry or
        // attribute leaves the set empty, which isValidBase treats as no constraint.
        Logger.FINE.log(this, "Getting baseDNs for {0}", this);
        String fromUrl = serviceUri.getBaseDN();
        if (fromUrl.length() > 0) {
            addBaseDN(fromUrl);
        } else {
            // get the base DN for this service
            DirectoryResponse result = lookup(
                    "", new String[]{"namingContexts"}, new DirectoryControls());
            Attributes bases = (Attributes) result.getResultData("result.LOOKUP");

            if (bases != null) {
                Attribute ctxAtt = bases.get("namingContexts");
                if (ctxAtt != null) {
                    NamingEnumeration all = ctxAtt.getAll();
                    while (all.hasMoreElements()) {
                        String base = (String) all.next();
                        Logger.FINE.log(this, "Adding {0} as base for {1}", new Object[]{
                                    base, this
                                });
                        addBaseDN(base);
                    }
                } else {
                    Logger.FINE.log(this, "No namingContexts for {0}", this);
                }
            } else {
                Logger.FINE.log(this, "No result from base lookup for {0}", this);
            }
        }

    }

    /**
     * The per-service controls live inside the global controls under externalId. Services that
     * share an external id share the same controls object, and a new entry is registered so later
     * global lookups find it.
     */
    protected final void initControls() throws DirectoryServiceException {
        // set up
        if (globalControls.contains(externalId)) {
            controls = globalControls.getDirectoryControls(externalId);
        } else {
            controls = new DirectoryControls();
            globalControls.add(externalId, controls);
        }

        // Black-listed hosts are lower-cased once here so host checks elsewhere can compare
        // without regard to case. An empty or absent list is left as it is.
        final String[] blacklist = getControls().getStringValues("service.HOST_BLACK_LIST");
        if (blacklist != null && blacklist.length > 0) {
            final List<String> lcBlacklist = new ArrayList<String>(blacklist.length);
            for (String host : blacklist) {
                lcBlacklist.add(host.toLowerCase());
            }
            controls.add("service.HOST_BLACK_LIST", lcBlacklist);
        }
    }

    /**
     * Connects to the underlying service using the explicit connection controls.
     * If you provide no specific values to the method the service will attempt
     * to connect using it's defualt properties.
     * @param overrides the control properties for the connection. See the
     * DirectoryControls properties for details of available values
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     * @return the result of the operation.
     */
    public DirectoryResponse connect(DirectoryControls overrides)
            throws DirectoryServiceException {

        final DirectoryControls merged = getControls(overrides);
        // A second connect does not reconnect; it returns response code 401 and keeps the current
        // connector.
        if (connected) {
            return new DirectoryResponse(Codes.ALREADY_CONN, merged);
        }
        connector = new DirectoryConnector(this);
        DirectoryResponse connectResponse;
        try {
            // connected is set only when connect returns normally. The finally block reads that
            // flag to tear down a half-open connector, so the assignment must stay inside the try
            // after the call.
            connectResponse = connector.connect(overrides);
            // no exception means this worked
            connected = true;
        } catch (Exception e) {
            Logger.throwing(this, "Connect to {0} failed : {1}",
                    new Object[]{getServiceUri(), e});
            throw DirectoryServiceUtils.getAPIException(e);
        } finally {
            if (!connected) {
                try {
                    connector.disconnect();
                } catch (Exception e) {
                    Logger.FINE.log(this, "Failed to disconnect connector after connect error : {0}", e);
                }
                // kill connector if connect failed
                connector = null;
            }
        }

        // Fills the lookup cache with the root entry attributes, skipping any cached copy. Failure
        // is logged only, since the connection itself already succeeded.
        try {
            final String[] baseLookupAttributes = getControls().getStringValues(BASE_LOOKUP_ATTRIBUTES);
            final DirectoryControls lookupControls = new DirectoryControls();
            lookupControls.add("dir-cache.SKIP_CACHE", true);
            lookupCache.get(
                    "",
                    baseLookupAttributes,
                    lookupControls);
        } catch (NamingException ne) {
            Logger.FINE.log(this, "Failed to get attributes at base of directory : {0}", ne.toString());
        }

        // Runs again now that the service is connected, so getVersion can ask the capabilities
        // agent and pick the user manager that fits the real server version.
        try {
            // get appropriate user manager for this service version
            userManager = UserManagerType.create(getVersion(), this);
            // add to controls if it was found
            getServiceControls().add("core.auth.USER_MANAGER", userManager);
            Logger.FINEST.log(this, "Using user manager {0}", userManager);
        } catch (Exception e) {
            // gracefully fall over to the defualt value
            Logger.FINE.log(this,
                    "Failed to initialize UserManager {0} for {1}. Using default.", new Object[]{
                        serviceVersion, this
                    });
            // Falls back to the user manager made in the constructor and loads its bundled
            // defaults. This relies on the constructor having set userManager, because it is
            // dereferenced here.
            loadDefaultsFor(userManager, userManager.getResourceId(), "");

        }

        // add version info to the response
        connectResponse.addResultData("response.SERVICE_VERSION", serviceVersion);
        
        // Base DNs are fetched after connected is true, because initBaseDNs uses lookup, which
        // refuses to run while disconnected. A failure here propagates even though the connection
        // is left open.
        try {
            initBaseDNs();
        } catch (NamingException ne) {
            Logger.throwing(this, "Failed to initialize service bases for {0} : {1}", new Object[]{
                        this, ne
                    });
            throw DirectoryServiceUtils.getAPIException(ne);
        }
        // set some data into the response
        return createResponse(connectResponse);
    }

    /**
     * Disconnects from the underlying service connection.
     *
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     * @return the response from the disconnect operation
     */
    public DirectoryResponse disconnect()
            throws DirectoryServiceException {
        // Disconnecting an unconnected service is not an error; it returns response code 402.
        if (!connected) {
            return new DirectoryResponse(Codes.NOT_CONN, getControls(null));
        }
        // The cache is flushed and handler state reset before the connection goes, so no data from
        // this session survives. The finally block marks the service disconnected even when
        // disconnect throws.
        try {
            lookupCache.flush();
            handler.resetState();
            return createResponse(connector.disconnect());
        } catch (Exception e) {
            Logger.throwing(this, "Failed disconnect from {0} : {1}", new Object[]{
                        this, e
                    });
            throw DirectoryServiceUtils.getAPIException(e);
        } finally {
            connected = false;
            connector = null;
        }
    }

    /**
     * Verifies the credentials. If the {@link com.sun.directoryservices.auth.Credential} is valid it returns a response. If the {@link com.sun.directoryservices.auth.Credential}
     * is not valid it throws and {@link com.sun.directoryservices.auth.AuthenticationException}
     *
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     * @throws com.sun.directoryservices.auth.AuthenticationException
     * {@link com.sun.directoryservices.auth.AuthenticationException}
     * if the authentication failed
     * @return the response from the authentication operation
     */
    public DirectoryResponse authenticate(final Credential credential,
            final DirectoryControls overrides)
            throws DirectoryServiceException {

        // short circuit if NOT connected
        if (!connected) {
            throw notConnected("authenticate", credential);
        }

        DirectoryResponse response = null;

        // A JNDI AuthenticationException is turned into the API AuthenticationException with
        // response code 403 and the credential attached. Other naming failures go through the
        // generic conversion.
        try {
            response = userManager.authenticate(credential, overrides);
        } catch (AuthenticationException ae) {
            DirectoryResponse res = new DirectoryResponse(Codes.AUTH_FAILED, overrides);
            Logger.throwing(this, "Authentication of {0} failed : {1}", new Object[]{credential, ae});
            throw new com.sun.directoryservices.auth.AuthenticationException(ae.getMessage(), ae, res, credential);
        } catch (NamingException ne) {
            Logger.throwing(this, "Failed auth of {0} to {1}: {2}", new Object[]{
                        credential, this, ne
                    });
            throw DirectoryServiceUtils.getAPIException(ne);
        }

        return createResponse(response);
    }

    /**
     * The provided baseDN either:
     * <ol>
     * <li>contains the entire DN,</li>
     * <li>Is a relative dn (should be appended to one of the base dns
     * of the service),</li>
     * <li>Is a blank string (Should search at base of service).
     * </ol>
     *
     * @throws javax.naming.NamingException
     * @param baseDN the base DN for the search operation. See description above
     * @param scope the {@link javax.naming.directory.SearchControls} scope
     * @param filter the search filter to be used, must be a
     * valid LDAP v3 search filter string.
     * @param attrs the names of the attributes to retrieve (null == all)
     * @param overrides the control properties for the search operation
     * @return the DirectorySearchResuls from the search operation
     */
    public DirectorySearchResults search(final String baseDN,
            final int scope, final String filter,
            final String[] attrs,
            final DirectoryControls overrides)
            throws NamingException {

        // short circuit if NOT connected
        if (!connected) {
            throw notConnected("search", baseDN);
        }

        final DirectoryControls merged = getControls(overrides);

        // An empty or null base with more than one naming context fans out into one search per
        // base. Each recursive call passes a non-empty base, so it cannot fan out again. A failing
        // base adds its error response instead of aborting the others.
        if (((baseDN == null) || (baseDN.length() == 0))
                && (baseDNs.size() > 1)
                && !merged.isSet(IGNORE_NAMING_CONTEXTS)) {

            // search all baseDNs
            final JNDISearchResults allResults = new JNDISearchResults();
            final DirectoryResponse response = allResults.getDirectoryResponse();
            for (String base : baseDNs) {
                try {
                    final DirectorySearchResults results = search(base, scope, filter, attrs, overrides);
                    allResults.add(results);
                    response.addResponse(base, new DirectoryResponse(merged));
                } catch (DirectoryServiceException dse) {
                    // collect the error response
                    response.addResponse(base, dse.getDirectoryResponse());
                }
            }
            // add service data to the response
            createResponse(response);
            return allResults;
        }

        // search a single base
        final String base = merged.isSet(IGNORE_NAMING_CONTEXTS) ? baseDN : getDNFromName(baseDN, merged);
        final Request request = new SearchRequest(
                base, scope, filter, attrs, overrides, getReqCtrls(merged));


        // use a separate connection if the requested time limit exceeds the read timeout
        Number requestedTimeLimit = null;
        if (overrides != null) {
            requestedTimeLimit = overrides.getNumberValue("service.OPERATION_TIMEOUT", 0);
        }
        final Number opTimeout = getControls().getNumberValue("service.OPERATION_TIMEOUT", 0);
        DirectoryConnector searchConnector = null;
        if (requestedTimeLimit != null
                && opTimeout != null
                && requestedTimeLimit.intValue() > opTimeout.intValue()) {
            Logger.FINEST.log(this, "Search time limit ({0}ms) > current read timeout ({1}ms). Searching using a new connection.", new Object[]{
                        requestedTimeLimit, opTimeout
                    });
            // if making a new connection does not work continue using local
            try {
                searchConnector = new DirectoryConnector(this);
                searchConnector.connect(overrides);
            } catch (Exception e) {
                Logger.FINE.log(this, "Could not make another connection to {0} : {1}", new Object[]{
                            this, e
                        });
                if (searchConnector != null) {
                    try {
                        searchConnector.disconnect();
                    } catch (Exception de) {
                        Logger.FINE.log(this, "Failed to close search connection {0} : {1}", new Object[]{
                                    searchConnector, de
                                });
                    }
                }
                searchConnector = null;
            }
        }

        // Get the response from the search request
        DirectoryResponse response;
        try {
            response = searchConnector == null
                    ? connector.processRequest(request, overrides)
                    : searchConnector.processRequest(request, overrides);
        } catch (Exception e) {
            Logger.throwing(this, "Failed to process request {0} : {1}", new Object[]{
                        request, e
                    });
            throw DirectoryServiceUtils.getAPIException(e);
        } finally {
            if (searchConnector != null) {
                try {
                    searchConnector.disconnect();
                } catch (Exception e) {
                    Logger.FINE.log(this,
                            "Failed to close search connection {0} : {1}", new Object[]{
                                searchConnector, e
                            });
                }
            }
        }

        final NamingEnumeration<SearchResult> results
                = (NamingEnumeration<SearchResult>) response.getResultData("result.SEARCH");

        if (results == null) {
            throw new DirectoryServiceException("No search result in response", response);
        }

        final JNDISearchResults resultsWrapper = new JNDISearchResults();

        // with several bases, or when requested, results carry absolute names
        if (baseDNs.size() > 1 || merged.isSet("search.FORCE_ABSOLUTE_DN")) {
            resultsWrapper.setBaseName(base);
            resultsWrapper.setForceAbsoluteName(true);
        }
        resultsWrapper.add(results);
        createResponse(resultsWrapper.getDirectoryResponse());
        return resultsWrapper;
    }

    /**
     * look up the named obj. If the named obj could not be found a
     * {@link NameNotFoundException}
     * will be thrown
     *
     * @throws com.sun.directoryservices.service.NameNotFoundException
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     * @param name the name of the attribute entry to look0up
     * @param attrs the names of the attributes to retrieve (null == all).
     * @param overrides the control properties for the lookup operation
     * @return the named entry
     */
    public DirectoryResponse lookup(final String name,
            final String[] attrs,
            final DirectoryControls overrides)
            throws DirectoryServiceException {

        // short circuit if NOT connected
        if (!connected) {
            throw notConnected("lookup", name);
        }

        final DirectoryControls merged = getControls(overrides);
        final String dn = getDNFromName(name, merged);

        // if configured to skip the lookups cache, do so
        DirectoryControls cacheOverrides = overrides;
        if (merged.isSet("search.IGNORE_LOOKUPS_CACHE")) {
            Logger.FINEST.log(
                    this, "Ignoring lookups cache for \"{0}\"", name);
            cacheOverrides = overrides == null ? new DirectoryControls() : new DirectoryControls(overrides);
            cacheOverrides.add("dir-cache.SKIP_CACHE", true);
        }

        DirectoryResponse response = null;
        try {
            // The cache is given the operation overrides, not the merged controls. A null result means
            // the entry does not exist and becomes NameNotFoundException, which the catch below
            // converts like any other naming failure.
            final Attributes found = lookupCache.get(dn, attrs, cacheOverrides);
            if (found == null) {
                final NameNotFoundException nnfe = new NameNotFoundException(
                        "Lookup failed as name does not exist", null, dn);
                Logger.throwing(this, "Not found {0}", new Object[]{
                            dn, nnfe
                        });
                throw nnfe;

            }
            response = new DirectoryResponse(merged);
            response.addResultData("result.LOOKUP", found);
        } catch (NamingException ne) {
            Logger.throwing(this, "Failed lookup of {0} : {1}", new Object[]{
                        name, ne
                    });
            throw DirectoryServiceUtils.getAPIException(ne);
        }
        return createResponse(response);
    }

    /**
     * deletes the named entry
     *
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     * @param name the name of the attribute entry to look0up
     * @param overrides the control properties for the delete operation
     * @return the response from the delete operation
     */
    public DirectoryResponse delete(final String name,
            final DirectoryControls overrides)
            throws DirectoryServiceException {

        // short circuit if NOT connected
        if (!connected) {
            throw notConnected("delete", name);
        }

        final DirectoryControls opControls = getControls(overrides);
        final Request request = new DeleteRequest(getDNFromName(name, opControls), getReqCtrls(opControls));
        DirectoryResponse response = null;
        try {
            response = connector.processRequest(request, overrides);
        } catch (Exception e) {
            Logger.throwing(this, "Failed delete of {0} : {1}", new Object[]{
                        name, e
                    });
            throw DirectoryServiceUtils.getAPIException(e);
        }
        return createResponse(response);

    }

    /**
     * Add a name into the namespace
     *
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     * @param name the name of the attribute entry to look0up
     * @param attributes the name of the attribute entry to add
     * @param overrides the control properties for the add operation
     * @return the response from the add operation
     */
    public DirectoryResponse add(final String name,
            final Attributes attributes,
            final DirectoryControls overrides)
            throws DirectoryServiceException {


        // short circuit if NOT connected
        if (!connected) {
            throw notConnected("add", name);
        }

        final DirectoryControls opControls = getControls(overrides);
        final Request request = new AddRequest(
                getDNFromName(name, opControls), attributes, getReqCtrls(opControls));
        DirectoryResponse response = null;
        try {
            response = connector.processRequest(request, overrides);
        } catch (Exception e) {
            Logger.throwing(this, "Failed add of {0} : {1}", new Object[]{
                        name, e
                    });
            throw DirectoryServiceUtils.getAPIException(e);
        }
        return createResponse(response);
    }

    /**
     * Modify the attributes of the named entry in the entry
     *
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     * @param name the name of the attribute entry to look0up
     * @param mod_op the named JNDI modification operation
     * @param attributes the name of the attribute entry to add
     * @param overrides the control properties for the modify operation
     * @return the response from the modify operation
     */
    public DirectoryResponse modify(final String name,
            final int mod_op,
            final Attributes attributes,
            final DirectoryControls overrides)
            throws DirectoryServiceException {


        // short circuit if NOT connected
        if (!connected) {
            throw notConnected("modify", name);
        }

        DirectoryResponse response = null;
        final DirectoryControls opControls = getControls(overrides);
        try {
            final Request request = new ModifyRequest(getDNFromName(name, opControls), mod_op, attributes, getReqCtrls(opControls));
            response = connector.processRequest(request, overrides);
        } catch (Exception e) {
            Logger.throwing(this, "Failed modify of {0} : {1}", new Object[]{
                        name, e
                    });
            throw DirectoryServiceUtils.getAPIException(e);
        }
        return createResponse(response);
    }

    /**
     * modifies the name spaces with the named entry
     *
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     * @param name the name of the attribute entry to look0up
     * @param mods the modifications to apply
     * @param overrides the control properties for the modify operation
     * @return the response of the modify operation
     */
    public DirectoryResponse modify(final String name,
            final ModificationItem[] mods,
            final DirectoryControls overrides)
            throws DirectoryServiceException {

        // short circuit if NOT connected
        if (!connected) {
            throw notConnected("modify", name);
        }

        DirectoryResponse response = null;
        final DirectoryControls opControls = getControls(overrides);
        try {
            final Request request = new ModifyRequest(
                    getDNFromName(name, opControls), mods, getReqCtrls(opControls));
            response = connector.processRequest(request, overrides);
        } catch (Exception e) {
            Logger.throwing(this, "Failed modify of {0} : {1}", new Object[]{
                        name, e
                    });
            throw DirectoryServiceUtils.getAPIException(e);
        }
        return createResponse(response);
    }

    /**
     * handles any extended operations
     *
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     * @param op the operation to perform
     * @param overrides the control properties for the operation
     * @return the response to the extended operation
     */
    public DirectoryResponse extendedOperation(final ExtendedOp op,
            final DirectoryControls overrides)
            throws DirectoryServiceException {

        // Unlike the other operations there is no connected check; the operation gets this service
        // through extended.OP_OBJECT and handles the connection itself.
        final DirectoryControls opControls = getControls(overrides);
        opControls.add("extended.OP_OBJECT", this);
        return createResponse(op.execute(opControls));
    }

    // /////////// Properties //////////////////////

    /**
     * @return a string representation of the URL to the service
     */
    public String getUrl() {
        return serviceUri.toString();
    }

    /**
     * @return the URI of the service
     */
    public ServiceURI getServiceUri() {
        return serviceUri;
    }

    /**
     * The unique identifier of the connection
     * 
     * @return the service id
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * The ID used by callers to identify the service.
     *
     * @return the external ID of the service.
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * @return the DNs for each service connection
     */
    public Set<String> getBaseDNs() {
        return baseDNs;
    }

    /**
     * @return the serviceHandler
     */
    public ServiceHandler getServiceHandler() {
        return handler;
    }

    /**
     * @return the serviceControls
     */
    public DirectoryControls getServiceControls() {
        return controls;
    }

    /**
     * @return the associated UserManager
     */
    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * @return the directory connector
     */
    public DirectoryConnector getConnector() {
        return connector;
    }

    /**
     * @return the services cache
     */
    public LookupCache getLookupCache() {
        return lookupCache;
    }

    /**
     * @return true if the service is currently connected to the underlying
     * naming service.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * It is possible that information about the capabilities of the remote
     * service may be obtained. The {@link CapabilitiesAgent} handles this.
     * @return the capabilitiesAgent
     */
    public CapabilitiesAgent getCapabilitiesAgent() {
        return capAgent;
    }

    /**
     * add a baseDN to the service
     */
    protected void addBaseDN(String baseDN) throws InvalidNameException {
        // Both sets are kept in step: baseDNs holds the strings and baseNames the parsed forms. An
        // invalid DN throws after the string has been added, leaving the two sets out of step.
        // Duplicates are ignored by the sets.
        baseDNs.add(baseDN);
        baseNames.add(new LdapName(baseDN));
    }

    /**
     * Returns true if the service has no baseDNs, or if the given base DN
     * is related to one of the baseDNs of the service as decided by
     * {@link DirectoryServiceUtils#containsBaseDN}.
     */
    public boolean isValidBase(String baseDN) {
        // no constraints means anything is a valid base
        if (baseNames.size() == 0) {
            Logger.FINEST.log(this, "No baseDNs for {0}, {1} is valid.", new Object[]{
                        this, baseDN
                    });
            return true;
        }
        // else check it against each of the baseDNs
        for (LdapName base : baseNames) {
            if (DirectoryServiceUtils.containsBaseDN(baseDN, base)) {
                return true;
            }
        }
        return false;
    }


    /**
     * @param instance the object for which to load the defualt controls.
     * @param prefix the string to use when searching the default bundle. *
     * @param name the name to match when searching for control properties
     */
    public void loadDefaultsFor(Object instance, String prefix, String name) throws DirectoryServiceException {
        ResourceManager rm = ResourceManager.getManager(instance, prefix);
        controls.addDefaults(rm.loadAll(name));
    }

    /**
     * For the case where instance based defaults are not required
     */
    public void loadDefaultsFor(Class clazz, String prefix, String name) throws DirectoryServiceException {
        ResourceManager rm = ResourceManager.getManager(clazz, prefix);
        controls.addDefaults(rm.loadAll(name));
    }

    /**
     * Useful mechanism to get the control properties. If no default properties
     * have been loaded using the {@code loadDefaultsFor} method this method may
     * return an empty set of properties. The operation overrides should be provided
     * 
     * @return the non null default controls for the object.
     */
    final public DirectoryControls getControls(final DirectoryControls overrides) throws DirectoryServiceException {
        // Later merges win: operation overrides beat this service's controls, which beat the
        // global controls, which beat the bundled defaults. A null overrides argument leaves the
        // result at the service level.
        return DEFAULT_CONTROLS.merge(globalControls).merge(controls).merge(overrides);
    }

    /**
     * Useful mechanism to get the control properties. If no default properties
     * have been loaded using the {@code loadDefaultsFor} method this method may
     * return an empty set of properties.
     * @return the non null default controls for the object.
     */
    public DirectoryControls getControls() throws DirectoryServiceException {
        // Same precedence as getControls(DirectoryControls) without operation overrides; used
        // where only configured values matter.
        return DEFAULT_CONTROLS.merge(globalControls).merge(controls);
    }

    public static DirectoryControls getDefaultControls() {
        ResourceManager rm = ResourceManager.getManager(GenericDirectoryService.class);
        return rm.loadAll(CONTROL_PREFIX);
    }

    /**
     * Returns the DN for a service specific name, with any '/' escaped.
     *
     * @param name the name, possibly relative to the baseDN of this service.
     * @param controls the controls relevent to the operation. If the
     * {@code IGNORE_URL_BASE} property is set, the name is used as given.
     * @return the requested name if the {@code IGNORE_URL_BASE} property is in
     * controls, else the absolute DN for the name.
     * @throws DirectoryServiceException if there is a problem.
     */
    public String getDNFromName(final String name, final DirectoryControls controls) throws DirectoryServiceException {
        // get absolute FQDN from provided name
        String dn = controls.isSet("service.IGNORE_URL_BASE") ? name : getAbsoluteDN(name);

        // escape all '/'s in the DN
        dn = dn.replaceAll("/", "\\\\/");

        return dn;
    }

    /**
     * A null name, or an empty name with exactly one base, maps to that base. With one base, a
     * name outside it is given the base as a suffix, e.g. "ou=x" with base "dc=ex" gives
     * "ou=x,dc=ex". With no bases, the first branch on a null name would fail on an empty
     * iterator.
     */
    public String getAbsoluteDN(final String dn) {
        if (dn == null || (dn.length() == 0 && baseDNs.size() == 1)) {
            return baseDNs.iterator().next();
        }
        if (baseNames.size() == 1) {
            final LdapName base = baseNames.iterator().next();
            if (!DirectoryServiceUtils.containsBaseDN(dn, base)) {
                return dn + "," + base;
            }
        }
        // else it is a child of the top base or an external to all DNs
        return dn;
    }

    /**
     * @return the configured service id if one is set, else the external id of the service.
     */
    public String getExternalServiceId() {
        // A SERVICE_ID control replaces the external id in responses. If that value cannot be
        // read, the external id is used.
        if (getServiceControls().contains("service.SERVICE_ID") == true) {
            try {
                return getServiceControls().getStringValue("service.SERVICE_ID", 0);
            } catch (DirectoryServiceException dse) {
                Logger.FINEST.log(this, "No custom service id for {0}", this);
            }
        }
        return externalId;
    }

    /**
     * @return the version string of the actual service. this may return an
     * empty string if the service can not provide a version.
     */
    public String getVersion() throws DirectoryServiceException {
        // The version is fetched from the capabilities agent at most once per service, and only
        // while connected. An empty string marks it as not yet known, so a server that reports an
        // empty version is asked again on every call.
        if (connected) {
            // an empty version means the capabilities have not yet been fetched.
            if (serviceVersion.isEmpty()) {
                serviceVersion = capAgent.getVersion();
            }
        }

        // if no version just send blank
        return serviceVersion;
    }

    /**
     * @return the list of servers for this service; here just the service host.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    protected ArrayList<String> getServerList() throws DirectoryServiceException {
        ArrayList<String> serverList = new ArrayList<String>();
        serverList.add(serviceUri.getHostname());
        return serverList;
    }

    /**
     * Set service dependent data into the response: adds the service id.
     */
    protected DirectoryResponse createResponse(final DirectoryResponse response) {
        response.addResultData(
                "response.SERVICE_ID", getExternalServiceId());
        return response;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getUrl();
    }

    /**
     * Returns the default port number for the scheme, taken from the controls.
     */
    protected int getDefaultPort(String scheme) throws DirectoryServiceException {
        // Builds a key of the form service.<scheme>.PORT, e.g. service.ldap.PORT for scheme
        // "ldap".
        final String control = CONTROL_PREFIX + "." + scheme + "." + PORT;
        return getControls(null).getNumberValue(control, 0).intValue();
    }

    /**
     * Returns true if the service has a defined white list of hosts
     */
    protected boolean hasWhitelist() throws DirectoryServiceException {
        return getControls(null).contains("service.HOST_WHITE_LIST");
    }

    /**
     * Returns the hosts set as the service host white list
     */
    protected String[] getWhitelist() throws DirectoryServiceException {
        return getControls(null).getStringValues("service.HOST_WHITE_LIST");
    }

    /**
     * Returns true if the service has a defined black list of hosts
     */
    protected boolean hasBlacklist() throws DirectoryServiceException {
        return getControls(null).contains("service.HOST_BLACK_LIST");
    }

    /**
     * Returns the hosts set as the service host black list
     */
    protected List<String> getBlacklist() throws DirectoryServiceException {
        return getControls(null).getStringValuesAsList("service.HOST_BLACK_LIST");
    }

    /**
     * Takes the wall clock in milliseconds but never hands out the same or a smaller value twice.
     * If two services are built in the same millisecond, or the clock steps back, the second gets
     * lastServiceID + 1 (e.g. 1000, then 1001 rather than 1000 again). The clock is read outside
     * the lock, so the comparison under the lock is what keeps ids increasing.
     */
    protected static long getUniqueServiceID() {
        long id = System.currentTimeMillis();
        synchronized (SERVICE_ID_LOCK) {
            if (id <= lastServiceID) {
                id = lastServiceID + 1;
            }
            lastServiceID = id;
        }
        return id;
    }

    /**
     * Returned rather than thrown so callers can write "throw notConnected(...)"; the response
     * code is always 402.
     */
    protected DirectoryServiceException notConnected(String name, Object param) {
        final DirectoryResponse res = new DirectoryResponse(Codes.NOT_CONN);
        final ServiceNotConnectedException snce = new ServiceNotConnectedException(
                name + " failed. Service not connected", null);
        snce.setDirectoryResponse(res);
        Logger.throwing(this, "{0}({1}) failed. Service not connected : {2}",
                new Object[]{name, param, snce});
        return snce;
    }

    @Override
    public String getBeanType() {
        return "Service";
    }

    @Override
    public String getBeanName() {
        return getServiceUri().getHostname();
    }

    @Override
    public Object getBean() throws NotCompliantMBeanException {
        return new ServiceManager(this);
    }

    /**
     * The empty array is the default when no request controls are configured, so callers never get
     * null from this.
     */
    public static LdapControl[] getReqCtrls(final DirectoryControls controls) throws DirectoryServiceException {
        return controls.getValues("conn.ldaprequest.controls", new LdapControl[0]);
    }
}
