package com.sun.sgd.directoryservices.core;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.FailControls;
import com.sun.directoryservices.control.MissingControlException;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NoServiceAvailableException;
import com.sun.sgd.directoryservices.core.jmx.MBeanRegistrar;
import com.sun.sgd.directoryservices.core.jndi.InitialDSContext;
import com.sun.sgd.directoryservices.core.search.JNDISearchResults;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.service.ServiceType;
import com.sun.sgd.directoryservices.core.service.ServiceURI;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.ModificationItem;

/**
 * A simple view onto a collection of DirectoryServices
 * It functions in a similar manner to a InitialDirContext
 * insofar as it hides the plurality of directory services
 * and presents a single "view"
 */
public class DirectoryServiceContext extends InitialDSContext {

    // The controls used in this configuration
    protected final DirectoryControls globalControls;
    // A table of all the services running in this Context
    protected ConcurrentHashMap<String, GenericDirectoryService> serviceMap = new ConcurrentHashMap();

    public DirectoryServiceContext(DirectoryControls globalControls) throws NamingException {
        this.globalControls = globalControls;

        // Loop thru the URLs provided
        String[] serviceUrls = this.globalControls.getStringValues("service.SERVICE_URLS");
        for (String url : serviceUrls) {
            Logger.FINE.log(DirectoryService.class, "Creating service from url {0}", url);
            DirectoryControls sc = this.globalControls.getDirectoryControls(url);
            ServiceURI sUri = new ServiceURI(url);
            // URL entries are keyed by the normalised ServiceURI string, so two URLs that
            // normalise to the same form collide and the second is refused as a duplicate.
            addService(sUri.toString(), sc);
        }

        // loop through the IDs provided
        String[] serviceIds = this.globalControls.getStringValues("service.SERVICE_LIST");
        for (String id : serviceIds) {
            Logger.FINE.log(DirectoryService.class, "Creating service with id {0}", id);
            DirectoryControls sc = this.globalControls.getDirectoryControls(id);
            // A listed ID with no controls is a configuration error. URL entries may have no
            // controls, because a URL can stand on its own.
            if (sc == null) {
                throw new MissingControlException("Missing service controls", id);
            }
            addService(id, sc);
        }
        Logger.FINE.log(DirectoryService.class, "Initialized {0} services", serviceMap.size());
    }

    /**
     * Used to add a service to the context after instantiation time
     * @param id The name/service ID -- this must be unique or an exception will be thrown
     * @param serviceControls The controls for the service
     * @throws DirectoryServiceException
     */
    public final DirectoryResponse addService(String id, DirectoryControls serviceControls) throws DirectoryServiceException {
        if (serviceMap.containsKey(id)) {
            // Duplicate IDs are refused with code 110 rather than replacing the running service,
            // so each key keeps the service it was first bound to.
            DirectoryServiceException dse = new DirectoryServiceException("Service already exists with id " + id, new DirectoryResponse(Codes.FAILED_REQ));
            Logger.throwing(this, "Service already exists for id {0} : {1}", id, dse);
            throw dse;
        }
        // Create the response
        DirectoryResponse response = new DirectoryResponse(Codes.NOT_CONN);

        // The URL is either in the service controls or the ID is the URL
        String url = (serviceControls != null && serviceControls.contains("service.SERVICE_URLS")) ? serviceControls.getStringValue("service.SERVICE_URLS", 0) : id;
        Logger.FINE.log(DirectoryService.class, "Creating service {0} : {1}", id, url);

        ServiceURI uri = new ServiceURI(url);
        try {
            // Per-service controls are registered under the service ID before the service is
            // built, because ServiceType.create is given only the global controls and must be able
            // to find this service's settings there. An existing entry for the ID is never
            // replaced.
            if (!globalControls.contains(id) && serviceControls != null) {
                globalControls.add(id, serviceControls);
            }
            // Create a new service
            GenericDirectoryService service = ServiceType.create(id, uri, globalControls);
            // Do we need to connect?
            if (serviceControls != null && serviceControls.isSet("service.AUTO_CONNECT")) {
                Logger.FINE.log(this, "Auto-connecting service {0} : {1}", id, url);
                // Auto-connect uses empty controls, not serviceControls, so per-service settings
                // reach connect only through the global controls registered above.
                response = service.connect(new DirectoryControls());
                Logger.FINE.log(this, "Completed auto-connect for {0} : {1}", id, url);
            }
            // Add it to the map
            serviceMap.put(service.getExternalServiceId(), service);
            // Register the MBean
            MBeanRegistrar.register(service);
        } catch (Exception e) {
            // Any failure while building, connecting or registering is reported with code 52,
            // whatever its cause; the original exception is only mapped to the exception type and
            // written to the log.
            DirectoryResponse res = new DirectoryResponse(Codes.SERVICE_UNAVAIL, globalControls);
            Logger.FINE.log(DirectoryServiceContext.class, "Failed to create service {0} {1} : {2}", id, uri, e.toString());
            DirectoryServiceException dse = DirectoryServiceUtils.getAPIException(e);
            dse.setDirectoryResponse(res);
            throw dse;
        }
        return response;
    }

