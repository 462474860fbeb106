/*
 * Process-wide registry that maps each category name to its LogEventAdaptor and routes events to
 * it. Adaptors are created on demand in getEventAdaptor, and every glob pattern registered with
 * addLogListener is remembered so that a category created later receives the listeners whose
 * patterns match it. Firing an event for a category without an adaptor does nothing. The adaptor
 * table's monitor serializes pattern registration, adaptor creation, flushing and removal, keeping
 * patterns and adaptors consistent.
 */
package com.jalnotor.cid.log;

import com.jalnotor.cid.common.FilterEnumeration;
import com.jalnotor.cid.common.Match;
import com.jalnotor.cid.event.EventAdaptor;
import com.jalnotor.cid.event.EventManager;
import com.jalnotor.cid.event.ListenerInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class LogEventManager extends EventManager
{
	private static LogEventManager globalLogEventManager = new LogEventManager();
	
	private final static int MAXIMUM_QUEUE_SIZE = 40;

	/**
	 * Pattern and listener pairs in insertion order; read when a new adaptor is created and pruned
	 * on removal, always while holding the table lock.
	 */
	private final List listenerPatterns = new ArrayList();
	
	protected LogEventManager()
	{
		super("Logging",null);		
		getManagedEventQueue().setQueuePolicy(MAXIMUM_QUEUE_SIZE);
	}

	public static LogEventManager getEventManager()
	{
		return globalLogEventManager;
	}

	public static void log(Object object, String category, String string)
	{
	    getEventManager().fireEvent(new LogEvent(object,category, new StringMessage(string)));
	}
	
	public static LogEventAdaptor registerCategory(String category)
	{
		// The info carries a null listener; the result is cast to LogEventAdaptor, the only
		// adaptor type getEventAdaptor creates.
		return (LogEventAdaptor) getEventManager().addEventListener(new LogListenerInfo(category,null));
	}
	
	public static Enumeration matchingCatgories(String regex)
	{
		// Enumerates registered category names filtered through FilterEnumeration, so categories
		// not yet registered are never included.
		return new FilterEnumeration(regex,getEventManager().getTable().keySet().iterator());
	}
	
	public static void addLogListener(String regex, LogListener listener)
	{
	    getEventManager().addEventListenerPattern(regex,listener);
	}
	
	public static void removeLogListener(String category, LogListener listener)
	{
	    getEventManager().removeEventListener(new LogListenerInfo(category, listener));
	}
	
	public static Map<String, EventAdaptor> getLogEventAdaptorTable()
	{
		return getEventManager().getTable();
	}
	
	/**
	 * Holding the table lock across both steps means no adaptor can be created between attaching
	 * to existing categories and recording the pattern, so a category created meanwhile cannot
	 * miss this listener.
	 */
	protected void addEventListenerPattern(String regex,LogListener listener)
	{		
		synchronized(getTable()) {
		Enumeration e = matchingCatgories(regex);
		
		while(e.hasMoreElements()) {
			String category = (String)(e.nextElement());
			addEventListener(new LogListenerInfo(category, listener));
		}
		
		listenerPatterns.add(new PatternListenerPair(regex,listener));
		}
	}
	
	public void fireEvent(EventObject event)
	{
		if(!(event instanceof LogEvent)) {
			throw new IllegalArgumentException("Only LogEvents are understood.");
		}
		// Exact category lookup only; an event for an unregistered category is silently dropped.
		EventAdaptor adaptor = getTable().get(((LogEvent)event).getCategory());
		if(adaptor != null) {
			adaptor.fireEvent(event);
		}
	}
	
	public void flushAllLogs()
	{
	    flushAllLogs("*");
	}
	
	public void flushAllLogs(String regex)
	{
		Map table = getTable();
				
		synchronized(table) {
			Enumeration enu = new FilterEnumeration(regex,table.keySet().iterator());
			
			while(enu.hasMoreElements()) {
				LogEventAdaptor adaptor = (LogEventAdaptor) table.get(enu.nextElement());
				adaptor.flushLogs();
			}
		}
	}
	
	/**
	 * The unlocked lookup serves existing categories; the second lookup under the lock stops two
	 * threads from building adaptors for the same category. A new adaptor receives the listeners
	 * of every stored pattern matching its category before it is put in the table, so other
	 * threads never see it without them.
	 */
	protected EventAdaptor getEventAdaptor(ListenerInfo info)
	{
		String category = ((LogListenerInfo)info).category;
		
		EventAdaptor adaptor = getTable().get(category);
		
		if(adaptor != null) {
			return adaptor;
		}
		
		synchronized(getTable()) {
			adaptor = getTable().get(category);
			if(adaptor == null) {
					adaptor = new LogEventAdaptor(category,getEventDispatcherQueue());
					for(Iterator i = listenerPatterns.iterator(); i.hasNext();) {
						PatternListenerPair pair = (PatternListenerPair)i.next();
						if(pair.match(category)) {
							adaptor.addEventListener(new ListenerInfo(pair.getListener()));
						}
					}
					getTable().put(category,adaptor);
			}
		}

		return  adaptor;
	}	
		
	/**
	 * A plain ListenerInfo removes the listener everywhere: it detaches from all adaptors and
	 * forgets all its patterns. A LogListenerInfo removes one pattern or category name and
	 * detaches only from matching categories that none of the listener's other patterns still
	 * cover.
	 */
	public void removeEventListener(ListenerInfo info)
	{
	    
		LogListener listener = (LogListener) info.listener;
		
		if(!(info instanceof LogListenerInfo)) {
		    // Relies on the listener's Adaptable bookkeeping, which LogEventAdaptor keeps current
		    // through attachAdaptor and detachAdaptor.
		    listener.detachAllAdaptors();
			synchronized(getTable()) {
			try {
    			for(Iterator i = listenerPatterns.iterator(); i.hasNext();) {
    				PatternListenerPair pair = (PatternListenerPair)i.next();
    				if(pair.getListener() == info.listener) {
    					i.remove();
    				}
    			}
			} catch(NoSuchElementException e) {}
			}
			
		} 
		else {		
        	String category = ((LogListenerInfo)info).category;

        	synchronized(getTable()) {
        		/*
        		 * Checking every possible category against the patterns is not
        		 * feasible, so we collect the candidate category names for removal,
        		 * and all other patterns of this listener which should be retained
        		 */
        		
        		List newPatterns = new ArrayList();
        		
        		for(Iterator i = listenerPatterns.iterator(); i.hasNext();) {
					PatternListenerPair pair = (PatternListenerPair)i.next();
					if(pair.getListener() == info.listener) {
						// Patterns are compared as text, so removing "a.*" drops only a pair
						// registered with exactly "a.*".
						if(pair.getPattern().equals(category)) {
							i.remove();
						}
						else if(!newPatterns.contains(pair.getPattern())) {							
							newPatterns.add(pair.getPattern());
						}
					}
				}
        		
        		Enumeration enu = matchingCatgories(category);
        		
        		/*
        		 * for each potential category, start at the most recently added
        		 * pattern listener, and see if this category name matches. If
        		 * it does, we don't remove this candidate category from the current
        		 * event listener.
        		 */
        		
        		while(enu.hasMoreElements()) {
        			String cg = (String)enu.nextElement();
                    LogEventAdaptor adaptor = (LogEventAdaptor) getTable().get(cg);
                    if(adaptor == null) continue;
                    boolean matched = false;
                    // A category stays attached when any remaining pattern of this listener
                    // matches it; the scan order does not change the result, since the loop only
                    // stops on a match.
                    for(int i = newPatterns.size() - 1; i >= 0; --i) {
                        if(Match.matchGlob((String)newPatterns.get(i), cg)) {
                            matched = true;
                            break;
                        }
                    }
                    if(!matched) {
                        // info holds the listener being removed, so the adaptor drops and detaches
                        // that listener.
                        adaptor.removeEventListener(info);
                    }
                }		
        	}
		}
	}		
}
