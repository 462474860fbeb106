/*
 * Reads the four worker-pool limits for a named pool from the server policy and builds WorkerPool
 * instances from them. fixParams clamps the free-worker limits so they fit together, and
 * checkParams rejects combinations that still conflict. Each createWorkerPool call runs fixParams
 * again before building, and its minimum pool size is the smaller of MIN_WORKERS and maxWorkers.
 */
package com.jalnotor.tta.server.config;

import com.jalnotor.cid.common.WorkerPool;
import com.jalnotor.tta.common.config.ConfigException;

public class WorkerPoolConfig {

    private int maxWorkers;
    private int minFreeWorkers;
    private int maxFreeWorkers;
    private int workerIncrement;
    private String poolName;

    public WorkerPoolConfig(String poolName) throws ConfigException {
        this(poolName, true);
    }
    
    /**
     * With correctParams false, the raw policy values are kept and not checked, but fixParams
     * still clamps them whenever a pool is created.
     */
    public WorkerPoolConfig(String poolName, boolean correctParams) throws ConfigException {
        this.poolName = poolName;
        IServerPolicy policy = ServerPolicy.getServerPolicy();

        maxWorkers = policy.getMaxWorkers(poolName);
        minFreeWorkers = policy.getMinFreeWorkers(poolName);
        maxFreeWorkers = policy.getMaxFreeWorkers(poolName);
        workerIncrement = policy.getNumWorkersToCreate(poolName);

        if (correctParams) {
            fixParams();
            checkParams();
        }
    }

    /**
     * Can still throw after fixParams: with maxWorkers 0, maxFree 3 and minFree 2, fixing gives
     * maxFree 0 and minFree 0, then 1, so the second check throws.
     */
    public void checkParams() throws ConfigException {

        // a bit of parameter checking
        if (maxWorkers < maxFreeWorkers) {
            throw new ConfigException("Cannot have more free workers than workers");
        }

        if (maxFreeWorkers < minFreeWorkers) {
            throw new ConfigException("Cannot have a larger value for minFreeWorkers than maxFreeWorkers");
        }
    }



    /**
     * Example: maxWorkers 10, maxFree 15 and minFree 12 become maxFree 10, then minFree 10/2 = 5;
     * with maxFree 1, minFree becomes 0 and is then raised to 1.
     */
    public void fixParams() {
        // clamp the free worker limits so that they are consistent
        if (maxWorkers < maxFreeWorkers) {
            maxFreeWorkers = maxWorkers;
        }

        if (maxFreeWorkers < minFreeWorkers) {
            minFreeWorkers = maxFreeWorkers/2;
        }

        // always keep at least one free worker
        if (minFreeWorkers == 0) {
            minFreeWorkers = 1;
        }
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public WorkerPool createWorkerPool() {
        fixParams();

        // For maxWorkers 1 the pool minimum is 1, not MIN_WORKERS.
        int minWorkers = Math.min(MIN_WORKERS, maxWorkers);
        WorkerPool pool = new WorkerPool(
            minWorkers,
            maxWorkers,
            minFreeWorkers,
            maxFreeWorkers,
            workerIncrement,
            poolName);

        return pool;
    }

    public WorkerPool createWorkerPool(int inc) {
        // maxWorkers is temporarily increased while the pool is created,
        // then reset
        int tmpMaxWorkers = maxWorkers;

        // fixParams clamps against the raised value, and the adjusted free-worker limits remain in
        // the fields after maxWorkers is restored below.
        maxWorkers += inc;
        fixParams();

        int minWorkers = Math.min(MIN_WORKERS, maxWorkers);

        WorkerPool pool = new WorkerPool(
            minWorkers,
            maxWorkers,
            minFreeWorkers,
            maxFreeWorkers,
            workerIncrement,
            poolName);

        // restore maxWorkers to the real value
        maxWorkers = tmpMaxWorkers;

        return pool;
    }

    private static final int MIN_WORKERS = 2;

} // end of WorkerPoolConfig class
