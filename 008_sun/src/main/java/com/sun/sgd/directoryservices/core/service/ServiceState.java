package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.util.CacheMap;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages the state of the servers by a service
 *
 */
public class ServiceState {

    /**
     * Shared by every service: a server marked UNCONTACTABLE here is skipped by all of them.
     */
    private final static CacheMap<String, CachedServer> downServerCache;

    /** generic server state cache shared by all services */
    static {
        java.util.Hashtable<String, Object> env = new java.util.Hashtable<String, Object>();
        env.put("cache.CACHE_ID", "DS:GlobalUncontSrvCache");
        downServerCache = new CacheMap(env);
    }

    private String serviceId;
    private int servicePort;
    private ArrayList<String> servers;
    private final CacheMap<String, CachedServer> unavailableServerCache;
    private HashMap<String, HostedServiceConfig> configMap;
    /**  lock used to obtain server list and to flag when servers are to be set to down */
    private ReentrantReadWriteLock serverListLock;

    /**
     * Construct a ServiceState for the given service
     * @param serviceId id of the service
     * @param servicePort default service port
     * @param servers list of servers hosting the service
     * @param configMap map of servers to config objects
     */
    public ServiceState(String serviceId, int servicePort, ArrayList<String> servers, HashMap<String, HostedServiceConfig> configMap) {
        this.serviceId = serviceId;
        this.servicePort = servicePort;
        // Copies the caller's map and list so later changes by the caller do not alter this state.
        this.configMap = new HashMap<String, HostedServiceConfig>(configMap);
        this.servers = new ArrayList<String>(servers);

        java.util.Hashtable<String, Object> env = new java.util.Hashtable<String, Object>();
        env.put("cache.CACHE_ID", "DS:UnavailSrvCache-" + serviceId);
        // Per-service cache, so UNAVAILABLE only hides the server from this service.
        unavailableServerCache = new CacheMap(env);

        serverListLock = new ReentrantReadWriteLock();
    }

    /**
     * Clears all servers from the down list.
     */
    public static void resetDownServerCache() {
        Logger.FINEST.log(ServiceState.class, "Flushing down server cache");
        downServerCache.flush();
        Logger.FINEST.log(ServiceState.class, "Down server cache cleared");
    }

    /**
     * Gets the first available server starting at the given server index
     * @param index the index
     * @return the index and URL of the available server, or an index of -1 and
     * a null URL if none is available
     */
    public ServerIndex getNextServerFrom(int index) {

        takeReadLock();

        try {
            if (servers.isEmpty()) {
                Logger.FINE.log(this, "No servers in server list for service {0}", serviceId);
                return new ServerIndex(-1, null);
            }

            /* start checking servers from the index specified */
            String server = servers.get(index);

            if (isServerAvailable(server)) {
                return new ServerIndex(index, getServerUri(server));
            }

            int counter = index + 1;
            boolean listExhausted = false;

            // Hitting the list size resets counter to 0 without checking, then the loop ends when
            // counter comes back to the start index.
            while (!listExhausted) {
                if (counter == servers.size()) {
                    counter = 0;
                } else {
                    server = servers.get(counter);
                    if (isServerAvailable(server)) {
                        return new ServerIndex(counter, getServerUri(server));
                    }

                    counter++;
                }

                if (counter == index) {
                    listExhausted = true;
                }
            }

        } finally {
            releaseReadLock();
        }

        Logger.FINE.log(this, "No servers available for service {0}", serviceId);
        return new ServerIndex(-1, null);
    }