    public DirectoryResponse authenticate(Credential credential) throws DirectoryServiceException {
        return authenticate(credential, new DirectoryControls());
    }

    /**
     * Authenticate the provided user to all the directory services.
     * This calls authenticate on all the underlying services and returns the value of the first successful authentication
     * @param credential The credential to authenticate
     * @param overrides Any overrides to apply to the service controls
     * @throws DirectoryServiceException If the user could not be authenticated
     * @return The response of the first successful authentication
     */
    public DirectoryResponse authenticate(Credential credential, DirectoryControls overrides) throws DirectoryServiceException {
        DirectoryControls controls = globalControls.merge(overrides);
        DirectoryResponse response = new DirectoryResponse(controls);

        // Loop thru all the services
        for (String serviceId : this.getServiceIds(overrides)) {
            Logger.FINE.log(this, "Authenticating {0} to {1}", credential, serviceId);
            try {
                // Get a service
                GenericDirectoryService service = getService(serviceId);
                // Authenticate
                DirectoryResponse authRes = service.authenticate(credential, overrides);
                // For success cases return the result code
                if (authRes.getCode() != DirectoryResponse.SUCCESS) {
                    Logger.FINE.log(this, "Failed to authenticate {0} to {1} [{2}]", credential, serviceId, authRes);
                    response.addResponse(serviceId, authRes);
                } else {
                    Logger.FINE.log(this, "Authenticated {0} to {1} [{2}]", credential, serviceId, authRes);
                    response.addResponse(serviceId, authRes);
                    return authRes;
                }
            } catch (AuthenticationException ae) {
                Logger.FINE.log(this, "Authentication of {0} to {1} failed : {2}", credential, serviceId, ae.toString());
                // Auto-fail exceptions stop the whole loop at once; all other failures are
                // recorded and the next service is tried.
                throwIfAutoAuthFail(ae);
                response.addResponse(serviceId, ae.getDirectoryResponse());
            } catch (DirectoryServiceException dse) {
                Logger.FINE.log(this, "Error authenticating {0} to {1}", credential, serviceId, dse);
                // Check to see if we should absolutely put this back here
                throwIfAutoAuthFail(dse);
                response.addResponse(serviceId, dse.getDirectoryResponse());
            } finally {
                // Flush the system attributes in all cases
                credential.flushSystemAttributes();
            }
        }
        // We failed if we got here
        DirectoryResponse[] allResponses = response.getAllResponses();
        // With exactly one service tried, its own failure is passed up unchanged instead of
        // wrapped in a combined response.
        if (allResponses.length == 1) {
            response = allResponses[0];
        } else {
            DirectoryResponse candidate = getAuthCandidate(response);
            if (candidate == null) {
                // If none of the failures is one of the preferred codes, code 403 stands for the
                // whole set of failures.
                response.setCode(Codes.AUTH_FAILED);
            } else {
                // Get the "best" candidate failure and return it
                response = candidate;
            }
        }

        // At this point we failed all calls
        throw DirectoryServiceUtils.getAPIException(response);
    }

