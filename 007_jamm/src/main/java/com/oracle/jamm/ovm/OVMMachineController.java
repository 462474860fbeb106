/*
 * Implements the machine lifecycle actions (start, stop, suspend, resume, kill). Each sends an
 * HTTP PUT with an empty JSON body to the VM's resource path plus the action name, then wraps the
 * returned job in an OVMPendingJob. OVMUtils turns that job into a success future on the service's
 * scheduler. All actions share startJobFor, so request or job-setup errors surface synchronously
 * as JAMMException, not through the future.
 */
package com.oracle.jamm.ovm;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineController;

import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

public class OVMMachineController implements MachineController {
    private static final Logger LOG = Logger.getLogger(OVMMachineController.class.getName());

    private final OVMMachineService service;

    public OVMMachineController(OVMMachineService service) {
        this.service = service;
    }

    @Override
    public Future<Boolean> start(Machine machine) throws JAMMException {
        return startJobFor(machine, "start");
    }

    @Override
    public Future<Boolean> stop(Machine machine) throws JAMMException {
        return startJobFor(machine, "stop");
    }
    
    @Override
    public Future<Boolean> suspend(Machine machine) throws JAMMException {
        return startJobFor(machine, "suspend");
    }
    
    @Override
    public Future<Boolean> resume(Machine machine) throws JAMMException {
        return startJobFor(machine, "resume");
    }
    
        @Override
    public Future<Boolean> kill(Machine machine) throws JAMMException {
        return startJobFor(machine, "kill");
    }
    
    /**
     * For action "stop", the target is the Vm path for the machine's id followed by "/stop". The
     * JSON response describes the job the server started.
     */
    private Future<Boolean> startJobFor(Machine machine, String action)
            throws JAMMException {
        try {
            JsonObject response
                    = service.client().target()
                            .path(OVMUtils.Types.Vm.path(machine.getId()) + "/" + action)
                            .request(MediaType.APPLICATION_JSON)
                            .put(Entity.json(JsonValue.EMPTY_JSON_OBJECT),
                                    JsonObject.class);

            OVMPendingJob job = new OVMPendingJob(response, service);
            return OVMUtils.getSuccessFuture(job, service.scheduler());
            
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to start machine {0} : {1}",
                    new Object[]{machine, e});
            throw new JAMMException("Failed to start machine " + machine, e);
        }
    }
}
