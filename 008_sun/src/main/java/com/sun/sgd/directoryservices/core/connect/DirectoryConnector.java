package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.FailControls;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NoServerFoundException;
import com.sun.directoryservices.util.TimeoutableObject;
import com.sun.sgd.directoryservices.core.auth.AuthAgent;
import com.sun.sgd.directoryservices.core.error.ErrorHandler;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.service.ServiceHandler;
import com.sun.sgd.directoryservices.core.service.ServiceURI;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

/**
 * DirectoryConnector is responsible for managing the lifecycle
 * of a connection represented by the {@code Connection} class.
 * This class takes care of connection retry, reset,
 * error handling, and idle time out.
 */
public class DirectoryConnector extends TimeoutableObject {

    /**
     * Connect option for the maximum number of retries on failure.
     */
    public static final String MAX_RETRY_ATTEMPTS = "connector.MAX_RETRY_ATTEMPTS";
    /**
     * Connect option for the maximum number of times to reset to
     * the start on the Directory Service URL when servers are exhausted
     */
    public static final String MAX_RESET_ATTEMPTS = "connector.MAX_RESET_ATTEMPTS";
    /**
     * Connect option to enable state-safe reads of connection info.
     */
    public static final String STATESAFE_READ_ENABLED = "connector.STATESAFE_READ_ENABLED";
    /**
     * Connect option for the time-out of state-safe operations.
     */
    public static final String STATESAFE_READ_TIMEOUT = "connector.STATESAFE_READ_TIMEOUT";
    /**
     * Connection option to set the idle timeout.
     */
    public static final String IDLE_TIMEOUT = "connector.CONN_IDLE_TIMEOUT";
    /**
     * Prefix of Directory Scheme definitions.
     */
    public static final String SCHEME_PREFIX = "scheme";
    /**
     * Scheme property for protocol.
     */
    public static final String PROTOCOL = "PROTOCOL";

    /**
     * Connector configuration identifier.
     */
    public static final String RESOURCE_NAME = "connector";

    /**
     * Scheme definitions are loaded once, when the class is initialised, and shared by every
     * connector.
     */
    private static final DirectoryControls DEFAULT_SCHEMES = ResourceManager.getManager(DirectoryConnector.class).loadAll(SCHEME_PREFIX);

    /**
     * Abstraction representing underlying connection.
     */
    protected Connection connection;
    /**
     * Directory Service this connection is for.
     */
    private GenericDirectoryService service;
    /**
     * Current server in {@code ServiceHandler}'s server list this connection is to.
     */
    private String currentServerUri;
    /**
     * Error handler to handle errors during connect.
     */
    private ErrorHandler errorHandler;
    /**
     * Lock used to create state-safe access to the connection.
     */
    private final ReentrantReadWriteLock connectionLock = new ReentrantReadWriteLock();

    /**
     * Construct a connector for a given {@code GenericDirectoryService}.
     * 
     * @param service Directory Service the connector works for
     * @throws DirectoryServiceException if any exception is encountered
     */
    public DirectoryConnector(GenericDirectoryService service) throws DirectoryServiceException {
        this.service = service;
        // error handler used for all failures of this connector
        errorHandler = new ErrorHandler(RESOURCE_NAME, this.service.getControls(null));
        
        // load any user configuration
        this.service.loadDefaultsFor(DirectoryConnector.class, "", RESOURCE_NAME);
    }

    /**
     * @return the Directory Service the connector is connected for
     */
    public GenericDirectoryService getService() {
        return service;
    }

    /**
     * Retrieve a new JNDI context instance for the current connection.
     * @return a JNDI LDAP context, may be null
     * @throws NamingException if any exception is caught
     */
    public LdapContext getContext() throws NamingException {
        if (connection instanceof JNDIContextConnection) {
            // A fresh context is returned each time, so callers do not share request controls on
            // one context.
            return ((JNDIContextConnection) connection).getLdapContext().newInstance(null);
        }
        return null;
    }

    /**
     * @return the current server URI connected to
     */
    public String getCurrentServerUri() {
        return currentServerUri;
    }

    /**
     * Retrieve the number of threads with read locks held.
     * @return the number of read lock holders
     */
    public int getConnectionReadCount() {
        return connectionLock.getReadLockCount();
    }

    /**
     * Retrieve true if the connection is write locked.
     * @return true if the connection is locked for write, false otherwise
     */
    public boolean isConnectionWriteLocked() {
        return connectionLock.isWriteLocked();
    }

