/*
 * Per-category fan-out point for log events: it holds the LogListeners of one category and, when
 * an event of that category is fired, queues one dispatcher per listener on the shared
 * EventDispatcherQueue instead of calling the listeners itself. A fair read-write lock guards the
 * listener list, so lookups and dispatch share the read lock while add and remove take the write
 * lock. flushLogs first runs queued events of this category through the queue, then asks each
 * listener to flush. An adaptor counts as listening only while its listening flag is set and its
 * list is non-empty.
 */
package com.jalnotor.cid.log;

import com.jalnotor.cid.event.Adaptable;
import com.jalnotor.cid.event.EventAdaptor;
import com.jalnotor.cid.event.EventDispatchPolicy;
import com.jalnotor.cid.event.EventDispatcher;
import com.jalnotor.cid.event.EventDispatcherQueue;
import com.jalnotor.cid.event.GuardedEventDispatcher;
import com.jalnotor.cid.event.ListenerInfo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

public class LogEventAdaptor implements EventAdaptor
{
	/**
	 * Master switch; when false, isListening and therefore fireEvent ignore events whatever
	 * listeners are registered.
	 */
	private volatile boolean listening = true;
	private final List listeners = new ArrayList();	
	/**
	 * Fair mode grants the lock roughly in arrival order, so a writer adding or removing a
	 * listener is not starved by a stream of dispatching readers.
	 */
	private final ReentrantReadWriteLock listLock= new ReentrantReadWriteLock(true);
	
	private  String category;
	private  EventDispatcherQueue queue;
	
	public LogEventAdaptor(String category, EventDispatcherQueue queue)
	{
	    this.category = category;
	    this.queue = queue;
	}

	public boolean isEmpty()
	{
	    ReadLock readLock = listLock.readLock();
	    readLock.lock();
	    try {
	        return listeners.isEmpty();
	    }
	    finally {
	        readLock.unlock();
	    }
	}

	public boolean isPermanent()
	{
	    return false;
	}
	
	public boolean isListening()
	{
	    if(listening) {
	        ReadLock readLock = listLock.readLock();
	        readLock.lock();
	        try {
	            return listeners.size() > 0;
	        }
	        finally {
	            readLock.unlock();
	        }
	    }
		return false;
	}
	
	/**
	 * The field is volatile, so this write is visible to the unsynchronized read in isListening.
	 */
	public synchronized void setListening(boolean listen)
	{
	    listening = listen;
	}
	
    public EventAdaptor addEventListener(ListenerInfo info)
    {
        Object listener = info.listener;
    	
        // A null listener is a no-op that still returns this adaptor.
        if(listener == null) return this;
        
        if(!(listener  instanceof LogListener)) {
            throw new IllegalArgumentException("Only LogListeners are valid.");
        }
        
        LogListener ell = (LogListener)listener;
        
        // first just check; if we already have it, we don't need the write lock
        
        ReadLock readLock = listLock.readLock();
        readLock.lock();
        try {
            if(listeners.contains(ell)) {
                return this;
            }
        }
        finally {
            readLock.unlock();
        }   
        
        WriteLock writeLock = listLock.writeLock();
        writeLock.lock();
        try {
            if(!listeners.contains(ell)) {
                // Attaching happens under the write lock together with the add, so a listener is
                // attached to this adaptor exactly once however many times it is added.
                listeners.add(ell);
                
                ((Adaptable)info.listener).attachAdaptor(this);
            }
        }
        finally {
            writeLock.unlock();
        }
        
        return this;
    }
    
    public void removeEventListener(ListenerInfo info)
    {        
        // Unlike addEventListener, a null listener fails this check and throws
        // IllegalArgumentException.
        if (!(info.listener instanceof LogListener)) {
            throw new IllegalArgumentException("Only LogListeners are valid.");
        }
        
        LogListener ll = (LogListener) (info.listener);
        
        WriteLock writeLock = listLock.writeLock();
        writeLock.lock();
        try {
            // Removing a listener that is not present changes nothing and does not detach it.
            if (listeners.contains(ll)) {
                listeners.remove(ll);
                ((Adaptable)info.listener).detachAdaptor(this);
            }
        }
        finally {
            writeLock.unlock();
        }
    }
    
