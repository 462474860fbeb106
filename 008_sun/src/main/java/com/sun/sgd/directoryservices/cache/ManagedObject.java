package com.sun.sgd.directoryservices.cache;

import com.sun.directoryservices.util.Timeoutable;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A managed object, it will constantly monitor its own progress.
 * The following methods may be overridden to provide specific functionality:<br>
 * <ul>
 * <li><b>boolean isSet()</b> - By overriding this method you are specifying
 * when this object contains a value.</li>
 * <li><b>void timedOut()</b> - When the object times out, implementations
 * of this method should call the implementation of the Timeoutable interface
 * that is passed into the constructor.</li>
 * </ul>
 *
 */
public class ManagedObject <T> implements Runnable, Serializable
{
    private static final long serialVersionUID = 6263052775462712041L;

    /**
     * Specifies that this the managed object will not time out.
     */
    public static final long NO_TIMEOUT = -1;

    private boolean beingManaged = true;
    /**
     * Non-null only while a manager thread is live or exiting.
     */
    private transient Thread manager = null;
    // Guards the state of this object.
    private ReentrantReadWriteLock masterLock = new ReentrantReadWriteLock();
    /**
     * Held by the manager for its whole loop; wait releases it so other threads can enter.
     */
    private final Object MANAGER_LOCK = new Object[0];
    protected String name;
    protected T object = null;
    private long timeout = NO_TIMEOUT;

    /**
     * Creates a new managed object.  If this constructor is used, the object
     * will need to overriden to specify additional functionality.
     *
     * @param name The name of the managed object, this may be used to help identify this object.
     */
    protected ManagedObject(String name)
    {
        this.name = name;
    }

    /**
     * Creates a new managed object with an object that may implement Timeoutable
     * to receive the timeout.  The ttl will be specified by calls to updateTTL.
     *
     * @param name The name of the managed object, this may be used to help identify this object.
     * @param object The object to call time out methods on if this object reaches an
     *        invalid state.
     */
    public ManagedObject(String name, T object)
    {
        this.name = name;
        this.object = object;
    }

    /**
     * Returns whether or not this management buffer should be running.
     *
     * @return True if the management thread should be run, false if it
     *         should be stopped.
     */
    public boolean isBeingManaged()
    {
        takeReadLock();
        try
        {
            return this.beingManaged;
        }
        finally
        {
            releaseReadLock();
        }
    }

    /**
     * Monitors the managed object and calls timedOut when the managed objects
     * time expires.
     */
    public void run()
    {
        synchronized (MANAGER_LOCK)
        {
            while (hasTimeout() && isBeingManaged())
            {
                // Clears a pending interrupt that only meant "re-read the deadline".
                Thread.interrupted();
                long currentTtl = getTtl();
                if (currentTtl > 0)
                {
                    try
                    {
                        // An interrupt between the clear and the wait restarts the loop with a
                        // fresh ttl.
                        if (Thread.interrupted())
                        {
                            continue;
                        }
                        MANAGER_LOCK.wait(currentTtl);
                    }
                    catch (InterruptedException e)
                    {
                        continue;
                    }
                }
                else if (currentTtl == -1)
                {
                    // no timeout
                    continue;
                }

                // Rechecked because setBeingManaged may have stopped management during the wait.
                if (!isBeingManaged())
                {
                    continue;
                }

                takeWriteLock();
                try
                {
                    long timeout = getTimeout();
                    // Rechecked under the write lock, as the deadline may have moved after waking.
                    if (timeout != -1 && timeout <= System.currentTimeMillis())
                    {
                        timedOut();
                        // Stops here unless timedOut set a new deadline.
                        if (getTimeout() == timeout)
                        {
                            break;
                        }
                    }
                }
                finally
                {
                    releaseWriteLock();
                }
            }

            // Cleared so a later startManager can create a new thread.
            manager = null;
        }
    }

    /**
     * Implemented by subclasses
     */
    protected void timedOut()
    {
        if (getObject() instanceof Timeoutable)
        {
            ((Timeoutable) (getObject())).timedOut(getObject());
        }
    }


    /**
     * Returns true if the monitoring thread is currently running.
     */
    protected boolean isManagerRunning()
    {
        Thread current = manager;
        return current != null && current.isAlive();
    }

    /**
     * Interrupts the manager if the manager is running.
     */
    protected void interruptManager()
    {
        Thread current = manager;
        if (current != null && current.isAlive())
        {
            current.interrupt();
        }
    }

