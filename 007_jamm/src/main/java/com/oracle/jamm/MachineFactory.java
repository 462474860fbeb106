package com.oracle.jamm;

import java.util.Map;
import java.util.concurrent.Future;

/**
 * Machine factory for creating machines from particular templates.
 * 
 *
 */
public interface MachineFactory {

    /** Machine creation parameter indicating the base image to be used */
    public static final String CREATE_PARAM_IMAGE = "jamm.machine.image";
    
    /** Machine creation parameter indicating the group identifiers (tags) to be assigned */
    public static final String CREATE_PARAM_GROUPS = "jamm.machine.groups";

    /** Machine creation parameter indicating the user ID to be used by OS commands */
    public static final String CREATE_PARAM_USER_ID = "jamm.machine.userid";

    /** Machine creation parameter indicating the user's public SSH key to be used by the OS for authentication */
    public static final String CREATE_PARAM_USER_KEY = "jamm.machine.userkey";

    /** Machine creation parameter holding arbitrary key->val parameters supported by the specific machine service implementation */
    public static final String CREATE_PARAM_CUSTOM = "jamm.machine.params";

    /**
     * Create a machine using the base image and configurable parameters.
     * 
     * @param params map holding base image ID(s), and other parameters supported by JAMM
     * @return machine creation status (null if still in progress, failure may be indicated with an empty machine)
     * @throws JAMMException on failure
     */
    public Future<Machine> create(Map<String,Object> params) throws JAMMException;

    /**
     * Destroy a machine that was created/started.
     * 
     * @param machine to be destroyed
     * @return machine destroy status
     * @throws JAMMException on failure
     */
    public Future<Boolean> destroy(Machine machine)  throws JAMMException;

    /**
     * Modify parameters of the specified machine.
     *  
     * @param machine to be modified
     * @param params parameters to be modified - JAMM parameters or implementation-specific ones
     * @return modify status (null if in progress)
     * @throws JAMMException on failure
     */
    public Future<Boolean> modify(Machine machine, Map<String,Object> params) throws JAMMException;
}
