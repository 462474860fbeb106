/*
 * Decorates a MachineService so that lookup, search and getRemoteAccessInfo run on the supplied
 * executor and give up after a fixed timeout. Timeouts, interruption and failures are all turned
 * into JAMMException. controller, factory and shutdown pass straight to the wrapped service with
 * no time limit, and shutdown does not shut down the executor.
 */
package com.oracle.jamm.util;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineController;
import com.oracle.jamm.MachineFactory;
import com.oracle.jamm.MachineService;
import com.oracle.jamm.RemoteAccessInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeoutableMachineService implements MachineService {
    private static final Logger LOG = Logger.getLogger(TimeoutableMachineService.class.getName());       
    
    private final MachineService service;
    private final ExecutorService executor;
    private final int timeout;
    private final TimeUnit unit;

    public TimeoutableMachineService(MachineService service, ExecutorService executor, int timeout, TimeUnit unit) {
        this.service = service;
        this.executor = executor;
        this.timeout = timeout;
        this.unit = unit;
    }
    
    private <T> T callWithTimeout( String id, Callable<T> call ) throws JAMMException {
        Future<T> future = null;
        try {
            LOG.log(Level.FINEST, "Calling {0} with timeout", id);
            future = executor.submit(call);
            // Blocks the caller for at most timeout in unit, measured from submission, so time
            // spent queued behind busy executor threads counts against the limit.
            T result = future.get(timeout, unit);
            LOG.log(Level.FINEST, "{0} completed before timeout. Result = {1}", new Object[] {id, result});
            return result;
        } catch (InterruptedException | TimeoutException te ) {
            // cancel(true) interrupts the worker thread, which stops the wrapped call only if that
            // call responds to interruption.
            future.cancel(true);
            LOG.log(Level.WARNING, "Interrupted during {0} : {1} ", new Object[] {id, te});
            throw new JAMMException(id + " interrupted", te);
        } catch (ExecutionException ee) {
            LOG.log(Level.WARNING, "{0} failed : {1}", new Object[] {id, ee.getCause()});           
            // The cause is unwrapped, so a JAMMException from the wrapped service arrives inside a
            // new JAMMException whose message names the operation, such as "Lookup failed".
            throw new JAMMException(id + " failed", ee.getCause());
        }
    }
    
    @Override
    public Machine lookup(String machineId) throws JAMMException {
        return this.callWithTimeout("Lookup", () -> { return service.lookup(machineId); });
    }

    @Override
    public List<Machine> search(Map<String, Object> searchParams) throws JAMMException {
        return this.callWithTimeout("Search", () -> { return service.search(searchParams); });
    }

    @Override
    public RemoteAccessInfo getRemoteAccessInfo(Machine machine) throws JAMMException {
        return this.callWithTimeout("GetRemoteAccessInfo", () -> { return service.getRemoteAccessInfo(machine); });
    }

    @Override
    public MachineController controller() {
        return service.controller();
    }

    @Override
    public MachineFactory factory() {
        return service.factory();
    }

    @Override
    public void shutdown() {
        service.shutdown();
    }
}
