/*
 * Adaptor of adaptors that owns a ManagedEventQueue, installs it as its dispatcher queue and
 * forwards fireEvents to it.
 */
package com.jalnotor.cid.event;

/**
 * EventManager: this abstract class provides for message
 * listener registration and firing by using a central
 * event dispatcher queue.
 * 
 *  
 */
abstract public class EventManager extends AdaptorAdaptor {

    ManagedEventQueue queueManager;

    static ThreadGroup defaultThreadGroup=null;

    protected EventManager(String name, ThreadGroup tg){
        this(name, tg,-1);
    }

    protected EventManager(String name, ThreadGroup tg, int nmbElements) {
        super(null,nmbElements);
        // The static default is read at construction, so setDefaultThreadGroup affects only
        // managers created afterwards, and it may still be null here.
        if(tg ==null) {tg = defaultThreadGroup;}
        queueManager = new ManagedEventQueue(name, tg);
        super.setEventDispatcherQueue(queueManager);
    }

    public ManagedEventQueue getManagedEventQueue() {
        return queueManager;
    }

    public static ThreadGroup getDefaultThreadGroup() {
        return defaultThreadGroup;
    }

    public static void setDefaultThreadGroup(ThreadGroup defaultThreadGroup) {
        EventManager.defaultThreadGroup = defaultThreadGroup;
    }
    
    public void fireEvents(EventDispatchPolicy policy){
    	queueManager.fireEvents( policy );
    }
}
