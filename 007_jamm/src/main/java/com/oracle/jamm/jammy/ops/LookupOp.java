/*
 * Returns the Machine whose id is the --lookup value, straight from the service; Jammy prints it
 * with toString.
 */
package com.oracle.jamm.jammy.ops;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineService;

import java.util.Map;
import java.util.logging.Logger;

public class LookupOp implements JammyOp<Machine> {

    private static final Logger LOG = Logger.getLogger(SearchOp.class.getName());
    public static final String PARAM_LOOKUP = "lookup";

    private final MachineService service;

    public LookupOp(MachineService service) {
        this.service = service;
    }

    @Override
    public Machine perform(Map<String, Object> params) throws JAMMException {
        String id = (String)params.get(PARAM_LOOKUP);
        // An empty id means --lookup was given without a value.
        if (id.isEmpty()) {
            throw new JAMMException("Lookup request is missing an id");
        }
        return service.lookup(id);
    }
    
}