    // =====================================
    // connect methods
    // =====================================
    /**
     * Connect to the Directory Service specified via URI.
     * <p>
     * This will use the {@code ServiceHandler} to get a server selected.
     * When a server is selected, a connection will be established and the {@code Connection}
     * communication will be tested.
     * If no more servers are available, the Directory Service's server URIs will be reset,
     * and the connection process tried again.
     * If a new server is selected, then a new connection is created and both the connect 
     * and connection test are executed again.
     * <p>
     * Note: only 1 thread at a time will be connecting. Any threads trying to connect while a
     * connect is already going on will be blocked and wait for the connection to complete.

     * @param overrides  connect controls to overlay Directory Service defaults
     * @return {@code DirectoryResponse} containing the connection status
     * @throws Exception if any exception occurs during the connection
     */
    public DirectoryResponse connect(DirectoryControls overrides) throws Exception {

        // apply the controls to the response
        DirectoryControls controls = this.service.getControls(overrides);
        DirectoryResponse res = new DirectoryResponse(controls);
        res.setFailureMode(FailControls.Fail.SAFE);

        // load the controls
        int retriesLeft = controls.getNumberValue(MAX_RETRY_ATTEMPTS, 0).intValue();
        int resetsLeft = controls.getNumberValue(MAX_RESET_ATTEMPTS, 0).intValue();
        Number connIdleTimeout = controls.getNumberValue(IDLE_TIMEOUT, 0);

        // the timeout is defined in seconds, need to convert it to millis
        if (connIdleTimeout != null) {
            Logger.FINE.log(this, "Setting {0} connection idle timeout to {1} seconds", new Object[]{service.getExternalId(), connIdleTimeout});
            // The idle timeout is configured in seconds; for example a value of 300 gives a TTL of
            // 300000 ms.
            setDefaultTTL(connIdleTimeout.longValue() * 1000);
        }

        boolean connected = false;

        // test all hosts for the connection
        if (controls.getBooleanValue("service.CHECK_ALL_HOSTS", 0)) {
            DirectoryResponse connCheckResult = checkAllHosts(overrides);
            res.addResponse("response.CONNCHECK", connCheckResult);
        }

        // lock up the connection while we are trying to connect, this prevents any read locks 
        // from grabbing connection
        connectionLock.writeLock().lock();
        try {
            ServiceHandler serviceHandler = service.getServiceHandler();
            ServiceURI serviceUri = service.getServiceUri();

            // loop while we have retries left and we haven't connected working
            while (!connected && (retriesLeft > 0 && resetsLeft > 0)) {
                // if we are connected, check that the server is still up
                // we do the pre-check to avoid an exception being thrown
                if (currentServerUri != null) {
                    // currentServerUri keeps its last value after disconnect, so this check also
                    // runs for a server whose connection has already been closed.
                    String serverName = stripPortFromServerUri(currentServerUri);
                    if (!serviceHandler.isServerAvailable(serverName)) {
                        Logger.FINEST.log(this, "Current server {0} is known to be down, " +
                                "resetting connection", serverName);
                        // close the connection in case we are still holding one
                        disconnect();
                    }
                }

                // if we don't have a connection, grab a url so we can get a connection
                if (connection == null) {
                    try {
                        // The server may be in "host:port" form; availability checks use only the
                        // host part.
                        currentServerUri = serviceHandler.getServer();
                    } catch (NoServerFoundException nmse) {
                        // if we used all servers, need to reset the server list and keep going
                        serviceHandler.resetState();
                        // resetsLeft is decremented inside the log arguments, so dropping this log
                        // line would remove the only decrement of resetsLeft and a run of empty
                        // server lists would loop forever.
                        Logger.FINE.log(this, "No more servers for {0}, {1} resets remaining", new Object[]{serviceUri, --resetsLeft});
                        continue;
                    }

                    connection = createConnection(controls);

                    // no connection could be created, try again
                    if (connection == null) {
                        // A null connection neither spends a retry nor a reset; the next pass asks
                        // the ServiceHandler for another server, and only an exhausted server list
                        // ends this path.
                        continue;
                    }
                }

                try {
                    DirectoryResponse connectRes = connection.connect(controls);
                    connection.testConnection(controls);
                    connected = true;

                    // start timing for idle timeout
                    startTimeout();

                    res.addResponse("response.CONNECT", connectRes);
                    res.setCode(DirectoryResponse.SUCCESS);

                } catch (Exception e) {
                    Logger.FINE.log(this, "Exception caught while connecting to {0} : {1}", new Object[]{currentServerUri, e.toString()});

                    // strip the port to get the server name
                    String serverName = stripPortFromServerUri(currentServerUri);

                    // get the required action for the error
                    DirectoryControls errorControls = new DirectoryControls(controls);
                    errorControls.add("errorhandler.SERVER_NAME", serverName);
                    errorControls.add("errorhandler.SERVICE_ID", service.getServiceId());

                    ErrorHandler.RequiredAction requiredAction = errorHandler.handleError(e, errorControls);

                    // build the failure response and add it to the response for this attempt
                    DirectoryResponse failure;
                    if (e instanceof AuthenticationException) {
                        // report authentication failures as such
                        failure = new DirectoryResponse(Codes.CONN_AUTH_FAILED, controls);
                    } else if (requiredAction.getFailureResponse() != null) {
                        // if the required action has a failure response, add/use it
                        failure = requiredAction.getFailureResponse();
                    } else {
                        // unknown exception
                        Throwable actualCause = (e.getCause() != null) ? e.getCause() : e;
                        Logger.FINE.log(this, "Connection failed : {0}", actualCause);
                        failure = new DirectoryResponse(Codes.FAILED_CON, controls);
                    }

                    failure.addResultData("response.EXCEPTION", e);
                    failure.addResultData("response.HOST", serverName);

                    // add this failure to the response
                    res.addResponse(serverName, failure);

                    switch (requiredAction) {
                        
                        case RETRY: {
                            // retry the last request as is
                            Logger.FINE.log(this, "{0} retries left of connect to {1}", new Object[]{--retriesLeft, serviceUri});
                            break;
                        }
                        
                        case RECONNECT: {
                            // reconnect on failover, ensuring old connection is closed
                            Logger.FINE.log(this, "Reconnect required for failover.");
                            // RECONNECT does not use up a retry or a reset; the next pass fetches
                            // a new server from the ServiceHandler, so only running through the
                            // server list (and its resets) bounds this path.
                            disconnect();
                            break;
                        }
                        
                        case QUIT: {
                            String message = "Failed to connect to " + serviceUri;

                            // always disconnect the connection here
                            disconnect();

                            DirectoryServiceException toThrow;
                            if (e instanceof DirectoryServiceException) {
                                toThrow = (DirectoryServiceException) e;
                            } else {
                                res.setCode(Codes.FAILED_CON);
                                toThrow = new ConnectionException(message, e, res);
                            }

                            Logger.throwing(this, "Failed to connect to {0}", new Object[]{serviceUri, toThrow});

                            throw toThrow;
                        }
                    }
                }
            }
        } finally {
            connectionLock.writeLock().unlock();
        }

        // handle any of the errors when exiting the connection loop
        if (retriesLeft <= 0) {
            res.setCode(Codes.MAX_RETRIES);
            ConnectionException ce = new ConnectionException("Failed to connect to "
                    + service.getUrl() + ", too many retries", res);

            Logger.throwing(this, "Maximum retries exceeded to {0}", new Object[]{service.getUrl(), ce});

            throw ce;
        } else if (resetsLeft <= 0) {
            res.setCode(Codes.NO_SERVERS);
            NoServerFoundException nsfe = new NoServerFoundException("Failed to connect to "
                    + service.getUrl() + ", no more servers", res);

            Logger.throwing(this, "No available servers for {0}", new Object[]{service.getUrl(), nsfe});

            throw nsfe;
        } else if (!connected) {
            // got an unknown failure
            res.setCode(Codes.FAILED_CON);
            ConnectionException ce = new ConnectionException("Failed to connect to "
                    + service.getUrl(), res);

            Logger.throwing(this, "Failed to connect to {0} : {1}", new Object[]{service.getUrl(), ce});

            throw ce;
        }

        return res;
    }

