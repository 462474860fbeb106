/*
 * Creates, deletes and renames VMs through a REST API where each change starts a server-side job
 * tracked by OVMPendingJob. create is a three-stage async chain on the service's scheduler. It
 * creates a clone definition for the source VM, clones with it, then looks up the new VM by the
 * job's resultId. The definition is deleted when the clone job completes, or at once if the clone
 * fails to start. destroy and modify send a single DELETE or PUT through startJob and return a
 * success future from OVMUtils. The source VM is looked up before any async work, so a missing
 * image fails synchronously.
 */
package com.oracle.jamm.ovm;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineFactory;
import com.oracle.jamm.util.JsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

public class OVMMachineFactory implements MachineFactory {
    /**
     * Key in modify's params that holds the new VM name.
     */
    public static final String PROP_NEW_NAME = "newname";
    
    private static final Logger LOG = Logger.getLogger(OVMMachineFactory.class.getName());

    private OVMMachineService service;

    public OVMMachineFactory(OVMMachineService service) {
        this.service = service;
    }

    @Override
    public Future<Machine> create(Map<String, Object> params) throws JAMMException {
        try {
            // jamm.machine.image is used as the id of an existing VM to clone. A missing key
            // throws NullPointerException, which this method does not catch.
            String idToClone = params.get("jamm.machine.image").toString();
            
            Machine machine = service.lookup(idToClone);
            
            if (machine == null) {
                LOG.fine(() -> "Cannot find machine to clone: " + idToClone);
                throw new JAMMException("Cannot find machine to clone");
            }
        
            // Each stage throws CompletionException on failure. That completes the returned future
            // exceptionally and skips the later stages.
            CompletableFuture<Machine> result = CompletableFuture.supplyAsync(() -> {
                return createVmCloneDefinition(machine.getId());
            }, service.scheduler()).thenApplyAsync(job -> {
                // The resultId of the finished clone-definition job is the definition's id, which
                // is passed to cloneVm.
                return cloneVm(machine.getId(), job.getJsonObject("resultId"));
            }, service.scheduler()).thenApplyAsync(job -> {
                try {
                    // Blocks until the clone job finishes. Its resultId identifies the new VM; if
                    // it is missing the result is a null machine rather than an error.
                    JsonObject newVmId = job.get().getJsonObject("resultId");                                    
                    
                    if (newVmId == null) {
                        return null;
                    } else {
                        return service.lookup(OVMUtils.idAsString(newVmId));
                    }
                    
                } catch (JAMMException | InterruptedException | ExecutionException e) {
                    LOG.warning(() -> "Unable to lookup new VM : {0}" + e);
                    throw new CompletionException(e);
                }
            }, service.scheduler());
        
            return result;
        } catch (JAMMException e) {
            LOG.log(Level.WARNING, "Unable to create a VM: {0}", e);
            throw new JAMMException("Failed to create a VM");
        }
    }

    @Override
    public Future<Boolean> destroy(Machine machine) throws JAMMException {
        try {
            LOG.fine(() -> "Destroying VM " + machine);

            // The DELETE response describes the deletion job, and the success future resolves from
            // that job's outcome.
            OVMPendingJob destroyJob
                    = startJob(() -> {
                        return service.client().target()
                                .path(OVMUtils.Types.Vm.path(machine.getId()))
                                .request(MediaType.APPLICATION_JSON_TYPE)
                                .delete(JsonObject.class);
                    });

            return OVMUtils.getSuccessFuture(destroyJob, service.scheduler());
        } catch (JAMMException e) {
            LOG.log(Level.WARNING, "Unable to delete VM: {0}", e);
            throw new JAMMException("Unable to delete VM");
        }
    }

