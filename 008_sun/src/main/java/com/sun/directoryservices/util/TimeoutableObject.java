package com.sun.directoryservices.util;

import com.sun.sgd.directoryservices.cache.ManagedObject;

/**
 * Provides a generic method for timing out objects.
 *
 */
public abstract class TimeoutableObject implements Timeoutable
{
    /**
     * Null until startTimeout, so updateTTL before it throws NullPointerException.
     */
    private ManagedObject<TimeoutableObject> managedObject;
    /**
     * -1 means no timeout when passed to the managed object.
     */
    private long defaultTTL = -1;

    /**
     * A new object, this object will not have a default time
     * to live associated with it.
     */
    public TimeoutableObject()
    {
    }

    /**
     * A new object, the given defaultTTL will be used when pinging
     * whenever updateTTL is called without arguments.
     *
     * @param defaultTTL The default time to live.
     */
    public TimeoutableObject(long defaultTTL)
    {
        this.defaultTTL = defaultTTL;
    }

    /**
     * Implemented by subclasses, to provide a name for the object that
     * will be transmitted to the MX bean's.
     *
     * @return A name that will uniquely identify this object, this method
     *         must return a non-null value.
     */
    public abstract String getName();

    /**
     * Starts the timeout on this object and begins to be pinged.
     */
    public final void startTimeout()
    {
        // getName must already return non-null here; each call replaces the previous managed
        // object.
        managedObject = new ManagedObject<TimeoutableObject>(getName(), this);
        // Starts the manager thread only if defaultTTL is zero or more.
        updateTTL();
    }

    /**
     * Cancels the timeout that is occur for this object.  After calling
     * this method the timedOut method, in implementing class, will not be
     * called again.
     */
    public final void cancelTimeout()
    {
        if (managedObject != null)
        {
            // Clears the expiry before stopping management so the manager loop ends.
            managedObject.updateTTL(-1);
            managedObject.setBeingManaged(false);
        }
    }

    /**
     * Tells the system that this object is still alive, and shouldn't be
     * timed out for a period of time.  This will use the default time
     * to live set by the constructor.
     */
    public void updateTTL()
    {
        updateTTL(defaultTTL);
    }

    /**
     * Tells the system that this object is still alive for ttl milleseconds.
     *
     * @param ttl The time to wait before timing this object out.
     */
    public void updateTTL(long ttl)
    {
        // Milliseconds from now; -1 cancels the expiry.
        managedObject.updateTTL(ttl);
    }

    /**
     * Sets the default time to live for this object.
     */
    public void setDefaultTTL(long ttl)
    {
        this.defaultTTL = ttl;
    }

    /**
     * Returns the default time to live for this object.
     */
    public long getDefaultTTL()
    {
        return defaultTTL;
    }
}
