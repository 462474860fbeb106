package com.jalnotor.jndi.eventmanager;

import com.jalnotor.cid.common.Persistence;
import com.jalnotor.cid.event.EventAdaptor;
import com.jalnotor.cid.event.EventManager;
import com.jalnotor.cid.event.ListenerInfo;
import com.jalnotor.jndi.search.EvalFilter;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventContext;
import javax.naming.event.NamingListener;

/**
 * An EventManager implementation for JNDI events.  Listeners and
 * events are organized per namespace ID, each namespace having its
 * own JndiNameSpaceAdaptor.
 *
 * @see EventContext
 * @see NamingListener
 */
public class JndiEventManager extends EventManager
{

    /**
     * The single JNDI event manager for all JNDI namespaces.
     */
    private static JndiEventManager globalJndiEventManager = null;

    /**
     * Queue size passed to the managed event queue's policy in the constructor.
     */
    private static final int MAXIMUM_QUEUE_SIZE = 40;

    /**
     * Created eagerly at class load and registered with Persistence, so getEventManager never
     * returns null.
     */
    static
    {
        globalJndiEventManager = new JndiEventManager();
        Persistence.add(globalJndiEventManager);
    }


    /**
     * Return the global JNDI event manager - there is only one.
     */
    public static JndiEventManager getEventManager()
    {
        return globalJndiEventManager;
    }


    /**
     * Construct a JndiEventManager.
     */
    protected JndiEventManager()
    {
        // Calls the superclass with the name "JNDI" and null as the second argument.
        super("JNDI", null);

        getManagedEventQueue().setQueuePolicy(MAXIMUM_QUEUE_SIZE);
    }


    /**
     * Register a NamingListener for JNDI events in the given namespace.
     */
    public void addEventListener(String namespaceID, Name name,
            Name relativeName, EventContext eventSource,
            String filterString, Object[] filterArgs,
            SearchControls controls, NameParser nameParser,
            EvalFilter eventHelper, NamingListener listener, long ttl)
            throws NamingException
    {
        // The read lock lets registrations run together but excludes removals that take the write
        // lock.
        ReentrantReadWriteLock.ReadLock rlock = transactionLock.readLock();
        rlock.lock();
        try
        {
            super.addEventListener(new JndiListenerInfo(namespaceID,
                    name, relativeName, eventSource, filterString, filterArgs,
                    controls, nameParser, eventHelper, ttl, listener));
        }
        finally
        {
            rlock.unlock();
        }
    }


    /**
     * Remove the records matching the event source and listener.
     * When the namespace ID is null, removal is done across all namespaces;
     * otherwise a non-permanent namespace adaptor that becomes empty
     * is dropped.
     */
    public void removeEventListener(String namespaceID, EventContext eventSource, NamingListener listener)
    {
        /**
         * NOTICE: Unlike JNDI, we DO allow eventSource to be null.
         */
        JndiListenerInfo eventID = new JndiListenerInfo(namespaceID, eventSource, listener);
        // Without a namespace ID, removal goes through the superclass across every namespace, and
        // no adaptor is dropped.
        if (namespaceID == null)
        {
            ReentrantReadWriteLock.ReadLock rlock = transactionLock.readLock();
            rlock.lock();
            try
            {
                super.removeEventListener(eventID);
            }
            finally
            {
                rlock.unlock();
            }
        }
        else
        {
            // The table is read before any lock is taken.
            JndiNameSpaceAdaptor table = (JndiNameSpaceAdaptor) (getTable().get(namespaceID));
            if (table != null)
            {
                // A non-permanent adaptor may be removed from the table, so it takes the write
                // lock; a permanent one only needs the read lock.
                Lock rlock = (table.isPermanent() ? transactionLock.readLock() : transactionLock.writeLock());
                rlock.lock();
                try
                {
                    table = (JndiNameSpaceAdaptor) (getTable().get(namespaceID));
                    if (table != null)
                    {
                        table.removeEventListener(eventID);
                        if (!table.isPermanent() && table.isEmpty())
                        {
                            getTable().remove(namespaceID);
                        }
                    }
                }
                finally
                {
                    rlock.unlock();
                }
            }
        }
    }


    /**
     * Remove all event registration entries of the given namespace
     * at or below the <i>name</i> argument.
     */
    public void removeEventListeners(String namespaceID, Name name, boolean includeAllBelow)
    {
        if (namespaceID == null)
        {
            // Bulk removal by name must be confined to one namespace.
            throw new IllegalArgumentException("No namespace ID specified.");
        }
        ReentrantReadWriteLock.WriteLock wlock = transactionLock.writeLock();
        wlock.lock();
        try
        {
            JndiNameSpaceAdaptor table = (JndiNameSpaceAdaptor) (getTable().get(namespaceID));
            if (table != null)
            {
                table.removeEventListeners(name, includeAllBelow);
            }
        }
        finally
        {
            wlock.unlock();
        }
    }


    /**
     * Returns (and creates when necessary) the EventAdaptor for the namespace.
     */
    protected EventAdaptor getEventAdaptor(ListenerInfo listenerInfo)
    {
        if (!(listenerInfo instanceof JndiListenerInfo))
        {
            throw new IllegalArgumentException("Cannot create adaptors of this type.");
        }
        // Each namespace ID maps to its own JndiNameSpaceAdaptor, created on first registration.
        String namespaceID = ((JndiListenerInfo) listenerInfo).namespaceid;

        EventAdaptor table = getTable().get(namespaceID);

        if (table != null)
        {
            return table;
        }

        // The second lookup and the creation run under one monitor, so concurrent registrations
        // share a single adaptor.
        synchronized (this)
        {
            table = getTable().get(namespaceID);

            if (table == null)
            {
                table = new JndiNameSpaceAdaptor(getEventDispatcherQueue(), namespaceID);

                getTable().put(namespaceID, table);
            }
        }
        return table;
    }


    /**
     * Allow applications to request debugging information.
     */
    public String getEventAdaptorDebugInfo()
            throws NamingException
    {
        Map table = getTable();
        if (table == null)
        {
            return "(none)";
        }
        else
        {
            return table.toString();
        }
    }


    /**
     * JNDI requires a namespace ID to be specified, so calling plain vanilla
     * fireEvent is a no-no.
     */
    public void fireEvent(EventObject evt)
    {
        // Always throws, so every event is routed through a namespace.
        throw new IllegalArgumentException("Namespace id required.");
    }


    /**
     * Fire an event to the listeners of the given namespace.
     */
    public void fireEvent(String namespaceID, EventObject evt)
    {
        // Events for a namespace with no registered listeners are dropped without error.
        JndiNameSpaceAdaptor adaptorTable = (JndiNameSpaceAdaptor) getTable().get(namespaceID);
        if (adaptorTable != null)
        {
            adaptorTable.fireEvent(evt);
        }
    }


    /**
     * Determines whether an event would be fired if a
     * NamingEvent was to be generated on the specified "baseName" and
     * "changedName".
     * <p/>
     * This does NOT include any listeners registered in other namespaces.
     */
    public final SearchControls isEventRequired(String namespaceID, Name baseName, Name changedName)
    {
        JndiNameSpaceAdaptor adaptorTable =
                (JndiNameSpaceAdaptor) getTable().get(namespaceID);
        if (adaptorTable == null)
        {
            return null;
        }
        return adaptorTable.isEventRequired(baseName, changedName);
    }
}
