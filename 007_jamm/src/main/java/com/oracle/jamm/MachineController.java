package com.oracle.jamm;

import java.util.concurrent.Future;

/**
 * Interface controlling machine state in machine services.
 *
 */
public interface MachineController {

    /**
     * Start a machine asynchronously.
     * 
     * @param machine machine that was previously created from the service
     * @return whether the start was successful (null if still in progress)
     * @throws JAMMException on failure
     */
    public Future<Boolean> start(Machine machine) throws JAMMException;

    /**
     * Stop a machine asynchronously.
     * 
     * @param machine machine that was previously created from the service.
     * @return whether the stop was successful (null if still in progress)
     * @throws JAMMException on failure
     */    
    public Future<Boolean> stop(Machine machine) throws JAMMException;

    /**
     * Suspend a machine asynchronously.
     * 
     * @param machine machine that was previously created from the service
     * @return whether the suspend was successful (null if still in progress)
     * @throws JAMMException on failure
     */
    public Future<Boolean> suspend(Machine machine) throws JAMMException;

    /**
     * Resume a machine asynchronously.
     * 
     * @param machine machine that was previously created from the service
     * @return whether the resume was successful (null if still in progress)
     * @throws JAMMException on failure
     */    
    public Future<Boolean> resume(Machine machine) throws JAMMException;

    /**
     * Stop a machine as quickly as possible asynchronously.
     * 
     * @param machine machine that was previously created from the service.
     * @return whether the stop was successful (null if still in progress)
     * @throws JAMMException on failure
     */    
    public Future<Boolean> kill(Machine machine) throws JAMMException;

}
