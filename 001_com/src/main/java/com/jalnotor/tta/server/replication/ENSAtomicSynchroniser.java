package com.jalnotor.tta.server.replication;

import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ENSAtomicSynchroniser extends AtomicSynchroniser
{
    /**
     * Static, so every synchroniser aimed at the same target host shares one lock; entries are
     * never removed.
     */
    static private final Hashtable<String, ReentrantReadWriteLock> locks =
        new Hashtable<String, ReentrantReadWriteLock>(); // one fair lock per target host

    /**
     * Constructor.
     * @param hosts Hostnames or IP addresses
     * @param targetHost Target host where doing replication
     * @param sourceHost Hostname or IP address of source
     * @param targetRootName Local target DNS, typically / .
     * @param replicantDir Path to replicant directory.
     * @param env JNDI properties.
     */
    public ENSAtomicSynchroniser(
            String[] hosts,
            String targetHost,
            String sourceHost,
            String targetRootName,
            String replicantDir,
            Hashtable env)
    {
        super(hosts, targetHost, sourceHost, targetRootName, replicantDir, env);
        // containsKey and put are two calls, so the block keeps two constructors from creating
        // different locks for one host.
        synchronized (locks)
        {
            if (!locks.containsKey(targetHost))
            {
                // A fair lock hands access out in arrival order.
                locks.put(targetHost, new ReentrantReadWriteLock(true));
            }
        }
    }

    /**
     * Return the lock for the engine object tree.
     */
    protected ReentrantReadWriteLock getEnsLock()
    {
        // Returns null if getTargetHost() differs from the host given to the constructor.
        return locks.get(getTargetHost());
    }
}
