/*
 * Runs the start, stop, suspend, resume and kill commands. It reads the machine id under the key
 * it was built with and looks the machine up. It then passes the machine to the supplied trigger
 * and returns that trigger's Future without waiting; Jammy.execute waits on it.
 */
package com.oracle.jamm.jammy.ops;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineService;
import com.oracle.jamm.util.JAMMFunction;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ControlOp implements JammyOp<Future<Boolean>> {

    private static final Logger LOG = Logger.getLogger(AccessInfoOp.class.getName());
    public static final String PARAM_START = "start";
    public static final String PARAM_STOP = "stop";
    public static final String PARAM_SUSPEND = "suspend";
    public static final String PARAM_RESUME = "resume";
    public static final String PARAM_KILL = "kill";

    private final MachineService service;
    /**
     * Key this instance reads from the parameter map, for example "stop" for --stop vm1.
     */
    private final String opParamName;
    /**
     * Starts the backend action and returns its pending outcome; supplied by OpFactory.
     */
    private final JAMMFunction<Machine,Future<Boolean>> taskTrigger;

    public ControlOp(MachineService service, String opParamName, JAMMFunction<Machine,Future<Boolean>> taskTrigger) {
        this.service = service;
        this.opParamName = opParamName;
        this.taskTrigger = taskTrigger;
    }

    @Override
    public Future<Boolean> perform(Map<String, Object> params) throws JAMMException {
        String id = (String)params.get(opParamName);
        if (id.isEmpty()) {
            throw new JAMMException("Control request is missing an id");
        }
        Machine machine = service.lookup(id);
        try {
            // Only failures raised while starting the action land here; a failure of the action
            // itself surfaces later from Future.get in Jammy.execute.
            return taskTrigger.apply(machine);
        } catch (JAMMException e) {
            LOG.log(Level.WARNING, "Failed while waiting for control op {0} : {1}", new Object[]{taskTrigger, e});
            throw new JAMMException("Failed to wait for control op", e);
        }
    }
}