    /**
     * Gets the server at the position given by the index.
     * @param index position in the server list
     * @return the server URI, or null if the index is out of range or the
     * server is not available
     */
    public String getServerAt(int index) {

        takeReadLock();

        try {
            if (index >= 0 && index < servers.size()) {
                String server = servers.get(index);
                return isServerAvailable(server) ? getServerUri(server) : null;
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Gets a complete list of all servers reagardless of status, use getServerState()
     * if you want to know wheter or not the listed servers are available
     * @return list containing all servers from the services server list
     */
    public ArrayList<String> getAllServers() {

        // Lock is not released in a finally block, so an exception while building URIs leaves the
        // read lock held.
        ArrayList<String> allServers = new ArrayList<String>();

        takeReadLock();

        for (String server : servers) {
            allServers.add(getServerUri(server));
        }

        releaseReadLock();

        return allServers;
    }

    /**
     * Provides access to the configuration for a hosted service
     * @param server the name of the server (without port appended)
     * @return the config object
     */
    public HostedServiceConfig getServerConfig(String server) {
        return configMap.get(server);
    }

    /**
     * Checks whether a server is available
     * @param server the selected server
     * @return true if the server is believed to be contactible
     */
    private boolean isServerAvailable(String server) {

        // Re-entrant read lock, so calling this while already holding the read lock from
        // getNextServerFrom is allowed.
        takeReadLock();
        try {
            return !downServerCache.containsKey(server) && !unavailableServerCache.containsKey(server);
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Resets the availible serevers list and intialises it.
     * From this point on any hosted service needs to be contacted befor it's
     * availibility is known.
     */
    private void resetServerList() {
        Logger.FINER.log(this, "Resetting server list for service {0}", serviceId);

        takeWriteLock();

        try {
            // Only per-service unavailability is cleared; servers in the shared down cache stay
            // down until resetDownServerCache.
            unavailableServerCache.flush();
        } finally {
            releaseWriteLock();
        }
    }

    private String getServerUri(String serverName) {

        // Throws NullPointerException for a server with no config entry.
        int hostedServicePort = configMap.get(serverName).getPort();
        // -1 marks a host without its own port, for example "a" with service port 389 gives
        // "a:389".
        if (hostedServicePort == -1) {
            return serverName + ":" + servicePort;
        }

        return serverName + ":" + hostedServicePort;
    }

    /**
     * Sets the state of a server: available, unavailable to this service, or
     * uncontactable by all services.
     * @param server
     * @param state
     */
    public void setServerState(String server, ServerState state) throws DirectoryServiceException {

        takeWriteLock();

        try {
            // AVAILABLE clears only the per-service mark; an UNCONTACTABLE server stays in the
            // shared down cache.
            switch (state) {
                case AVAILABLE:
                    unavailableServerCache.remove(server);
                    break;
                case UNAVAILABLE:
                    unavailableServerCache.put(server, new CachedServer());
                    break;
                case UNCONTACTABLE:
                    downServerCache.put(server, new CachedServer());
                    break;
                default:
                    Logger.FINE.log(this, "Unable to set server start to {0)", state);
            }
        } catch (Exception e) {
            Logger.throwing(this, "Failed to set state of {0} to {1} : {2}", new Object[]{server, state, e});
            throw DirectoryServiceUtils.getAPIException(e);
        } finally {
            releaseWriteLock();
        }
    }

    public void resetState() {
        resetServerList();
    }

    public ServerState getServerState(String serverName) {
        takeReadLock();
        try {
            // Down takes precedence: a server in both caches reports UNCONTACTABLE.
            if (downServerCache.containsKey(serverName)) {
                return ServerState.UNCONTACTABLE;
            } else if (unavailableServerCache.containsKey(serverName)) {
                return ServerState.UNAVAILABLE;
            }
            return ServerState.AVAILABLE;
        } finally {
            releaseReadLock();
        }
    }

    public ServerIterator getIterator() {
        return new ServerIterator();
    }

    private void takeReadLock() {
        serverListLock.readLock().lock();
    }

    private void takeWriteLock() {
        serverListLock.writeLock().lock();
    }

    private void releaseReadLock() {
        serverListLock.readLock().unlock();
    }

    private void releaseWriteLock() {
        serverListLock.writeLock().unlock();
    }

    /**
     * Struct used to contain information of the next server URL
     * and the index of the said server.
     */
    protected static class ServerIndex {

        public ServerIndex(int index, String serverUrl) {
            this.index = index;
            this.serverUrl = serverUrl;
        }
        int index;
        String serverUrl;
    }

    public class ServerIterator implements Iterator {

        boolean initialized = false;
        int current = 0;

        @Override
        public boolean hasNext() {
            takeReadLock();
            try {
                // After a failed search current is -1 and this stays false until reset.
                return current >= 0 && current + 1 < servers.size();
            } finally {
                releaseReadLock();
            }
        }

        @Override
        public String next() {

            if (initialized && !hasNext()) {
                return null; //fail early if possible
            }
            // The first call searches from current itself; later calls start one past it.
            int idx = !initialized ? current : current + 1;
            ServerIndex sidx = getNextServerFrom(idx);
            current = sidx.index;
            initialized = true;
            return sidx.serverUrl; //The URL may be null at this point, this is intentional
        }

        /**
         * Not supported, it is not possible for the current server list to be updated
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException("ServerIterator.remove() is not supported.");
        }

        /**
         * Leaves initialized set, so the next call to next starts from index 1, not 0.
         */
        public void reset() {
            current = 0;
        }

        /**
         * Returns null if the server at the current position is unavailable or current is -1.
         */
        public String current() throws DirectoryServiceException {
            if (!initialized) {
                initialized = true;
            }
            return getServerAt(current);
        }
    }
}
