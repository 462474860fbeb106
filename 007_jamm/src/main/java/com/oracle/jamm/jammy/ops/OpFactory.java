/*
 * Chooses one operation from the command keys present in the parameter map, testing them in a
 * fixed order. Every operation gets the same MachineService. The control commands all use
 * ControlOp and differ only in the key it reads and the controller call it makes.
 */
package com.oracle.jamm.jammy.ops;

import com.oracle.jamm.MachineService;

import java.util.Map;

public class OpFactory {
    public static JammyOp getOp(MachineService service, Map<String,Object> params) {
        // The order sets precedence when several commands are given: --search together with
        // --destroy x runs only the search.
        if (params.containsKey(SearchOp.PARAM_SEARCH)) {
            return new SearchOp(service);
        } else if (params.containsKey(LookupOp.PARAM_LOOKUP)) {
            return new LookupOp(service);
        } else if (params.containsKey(AccessInfoOp.PARAM_ACCESSINFO)) {
            return new AccessInfoOp(service);
        } else if (params.containsKey(ControlOp.PARAM_START)) {
            // Each lambda calls controller() when the op runs, not when it is built.
            return new ControlOp(service, ControlOp.PARAM_START, m -> service.controller().start(m));
        } else if (params.containsKey(ControlOp.PARAM_STOP)) {
            return new ControlOp(service, ControlOp.PARAM_STOP, m -> service.controller().stop(m));
        } else if (params.containsKey(ControlOp.PARAM_SUSPEND)) {
            return new ControlOp(service, ControlOp.PARAM_SUSPEND, m -> service.controller().suspend(m));
        } else if (params.containsKey(ControlOp.PARAM_RESUME)) {
            return new ControlOp(service, ControlOp.PARAM_RESUME, m -> service.controller().resume(m));
        } else if (params.containsKey(ControlOp.PARAM_KILL)) {
            return new ControlOp(service, ControlOp.PARAM_KILL, m -> service.controller().kill(m));
        } else if (params.containsKey(CreateOp.PARAM_CREATE)) {
            return new CreateOp(service);
        } else if (params.containsKey(DestroyOp.PARAM_DESTROY)) {
            return new DestroyOp(service);
        } else if (params.containsKey(ModifyOp.PARAM_MODIFY)) {
            return new ModifyOp(service);
        } else {
            // null marks an unknown command; Jammy.execute then logs a warning instead of failing.
            return null;
        }        
    }
}
