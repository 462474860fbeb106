package com.jalnotor.tta.server.sessions;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A delegate enumeration filter.
 * 
 */
abstract class SessionEnumeration implements Enumeration {

    /**
     * Set on first use. listSessions() runs lazily, on the first hasMoreElements or nextElement
     * call.
     */
    boolean started = false;

    SessionObject nextObject;

    Enumeration enm;

    /**
     * Empty constructor.
     */
    SessionEnumeration() {

    }

    /** {@inheritDoc} */
    public boolean hasMoreElements() {
        // A null current object marks the end, so filter() must never accept a null element.
        return (getCurrentObject() != null);
    }

    /** {@inheritDoc} */
    public Object nextElement() {
        Object ret = getNextObject();
        if (ret == null) {
            throw new NoSuchElementException();
        }
        return ret;
    }

    /** Returns the current object in line for nextElement(). */
    Object getCurrentObject() {
        if (!started) {
            started = true;
            enm = listSessions();
            // This primes nextObject with the first accepted element. Because started is already
            // true, the getCurrentObject call inside getNextObject does not come back here.
            getNextObject();
        }
        return nextObject;
    }

    /** Returns the next object and rotates the queue. */
    Object getNextObject() {
        // Returns the element that was current and moves nextObject to the next one accepted by
        // filter(); rejected elements are skipped.
        Object current = getCurrentObject();
        while (enm.hasMoreElements()) {
            nextObject = (SessionObject) enm.nextElement();
            if (filter(nextObject)) {
                return current;
            }
        }
        nextObject = null;
        return current;
    }

    /**
     * Test the inspected object for inclusion in the enumeration.
     * 
     * @param so
     *            the session object.
     * @return true if the object will be included in this enumeration, or false
     *         if it will not.
     */
    public abstract boolean filter(SessionObject so);

    /**
     * List all sessions.
     * 
     * @return the <code>SessionObject</code> set.
     */
    public abstract Enumeration listSessions();

}