    // =====================================
    // Connection Access Methods
    // =====================================
    /**
     * Create a new connection to the current server for the protocol of the Directory Service.
     * @param controls   DirectoryControls to use to configure the connection
     * @return a new {@code Connection} object representing the connection, may be null
     * @throws DirectoryServiceException if any exception occurs during connection
     */
    public Connection createConnection(DirectoryControls controls) throws DirectoryServiceException {
        ServiceURI serviceUri = service.getServiceUri();

        // build the protocol from the scheme and authentication mode
        String protocol = getProtocolForScheme(serviceUri, controls);

        try {
            // if SS (state-safe) reading is enabled, grab read lock 
            // multiple threads can read state-safe access info,
            // any one thread can block them all and write changes to state-safe access info
            boolean stateSafe = controls.isSet(STATESAFE_READ_ENABLED);
            Number timeout = controls.getNumberValue(STATESAFE_READ_TIMEOUT, 0);

            // With STATESAFE_READ_ENABLED set, a creator waits up to STATESAFE_READ_TIMEOUT
            // seconds for a read lock and fails with ConnectionException on timeout. Called from
            // connect(), this thread already holds the write lock, and a ReentrantReadWriteLock
            // lets the write-lock holder also take the read lock, so the attempt succeeds at once
            // there.
            if (stateSafe && !connectionLock.readLock().tryLock(timeout.longValue(), TimeUnit.SECONDS)) {
                throw new ConnectionException("Access to state-safe connection info timed out");
            }

            try {
                // now get a connection to the current server for the protocol
                Logger.FINE.log(this, "Creating connection for {0} to {1}", new Object[]{serviceUri, currentServerUri});

                return ConnectionType.create(protocol, currentServerUri, controls);
            } finally {
                // Unlock only when the lock was taken above; unlocking a read lock this thread
                // does not hold throws IllegalMonitorStateException.
                if (stateSafe) {
                    connectionLock.readLock().unlock();
                }
            }

        } catch (DirectoryServiceException dse) {
            // if the exception was a directory service exception, just rethrow it
            Logger.throwing(this, "Failed to create connection for {0}://{1} : {2}", new Object[]{protocol, currentServerUri, dse});
            throw dse;

        } catch (Exception e) {
            // otherwise create an API exception
            DirectoryServiceException dse = DirectoryServiceUtils.getAPIException(e);

            Logger.throwing(this, "Failed to create connection for {0}://{1} : {2}", new Object[]{protocol, currentServerUri, e});

            throw dse;
        }
    }

