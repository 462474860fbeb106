package com.sun.sgd.directoryservices.core.loadbalance;

import com.sun.directoryservices.service.DirectoryServiceException;

/**
 * Interface for implementing a load balancing mechanism for multiple LDAP servers.
 */
public interface LoadBalancer {

    /**
     * Retrieve the next server according to the algorithm result in the LDAP server list.
     * @return next server to contact
     * @throws DirectoryServiceException if no server can be chosen
     */
    String nextServer() throws DirectoryServiceException;

    /**
     * Reset state for a new server list after a reconfiguration of the pool.
     * @throws DirectoryServiceException if the state cannot be reset
     */
    void reset() throws DirectoryServiceException;
}
