package com.sun.directoryservices.service;

import com.sun.directoryservices.auth.LoginHelper;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.sgd.directoryservices.core.DirectoryServiceContext;
import com.sun.sgd.directoryservices.core.jmx.MBeanRegistrar;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.Arrays;

import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * A DirectoryService acts as the gateway for clients to perform LDAP operations
 * against a directory services' instance.
 * A DirectoryService is configured using DirectoryControls.  The DirectoryControls passed
 * on creation are used for the DirectoryService's lifetime.  Controls can also
 * be passed to various method calls for a single operation.
 * <br/>
 * Control : <code>DirectoryService.SERVICE_ID</code><br/>
 * Control : <code>DirectoryService.SERVICE_URLS</code><br/>
 * Control : <code>DirectoryService.AUTHENTICATION_CREDENTIALS</code><br/>
 * <br/>
 */
public class DirectoryService {

    public static final String AUTHENTICATION_CREDENTIALS = "service.AUTHENTICATION_CREDENTIALS";
    /**
     * The list of service ids that will be used in service cluster
     */
    public static final String SERVICE_LIST = "service.SERVICE_LIST";
    /**
     * The urls of directory services
     */
    public static final String SERVICE_URLS = "service.SERVICE_URLS";
    /**
     * The amount of time in milliseconds to wait for a read operation to complete
     */
    public static final String OPERATION_TIMEOUT = "service.OPERATION_TIMEOUT";
    /**
     * The amount of time in milliseconds to wait for a connection to complete
     * This time is separate from the operation-timeout.
     */
    public static final String CONNECT_TIMEOUT = "service.CONNECT_TIMEOUT";
    /**
     * The id of a service
     */
    public static final String SERVICE_ID = "service.SERVICE_ID";
    /**
     * The service version
     */
    public static final String SERVICE_VERSION =
            "service.caps.VERSION_ATTRIBUTES";
    /**
     * Base prefix for config attribute control values. These config values are intended
     * to be used at the service scope and all operations that flow through the service.
     */
    public static final String CONTROL_PREFIX = "service";
    /**
     * Stays null if the constructor's context creation throws; disconnect checks for that.
     */
    protected DirectoryServiceContext serviceContext;
    protected DirectoryControls globalControls;
    protected LoginHelper loginHelper;
    protected QueryHelper queryHelper;

    /**
     * Constructs a new DirectoryService from the specified controls, adding
     * the default service controls.
     *
     * @param globalControls the set of initial directory configuration controls
     * @throws DirectoryServiceException if an error occurs
     */
    @SuppressWarnings("unchecked")
    public DirectoryService(DirectoryControls globalControls)
            throws DirectoryServiceException {

        // The caller's controls object is kept by reference and filled with defaults in place, so
        // the caller sees those additions.
        this.globalControls = globalControls;

        // Defaults must be in place before the context and helpers are built from the global
        // controls.
        initControls();

        try {
            this.serviceContext = new DirectoryServiceContext(this.globalControls);
            // The helpers receive this service, so they come after serviceContext is assigned.
            initQueryHelper();
            initLoginHelper();
        }
        catch (NamingException ne) {
            throw DirectoryServiceUtils.getAPIException(ne);
        }
    }

    private void initControls()
            throws DirectoryServiceException {

        ResourceManager resourceManager = ResourceManager.getManager(this);

        DirectoryControls defaults = resourceManager.loadAll(CONTROL_PREFIX);

        // A NAMING_SYNTAX control, if present, is kept; the default syntax is added only when none
        // is set.
        globalControls.addDefaults(defaults);

        if (!this.globalControls.contains("service.NAMING_SYNTAX")) {
            this.globalControls.add("service.NAMING_SYNTAX", ResourceManager.loadDefaultNamingSyntax());
        }
    }

