/*
 * Turns each lifecycle call into an asynchronous POST to /containers/{id}{op}, run on the owning
 * service's executor through its REST client. start, stop, kill, suspend and resume differ only in
 * the op path, with suspend mapped to pause and resume to unpause.
 */
package com.oracle.jamm.docker;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineController;

import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Docker machine controller.
 * 
 * The controller tracks the async task, returning information upon completion and used for overall machine tracking.
 * 
 *
 */
public class DockerMachineController implements MachineController {
    private static final Logger LOG = Logger.getLogger(DockerMachineController.class.getName());

    public static final String PATH_START = "/start";
    public static final String PATH_STOP = "/stop";
    public static final String PATH_KILL = "/kill";
    public static final String PATH_PAUSE = "/pause";
    public static final String PATH_UNPAUSE = "/unpause";

    private final DockerMachineService service;

    /**
     * Construct using specified service.
     * 
     * @param service docker machine service
     */
    public DockerMachineController(DockerMachineService service) {
        this.service = service;
    }

    @Override
    public Future<Boolean> start(Machine machine) throws JAMMException {
        return submitOp(machine, PATH_START);
    }

    @Override
    public Future<Boolean> stop(Machine machine) throws JAMMException {
        return submitOp(machine, PATH_STOP);
    }

    @Override
    public Future<Boolean> suspend(Machine machine) throws JAMMException {
        return submitOp(machine, PATH_PAUSE);
    }

    @Override
    public Future<Boolean> resume(Machine machine) throws JAMMException {
        return submitOp(machine, PATH_UNPAUSE);
    }

    @Override
    public Future<Boolean> kill(Machine machine) throws JAMMException {
        return submitOp(machine, PATH_KILL);
    }

    /**
     * Nothing is sent until the executor runs the task. The future yields true only for HTTP 204
     * and false for any other status, and a failed request surfaces as an ExecutionException from
     * Future.get rather than as a JAMMException here.
     */
    public Future<Boolean> submitOp(Machine machine, String opPath)  {
        return service.executor().submit(() -> {
            // An empty JSON body is posted and the operation is chosen by the path alone; for
            // example, id abc with stop gives /containers/abc/stop.
            Response response = service.client().target()
                .path(DockerMachineService.PATH_CONTAINERS + "/" + machine.getId() + opPath)
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.entity("", MediaType.APPLICATION_JSON));
            try {
                LOG.log(Level.FINE, "Control response {0}", response.toString());
                return (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode());
            } finally {
                // Closing in finally releases the response even if logging or reading the status
                // throws.
                response.close();
            }
        });
    }
}
