/*
 * Picks servers for one directory service in turn, skipping servers marked down and servers on the
 * service's blacklist. The state lives in the shared ServiceMap under the service id, and this
 * handler only reads it. That ServiceState holds the server list, the per-server configs and the
 * availability caches. Choice goes through an inner load balancer, which takes a ServerIterator
 * from that state on first use and keeps it. Successive getServer calls therefore resume from the
 * last position until resetState moves it back to the start.
 */
package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NoServerFoundException;
import com.sun.sgd.directoryservices.core.loadbalance.LoadBalancer;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public class ServiceHandler {

    private final GenericDirectoryService service;
    private final LoadBalancer serverLoadBalancer;

    /**
     *
     * @param service the service whose servers are handled
     * @throws DirectoryServiceException if servers cannot be obtained from the
     * given service.
     */
    public ServiceHandler(GenericDirectoryService service) throws DirectoryServiceException {

        this.service = service;
        // The balancer does not read ServiceMap here, because its iterator is fetched on the first
        // getServer call. Construction therefore works even before the service state is
        // registered.
        serverLoadBalancer = createLoadBalancer();

    }

    /**
     * Returns host:port, using the server's own configured port, or the service's default port
     * when that is -1. Throws NoServerFoundException when every reachable choice is down or
     * blacklisted.
     */
    public String getServer() throws DirectoryServiceException {
        return serverLoadBalancer.nextServer();
    }

    public String getServiceId() {
        return service.getServiceId();
    }

    public ServerState getServerState(String serverName) throws DirectoryServiceException {

        ServiceState serviceState = ServiceMap.getInstance().getState(getServiceId());

        // With no state registered for the service, the result is null rather than a ServerState,
        // so isServerAvailable reports false.
        if (serviceState == null) {
            Logger.FINE.log(this, "Service {0} state for {1} is not set", new Object[]{getServiceId(), serverName});
            return null;
        }

        return serviceState.getServerState(serverName);

    }


    public void resetState() throws DirectoryServiceException {

        ServiceState state = getServiceState();
        if (state != null) {
            // Flushes only this service's unavailable marks; servers marked uncontactable in the
            // cache shared by all services stay down.
            state.resetState();
        }

        // Puts the iterator back at index 0, so the next selection starts from the first server in
        // the list.
        serverLoadBalancer.reset();

    }

    /**
     * Expects the service's state to be registered already; each server comes back as host:port.
     */
    public static ArrayList<String> getServersForService(String serviceId) throws DirectoryServiceException {
        return ServiceMap.getInstance().getState(serviceId).getAllServers();
    }

    /**
     * Checks whether the named server is currently available
     * @param serverName name of the server
     * @return true if the server state is AVAILABLE
     */
    public boolean isServerAvailable(String serverName) throws DirectoryServiceException {
        return getServerState(serverName) == ServerState.AVAILABLE;
    }

    /**
     * Provides access to the configuration for a hosted service
     * @param server the name of the server (without port appended)
     * @return the config object
     */
    public HostedServiceConfig getServerConfig(String server) throws DirectoryServiceException {
        return getServiceState().getServerConfig(server);
    }

    private ServiceState getServiceState() throws DirectoryServiceException {
        return ServiceMap.getInstance().getState(getServiceId());
    }

    private LoadBalancer createLoadBalancer() throws DirectoryServiceException {
        return new IterationLoadBalancer();
    }

    /** wraps up the IterationLoadBalancer using the ServerIterator */
    private class IterationLoadBalancer implements LoadBalancer {

        /**
         * Created once and then kept, so its position carries over between nextServer calls.
         */
        private ServiceState.ServerIterator iterator;

        /**
         * Locking the balancer means concurrent first calls create only one iterator.
         */
        protected synchronized void initIterator() throws DirectoryServiceException {

            if (iterator == null) {
                iterator = getServiceState().getIterator();
            }
        }

        public boolean isBlacklisted(String serverName) throws DirectoryServiceException {
            if (service.hasBlacklist()) {
                try {
                    List<String> blacklist = service.getBlacklist();

                    // The name is lower-cased before the lookup, so only lower-case blacklist
                    // entries match.
                    if (blacklist.contains(serverName.toLowerCase())) {
                        Logger.FINEST.log(this, "Host {0} is blacklisted", serverName);
                        return true;
                    }
                } catch (NamingException ne) {
                    // A failure reading the blacklist becomes a DirectoryServiceException with
                    // ERR_READING_BLIST, rather than the server being treated as allowed.
                    DirectoryResponse res = new DirectoryResponse(Codes.ERR_READING_BLIST, service.getControls(null));
                    Logger.FINE.log(this, "Error while reading blacklist", ne);
                    throw new DirectoryServiceException("Error while reading blacklist", ne, res);
                }

            }
            return false;
        }

        @Override
        public String nextServer() throws DirectoryServiceException {

            if (iterator == null) {
                initIterator();
            }

            // This is null when the current index is out of range or the server there is marked
            // down.
            String server = iterator.current();

            // The port is removed before checking the blacklist, which is compared against bare
            // host names.
            if (server != null && (!isBlacklisted(stripPortFromServerUri(server)))) {
                return server;
            }

            // Advances past unavailable or blacklisted servers, stopping once a server it has
            // already tried comes round again.
            List<String> tried = new ArrayList<String>();
            // Example: with servers [a,b,c] at index 0, a blacklisted and b and c down, next()
            // skips b and c and wraps back to a. It finds a in tried and gives up.
            tried.add(server);
            // hasNext is false once the index is the last one, or -1 after a search found nothing,
            // so the loop then ends and the exception below follows.
            while (iterator.hasNext()) {
                server = iterator.next();
                if (tried.contains(server)) {
                    break;
                }
                tried.add(server);
                if (server != null && (!isBlacklisted(stripPortFromServerUri(server)))) {
                    return server;
                }
            }

            DirectoryResponse res = new DirectoryResponse(Codes.NO_MORE_SERVERS, service.getControls(null));

            Logger.FINE.log(this, "No servers available for service {0}", getServiceId());
            throw new NoServerFoundException("No servers available for service " + getServiceId(), res);
        }

        @Override
        public void reset() {
            /* the iterator is created lazily on the first nextServer() call */
            if (iterator != null) {
                iterator.reset();
            }
        }
    }

    /**
     * Keeps the text before the first colon, so "ldap1:389" gives "ldap1"; a string with no colon
     * is returned unchanged.
     */
    public static String stripPortFromServerUri(String serverUri) {
        return serverUri.contains(":") ? serverUri.split(":")[0] : serverUri;
    }
}