    /**
     * Add a server to a service cluster
     *
     * @param id the id of the service
     * @param controls the controls to be used for the service
     * @return the details result of the invocation
     * @throws DirectoryServiceException if connect fails
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse addService(String id, DirectoryControls controls)
            throws DirectoryServiceException {

        return serviceContext.addService(id, controls);
    }

    /**
     * Connects to a directory service or service cluster that are
     * configured through DirectoryControls set on the DirectoryService
     * instance, or for clusters the DirectoryControls on the the DirectoryControlSources
     *
     * @return the details result of the invocation
     * @throws DirectoryServiceException if connect fails
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse connect()
            throws DirectoryServiceException {

        Logger.FINEST.log(this, "Connecting service context");

        return serviceContext.connect();

    }

    /**
     * Connects to a directory service or service cluster that are
     * configured through DirectoryControls for the service AND
     * the specified set of controls that will be used for this operation
     * only.
     *
     * @param controls the controls used for this connect only
     * @return the details result of the invocation
     * @throws DirectoryServiceException if connect fails
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse connect(DirectoryControls controls)
            throws DirectoryServiceException {

        Logger.FINEST.log(this, "Connecting service context with controls");

        // The merged set is used for this connect only; globalControls is passed to merge, not
        // replaced here.
        DirectoryControls connectControls = this.globalControls.merge(controls);

        return serviceContext.connect(connectControls);
    }

    /**
     * Disconnects a directory service
     *
     * @return the details result of the invocation
     * @throws DirectoryServiceException if disconnect fails
     */
    public DirectoryResponse disconnect()
            throws DirectoryServiceException {

        // Returns code 402 instead of throwing when no context exists.
        if (serviceContext == null) {
            return new DirectoryResponse(Codes.NOT_CONN, this.globalControls);
        }

        try {
            return serviceContext.disconnect();
        }
        catch (NamingException ne) {

            // The failure is turned into a DirectoryServiceException carrying code 101, and the
            // original NamingException is not attached as a cause.
            String serviceStr = this.toString();

            Logger.FINE.log(this, "Disconnect failed for {0} : {1}", new Object[]{serviceStr, ne.toString()});

            DirectoryResponse res = new DirectoryResponse(Codes.DISCON_FAILED, this.globalControls);

            throw new DirectoryServiceException("Disconnect failed for " + serviceStr, res);

        }
        finally {
            // All MBeans are unregistered on every disconnect outcome, including a failure, and it
            // is a static call.
            MBeanRegistrar.unregisterAll();
        }
    }