    /**
     * Check if a response is an auth failure according to the controls
     * If the controls say this exception should be auto failed throw it back up
     * Otherwise ignore it and move onto the next service to test
     * @param dse The response to inspect
     * @throws DirectoryServiceException
     */
    protected void throwIfAutoAuthFail(DirectoryServiceException dse) throws DirectoryServiceException {
        // See if there are any auto fail exceptions defined
        if (!globalControls.contains("auth.AUTO_FAIL_EXCEPTIONS")) {
            return;
        }
        // See if the exception is either in the list or is a child of an item in the list
        List<Class> autoFailClasses = globalControls.getValuesList("auth.AUTO_FAIL_EXCEPTIONS", new ArrayList<Class>());
        for (Class autoFailClass : autoFailClasses) {
            // Subclasses match too: listing a parent exception class makes every subclass of it
            // end authentication at once.
            if (autoFailClass.isAssignableFrom(dse.getClass())) {
                Logger.throwing(this, "Caught auto-fail exception. Failed : {0}", dse);
                throw dse;
            }
        }
    }

    /**
     * Finds the "best" authentication failure candidate to back the error response
     * Returns the first child response that is either a success or one of the
     * password/account related failures. If no such response is found it returns null.
     * @param response the response with children failures
     * @return The first best candidate
     * @throws DirectoryServiceException
     */
    public DirectoryResponse getAuthCandidate(DirectoryResponse response) throws DirectoryServiceException {
        // get the first set of responses
        DirectoryResponse[] allResponses = response.getAllResponses();
        // Responses are checked in the order they were added, which follows service order, so the
        // first service with a preferred failure wins over later ones.
        for (DirectoryResponse res : allResponses) {
            // Success returns the actual response
            if (res.isSuccess()) return res;

            // Return the best failure response
            switch (res.getCode()) {
                // Only these codes, 208 to 213, count as candidates; any other failure code is
                // passed over.
                case Codes.AMBIG_USER:
                case Codes.PWD_EXPIRED:
                case Codes.ACC_LOCKED:
                case Codes.PWD_RESET_CHANGE_REQ:
                case Codes.PWD_CHANGE_REQ:
                case Codes.PWD_EXCEEDED_THRESHOLD:
                    return res;
            }
        }
        return null;
    }

    /**
     * Connect to all the services
     * @return
     * @throws DirectoryServiceException
     */
    public DirectoryResponse connect() throws DirectoryServiceException {
        return connect(new DirectoryControls());
    }

    /**
     * Connect to all the services
     * @param overrides Override any controls for this operation
     * @return
     * @throws DirectoryServiceException
     */
    public DirectoryResponse connect(DirectoryControls overrides) throws DirectoryServiceException {
        DirectoryControls merged = globalControls.merge(overrides);
        DirectoryResponse response = new DirectoryResponse(merged);
        boolean hasSuccess = false;
        // Bail out fast here
        if (serviceMap.isEmpty()) {
            throw new NoServiceAvailableException("No services configured.", null);
        }
        for (String serviceId : this.getServiceIds(overrides)) {
            DirectoryResponse connectResponse;
            Logger.FINE.log(this, "Connecting to {0}", serviceId);

            try {
                GenericDirectoryService service = getService(serviceId);
                connectResponse = service.connect(overrides);
                // One successful connect is enough for the whole call to succeed; failed services
                // stay recorded as child responses.
                hasSuccess = true;
                Logger.FINE.log(this, "Connected to {0} [{1}]", service, connectResponse);
            } catch (DirectoryServiceException dse) {
                connectResponse = dse.getDirectoryResponse();
                // The service ID is stored on the failure response itself, because when only one
                // service exists that response is returned on its own.
                connectResponse.addResultData("response.SERVICE_ID", serviceId);
                Logger.FINE.log(this, "Failed to connect to {0} [{1}]", serviceId, connectResponse);
            } catch (NamingException ne) {
                connectResponse = new DirectoryResponse(Codes.FAILED_CON, merged);
                connectResponse.addResultData("response.EXCEPTION", ne);
                connectResponse.addResultData("response.SERVICE_ID", serviceId);
                Logger.FINE.log(this, "Failed to connect to {0} [{1}]", serviceId, connectResponse);
            }
            response.addResponse(serviceId, connectResponse);
        }
        if (response.getAllResponses().length == 1) {
            response = response.getAllResponses()[0];
        }

        // All calls failed
        if (!hasSuccess) {
            // A single failing child can still report success. Code 106 makes sure that a call
            // with no successful connect never goes out with a success code.
            if (response.isSuccess()) {
                response.setCode(Codes.FAILED_CON);
            }
            DirectoryServiceException dse = DirectoryServiceUtils.getAPIException(response);
            dse.setDirectoryResponse(response);
            throw dse;
        } else {
            // There was some level of success
            return response;
        }
    }

