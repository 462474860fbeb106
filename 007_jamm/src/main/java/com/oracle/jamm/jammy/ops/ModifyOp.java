/*
 * Looks up the machine named by --modify and asks the backend factory to modify it, passing the
 * whole parameter map. It then blocks until the Future yields the Boolean outcome.
 */
package com.oracle.jamm.jammy.ops;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineService;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ModifyOp implements JammyOp<Boolean> {

    public static final String PARAM_MODIFY = "modify";

    private final MachineService service;

    public ModifyOp(MachineService service) {
        this.service = service;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Boolean perform(Map<String, Object> params) throws JAMMException {
        String machineId = (String)params.get(PARAM_MODIFY);
        if (machineId.isEmpty()) {
            throw new JAMMException("Modify request is missing an id");
        }
        Machine machine = service.lookup(machineId);
        
        try {
            // The whole map is passed, including the modify id and the url, username and backend
            // entries, plus password when given.
            Future<Boolean> future = service.factory().modify(machine, params);
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption or a failed modification is rethrown with its cause kept.
            throw new JAMMException("Failed to modify machine", e);
        }
    }
}