    /**
     * Adds an entry to a directory service
     *
     * @param rdn the name of the entitiy
     * @param attrs the attribute values of the entry
     * @return the details result of the invocation
     * @throws DirectoryServiceException if add fails
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse add(String rdn, Attributes attrs)
            throws DirectoryServiceException {

        // An empty controls object stands in for per-call controls; the same holds for the other
        // overloads without controls.
        return serviceContext.add(rdn, attrs, new DirectoryControls());
    }

    /**
     * Adds an entry to a directory service using specific DirectoryControls
     *
     * @param rdn the name of the entitiy
     * @param attrs the attribute values of the entry
     * @param controls the controls to use with the operation
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse add(String rdn, Attributes attrs, DirectoryControls controls)
            throws DirectoryServiceException {

        return serviceContext.add(rdn, attrs, controls);
    }

    /**
     * Deletes an entry from the directory service
     *
     * @param rdn the name of the entitiy to delete
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse delete(String rdn)
            throws DirectoryServiceException {

        return serviceContext.delete(rdn, new DirectoryControls());
    }

    /**
     * Deletes an entry from the directory service using specific DirectoryControls
     *
     * @param rdn the name of the entitiy to delete
     * @param controls the controls to use with the operation
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse delete(String rdn, DirectoryControls controls)
            throws DirectoryServiceException {

        return serviceContext.delete(rdn, controls);

    }

    /**
     * Retrieve an existing entry from the directory service
     *
     * @param rdn the name of the entitiy to retrieve
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse lookup(String rdn)
            throws DirectoryServiceException {

        // A null attribute list goes to the context; this overload differs from the attrIDs one
        // only in passing null.
        return serviceContext.lookup(rdn, null, new DirectoryControls());
    }

    /**
     * Retrieve an existing entry from the directory service with only particular attributes.
     *
     * @param rdn the rdn of the entity to retrieve
     * @param attrIDs the ids of attributes to include for retrieval
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse lookup(String rdn, String[] attrIDs)
            throws DirectoryServiceException {

        return serviceContext.lookup(rdn, attrIDs, new DirectoryControls());
    }

    /**
     * Retrieve an existing entry from the directory service using specific DirectoryControls
     *
     * @param rdn the name of the entitiy to retrieve
     * @param attrIDs the ids of attributes to include for retrieval
     * @param controls the controls to use with the operation
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse lookup(String rdn, String[] attrIDs, DirectoryControls controls)
            throws DirectoryServiceException {

        return serviceContext.lookup(rdn, attrIDs, controls);
    }

    /**
     * Modify an existing entry in the directory service
     *
     * @param rdn the name of the entitiy to update
     * @param mod_op the modification operation to perform on the entry
     * @param attrs the set of attribute values to be modified on the entry
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse modify(String rdn, int mod_op, Attributes attrs)
            throws DirectoryServiceException {

        return serviceContext.modify(rdn, mod_op, attrs, new DirectoryControls());
    }

    /**
     * Modify an existing entry in the directory service
     *
     * @param rdn the name of the entitiy to update
     * @param modItems the set of modifications to be applied
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse modify(String rdn, ModificationItem[] modItems)
            throws DirectoryServiceException {

        return serviceContext.modify(rdn, modItems, new DirectoryControls());
    }

    /**
     * Modifies an existing entry in the directory service with the specified DirectoryControls
     *
     * @param rdn the name of the entitiy to update
     * @param mod_op the modification operation to perform on the entry
     * @param attrs the set of attribute values to be modified on the entry
     * @param controls the controls to use with the operation
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse modify(String rdn, int mod_op, Attributes attrs, DirectoryControls controls)
            throws DirectoryServiceException {


        return serviceContext.modify(rdn, mod_op, attrs, controls);
    }

    /**
     * Modifies an existing entry in the directory service with the specified DirectoryControls
     *
     * @param rdn the name of the entitiy to update
     * @param modItems the set of modifications to be applied
     * @param controls the controls to use with the operation
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse modify(String rdn, ModificationItem[] modItems, DirectoryControls controls)
            throws DirectoryServiceException {


        return serviceContext.modify(rdn, modItems, controls);
    }

    /**
     * Performs a search of the directory service tree
     *
     * @param base the base dn of the search
     * @param scope the search scope for the query
     * @param filter the ldap filter for the query
     * @param returnAttrs the set of attributes to be return for any matching entries
     * @return any matching entries
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectorySearchResults search(String base, int scope, String filter, String[] returnAttrs)
            throws DirectoryServiceException {

        DirectorySearchResults results = null;

        try {
            results = serviceContext.search(base, scope, filter, returnAttrs);
        }
        catch (NamingException ne) {
            Logger.throwing(this, "Search failed : {0}", new Object[]{ne});
            // NamingException is converted to the API exception type so callers only deal with
            // DirectoryServiceException.
            throw DirectoryServiceUtils.getAPIException(ne);
        }

        return results;
    }

    /**
     * Performs a search of the directory service tree with specific DirectoryControls
     *
     * @param base the base dn of the search
     * @param scope the search scope for the query
     * @param filter the ldap filter for the query
     * @param returnAttrs the set of attributes to be return for any matching entries
     * @param controls the controls to use with the operation
     * @return any matching entries
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectorySearchResults search(String base, int scope, String filter, String[] returnAttrs, DirectoryControls controls)
            throws DirectoryServiceException {

        DirectorySearchResults results = null;

        try {
            results = serviceContext.search(base, scope, filter, returnAttrs, controls);
        }
        catch (NamingException ne) {
            Logger.throwing(this, "Search failed : {0}", new Object[]{ne});
            throw DirectoryServiceUtils.getAPIException(ne);
        }

        return results;
    }

    /**
     * Performs a vendor-specific LDAP extended operation
     *
     * @param operation the extended operation to perform
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse extendedOperation(ExtendedOp operation)
            throws DirectoryServiceException {

        // Only ServiceExtendedOp implementations are accepted; any other ExtendedOp is rejected
        // before reaching the context.
        if (!(operation instanceof ServiceExtendedOp)) {
            throw DirectoryServiceUtils.getAPIException(new OperationNotSupportedException("Unknown service operation"));
        }

        return serviceContext.extendedOperation(operation, new DirectoryControls());
    }

    /**
     * Performs a vendor-specific LDAP extended operation using specific DirectoryControls
     *
     * @param operation the extended operation to perform
     * @param controls the controls to use with the operation
     * @return the details result of the invocation
     * @throws DirectoryServiceException if an error occurs
     * @throws ServiceNotConnectedException if the DirectoryService is not active and accepting
     * connections.
     */
    public DirectoryResponse extendedOperation(ExtendedOp operation, DirectoryControls controls)
            throws DirectoryServiceException {

        if (!(operation instanceof ServiceExtendedOp)) {
            throw DirectoryServiceUtils.getAPIException(new OperationNotSupportedException("Unknown service operation"));
        }

        return serviceContext.extendedOperation(operation, controls);

    }