    /**
     * The identifier of this Connection
     * @return name
     */
    @Override
    public String getName() {
        return service.getExternalServiceId() + " Connection";
    }

    /**
     * Set activity made on this Connector.
     */
    private void activity() {
        updateTTL();
    }

    /**
     * Disconnect the Connection to the selected Directory Service.
     * @return {@code DirectoryResponse} containing connection termination status
     * @throws Exception if any exception occurs during the disconnection of the connection
     */
    public DirectoryResponse disconnect() throws Exception {
        if (connection != null) {
            try {
                // the connection is being shut down, turn off the idle timer
                cancelTimeout();
            } catch (Throwable t) {
                Logger.FINE.log(this, "Failed to cancel idle-timeout for {0} : {1}",
                        new Object[]{getService().getUrl(), t});
            }

            // disallow (write) lock the connection
            connectionLock.writeLock().lock();
            try {
                // Checked again under the write lock because another thread may have disconnected
                // between the unguarded check and taking the lock.
                if (connection != null) {
                    return connection.disconnect();
                }
            } finally {
                // always set the connection to null
                this.connection = null;
                connectionLock.writeLock().unlock();
            }
        }
        return new DirectoryResponse(service.getControls(null));
    }

    /**
     * Process the specific request on the active connection.
     * @param request  request being made
     * @param overrides  controls to configure the request on top of Directory Service default and Connection defaults
     * @return {@link DirectoryResponse} of the response for the request
     * @throws Exception if any exception occurs during the connection
     */
    public DirectoryResponse processRequest(Request request, DirectoryControls overrides) throws Exception {
        DirectoryResponse res = null;
        String serverName = null;

        // load the controls
        DirectoryControls controls = service.getControls(overrides);

        boolean complete = false;
        int attemptsLeft = controls.getNumberValue(MAX_RETRY_ATTEMPTS, 0).intValue();
        Exception exceptionCaught = null;

        while (!complete && (attemptsLeft > 0)) {

            ErrorHandler.RequiredAction actionOnError = null;

            try {
                // grab the read lock to keep the connection open for state safety
                connectionLock.readLock().lock();

                try {
                    // check for server availability, 
                    serverName = (currentServerUri != null) ? stripPortFromServerUri(currentServerUri) : null;
                    if ((connection != null) && service.getServiceHandler().isServerAvailable(serverName)) {
                        // attempt to get the response to the specific request
                        res = connection.send(request);
                        complete = true;

                        // record activity to prevent timeout
                        activity();
                        // complete ends the loop, so this continue skips the error handling and
                        // the attempt count below.
                        continue;
                    } else {
                        // we have no current connection or the server we are
                        // connected to has gone down, reconnect
                        Logger.FINE.log(this, "Current server {0} is unavailable, reconnecting",
                                serverName);
                        // The read lock is still held here, so this branch only chooses RECONNECT;
                        // the reconnect itself happens after the lock is released.
                        actionOnError = ErrorHandler.RequiredAction.RECONNECT;
                    }

                } finally {
                    // always release the read lock
                    connectionLock.readLock().unlock();
                }

            } catch (Exception e) {
                // if any error occurs get the exception handler to figure what to do next
                DirectoryControls errorOverrides = new DirectoryControls(controls);
                errorOverrides.add("errorhandler.SERVER_NAME", serverName);
                errorOverrides.add("errorhandler.SERVICE_ID", service.getServiceId());

                actionOnError = errorHandler.handleError(e, errorOverrides);

                // track the exception
                exceptionCaught = e;
            }

            // the request failed or the server is unavailable, take the
            // required action; every failed attempt counts against the attempts left

            if (actionOnError != null) {
                switch (actionOnError) {
                    case QUIT: {
                        // not recoverable
                        res = new DirectoryResponse(Codes.FAILED_REQ, controls);

                        DirectoryServiceException dse =
                                new DirectoryServiceException("Failed to process " + request + " to " + service.getUrl()
                                + ", operation failed", exceptionCaught, res);
                        Logger.throwing(this, "Request {0} failed : {1}", new Object[]{request, dse});
                        throw dse;
                    }
                    case RETRY: {
                        // try to re-process the request
                        Logger.FINE.log(this, "Failure requires retry of {0}", request);
                        break;
                    }
                    case RECONNECT: {
                        // we need to reconnect. Typically this occurs either on connection problems
                        // or failover.

                        Logger.FINER.log(this, "Failure requires reconnect");

                        // reconnect, then continue processing
                        try {
                            // An empty override set means the reconnect runs with the Directory
                            // Service defaults rather than with the overrides given to this
                            // request.
                            connect(new DirectoryControls());
                        } catch (Exception e) {
                            Logger.throwing(this, "Reconnect to {0} failed : {1}", 
                                    new Object[]{currentServerUri, e});
                            throw e;
                        }
                        break;
                    }
                }
            }
            
            // now we need to update the attempts for another iteration
            Logger.FINE.log(this, "{0} attempts left of {1} to {2}", new Object[]{--attemptsLeft, request, currentServerUri});
        }

        // Also hit when MAX_RETRY_ATTEMPTS is 0 or less, in which case the request is never sent
        // and exceptionCaught is null.
        if (attemptsLeft <= 0) {
            // not recoverable
            res = new DirectoryResponse(Codes.MAX_REQ_ATTEMPTS, controls);

            DirectoryServiceException dse =
                    new DirectoryServiceException("Failed to process " + request + " to " + service.getUrl()
                    + ", too many attempts", exceptionCaught, res);

            Logger.throwing(this, "Failed to process {0} to {1}, too many attempts : {2}",
                    new Object[]{request, service.getUrl(), dse});

            throw dse;
        }

        return res;
    }

