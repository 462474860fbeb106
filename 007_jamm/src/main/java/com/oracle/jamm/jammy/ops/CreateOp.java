/*
 * Creates a machine from the map parsed out of the JSON value of --create, then blocks until the
 * backend's Future delivers the new Machine.
 */
package com.oracle.jamm.jammy.ops;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineService;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class CreateOp implements JammyOp<Machine> {

    public static final String PARAM_CREATE = "create";

    private final MachineService service;

    public CreateOp(MachineService service) {
        this.service = service;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Machine perform(Map<String, Object> params) throws JAMMException {
        Object createParams = params.get(PARAM_CREATE);
        // Only a {...} argument parses to a Map, so a bare --create, plain text or a comma list
        // fails here.
        if (!(createParams instanceof Map)) {
            throw new JAMMException("Invalid create params: " + createParams);
        }
        try {
            Future<Machine> future = service.factory().create((Map<String,Object>)createParams);
            // Waits with no timeout; interruption or a failed creation is rethrown as
            // JAMMException with its cause kept.
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new JAMMException("Failed to create machine", e);
        }
    }
    
}