    /**
     * @return the query helper for the DirectoryService
     * @throws DirectoryServiceException if none can be found
     */
    public QueryHelper getQueryHelper()
            throws DirectoryServiceException {

        // Lazy re-initialisation if the constructor-built helper is missing. The null check runs
        // outside the synchronized init, so two threads may both rebuild it.
        if (queryHelper == null) {
            try {
                initQueryHelper();
            }
            catch (NamingException ne) {
                throw DirectoryServiceUtils.getAPIException(ne);
            }
        }

        return queryHelper;
    }

    /**
     * @return the login helper for the DirectoryService
     * @throws DirectoryServiceException if none can be found
     */
    public LoginHelper getLoginHelper()
            throws DirectoryServiceException {

        if (loginHelper == null) {
            try {
                initLoginHelper();
            }
            catch (NamingException ne) {
                throw DirectoryServiceUtils.getAPIException(ne);
            }
        }

        return loginHelper;
    }

    /**
     * @return the service context for the DirectoryService
     */
    public DirContext getContext() {
        // Returns the live context, which may be null if construction failed part-way.
        return this.serviceContext;
    }

    /**
     * Sets a global control for this DirectoryService
     * @param conrolKey the key of the control
     * @param controlVal the value of the control
     */
    public void addGlobalControl(String conrolKey, Object controlVal) {

        Attribute attr = new BasicAttribute(conrolKey, controlVal);

        this.globalControls.add(attr);
    }

    /**
     * Sets a global control for this DirectoryService
     * @param control the control to be set
     */
    public void addGlobalControl(Attribute control) {
        this.globalControls.add(control);
    }

    /**
     * Returns a global control for this DirectoryService based on the key
     * @param controlKey the key of the control
     * @return the Attribute for the control key
     */
    public Attribute getGlobalControl(String controlKey) {
        return this.globalControls.get(controlKey);
    }

    /**
     * Returns the global controls used by this directory service
     * @return the global controls
     */
    public DirectoryControls getGlobalControls() {
        // Returns the live object; changes made by callers affect all later operations.
        return this.globalControls;
    }

    /**
     * Adds all of the specified controls to the global controls
     * of the DirectoryService.
     * @param controls the controls to set
     */
    public void setGlobalControls(DirectoryControls controls)
            throws DirectoryServiceException {

        // Adds to the existing controls rather than replacing them.
        this.globalControls.addAll(controls.getAll());

    }

    /**
     * Returns the base dns for the Service
     * @return the base dns for the Service
     */
    public String[] getBaseDNs() {
        return serviceContext.getBaseDNs();
    }

    private synchronized void initQueryHelper()
            throws NamingException {

        Logger.FINEST.log(this, "Initializing Query Helper");

        this.queryHelper = new QueryHelper(this);

    }

    private void initLoginHelper()
            throws DirectoryServiceException {

        Logger.FINEST.log(this, "Initializing Login Helper");

        this.loginHelper = new LoginHelper(this);

    }

    /**
     * @return a String representation of this service
     */
    @Override
    public String toString() {

        String[] urls = new String[0];

        try {
            urls = this.globalControls.getStringValues(DirectoryService.SERVICE_URLS);
        }
        catch (DirectoryServiceException e) {
            Logger.FINER.log(this, "Error getting service urls for toString()", e);

        }
        // The identity hash separates instances that share the same URLs; urls stays empty if
        // reading them failed.
        return "DirectoryService-" + this.hashCode() + "(" + Arrays.toString(urls) + ")";
    }

    public interface ServiceExtendedOp extends ExtendedOp {
    }
}
