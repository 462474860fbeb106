/*
 * Looks up the machine whose id is the --access-info value and returns the backend's remote access
 * details for it.
 */
package com.oracle.jamm.jammy.ops;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineService;
import com.oracle.jamm.RemoteAccessInfo;

import java.util.Map;
import java.util.logging.Logger;

public class AccessInfoOp implements JammyOp<RemoteAccessInfo> {

    private static final Logger LOG = Logger.getLogger(AccessInfoOp.class.getName());
    public static final String PARAM_ACCESSINFO = "access-info";

    private final MachineService service;

    public AccessInfoOp(MachineService service) {
        this.service = service;
    }

    @Override
    public RemoteAccessInfo perform(Map<String, Object> params) throws JAMMException {
        String id = (String)params.get(PARAM_ACCESSINFO);
        // An empty id comes from a bare --access-info flag and is rejected before any backend
        // call.
        if (id.isEmpty()) {
            throw new JAMMException("Access-info request is missing an id");
        }
        Machine machine = service.lookup(id);
        return service.getRemoteAccessInfo(machine);
    }
    
}
