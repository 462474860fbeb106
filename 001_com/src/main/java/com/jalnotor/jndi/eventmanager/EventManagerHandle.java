package com.jalnotor.jndi.eventmanager;

import com.jalnotor.cid.event.EventDispatchPolicy;
import com.jalnotor.cid.event.EventDispatcher;
import com.jalnotor.jndi.search.EvalFilter;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingListener;

/**
 * Handle onto the JNDI event manager for a single namespace.
 */
public class EventManagerHandle
{

    /**
     * Every call made through this handle is scoped to this namespace in the single global
     * manager.
     */
    String namespaceID;


    /**
     * Create a handle for the given namespace ID.
     */
    public EventManagerHandle(String id)
            throws javax.naming.NamingException
    {
        namespaceID = id;
    }


    /**
     * Get the JNDI namespace ID this handle refers to.
     */
    public String getNameSpaceID()
    {
        return namespaceID;
    }


    /**
     * Register a listener.
     */
    public void addListener(Name name, EventContext eventSource, Name root,
            String expression, Object[] filterArgs, SearchControls controls,
            NameParser nameParser, EvalFilter filterHelper, NamingListener
            listener)
            throws NamingException
    {
        // A ttl of -1 is passed when none is given.
        addListener(name, eventSource, root, expression, filterArgs,
                controls, nameParser, filterHelper, listener, -1);
    }


    /**
     * Register a listener.
     */
    public void addListener(Name name, EventContext eventSource, Name root,
            String expression, Object[] filterArgs, SearchControls controls,
            NameParser nameParser, EvalFilter filterHelper, NamingListener
            listener, long ttl)
            throws NamingException
    {
        JndiEventManager.getEventManager().addEventListener(
                namespaceID, name, root, eventSource, expression, filterArgs,
                controls, nameParser, filterHelper, listener, ttl);
    }


    /**
     * Unregister a listener.
     */
    public void removeListener(EventContext eventSource, NamingListener listener)
    {
        JndiEventManager.getEventManager().removeEventListener(
                namespaceID, eventSource, listener);
    }


    /**
     * Clear all event registration records for the specified EventContext.
     */
    public void removeListeners(EventContext eventSource)
    {
        // A null listener widens removal to every listener registered for this event source.
        JndiEventManager.getEventManager().removeEventListener(
                namespaceID, eventSource, null);
    }


    /**
     * Clear all event registration records under (or optionally, exactly
     * at) the <i>name</i> argument.
     */
    public void removeListeners(Name name, boolean includeAllBelow)
    {
        JndiEventManager.getEventManager().removeEventListeners(
                namespaceID, name, includeAllBelow);
    }


    /**
     * Remove all event registration entries for this namespace.
     * This does NOT include any listeners registered in other namespaces.
     */
    public void removeAllListeners()
    {
        // Null source and listener remove all records, but the namespace ID keeps removal within
        // this namespace.
        JndiEventManager.getEventManager().removeEventListener(
                namespaceID, null, null);
    }


    /**
     * Fire a naming event in this namespace.
     */
    public void fireEvent(NamingEvent evt)
    {
        JndiEventManager.getEventManager().fireEvent(namespaceID, evt);
    }


    /**
     * Determines whether an event would be fired if a
     * NamingEvent was to be generated on the specified "baseName" and
     * "changedName".
     * <p/>
     * This does NOT include any listeners registered in other namespaces.
     */
    public final SearchControls isEventRequired(Name baseName, Name changedName)
    {
        // Returns null when no event is needed; otherwise the merged search controls the listeners
        // require.
        return JndiEventManager.getEventManager().isEventRequired(namespaceID,
                baseName, changedName);
    }


    /**
     * Fire all queued JNDI events for the current JNDI namespace instance.
     * This does NOT include any listeners registered in other namespaces.
     */
    public final void flushEventQueue()
    {
        // Accepts only JNDI dispatchers of this namespace, so queued events of other namespaces
        // and event types stay queued.
        EventDispatchPolicy eventDispatchPolicy = new EventDispatchPolicy()
        {
            public boolean accept(EventDispatcher eventDisp)
            {
                // The instanceof test comes first so that non-JNDI dispatchers are rejected before
                // the cast.
                return eventDisp instanceof JndiEventDispatcher && ((JndiEventDispatcher) eventDisp).getNameSpaceID().equals(namespaceID);
            }


            public void start()
            {
            }


            public void stop()
            {
            }
        };

        JndiEventManager.getEventManager().fireEvents(eventDispatchPolicy);
    }


    /**
     * Fire queued JNDI events, accepting every dispatcher except those
     * of the given listener in the current namespace.
     */
    public final void flushEventQueue(final NamingListener listener)
    {
        // Accepts dispatchers of other namespaces, and those of this namespace whose listener is a
        // different object.
        EventDispatchPolicy eventDispatchPolicy = new EventDispatchPolicy()
        {
            public boolean accept(EventDispatcher eventDisp)
            {
                try
                {
                    // A dispatcher that is not a JndiEventDispatcher makes this cast throw, and it
                    // is then rejected.
                    JndiEventDispatcher jndiEventDisp = (JndiEventDispatcher) eventDisp;
                    // Listeners are compared by identity, not equals.
                    return !jndiEventDisp.getNameSpaceID().equals(namespaceID) || jndiEventDisp.getNamingListener() != listener;
                }
                catch (Exception ex)
                {
                }
                return false;
            }


            public void start()
            {
            }


            public void stop()
            {
            }
        };

        JndiEventManager.getEventManager().fireEvents(eventDispatchPolicy);
    }
}