    /**
     * Sets whether or not this bean should be monitored for a timeout.
     */
    public void setBeingManaged(boolean beManaged)
    {
        synchronized (MANAGER_LOCK)
        {
            // Same state: nothing to start or stop.
            if (beManaged == isBeingManaged())
            {
                return;
            }

            takeWriteLock();
            try
            {
                if (isBeingManaged())
                {
                    this.beingManaged = false;
                    if (manager != null)
                    {
                        manager.interrupt();
                    }
                }
                else
                {
                    this.beingManaged = true;
                    // Restarts only when there is something to time out.
                    if (isSet())
                    {
                        startManager();
                    }
                }
            }
            finally
            {
                releaseWriteLock();
            }
        }
    }

    /**
     * Starts a thread to timeout the value stored in this bean.  A timeout is only
     * assigned when this object is being managed and a thread is not currently running,
     * returns immediately if this is not the case.
     */
    protected void startManager()
    {
        synchronized (MANAGER_LOCK)
        {
            takeWriteLock();
            try
            {
                // At most one manager per object.
                if (manager != null || !isBeingManaged())
                {
                    return;
                }

                manager = new Thread(this, name + " Manager");
                // Daemon so a pending timeout does not keep the JVM running.
                manager.setDaemon(true);
                manager.start();
            }
            finally
            {
                releaseWriteLock();
            }
        }
    }

    /**
     * Acquires the object's read lock, if this lock is held by another thread
     * then this thread will block until the other thread unlocks.
     */
    public void takeReadLock()
    {
        this.masterLock.readLock().lock();
    }

    /**
     * Takes the object's write lock, if this lock is held by another thread, then
     * this thread will block until the other thread unlocks.
     */
    public void takeWriteLock()
    {
        this.masterLock.writeLock().lock();
    }

    /**
     * Releases the current threads hold on the read lock.
     */
    public void releaseReadLock()
    {
        this.masterLock.readLock().unlock();
    }

    /**
     * Releases the current thread's hold on the write lock.
     */
    public void releaseWriteLock()
    {
        this.masterLock.writeLock().unlock();
    }

    public boolean isSet()
    {
        takeReadLock();
        try
        {
            return getObject() != null;
        }
        finally
        {
            releaseReadLock();
        }
    }

    /**
     * Returns true if this object times out.
     *
     * @return true if this object has a timeout, false otherwise.
     */
    public boolean hasTimeout()
    {
        // True while a deadline is set, including one already passed.
        return getTimeout() != NO_TIMEOUT;
    }

    /**
     * Returns the time left until this object times out.
     *
     * @return the object's ttl in milliseconds, or -1 if it does not time out.
     */
    public long getTtl()
    {
        takeReadLock();
        try
        {
            // A past deadline gives a negative ttl, which the manager treats as due.
            return this.timeout == -1 ? -1 : this.timeout - System.currentTimeMillis();
        }
        finally
        {
            releaseReadLock();
        }
    }

    /**
     * Set this objects time to live.  The manager will time this instance
     * out after the specified ttl.
     *
     * @param ttl The time to wait before timing this object out, -1 flags that
     * this object will not time out.
     */
    public void updateTTL(long ttl)
    {
        boolean interruptManager = false;
        if (ttl == -1)
        {
            // Set under the write lock, like reads.
            setTimeoutValue(-1);
            interruptManager = true;
        }
        else
        {
            // Wake the manager if the new ttl ends before the current one.
            interruptManager = ttl < getTtl();
            // ttl 500 at time 1000 gives deadline 1500.
            setTimeoutValue(System.currentTimeMillis() + ttl);
            // A negative ttl other than -1 sets a past deadline but starts no manager.
            if (isBeingManaged() && ttl >= 0)
            {
                startManager();
            }
        }

        if (interruptManager)
        {
            interruptManager();
        }
    }

    private void setTimeoutValue(long timeout)
    {
        takeWriteLock();
        try
        {
            this.timeout = timeout;
        }
        finally
        {
            releaseWriteLock();
        }
    }

    /**
     * @return the timestamp this object expires
     */
    public long getTimeout()
    {
        takeReadLock();
        try
        {
            return this.timeout;
        }
        finally
        {
            releaseReadLock();
        }
    }

    public T getObject()
    {
        takeReadLock();
        try
        {
            return this.object;
        }
        finally
        {
            releaseReadLock();
        }
    }
}
