package com.sun.directoryservices.util;

/**
 * Implemented by any object that times out with respect to how its used.
 *
 */
public interface Timeoutable
{
    /**
     * Called when the object times out.
     *
     * @param parent An object that contains the Timeoutable implementation
     * or null if this object is only associated with this instance of Timeoutable.
     */
    public void timedOut(Object parent);
}