    /**
     * If the server URI has a port on the end, strip it off.
     * @param serverUri the URI to strip of the Port
     * @return the server name with the port off the end
     */
    private String stripPortFromServerUri(String serverUri) {
        // if we have a host:port syntax, convert to just host
        return serverUri.contains(":") ? serverUri.split(":")[0] : serverUri;
    }
    
    // =====================================
    // Helper Methods
    // =====================================
    /**
     * Check the connection for this service on all hosts.
     * <p>
     * For each host of the service, connect and run the connection test.
     * @param controls the configuration for the connection checks
     * @return {@code DirectoryResponse} with the results of the connection checks
     * @throws DirectoryServiceException if any occur
     */
    private DirectoryResponse checkAllHosts(DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls overrides = service.getControls(controls);

        // Hosts are taken from the static server list for the service, not from the current
        // ServiceHandler state.
        ArrayList<String> hosts = ServiceHandler.getServersForService(service.getServiceId());
        Logger.FINEST.log(this, "Starting connection check for {0}", service.getServiceId());

        DirectoryResponse checkResponse = new DirectoryResponse(overrides);
        boolean failures = false;

        // Each host gets its own connection, and one host's failure is recorded without stopping
        // the checks on the others.
        for (String host : hosts) {
            DirectoryResponse response;
            Connection checkConnection = null;
            try {
                // create a connection
                String protocol = getProtocolForScheme(service.getServiceUri(), overrides);
                checkConnection = ConnectionType.create(protocol, host, overrides);

                DirectoryResponse connectResponse = checkConnection.connect(overrides);

                if (!connectResponse.isSuccess()) {
                    DirectoryServiceException dse = new DirectoryServiceException(
                            "Connection test connect failed : " + connectResponse.getMessage(), connectResponse);

                    Logger.throwing(this, "Connection check connect to {0} failed : {1}",
                            new Object[]{host, dse});

                    throw dse;
                }

                // execute the connection test
                checkConnection.testConnection(overrides);
                response = new DirectoryResponse(overrides);

            } catch (Throwable t) {
                // something failed, possibly connection or connection test
                failures = true;
                Logger.FINEST.log(this, "Failed connection check of {0} for {1}. {2}",
                        new Object[]{host, service.getServiceId(), t});

                response = new DirectoryResponse(Codes.CONN_CHECK_FAILED, overrides);
                response.addResultData("response.EXCEPTION", t);
            } finally {
                // always close the check connection
                if (checkConnection != null) {
                    try {
                        checkConnection.disconnect();
                    } catch (Throwable dt) {
                        Logger.FINEST.log(this, "Failed to close connection check of {0} for {1}. {2}",
                                new Object[]{host, service.getServiceId(), dt});
                    }
                }
            }

            // record the host on the response
            response.addResultData("response.HOST", host);
            checkResponse.addResponse(host, response);
        }

        Logger.FINEST.log(this, "Completed connection check for {0} : {1}", new Object[]{service.getServiceId(), checkResponse});

        // The overall code is 112 when at least one host failed, even if the others passed.
        if (failures) {
            checkResponse.setCode(Codes.CONN_CHECK_FAILED);
        }

        return checkResponse;
    }