    @Override
    public Future<Boolean> modify(Machine machine, Map<String, Object> params) throws JAMMException {
        try {
            String vmToModify = machine.getId();
            String newName = (String)params.get(PROP_NEW_NAME);
            
            // Reads the current VM JSON and replaces only its name, then sends the whole object
            // back with PUT, so other fields are sent as read.
            JsonObject vm
                    = service.client().getObject(OVMUtils.Types.Vm.path(vmToModify));

            Map<String, Object> modifications = new HashMap<>();
            modifications.put("name", newName);
            
            JsonObject modifiedVm = JsonUtils.modifyObject(vm, modifications);
        
            LOG.fine(() -> "Modifying vm " + vmToModify);

            OVMPendingJob modifyJob = startJob(() -> {
                    return service.client().target().path(OVMUtils.Types.Vm.path(vmToModify))
                            .request(MediaType.APPLICATION_JSON)
                            .put(Entity.json(modifiedVm), JsonObject.class);
            });

            return OVMUtils.getSuccessFuture(modifyJob,
                                service.scheduler());            
        } catch (JAMMException | IOException | ProcessingException e) {
            LOG.log(Level.WARNING, "Unable to modify VM: {0}", e);
            throw new JAMMException("Unable to modify VM");
        }
    }

    /**
     * Runs inside the async chain, so errors are wrapped in CompletionException. job.get() blocks
     * until the server has finished the definition job.
     */
    private JsonObject createVmCloneDefinition(String vmId) {
        try {
            LOG.fine(() -> "Creating clone def for " + vmId);

            OVMPendingJob job = startJob(() -> {
                return service.client().target()
                        .path(OVMUtils.Types.Vm.path(vmId) + "/VmCloneDefinition")
                        .request(MediaType.APPLICATION_JSON)
                        .post(Entity.json(Json.createObjectBuilder().build()), JsonObject.class);
            });

            return job.get();
        } catch (JAMMException | InterruptedException | ExecutionException e) {
            LOG.log(Level.WARNING, "Unable to create clone definition : {0}", e);
            throw new CompletionException(e);
        }
    }
    
    private OVMPendingJob cloneVm(String vmId, JsonObject cloneDefId) {
        try {
            JsonObject vm = service.client().getObject(OVMUtils.Types.Vm.path(vmId));
            // The clone is placed in the same server pool and repository as the source VM.
            JsonObject serverPoolId = vm.getJsonObject("serverPoolId");
            JsonObject repoId = vm.getJsonObject("repositoryId");
            
            LOG.fine(() -> "Creating clone of " + vmId + " using " + cloneDefId);
            
            OVMPendingJob cloneJob = startJob(() -> {
                return service.client().target()
                        .path(OVMUtils.Types.Vm.path(vmId) + "/clone")
                        .queryParam("serverPoolId", OVMUtils.idAsString(serverPoolId))
                        .queryParam("repositoryId", OVMUtils.idAsString(repoId))
                        .queryParam("vmCloneDefinitionId", OVMUtils.idAsString(cloneDefId))
                        .queryParam("createTemplate", false)
                        .request(MediaType.APPLICATION_JSON_TYPE)
                        .put(Entity.json(JsonValue.EMPTY_JSON_OBJECT), JsonObject.class);
            });

            // The definition is deleted once the clone job completes, so it is not left on the
            // server. If the request itself fails, the catch deletes it immediately.
            cloneJob.onComplete(job -> cleanupVmCloneDefinition(cloneDefId));
            
            return cloneJob;
            
        } catch (IOException | ProcessingException | JAMMException e) {
            LOG.log(Level.WARNING, "Unable to clone VM : {0}", e);
            cleanupVmCloneDefinition(cloneDefId);
            throw new CompletionException("Unable to clone VM", e);
        }
    }    

    /**
     * Failures here are only logged, so cleanup never replaces the clone's own outcome. The
     * response is closed to release the connection.
     */
    private void cleanupVmCloneDefinition(JsonObject cloneDefId) {
        try {
            LOG.fine(() -> "Deleting clone def " + cloneDefId);
            
            service.client().target()
                    .path(OVMUtils.Types.VmCloneDefinition.path(cloneDefId))
                    .request().delete().close();
        } catch (ProcessingException pe) {
            LOG.log(Level.WARNING, "Unable to delete clone definition: {0}", pe);
        }
    }
    
    /**
     * Runs the request synchronously and wraps any failure, checked or not, in JAMMException. The
     * job JSON is handed to OVMPendingJob together with the service.
     */
    private OVMPendingJob startJob(Callable<JsonObject> task) throws JAMMException {
        try {
            JsonObject job = task.call();
            return new OVMPendingJob(job, service);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to start job : {0}", e);
            throw new JAMMException("Failed to start job " + e);
        }
    }    
}
