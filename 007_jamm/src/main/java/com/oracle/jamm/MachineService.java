package com.oracle.jamm;

import java.util.List;
import java.util.Map;

/**
 * Machine service.
 *
 */
public interface MachineService {

    /** Machine search parameter for specifying specific machine names or name wildcards to search for */
    public static final String SEARCH_PARAM_NAMES = "jamm.search.names";

    /** Machine search parameter for specifying group IDs/tags to search for machines belonging to one or more of the groups */
    public static final String SEARCH_PARAM_GROUPS = "jamm.search.groups";

    /** Machine search parameter for specifying OS template types to search for */
    public static final String SEARCH_PARAM_OSTYPES = "jamm.search.ostypes";

    /**
     * Lookup a machine by specified ID.
     * 
     * @param uuid the uuid of machine
     * @return machine
     * @throws JAMMException on failure
     */
    public Machine lookup(String uuid) throws JAMMException;

    /**
     * Search for machines using configurable search parameters.
     * 
     * @param params search parameters
     * @return machines matching the search
     * @throws JAMMException on failure
     */
    public List<Machine> search(Map<String,Object> params) throws JAMMException;

    /**
     * Lookup remote access info for specified machine
     * 
     * @param machine the target machine
     * @return remote access info
     * @throws JAMMException on failure
     */
    public RemoteAccessInfo getRemoteAccessInfo(Machine machine) throws JAMMException;

    /**
     * Get the machine controller for remote control of the remote service and machines.
     * 
     * @return machine controller
     */
    public MachineController controller();

    /**
     * Get the machine factory for remote creation of the machines.
     * 
     * @return machine factory
     */
    public MachineFactory factory();

    /** Shutdown the machine service */
    public void shutdown();

}
