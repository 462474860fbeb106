/*
 * Keeps one session's CSH event listeners, keyed by event name, and fans each fired CSHEvent out
 * to them by pushing one dispatcher per listener onto a shared dispatch queue. Registration fills
 * m_listeners and m_registeredNames together, and removal takes entries out of both, so the number
 * of concatenated names is what the per-session event limit is checked against. Ten special event
 * names map by array position to handler objects built at construction. Registering or removing a
 * listener for one of these names is passed on to the matching handler, or to a session-wide
 * handler when the listener's session id is "*". EventDispatcherImpl performs the deferred
 * delivery by calling messageSent.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.event.Adaptable;
import com.jalnotor.cid.event.EventAdaptor;
import com.jalnotor.cid.event.EventDispatcherQueue;
import com.jalnotor.cid.event.GuardedEventDispatcher;
import com.jalnotor.cid.event.ListenerInfo;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.soap.SOAPConstants;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CSHEventAdaptor implements EventAdaptor, ICSHEventAdaptor, SOAPConstants {

    /**
     * Handler class names compared against the name tables in setEventHandlers. The webtop and
     * print names map to one shared instance each, while the other names get a new object per
     * entry.
     */
    private static final String WEBTOP_HANDLER = "com.jalnotor.tta.server.csh.CSHWebtopEventHandler";
    private static final String PRINT_HANDLER = "com.jalnotor.tta.server.csh.CSHPrintEventHandler";
    private static final String ALL_WEBTOP_HANDLER = "com.jalnotor.tta.server.csh.CSHLocalSessionEventHandler";
    private static final String ALL_PRINT_HANDLER = "com.jalnotor.tta.server.csh.CSHLocalPrintEventHandler";
    private static final String AUTOMATICLOGOUT_HANDLER = "com.jalnotor.tta.server.csh.CSHAutomaticLogoutEventHandler";
    /**
     * Used only to size the initial collections. It does not limit how many listeners may
     * register.
     */
    private static final int LIKELY_EVENTS = 10;

    /**
     * Event name mapped to its listeners in registration order. An entry is created by the first
     * add for a name and dropped only by a keyless removal or by removeAllListeners.
     */
    private final Map<String,List<CSHEventListener>> m_listeners;
    /**
     * Concatenated names of every registered listener. Its size is the per-session event count,
     * and membership in it is the duplicate test.
     */
    private final Set<String> m_registeredNames;
    private EventDispatcherQueue m_queue;
    private final int m_maxEvents;



    /**
     * Lower-cased event names whose position selects the handler in both handler tables. Lookups
     * lower-case the incoming name first, so matching ignores case.
     */
    private static final String specialEvents [] =
        {"WebtopContentChanged".toLowerCase(),
        "WebtopStateChanged".toLowerCase(),
        "EmulatorSessionChanged".toLowerCase(),
        "Print".toLowerCase(),
        "Restart".toLowerCase(),
        "WebtopSessionChanged".toLowerCase(),
        "WebtopSession".toLowerCase(),
        "EmulatorSession".toLowerCase(),
        "ConnectionLost".toLowerCase(),
        "AutomaticLogout".toLowerCase()
        };
    /**
     * Filled by setEventHandlers in the same order as specialEventHandlerNames.
     */
    private ICSHEventHandler specialEventHandlers [];
    private static final String specialEventHandlerNames [] =
        {WEBTOP_HANDLER,
         WEBTOP_HANDLER,
         WEBTOP_HANDLER,
         PRINT_HANDLER,
         "com.jalnotor.tta.server.csh.CSHRestartEventHandler",
         WEBTOP_HANDLER,
         WEBTOP_HANDLER,
         WEBTOP_HANDLER,
         "com.jalnotor.tta.server.csh.CSHConnectionLostEventHandler",
         AUTOMATICLOGOUT_HANDLER
        };
    
    /**
     * Handlers used when a listener's session id is "*". A null entry means that event has no
     * session-wide handling, and such listeners are skipped.
     */
    private ICSHEventHandler specialSessionHandlers [];
    private static final String specialSessionHandlerNames [] =
        {ALL_WEBTOP_HANDLER,
         null,
         ALL_WEBTOP_HANDLER,
         ALL_PRINT_HANDLER,
         null,
         ALL_WEBTOP_HANDLER,
         ALL_WEBTOP_HANDLER,
         ALL_WEBTOP_HANDLER,
         null,
         null
        };
        
    /**
     * The handlers are built before the collections. The initial capacity assumes at most
     * LIKELY_EVENTS names: a limit of 20 gives 4*10/3+1 = 14, and a limit of 6 gives 4*6/3+1 = 9.
     */
    public CSHEventAdaptor(EventDispatcherQueue dispatcherQueue, String sessionId) {
        m_queue = dispatcherQueue;
        setEventHandlers(sessionId);
        m_maxEvents = ServerPolicy.getServerPolicy().getMaxCSHEvents();
        int startSize = (4 * ((m_maxEvents > LIKELY_EVENTS)?LIKELY_EVENTS:m_maxEvents)/3) + 1;
        m_listeners = new ConcurrentHashMap<String, List<CSHEventListener>>(startSize);
        m_registeredNames = new HashSet<String>(startSize);
    }

    
    /**
     * Builds both handler tables from the name tables. All webtop entries share one handler and
     * all print entries share another, and the automatic logout handler wraps the shared webtop
     * one; any other name is loaded by reflection. A failure is logged with the session id and not
     * rethrown, so construction still completes.
     */
    private void setEventHandlers (String sessionId){
         try {
            CSHWebtopEventHandler webHandler = new CSHWebtopEventHandler();
            CSHPrintEventHandler printHandler = new CSHPrintEventHandler();
            int x = 0;
            specialEventHandlers = new ICSHEventHandler [specialEventHandlerNames.length];
            for (x = 0; x < specialEventHandlerNames.length; x++) {
                if (specialEventHandlerNames[x].equals(WEBTOP_HANDLER)) {
                    specialEventHandlers[x] = webHandler;
                } else if (specialEventHandlerNames[x].equals(PRINT_HANDLER)) {
                    specialEventHandlers[x] = printHandler;
                } else if (specialEventHandlerNames[x].equals(AUTOMATICLOGOUT_HANDLER)) {
                    specialEventHandlers[x] = new CSHAutomaticLogoutEventHandler(webHandler);
                } else {
                    specialEventHandlers[x] = (ICSHEventHandler)Class.forName(specialEventHandlerNames[x]).newInstance();
                }
            }
            // Each session-wide handler is loaded separately, so equal names at different
            // positions get distinct instances. A null name leaves its slot null.
            specialSessionHandlers = new ICSHEventHandler [specialSessionHandlerNames.length];
            for (x = 0; x < specialSessionHandlerNames.length; x++) {
                if (specialSessionHandlerNames[x] != null) {
                    specialSessionHandlers[x] = (ICSHEventHandler)Class.forName(specialSessionHandlerNames[x]).newInstance();
                }
            }
        } catch (Exception e){
            LogEvent log = CSHLogPolicy.POLICY.initCSHEventHandlersFailedEvent();
            if (log.test()){
                log.log(CSHLogPolicy.POLICY.initCSHEventHandlersFailedMessage(sessionId,e));
            }
        }
    }


    /**
     * Adds a ListenerInfo object (a wrapper object for CSHEventListener) to
     * the queue.
     * @param info
     * @return this adaptor, or null if the listener wasn't added (event
     * limit reached or listener already registered)
     */
    public EventAdaptor addEventListener(ListenerInfo info) throws IllegalArgumentException{
        // Listener infos of any other type are accepted without change, and the caller still gets
        // this adaptor back.
        if (!(info instanceof CSHListenerInfo)) {
            return this;
        }
        CSHEventListener cl = (CSHEventListener)info.listener;
        String eventName = cl.getName();
        // check to see if limit has already been met
        if (m_registeredNames.size() >= m_maxEvents) {
            // The limit counts registered names across all event names of the session. With a
            // limit of 10, the eleventh add of any event returns null, which CSHEventManager
            // reports as Client.EventLimit.
            LogEvent log = CSHLogPolicy.POLICY.eventLimitReachedEvent();
            if (log.test()){
                log.log(CSHLogPolicy.POLICY.eventLimitReachedMessage(cl.getSessionId(),eventName));
            }
            return null;
        }

        // A listener whose concatenated name is already present is not added again. Returning null
        // lets the manager report Server.AlreadyRegistered.
        if(m_registeredNames.contains(cl.getConcatName())){
            // ignore duplicate listener.
            List listeners = m_listeners.get(eventName);
            for (int i = 0; i < listeners.size(); i++){
                CSHEventListener tempListener = (CSHEventListener)listeners.get(i);
                if (cl.getViewId().equals(tempListener.getViewId())) {
                    CSHLogPolicy.POLICY.eventAlreadyRegistered(cl.getSessionId(),eventName);
                }
            }
            return null;
        } else {
            //check to see if this event has already been added.
            List listeners = m_listeners.get(eventName);

            // The first listener for a name creates its list, stored as a plain ArrayList inside
            // the concurrent map.
            if (listeners == null){
                listeners = new ArrayList();
                m_listeners.put(eventName,listeners);
            }
            listeners.add(cl);
            ((Adaptable)info.listener).attachAdaptor(this);
            // The name is recorded after the listener is in the list and attached, which keeps the
            // list and the name set in step.
            m_registeredNames.add(cl.getConcatName());
            return this;
        }

    }


    /**
     * Removes the specified listener from the adaptor queue
     * @param info
     * @throws IllegalArgumentException
     */
    public void removeEventListener(ListenerInfo info) throws IllegalArgumentException{
        // Other info types are ignored silently.
        if (!(info instanceof CSHListenerInfo)) {
            return;
        }
        CSHEventListener cl = (CSHEventListener)info.listener;
        String eventListenerId = cl.getKey();
        String eventName = cl.getName();
        // When the listener carries no event name, the name is taken from between the first and
        // last colon of its key.
        if (eventName ==  null && eventListenerId != null) {
            eventName = this.getName(eventListenerId);
        }
        if (eventName == null){
            throw new IllegalArgumentException("Does not exist(name null)");
        }
        // Index into the special tables, or -1 when the event needs no handler call.
        int eventIndex = containsString(specialEvents, eventName);
        // For "*" this returns every listener list of the session. Otherwise it returns the single
        // list for the name, or null.
        List[] listeners = findEventListeners(eventName);
        if (listeners == null){
            throw new IllegalArgumentException("Does not exist : " + eventName);
        } else {
            boolean notFound = true;
            for (int x = 0; x < listeners.length; x++) {
                // Each list is copied to an array first, because matching entries are removed from
                // the live list inside the loop.
                CSHEventListener [] array = new CSHEventListener [listeners[x].size()];
                listeners[x].toArray(array);
                for (int y = 0; y < array.length; y++) {
                    eventName = array[y].getName();
                    // A null key matches every listener in the list. Otherwise only the listener
                    // with the same key is removed.
                    if (eventListenerId == null || eventListenerId.equals(array[y].getKey())) {
                        notFound = false;
                        array[y].detachAdaptor(this);
                        m_registeredNames.remove(array[y].getConcatName());
                        listeners[x].remove(array[y]);
                        try {
                            if (eventIndex > -1) {
                                if (cl.getSessionId().equalsIgnoreCase("*")) {
                                    if (specialSessionHandlers[eventIndex] != null) {
                                        // The handler is given the number of listeners still left
                                        // for the event after this removal, for example 0 when the
                                        // last one went.
                                        specialSessionHandlers[eventIndex].removeNamingListener(array[y],listeners[x].size());
                                    }
                                } else {
                                    specialEventHandlers[eventIndex].removeNamingListener(array[y],listeners[x].size());
                                }
                            }
                        } catch (com.jalnotor.tta.server.csh.CSHException e){
                            LogEvent log = CSHLogPolicy.POLICY.removeNamingListenerFailedEvent();
                            if (log.test()){
                                log.log(CSHLogPolicy.POLICY.removeNamingListenerFailedMessage(cl.getSessionId(),eventName,e));
                            }
                            // A handler failure is logged and rethrown as
                            // IllegalArgumentException, and the listener stays removed from this
                            // adaptor.
                            throw new IllegalArgumentException(e.getMessage());
                        }
                    }
                }
                // A keyless removal drops the map entry under eventName, which the inner loop set
                // to the name of the last listener it looked at. A keyed removal writes the
                // trimmed list back.
                if (eventListenerId == null) {
                    m_listeners.remove(eventName);
                } else {
                    m_listeners.put(eventName, listeners[x]);
                }
            }
            // Thrown only when no listener matched in any of the lists.
            if (notFound) {
                throw new IllegalArgumentException("Does not exist : " + eventListenerId);
            }
        }
    }

    
    /**
     * Removes ALL event listeners from this adaptor queue
     */
    public void removeAllListeners(String sessionId){
        // Every listener is detached before both collections are cleared, and then every
        // per-session special handler is told to drop all its listeners.
        Set set = m_listeners.entrySet();
        Iterator it = set.iterator();
        while (it.hasNext()){
            Map.Entry lst = (Map.Entry)it.next();
            List<CSHEventListener>  list = (List)lst.getValue();
            for(CSHEventListener listener: list){
                listener.detachAdaptor(this);
            }
        }
        m_registeredNames.clear();
        m_listeners.clear();
        removeAllNamingListeners(sessionId);
    }

    /**
     * Removes ALL event listeners for a particular view from this adaptor queue.
     * If "includeInternal" is true, destination "internalhandler" will also be removed.
     */
    public void removeAllViewListeners(String sessionId, String viewId, boolean includeInternal){
        // Matches are collected first and removed afterwards. removeEventListener edits the same
        // lists that listEvents exposes, and changing an ArrayList while iterating it would throw
        // ConcurrentModificationException.
        List<CSHListenerInfo> listeners = new ArrayList();
        Iterator it = listEvents().entrySet().iterator();
        while (it.hasNext()){
            Map.Entry lst = (Map.Entry)it.next();
            List<CSHEventListener>  list = (List)lst.getValue();
            for(CSHEventListener l: list){
                // Listeners for serversidehandler are always kept. Internalhandler listeners are
                // kept unless includeInternal is true.
                if ((l.getDestination().equals("serversidehandler")) 
                    || ((l.getDestination().equals("internalhandler")) && (false == includeInternal))) {
                    continue;
                }
                if(l.getViewId().equals(viewId)) {
                    // Each match is wrapped again so that removal goes through its own key and
                    // name.
                    listeners.add(new CSHListenerInfo(l));
                }
            }
        }
        Iterator iter = listeners.iterator();
        while (iter.hasNext()){
            CSHListenerInfo info = (CSHListenerInfo)iter.next();
            removeEventListener(info);
        }
    }


    /**
     * Fires the specified CSHEvent object to  all listeners subscribed to events of
     * that type
     * @param object EventObject to fire
     */
    public void fireEvent(EventObject object) {

        // An adaptor with no event names, or an event that is not a CSHEvent, delivers nothing.
        if (!isListening()){
            return;
        } else if (!(object instanceof CSHEvent)) {
            return;
        }

        CSHEvent evt = (CSHEvent)object;
        // The lookup uses the exact event name, so unlike the special-name lookup it does not
        // ignore case.
        List<CSHEventListener> list = m_listeners.get(evt.getName());
        if (list == null) return;

        for (CSHEventListener listener : list){
            // Each listener gets its own dispatcher on the shared queue, and delivery happens when
            // the queue runs that dispatcher.
            m_queue.push(new EventDispatcherImpl(evt, listener));
        }

    }

    /**
     * Indicates whether  this object is interested in events of the specified type
     * @param object EventObject to test
     * @return true if interested, false otherwise
     */
    public boolean isInterested(EventObject object) {
        // Any CSHEvent is accepted, whatever its name or session. Filtering by name happens in
        // fireEvent.
        return (object instanceof CSHEvent) ? true : false;
    }



    /**
     * Indicates whether the CSHEventListener object wrapped by the
     * specified ListenerInfo object is registered with this adaptor
     * @param info ListenerInfo object holding the listener
     * @return true if the listener is registered under its event name,
     * false otherwise
     */
    public boolean containsEventListener(ListenerInfo info) {
        // No key fallback is used here, unlike in removal. Membership relies on the list's
        // contains, and so on the listener's equals.
        String eventName = ((CSHEventListener)info.listener).getName();
        List<CSHEventListener> listeners = (eventName == null) ? null : m_listeners.get(eventName);
        return (listeners == null) ? false: listeners.contains(((CSHEventListener)info.listener));
    }

    /**
     * Indicates whether this adaptor queue is empty
     * @return true if the adaptor queue is empty, false otherwise
     */
    public boolean isEmpty() {
        return m_listeners.isEmpty();
    }

    /**
     * Used to indicate that this adaptor is 'permanent',
     * and shouldn't be removed as an adaptor in
     * the event manager's list of adaptors
     * @return true if this adaptor is permanent, false otherwise
     */
    public boolean isPermanent() {
        return false;
    }

    /**
     * Utility method, indicates whether there are any
     * CSHEventListener objects in this adaptor
     * @return true if there are objects, false otherwise
     */
    private boolean isListening(){
        return (m_listeners.size() > 0) ? true : false;
    }

    /**
     * Utility method, extracts a name from
     * an 'eventListenerId'
     * @param eventListenerId String id to parse
     * @return String name of the event
     * @throws IllegalArgumentException
     */
    private String getName(String eventListenerId) throws IllegalArgumentException{
        // For a key such as "s:Print:v", begin is 1 and end is 7, so the result is "Print". The
        // check rejects only keys that have no colon at all.
        int begin = eventListenerId.indexOf(":");
        int end = eventListenerId.lastIndexOf(":");
        if (begin < 0 || end < 0) throw new IllegalArgumentException("Invalid eventListenerId : " + eventListenerId);
        return eventListenerId.substring(begin +1,end);
    }

    private List[] findEventListeners(String eventName){
        // The name "*", in any case, selects every list. That array is sized from the map's size
        // before the values are walked.
        if (!eventName.equalsIgnoreCase("*")) {
            List listeners = m_listeners.get(eventName);
            if (listeners == null) return null;
            List array [] = new ArrayList[1];
            array[0] = listeners;
            return array;
        } else {
            int x = 0;
            List array[] = new ArrayList[m_listeners.size()];
            for (List listeners : m_listeners.values()) {
                array[x++] = listeners;
            }
            return array; 
        }
    }

    public boolean findEvent(String eventName) {
        // Exact-case key test against the registered event names.
        return m_listeners.containsKey(eventName);
    }
    
    private int containsString (String list[], String value) {
        // Only the probe is lower-cased here, because the table entries were lower-cased when
        // built. For example, "Print" matches index 3, which selects the print handlers.
        value = value.toLowerCase(Locale.ROOT);
        for (int x = 0; x < list.length; x++) {
            if (list[x].equals(value)) {
                return x;
            }
        }
        return -1;
    }
    
    /**
     * Walks only the per-session handlers; the session-wide handlers are not told. A CSHException
     * from one handler ends the walk and is logged under the event name "*".
     */
    public void removeAllNamingListeners(String sessionId){
        try {
            for (int x = 0; x < specialEventHandlerNames.length; x++) {
                specialEventHandlers[x].removeAllListeners();
            }
        } catch (com.jalnotor.tta.server.csh.CSHException e){
            LogEvent log = CSHLogPolicy.POLICY.removeNamingListenerFailedEvent();
            if (log.test()){
                log.log(CSHLogPolicy.POLICY.removeNamingListenerFailedMessage(sessionId, "*",e));
            }
        }
    }

  
     public int getEventNumber () {
         // Number of registered names, which CSHEventManager compares with the event limit.
         return m_registeredNames.size();
     }

     public boolean isRegistered(EventListener listener){
         return m_registeredNames.contains(((CSHEventListener)listener).getConcatName());
     }

    public Map<String,List<CSHEventListener>> listEvents(){
        // Returns the live map itself, so callers see and can change this adaptor's state.
        return m_listeners;
    }
        
    public List<CSHEventListener> getListeners(String name){
        return m_listeners.get(name);
    }
        

    /**
     * Called by CSHEventManager after an add. It tells the special handler for the event about the
     * listener, using the session-wide handler when the session id is "*", and it logs rather than
     * throws when the handler fails. Listeners with destination serversidehandler are then
     * announced to TccChangeHandler, whether or not the handler call succeeded.
     */
    public void handleEventRegistration(CSHEventListener listener){
        String eventName = listener.getName();
        try {
            int eventIndex = containsString(specialEvents, eventName);
            if (eventIndex > -1) {
                if (listener.getSessionId().equalsIgnoreCase("*")) {
                    if (specialSessionHandlers[eventIndex] != null) {
                        specialSessionHandlers[eventIndex].addNamingListener(this, listener);
                    }
                } else {
                    specialEventHandlers[eventIndex].addNamingListener(this, listener);
                }
            }
        } catch (com.jalnotor.tta.server.csh.CSHException e){
            System.out.println("Caught Exception adding NamingListener " + e);
            LogEvent log = CSHLogPolicy.POLICY.addNamingListenerFailedEvent();
            if (log.test()){
                log.log(CSHLogPolicy.POLICY.addNamingListenerFailedMessage(listener.getSessionId(),eventName,e));
            }
        }
        if (listener.getDestination().equalsIgnoreCase("serversidehandler")) {
            TccChangeHandler.connectionAdded(listener.getSessionId(), listener.getClientSessionObject());
        }


    }
        
 
    /**
     * Deferred delivery unit that fireEvent puts on the dispatch queue, holding the event and
     * listener for one call.
     */
    static class EventDispatcherImpl extends GuardedEventDispatcher {

        private EventObject event;
        private EventListener listener;

        public EventDispatcherImpl(EventObject event, EventListener listener) {
            super(event, listener);
            this.event = event;
            this.listener = listener;
        }

        /**
         * Logs the event name when enabled and then calls messageSent. Events that are not
         * CSHEvents are skipped.
         */
        public void dispatch() {
            if (event instanceof CSHEvent) {
                LogEvent log = CSHLogPolicy.POLICY.fireEventEvent();
                if (log.test()){
                    log.log(CSHLogPolicy.POLICY.fireEventMessage(((CSHEvent)event).getName()));
		}
            ((CSHEventListener)listener).messageSent((CSHEvent)event);
	
            }
        }
    }

 }