    /**
     * Disconnect from all the services
     * @return
     * @throws DirectoryServiceException
     */
    @Override
    public DirectoryResponse disconnect() throws DirectoryServiceException {
        DirectoryResponse response = new DirectoryResponse(globalControls);
        for (String serviceId : this.getServiceIds(null)) {
            DirectoryResponse disconnectResponse;
            Logger.FINE.log(this, "Disconnecting from {0}", serviceId);
            try {
                GenericDirectoryService service = getService(serviceId);
                disconnectResponse = service.disconnect();
            } catch (NamingException ne) {
                Logger.FINE.log(this, "Failed to disconnect {0}", serviceId);
                // A naming failure on one service does not stop the others from being
                // disconnected; this method never throws for that case and only records code 101.
                disconnectResponse = new DirectoryResponse(Codes.DISCON_FAILED, globalControls);
                disconnectResponse.addResultData("response.EXCEPTION", ne);
            }
            response.addResponse(serviceId, disconnectResponse);
        }
        if (response.getAllResponses().length == 1) {
            response = response.getAllResponses()[0];
        }

        return response;
    }

    /**
     * Searches all the backend services for the requested data
     * The results of all the services that succeeded are collected into a single result set
     * @param baseDN
     * @param scope
     * @param filter
     * @param attrs
     * @param overrides
     * @return
     * @throws DirectoryServiceException
     */
    @SuppressWarnings(value = "unchecked")
    public DirectorySearchResults search(String baseDN, int scope, String filter, String attrs[], DirectoryControls overrides) throws DirectoryServiceException {
        DirectoryControls merged = globalControls.merge(overrides);
        DirectoryResponse response = new DirectoryResponse(merged);
        boolean hasSuccess = false;
        JNDISearchResults searchResults = new JNDISearchResults();
        for (String serviceId : this.getServiceIds(overrides)) {
            Logger.FINE.log(this, "Searching {0}(base={1} scope={2} filter={3}", serviceId, baseDN, scope, filter);
            try {
                GenericDirectoryService service = getService(serviceId);
                DirectorySearchResults result = service.search(baseDN, scope, filter, attrs, overrides);
                // Results from every successful service are merged into one set. Per-service
                // failures stay as child responses with code 1 and do not stop the search.
                searchResults .add(result);
                hasSuccess = true;
                Logger.FINER.log(this, "Search {0} on {1} succeeded. {2})", baseDN, serviceId, result);
            } catch (NamingException ne) {
                Logger.FINE.log(this, "Search {0}(base={1} scope={2} filter={3} failed : {4}", serviceId, baseDN, scope, filter, ne.toString());
                DirectoryResponse errorResponse = new DirectoryResponse(Codes.OP_ERR, merged);
                errorResponse.addResultData("response.EXCEPTION", ne);
                response.addResponse(serviceId, errorResponse);
            }
        }
        searchResults.setDirectoryResponse(response);
        response.addResultData("result.SEARCH", searchResults);

        // All calls failed
        if (!hasSuccess) {
            // The failure is only raised when every service failed; with partial success the
            // caller gets results and must check the attached response for failures.
            response.setCode(Codes.OP_ERR);
            Logger.FINE.log(this, "Search of {0}({1}) for {2} failed with {3}", baseDN, scope, filter, response);
            throw new DirectoryServiceException("Search failed with response code (" + response.getCode() + ")", response);
        } else {
            // There was some level of success
            return searchResults;
        }
    }

