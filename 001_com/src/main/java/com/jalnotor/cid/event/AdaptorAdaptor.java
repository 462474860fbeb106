/*
 * Routes listener registrations and events to child event adaptors kept in a concurrent map keyed
 * by string. Registration goes to whichever child getEventAdaptor picks, and events go to every
 * child whose isInterested accepts them. Add and remove both hold only the read half of a fair
 * read-write lock, so they can overlap each other; nothing here takes the write half.
 */
package com.jalnotor.cid.event;

import java.util.EventObject;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AdaptorAdaptor implements EventAdaptor {

    private final Map<String,EventAdaptor> adaptorTable;

    private EventDispatcherQueue queue;

    protected final ReentrantReadWriteLock transactionLock = new ReentrantReadWriteLock(true);

    /**
     * Picks the child that receives a registration; addEventListener returns whatever that child's
     * addEventListener returns.
     */
    protected abstract EventAdaptor getEventAdaptor(ListenerInfo info);

    protected AdaptorAdaptor(EventDispatcherQueue queue){
        this(queue, -1);
    }

    protected AdaptorAdaptor(EventDispatcherQueue queue, int nmbElements){
        this.queue = queue;
        // Any negative count, such as the -1 from the shorter constructor, leaves the map at its
        // default capacity.
        if(nmbElements > -1) {
            this.adaptorTable = new ConcurrentHashMap<String,EventAdaptor>(nmbElements);
        } else {
            this.adaptorTable = new ConcurrentHashMap<String,EventAdaptor>();
        }
    }

    public boolean isEmpty() {
        return adaptorTable.isEmpty();
    }

    public boolean isPermanent() {
        // the adaptor adaptor should always be purged
        return false;
    }

    public EventAdaptor addEventListener(ListenerInfo info) {
        final ReentrantReadWriteLock.ReadLock readLock = transactionLock.readLock();
        readLock.lock();
        try {
            return getEventAdaptor(info).addEventListener(info);
        }
        finally {
            readLock.unlock();
        }
    }

    public void fireEvent(final EventObject evt) {
        try {
            // Iteration over a ConcurrentHashMap view is weakly consistent, so children added or
            // removed during firing may or may not be reached.
            for(final EventAdaptor ladaptor : adaptorTable.values()) {
                if(ladaptor.isInterested(evt)) {
                    ladaptor.fireEvent(evt);
                }
            }
        } catch(NoSuchElementException e) {
            // Catch for concurrent iteration and insertion
        }
    }

    public boolean isInterested(EventObject evt) {
        //to ensure no events are thrown away accept any that
        //fall here must have been accepted by another adaptor
        return true;
    }

    public void removeEventListener(final ListenerInfo liInfo) {

        final ReentrantReadWriteLock.ReadLock readLock = transactionLock.readLock();

        readLock.lock();

        try {

            // if liInfo matches a mapping within this virtual adaptor
            // quit, because there is not associated adaptor
            if(liInfo.listener != null && adaptorTable.remove(liInfo.listener.toString()) != null) {
                return;
            }

            // Reached when the listener is null or no child is keyed by its toString. Each child
            // gets the removal and is then dropped if it is not permanent and is either the
            // listener itself or now empty.
            for(final Map.Entry<String,EventAdaptor> entry : adaptorTable.entrySet()) {
                final String key = entry.getKey();
                final EventAdaptor adaptor = entry.getValue();
                adaptor.removeEventListener(liInfo);
                if(! adaptor.isPermanent() &&
                        (adaptor == liInfo.listener || adaptor.isEmpty())) {
                
                    adaptorTable.remove(key);
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    public boolean containsEventListener(ListenerInfo info) {
        for(final EventAdaptor adaptor : adaptorTable.values()) {
            // Matches a child that is the listener itself as well as one that reports holding it.
            if(adaptor.equals(info.listener) || adaptor.containsEventListener(info)) {
                return true;
            }
        }
        return false;
    }

    public EventDispatcherQueue getEventDispatcherQueue() {
        return queue;
    }

    public void setEventDispatcherQueue(EventDispatcherQueue newQueue) {
        this.queue = newQueue;
    }

    /**
     * Returns the live map, so changes made through it change routing.
     */
    public Map<String,EventAdaptor> getTable() {
        return adaptorTable;
    }

}