    /**
     * Handle when connection times out, cleanly disconnect this connection.
     * @param obj the token representing this task
     */
    @Override
    public void timedOut(Object obj) {
        Logger.FINE.log(this, "Connection to {0} timed out", service.getUrl());

        // Disconnect failures on timeout are only logged, because there is no caller to report
        // them to.
        try {
            // disconnect the connection cleanly
            disconnect();
        } catch (Exception e) {
            Logger.FINE.log(this, "Failed to timeout connection for {0} : {1}", new Object[]{service.getUrl(), e});
        }
    }

    // =====================================
    // Static Methods
    // =====================================
    /**
     * Retrieve the protocol to use based on the Directory Service being connected to.
     *
     * @param serviceUri the Directory Service URI we need to retrieve the protocol for
     * @param controls the configuration to identify the protocol, if the controls contains {@code core.auth.MODE_OVERRIDE}, then that authentication mode is used
     * @return the protocol string of authmode@protocol
     * @throws DirectoryServiceException if any
     */
    public static String getProtocolForScheme(ServiceURI serviceUri, DirectoryControls controls) throws DirectoryServiceException {
        // Caller controls are merged over the loaded scheme defaults, so the caller can change a
        // scheme's protocol.
        DirectoryControls merged = getDefaultSchemes().merge(controls);

        String scheme = serviceUri.getScheme();
        String authMethod;

        // An explicit auth mode override takes precedence over the mode derived from the scheme.
        if (controls.contains("core.auth.MODE_OVERRIDE")) {
            authMethod = controls.getStringValue("core.auth.MODE_OVERRIDE", 0);
        } else {
            authMethod = AuthAgent.getAuthModeForScheme(serviceUri, controls);
        }

        // The key is built as scheme.<uri scheme>.PROTOCOL.
        String protocol = merged.getStringValue(SCHEME_PREFIX + "." + scheme + "." + PROTOCOL, 0);

        // The result has the form authMode@protocol, which is the protocol string passed to
        // ConnectionType.create.
        return authMethod + "@" + protocol;
    }

    /**
     * Returns the default scheme controls
     * @return controls containing supported schemes
     */
    public static DirectoryControls getDefaultSchemes() {
        return DEFAULT_SCHEMES;
    }
}
