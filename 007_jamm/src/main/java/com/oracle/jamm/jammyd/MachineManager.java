/*
 * Prepares a ready machine for one service config. prepareMachine first searches the service for a
 * machine in READY status. Only if none is found, and the service has both a controller and a
 * factory, does it create a machine and start it. Every stage runs asynchronously on the scheduler
 * shared with the daemon. Each failure is logged and turned into a null result rather than an
 * exceptional future. shutdown is package-private, so only the daemon closes the service.
 */
package com.oracle.jamm.jammyd;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineService;
import com.oracle.jamm.MachineServiceConfig;
import com.oracle.jamm.MachineServices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MachineManager {
    private static final Logger LOG = Logger.getLogger(MachineManager.class.getName());

    /**
     * Keys of the map passed to prepareMachine. Each must map to a Map of service-specific
     * parameters, as PrepareMachineConsole builds.
     */
    public static final String SEARCH_PARAMS = "jammyd.manager.search";
    public static final String CREATE_PARAMS = "jammyd.manager.create";
    
    private final MachineServiceConfig config;
    private final MachineService service;
    private final ScheduledExecutorService scheduler;

    public MachineManager(
            MachineServiceConfig config, ScheduledExecutorService scheduler) 
            throws JAMMException {
        this.config = config;
        // MachineServices picks the service from the config and gives it the same scheduler. A
        // null service becomes a JAMMException, so a manager never holds a null service.
        this.service = MachineServices.byConfig(config, scheduler);
        this.scheduler = scheduler;
        
        if (service == null) {
            throw new JAMMException("Unable to create service for " + config);
        }
    }
    
    /**
     * Both sub-maps are copied before going async, so later changes to the caller's maps do not
     * reach the tasks. A missing key makes putAll throw NullPointerException synchronously, and a
     * value of another type throws ClassCastException.
     */
    public Future<Machine> prepareMachine(Map<String, Object> params) throws JAMMException {        
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.putAll((Map<String, Object>)params.get(SEARCH_PARAMS));

        Map<String, Object> createParams = new HashMap<>();
        createParams.putAll((Map<String, Object>)params.get(CREATE_PARAMS));

        CompletableFuture<Machine> result = CompletableFuture.supplyAsync(() -> {
            try {
                // search
                List<Machine> machines
                        = service.search(searchParams);

                // Only the first READY machine in search order is used. STARTING, STOPPED or
                // UNKNOWN machines are skipped, so a search that finds only stopped machines leads
                // to creation.
                Optional<Machine> preparedMachine
                        = machines.stream()
                                .filter(machine
                                        -> machine.getStatus()
                                        == Machine.Status.READY)
                                .findFirst();

                if (!preparedMachine.isPresent()) {
                    return null;
                } else {
                    return preparedMachine.get();
                }

            } catch (JAMMException je) {
                LOG.log(Level.WARNING, 
                        "Failed to search for machine for {0} : {1}",
                        new Object[]{params, je});
            }

            // Reached only when search threw. Null here means the same as "nothing found", so a
            // failed search falls through to creation.
            return null;
        }, scheduler).thenComposeAsync(existing -> {
            if (existing != null) {
                return
                       CompletableFuture.completedFuture(existing);
            } else if (service.controller() != null &&
                       service.factory() != null) {
                // create and start

                return CompletableFuture.supplyAsync(() -> {
                    try {
                        // Blocks a scheduler thread until the factory's own future completes. Any
                        // failure becomes null for the next stage.
                        return service.factory().create(createParams).get();
                    } catch (JAMMException | InterruptedException
                            | ExecutionException e) {
                        LOG.log(Level.WARNING,
                                "Unable to create new machine for {0} : {1}",
                                new Object[]{params, e});
                        return null;
                    }
                }, scheduler).thenApplyAsync(machine -> {
                    try {
                        if (service.controller().start(machine).get()) {
                            return machine;
                        } else {
                            LOG.log(Level.WARNING,
                                    "Start of {0} failed", machine);
                            return null;
                        }
                    } catch (JAMMException | InterruptedException
                            | ExecutionException e) {
                        LOG.log(Level.WARNING,
                                "Failed to start new machine {0} : {1}",
                                    new Object[]{machine, e});
                        return null;
                    }                    
                }, scheduler);
                
            } else {
                LOG.log(Level.FINE,
                        "Service {0} has no controller or factory for {1}",
                        new Object[]{service, params});
                // Completes with null, so callers see "no machine" rather than an exception.
                return CompletableFuture.completedFuture(null);
            }
        }, scheduler);

        // The future completes with a machine or with null; the log messages are the only record
        // of why it is null.
        return result;
    }
    
    public MachineService service() {
        return service;
    }
    
    void shutdown() {
        service.shutdown(); 
    }
}
