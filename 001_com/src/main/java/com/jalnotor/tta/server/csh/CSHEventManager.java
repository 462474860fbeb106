/*
 * Single manager that keeps one CSHEventAdaptor per session id in the base table and routes
 * listener registration, removal and event firing to it. Adaptors are created lazily under a lock
 * on the table. One is removed when it reports empty after a removal, or when all of a session's
 * listeners are dropped. A null result from an add is turned into a SOAP error, and otherwise the
 * adaptor passes the listener on to its special handlers. The manager also starts a CSH event
 * queue thread at construction and a server-side handler service on demand.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.event.EventAdaptor;
import com.jalnotor.cid.event.EventManager;
import com.jalnotor.cid.event.ListenerInfo;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public final class CSHEventManager extends EventManager {
    /**
     * Set once by the static block below.
     */
    private static int INITIAL_SIZE;
    private static final CSHEventManager globalCSHEventManager;
    private static final int MAXIMUM_QUEUE_SIZE = 40;
    private final int m_maxEvents;

    private ServerSideHandlerService m_handler;
    private CSHEventQueue m_eventQueue;

    static {
        int numberOfWebtops = ServerPolicy.getServerPolicy().getMaxWebtopSessions();
        // For example, 30 webtop sessions give 4*30/3+1 = 41, and 10 or fewer sessions give 16.
        if (numberOfWebtops > 10) {
            INITIAL_SIZE = (4 * numberOfWebtops)/3 + 1;
        } else {
            INITIAL_SIZE = 16;
        }
        // The single instance is built during class initialisation, so ServerPolicy must already
        // be readable at that point.
        globalCSHEventManager = new CSHEventManager(INITIAL_SIZE);
    }

    public static CSHEventManager getEventManager(){
        return globalCSHEventManager;
    }

    protected CSHEventManager(int initialSize){
        super("CSH", null, initialSize);
        // Caps the base managed queue at 40 entries through its policy.
        getManagedEventQueue().setQueuePolicy(MAXIMUM_QUEUE_SIZE);
        m_maxEvents = ServerPolicy.getServerPolicy().getMaxCSHEvents();

        m_eventQueue = new CSHEventQueue();
        // The CSH event queue runs on its own thread from construction onward.
        new Thread (m_eventQueue,"EventQueue thread").start();
    }

    public void addEventListener(EventListener listener)throws SOAPCallException{

        ICSHEventAdaptor adaptor;
        // The add runs under the same table lock that removal holds when it drops an empty
        // adaptor.
        synchronized(getTable()) {
            adaptor = (CSHEventAdaptor)super.addEventListener(new CSHListenerInfo(listener));
        }
        // A null result is the adaptor's refusal. The session's adaptor is fetched again to decide
        // which error to raise, and the limit is checked first.
        if (adaptor == null){
            String sessionId = ((CSHEventListener)listener).getSessionId();
            adaptor = (ICSHEventAdaptor)getTable().get(sessionId);
            if (adaptor.getEventNumber () >= m_maxEvents) {
                throw new SOAPCallException("Client.EventLimit");
            }
            if (adaptor.isRegistered(listener)){
                throw new SOAPCallException("Server.AlreadyRegistered");
            }
        }
        //Only add this listener if the m_eventNumber of this adaptor is not > the max number of alloed events
        adaptor.handleEventRegistration((CSHEventListener)listener);
    }

    public void removeEventListener(EventListener listener) throws SOAPCallException, IllegalArgumentException {
        String sessionId = ((CSHEventListener)listener).getSessionId();
        // Unlike the other lookups here, a missing adaptor raises IllegalArgumentException instead
        // of SOAPCallException.
        ICSHEventAdaptor adaptor = (ICSHEventAdaptor)getTable().get(sessionId);
        if (adaptor == null) {
            throw new IllegalArgumentException("Server.NoEventAdaptor");
        }
        adaptor.removeEventListener(new CSHListenerInfo(listener));
        // The emptiness check and the removal both happen under the table lock, the same lock held
        // during add and adaptor creation.
        synchronized(getTable()) {
            if (adaptor.isEmpty()){
                getTable().remove(sessionId);
            }
        }
    }
    public void removeEventListeners(String sessionId)throws SOAPCallException{
        ICSHEventAdaptor adaptor = (ICSHEventAdaptor)getTable().get(sessionId);
        if (adaptor == null) {
            throw new SOAPCallException("Server.NoEventAdaptor");
        }
        adaptor.removeAllListeners(sessionId);
        // The table entry is removed whether or not the adaptor had any listeners.
        getTable().remove(sessionId);
     }

    public void removeViewEventListeners(String sessionId, String viewId, boolean includeInternal)throws SOAPCallException{
        ICSHEventAdaptor adaptor = (ICSHEventAdaptor)getTable().get(sessionId);
        if (adaptor == null) {
            throw new SOAPCallException("Server.NoEventAdaptor");
        }
        adaptor.removeAllViewListeners(sessionId,viewId, includeInternal);
     }

    public void fireEvent(EventObject object){
        CSHEvent cshEvent =(CSHEvent)object;
        // Routing uses the event's session id, and events for sessions with no adaptor are
        // dropped.
        EventAdaptor adaptor = getTable().get(cshEvent.getSessionId());

        if (adaptor != null){
            adaptor.fireEvent(object);
        }
    }

    public boolean findEvent (String sessionId, String eventName)
    throws SOAPCallException {
        ICSHEventAdaptor adaptor = (ICSHEventAdaptor)getTable().get(sessionId);
        if (adaptor == null) {
            throw new SOAPCallException("Server.NoEventAdaptor");
        }
        return adaptor.findEvent(eventName);
     }

    public Map<String,List<CSHEventListener>> listEvents(String sessionId){
        ICSHEventAdaptor adaptor = (ICSHEventAdaptor)getTable().get(sessionId);
        // An unknown session gives null here rather than an exception.
        if (adaptor == null) { 
            return null;
      } else {
           return adaptor.listEvents();
      }
    }


    /**
     * Gets the EventAdaptor for the EventListener specified in the ListenerInfo object
     * @param info ListenerInfo object to get the adaptor
     * @return an EventAdaptor for the ListenerInfo object specified
     */
    protected EventAdaptor getEventAdaptor(ListenerInfo info) {
        String sessionId = ((CSHEventListener)info.listener).getSessionId();
        // The unlocked lookup serves sessions that already have an adaptor. The second lookup
        // under the lock keeps two threads from storing different adaptors for the same session.
        EventAdaptor adaptor = getTable().get(sessionId);
        if (adaptor != null){
            return adaptor;
        } else {
            synchronized(getTable())
            {
                adaptor = getTable().get(sessionId);
                if (adaptor == null)
                {
                    adaptor = new CSHEventAdaptor(getEventDispatcherQueue(), sessionId);
                    getTable().put(sessionId, adaptor);
                }
                return adaptor;
             }
        }
    }

    public synchronized void startServerSideHandlerService () {
        // Starts at most one service thread. getServerSideHandlerService starts it on first use.
        if (m_handler == null) {
            m_handler = new ServerSideHandlerService ();
            new Thread (m_handler,"Server side handler thread (Background)").start();
        }
    }

    public void stopServerSideHandlerService () {
        m_handler.stopService();
    }
    
    public synchronized ServerSideHandlerService getServerSideHandlerService () {
        if (m_handler == null ){
            startServerSideHandlerService();
        }
        return m_handler;
    }

    public CSHEventQueue getCSHEventQueue(){
        return m_eventQueue;
    }

}
