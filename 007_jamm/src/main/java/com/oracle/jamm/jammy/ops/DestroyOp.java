/*
 * Looks up the machine named by --destroy and asks the backend factory to destroy it. It then
 * blocks until the returned Future yields the Boolean outcome.
 */
package com.oracle.jamm.jammy.ops;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineService;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class DestroyOp implements JammyOp<Boolean> {

    public static final String PARAM_DESTROY = "destroy";
    private final MachineService service;

    public DestroyOp(MachineService service) {
        this.service = service;
    }

    @Override
    public Boolean perform(Map<String, Object> params) throws JAMMException {
        String machineId = (String)params.get(PARAM_DESTROY);
        // An empty id means --destroy was given without a value.
        if (machineId.isEmpty()) {
            throw new JAMMException("Delete request is missing an id");
        }
        Machine machine = service.lookup(machineId);
        
        try {
            Future<Boolean> future = service.factory().destroy(machine);
            // Blocks with no timeout; the Boolean is returned as is, so Jammy prints "true" or
            // "false" rather than Success or Failed.
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new JAMMException("Failed to destroy machine", e);
        }
    }
}
