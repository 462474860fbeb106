package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.util.CacheMap;

import java.util.Hashtable;

/**
 * Holds services for access later time access
 *
 */
public class ServiceMap extends CacheMap<String, ServiceState> {

    /** Cache id used by the ServiceMap */
    public static final String GLOBAL_SERVICE_MAP_ID = "DS:GlobalServiceMap";

    private static final long serialVersionUID = 8347552958777070951L;
    private static final ServiceMap instance = new ServiceMap();

    private ServiceMap() {
        super(createEnvironment());
    }

    /**
     * Creates the environment needed to create configure the map
     * This method exists becaause it's needed inside the call to super
     * in the contructor and it needs to be static
     * @return a primed Hashtable
     */
    private static Hashtable<String, Object> createEnvironment() {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put("cache.CACHE_ID", GLOBAL_SERVICE_MAP_ID);
        // A timeout of -1 is passed so registered service states are kept rather than expiring.
        env.put("cache.CACHE_TIMEOUT", -1);
        return env;
    }

    /**
     * Gets the shared instance of the service map.
     * @return singleton object represnting all services
     */
    public static ServiceMap getInstance() {
        return instance;
    }

    /**
     * Gets the shared instance of the state for the identified service
     * @param serviceId the name of the service
     * @return the ServiceState to manage the services' servers
     */
    public ServiceState getState(String serviceId) throws DirectoryServiceException {

        // Any cache failure is wrapped with response code 52; a missing id returns null.
        try {
            return this.get(serviceId);
        } catch (Exception e) {
            DirectoryResponse res = new DirectoryResponse(Codes.SERVICE_UNAVAIL, new DirectoryControls());
            throw new DirectoryServiceException("Failed to get state for " + serviceId, e, res);
        }
    }

    /**
     * Sets the shared instance of the state for the identified service
     * unless the state is already registered.
     * @param serviceId the name of the service
     * @param serviceState the state to manages the services servers
     * @return the given state if it was set, otherwise the already registered
     * state
     */
    public ServiceState putIfAbsent(String serviceId, ServiceState serviceState) throws DirectoryServiceException {

        try {
            // Check and put run under the map lock so two services with the same id cannot both
            // register.
            synchronized (this) {
                if (!this.containsKey(serviceId)) {
                    this.put(serviceId, serviceState);
                    return serviceState;
                }
            }
            return this.get(serviceId);
        } catch (Exception e) {
            DirectoryResponse res = new DirectoryResponse(Codes.SERVICE_UNAVAIL, new DirectoryControls());
            throw new DirectoryServiceException("Setting " + serviceState + " for " + serviceId + " failed", e, res);
        }
    }

}