    /**
     * hits all the backend dirs and returns the first successful query
     */
    @SuppressWarnings(value = "unchecked")
    public DirectoryResponse lookup(String name, String[] attrs, DirectoryControls overrides) throws DirectoryServiceException {
        DirectoryControls merged = globalControls.merge(overrides);
        DirectoryResponse response = new DirectoryResponse(merged);

        // An empty name on several services returns the combined naming contexts
        if (serviceMap.size() > 1 && name.length() == 0) {
            Attributes atts = new BasicAttributes();
            Attribute namingContext = new BasicAttribute("namingContexts");
            for (String base : getBaseDNs()) {
                namingContext.add(base);
            }
            atts.put(namingContext);
            response = new DirectoryResponse(merged);
            response.addResultData("result.LOOKUP", atts);
            return response;
        }
        for (String serviceId : this.getServiceIds(overrides)) {
            Logger.FINE.log(this, "Looking up \"{0}\" on {1}", name, serviceId);
            DirectoryResponse lookupResponse;
            try {
                GenericDirectoryService service = getService(serviceId);
                // Lookup and the int-based modify pass the merged controls to the service, while
                // the other operations pass the raw overrides.
                lookupResponse = service.lookup(name, attrs, merged);
            } catch (DirectoryServiceException dse) {
                lookupResponse = dse.getDirectoryResponse();
            }
            if (!lookupResponse.isSuccess()) {
                Logger.FINE.log(this, "Lookup of {0} on {1} failed : {2}", name, serviceId, lookupResponse);
                response.addResponse(serviceId, lookupResponse);
            } else {
                // The winning response keeps the earlier failures under this key, so the caller
                // can still see which services were tried first.
                lookupResponse.addResponse("response.QUERY", response);
                response = lookupResponse;
                // If lookup is successful on one we dont try rest (honor ordering)
                response.setFailureMode(FailControls.Fail.NEVER);
                Logger.FINER.log(this, "Lookup {0} on {1} succeeded. {2}", name, serviceId, response);
                break;
            }
        }
        // All calls failed
        if (!response.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return response;
    }

    /**
     * delete all the backend dirs and return when first succeeded
     * @param name
     * @param overrides
     * @return
     * @throws DirectoryServiceException
     */
    public DirectoryResponse delete(String name, DirectoryControls overrides) throws DirectoryServiceException {
        DirectoryControls merged = globalControls.merge(overrides);
        DirectoryResponse response = new DirectoryResponse(merged);
        for (String serviceId : this.getServiceIds(overrides)) {
            DirectoryResponse deleteResponse;
            Logger.FINE.log(this, "Deleting {0} on {1}", name, serviceId);
            try {
                GenericDirectoryService service = getService(serviceId);
                deleteResponse = service.delete(name, overrides);
            } catch (DirectoryServiceException dse) {
                deleteResponse = dse.getDirectoryResponse();
            }
            if (!deleteResponse.isSuccess()) {
                Logger.FINE.log(this, "Deleting of {0} on {1} failed : {2}", name, serviceId, deleteResponse);
                response.addResponse(serviceId, deleteResponse);
            } else {
                // Only the first service that accepts the change is written to; the services after
                // it are left as they are.
                deleteResponse.addResponse("response.MODIFY", response);
                response = deleteResponse;
                // If delete is successful on one we dont try rest (honor ordering)
                response.setFailureMode(FailControls.Fail.NEVER);
                Logger.FINER.log(this, "Delete {0} on {1} succeeded. {2}", name, serviceId, response);
                break;
            }
        }
        // All calls failed
        if (!response.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return response;
    }

    /**
     * Adds the data to all the services
     * @param name
     * @param attrs
     * @param overrides
     * @return
     * @throws DirectoryServiceException
     */
    public DirectoryResponse add(String name, Attributes attrs, DirectoryControls overrides) throws DirectoryServiceException {
        DirectoryControls merged = globalControls.merge(overrides);
        DirectoryResponse response = new DirectoryResponse(merged);
        for (String serviceId : this.getServiceIds(overrides)) {
            DirectoryResponse addResponse;
            Logger.FINE.log(this, "Adding {0} on {1}", name, serviceId);
            try {
                GenericDirectoryService service = getService(serviceId);
                addResponse = service.add(name, attrs, overrides);
            } catch (DirectoryServiceException dse) {
                addResponse = dse.getDirectoryResponse();
            }
            if (!addResponse.isSuccess()) {
                Logger.FINE.log(this, "Add {0} on {1} failed : {2}", name, serviceId, addResponse);
                response.addResponse(serviceId, addResponse);
            } else {
                addResponse.addResponse("response.MODIFY", response);
                response = addResponse;
                // If add is successful on one we dont try rest (honor ordering)
                response.setFailureMode(FailControls.Fail.NEVER);
                Logger.FINER.log(this, "Add {0} on {1} succeeded. {2}", name, serviceId, response);
                break;
            }
        }
        // All calls failed
        if (!response.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return response;
    }

    /**
     * update all the services
     */
    public DirectoryResponse modify(String name, int mod_op, Attributes attrs, DirectoryControls overrides) throws DirectoryServiceException {
        DirectoryControls merged = globalControls.merge(overrides);
        DirectoryResponse response = new DirectoryResponse(merged);
        for (String serviceId : this.getServiceIds(overrides)) {
            DirectoryResponse modifyResponse;
            Logger.FINE.log(this, "Modifying {0} on {1}", name, serviceId);
            try {
                GenericDirectoryService service = getService(serviceId);
                modifyResponse = service.modify(name, mod_op, attrs, merged);
            } catch (DirectoryServiceException dse) {
                modifyResponse = dse.getDirectoryResponse();
            }
            if (!modifyResponse.isSuccess()) {
                Logger.FINE.log(this, "Modify of {0} on {1} failed : {2}", name, serviceId, modifyResponse);
                response.addResponse(serviceId, modifyResponse);
            } else {
                modifyResponse.addResponse("response.MODIFY", response);
                response = modifyResponse;
                // If modify is successful on one we dont try rest (honor ordering)
                response.setFailureMode(FailControls.Fail.NEVER);
                Logger.FINER.log(this, "Modify {0} on {1} succeeded. {2}", name, serviceId, response);
                break;
            }
        }
        // All calls failed
        if (!response.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return response;
    }


    /**
     * update all the services
     */
    public DirectoryResponse modify(String name, ModificationItem[] modItems, DirectoryControls overrides) throws DirectoryServiceException {
        DirectoryControls merged = globalControls.merge(overrides);
        DirectoryResponse response = new DirectoryResponse(merged);
        for (String serviceId : this.getServiceIds(overrides)) {
            DirectoryResponse modifyResponse;
            Logger.FINE.log(this, "Modifying {0} on {1}", name, serviceId);
            try {
                GenericDirectoryService service = getService(serviceId);
                modifyResponse = service.modify(name, modItems, overrides);
            } catch (DirectoryServiceException dse) {
                modifyResponse = dse.getDirectoryResponse();
            }
            if (!modifyResponse.isSuccess()) {
                Logger.FINE.log(this, "Modify of {0} on {1} failed : {2}", name, serviceId, modifyResponse);
                response.addResponse(serviceId, modifyResponse);
            } else {
                modifyResponse.addResponse("response.MODIFY", response);
                response = modifyResponse;
                // If modify is successful on one we dont try rest (honor ordering)
                response.setFailureMode(FailControls.Fail.NEVER);
                Logger.FINER.log(this, "Modify {0} on {1} succeeded. {2}", name, serviceId, response);
                break;
            }
        }
        // All calls failed
        if (!response.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return response;
    }

    /**
     * Executes an extended operation all the services
     * @param operation The operation to execute
     * @param overrides Any overrides for the operation
     * @return
     * @throws DirectoryServiceException
     */
    public DirectoryResponse extendedOperation(ExtendedOp operation, DirectoryControls overrides) throws DirectoryServiceException {
        DirectoryControls merged = globalControls.merge(overrides);
        DirectoryResponse response = new DirectoryResponse(merged);
        // Is this a op thats meant for the ctx?
        if (operation instanceof ContextExtendedOp) {
            ContextExtendedOp ctxOp = (ContextExtendedOp) operation;
            ctxOp.setContext(this);
            return ctxOp.execute(merged);
        }
        for(String serviceId : this.getServiceIds(overrides)) {
            DirectoryResponse extOpResponse;
            try {
                GenericDirectoryService service = this.getService(serviceId);
                extOpResponse = service.extendedOperation(operation, overrides);
            } catch (DirectoryServiceException dse) {
                extOpResponse = dse.getDirectoryResponse();
            }
            if (!extOpResponse.isSuccess()) {
                Logger.FINE.log(this, "Operation {0} on {1} failed : {2}", operation, serviceId, extOpResponse);
                // The last failing service's code becomes the overall code, and every service is
                // still tried; one failure makes the whole call throw even if others succeeded.
                response.setCode(extOpResponse.getCode());
            } else {
                   Logger.FINER.log(this, "Operation {0} on {1} succeeded. {2}", operation, serviceId, extOpResponse);
            }
            response.addResponse(serviceId, extOpResponse);
        }
        if(!response.isSuccess()) throw DirectoryServiceUtils.getAPIException(response);
        return response;
    }

    /**
     * Gets a service by its id
     * @param serviceId The service ID
     * @throws DirectoryServiceException If there is no service by the supplied ID
     */
    private GenericDirectoryService getService(String serviceId) throws DirectoryServiceException {
        if (!serviceMap.containsKey(serviceId)) {
            Logger.FINE.log(this, "Service {0} not found", serviceId);
            // An unknown service ID gives code 52, the same code used when creating a service
            // fails.
            throw DirectoryServiceUtils.getAPIException(new DirectoryResponse(Codes.SERVICE_UNAVAIL, globalControls));
        }
        return serviceMap.get(serviceId);
    }
    //********* JNDI API Methods

    @Override
    public String[] getBaseDNs() {
        ArrayList<String> bases = new ArrayList<String>();
        // Base DNs come in map order, not in the order services were configured.
        for (Map.Entry<String, GenericDirectoryService> entry : serviceMap.entrySet()) {
            bases.addAll(entry.getValue().getBaseDNs());
        }
        return bases.toArray(new String[bases.size()]);

    }

    /**
     * Gets the IDs of the services to operate on
     * Uses the service IDs in the controls if present, otherwise all the configured services
     * @param controls
     * @return
     */
    public Set<String> getServiceIds(DirectoryControls controls) throws DirectoryServiceException {
        // The returned set is either a fresh ordered copy of the requested IDs, kept in the order
        // given with duplicates dropped, or the live key view of serviceMap, so services added
        // during iteration may or may not be visited. Requested IDs are not checked here; an
        // unknown ID only fails later inside getService with code 52.
        Set<String> ids;
        // No service IDs in the controls? Use all keys
        if (controls != null && controls.contains("service.SERVICE_ID")) {
            String[] serviceIds = controls.getStringValues("service.SERVICE_ID");
            ids = new LinkedHashSet<String>();
            ids.addAll(Arrays.asList(serviceIds));
        } else {
            // No copy is made here, so callers iterate the concurrent map's key view directly; its
            // order is the map's own order, not the order services were configured in.
            ids = serviceMap.keySet();
        }
        return ids;
    }

    @Override
    public DirectoryResponse lookup(String name, String attrs[]) throws NamingException {
        return lookup(name, attrs, new DirectoryControls());
    }

    @Override
    public DirectorySearchResults search(String baseDN, int scope, String filter, String[] attrs) throws NamingException {
        return search(baseDN, scope, filter, attrs, new DirectoryControls());
    }

    @Override
    public DirectoryResponse modify(String name, int mod_op, Attributes attrs) throws NamingException {
        return modify(name, mod_op, attrs, new DirectoryControls());
    }

    @Override
    public DirectoryResponse modify(String name, ModificationItem[] mods) throws NamingException {
        return modify(name, mods, new DirectoryControls());
    }

    /**
     * Adds the data to all the services
     * @param name
     * @param attrs
     * @return
     * @throws NamingException
     */
    @Override
    public DirectoryResponse add(String name, Attributes attrs) throws NamingException {
        return add(name, attrs, new DirectoryControls());
    }

    /**
     * delete all the backend dirs and return when first succeeded
     * @param name
     * @return
     * @throws NamingException
     */
    @Override
    public DirectoryResponse delete(String name) throws NamingException {
        return delete(name, new DirectoryControls());
    }

    /**
     * A special case of an extended operation that is meant to understand the context and associate itself with that
     */
    public static abstract class ContextExtendedOp implements DirectoryService.ServiceExtendedOp {

        /**
         * Set by extendedOperation just before execute, so it is null until the operation has been
         * passed to a context.
         */
        private DirectoryServiceContext context;

        public void setContext(DirectoryServiceContext context) {
            this.context = context;
        }

        public DirectoryServiceContext getContext() {
            return this.context;
        }
    }
}