    public boolean containsEventListener(ListenerInfo info)
    {
        if(!(info.listener  instanceof LogListener)) {
            throw new IllegalArgumentException("Only LogListeners are valid.");
        }
        
        LogListener ll = (LogListener)(info.listener);
        
        ReadLock readLock = listLock.readLock();
        readLock.lock();
        try {
            return listeners.contains(ll);
        }
        finally {
            readLock.unlock();
        }
    }
    
    public void flushLogs()
    {
        // Selects only queued dispatchers whose event is a LogEvent of this adaptor's category;
        // start and stop need no work.
        EventDispatchPolicy policy = new EventDispatchPolicy() {
            public boolean accept(EventDispatcher dispatcher)
            {
                EventObject event = dispatcher.getEvent();
                
                if (!(event instanceof LogEvent)) {
                    return (false);
                }
                
                LogEvent logEvent = (LogEvent) event;
                return (LogEventAdaptor.this.isInterested(logEvent.getCategory()));
            }

            public void start()
            {
            }

            public void stop()
            {
            }
        };
        
        // dispatch any queued events for this category
        queue.fireEvents(policy);
       
        // after that, signal all listeners that they must flush
        ReadLock readLock = listLock.readLock();
        // Listeners are asked to flush only after queue.fireEvents returns, so whatever that call
        // delivered is included in the flush.
        readLock.lock();
        try {
            for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                LogListener listener = (LogListener) (iterator.next());
                listener.flushLogs();
            } 
        }
        finally {
            readLock.unlock();
        }
    }
    
    /**
     * Delegates to fireEvent, so the same listening and category checks apply.
     */
    public void log(LogEvent event)
    {
    	fireEvent(event);
    }
    
    public String getCategory() {
    	return category;
    }
    
    public boolean isInterested(EventObject other)
    {
        return (other instanceof LogEvent
                && isInterested(((LogEvent) other).getCategory()));
    }
    
    /**
     * Exact, case-sensitive comparison; glob patterns are resolved in LogEventManager, never here.
     */
    public boolean isInterested(String category)
    {
    	return this.category.equals(category);
    }
    
    /**
     * Nothing is delivered in this call: it checks listening, type and category, then queues one
     * EventDispatcherImpl per listener for the EventDispatcherQueue to run.
     */
    public void fireEvent(EventObject event)
    {
        if(!isListening()) return;    
        if(!(event instanceof LogEvent)) return;
        if(!isInterested(((LogEvent)event).getCategory())) return;
                        
        ReadLock readLock = listLock.readLock();
        readLock.lock();
        try {
            for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                LogListener listener = (LogListener) (iterator.next());

                // If push throws NoSuchElementException, the remaining listeners get no dispatcher
                // for this event and the method returns; the finally block still releases the read
                // lock.
                try {
                    queue.push(new EventDispatcherImpl(listener,(LogEvent) event));
                } catch (NoSuchElementException e) {
                    return;
                }
            } 
		}
        finally {
            readLock.unlock();
        }
    }

    /**
     * Queue entry pairing one listener with one event; dispatch hands the event to that listener's
     * log method.
     */
    static class EventDispatcherImpl extends GuardedEventDispatcher {

        LogListener listener;
        LogEvent event;
        
        public EventDispatcherImpl(LogListener listener, LogEvent event) {
            super(event,listener);
            
            this.listener = listener;
            this.event = event;
        }

        public void dispatch()
        {
            listener.log(event);
        }
        
        public String toString()
        {
            return listener.toString() + " - " + event.toString();
        }
    }
    
}
