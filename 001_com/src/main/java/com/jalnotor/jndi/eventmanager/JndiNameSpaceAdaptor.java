/*
 * Indexes the event adaptors of one JNDI namespace by a key built from each listener's registered
 * name, creating an adaptor on the first registration for that key. Queries, firing and removal
 * all go through getAdaptors, which turns names into keys and walks the table with
 * AdaptorEnumeration. AdaptorEnumeration matches keys by plain string prefix, in one or both
 * directions. The first name parser that comes with a registration is kept and later parses the
 * binding names of fired NamingEvents. Only removeEventListeners takes the inherited transaction
 * lock, and it takes the write side.
 */
package com.jalnotor.jndi.eventmanager;

import com.jalnotor.cid.event.AdaptorAdaptor;
import com.jalnotor.cid.event.EventAdaptor;
import com.jalnotor.cid.event.EventDispatcherQueue;
import com.jalnotor.cid.event.ListenerInfo;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.NameUtils;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingEvent;

/**
 * Adaptor for a single JNDI namespace.  It indexes JndiEventAdaptors
 * by the key name of their registered name.
 */
public class JndiNameSpaceAdaptor extends AdaptorAdaptor
{
    // The namespace this adaptor belongs to
    private String namespaceID;

    // Parser for the names in fired events
    private NameParser nameParser;

    // Permanence of the most recently created event adaptor.
    private boolean isPermanent;

    /**
     * nameParser stays null until a registration passes through getEventAdaptor, so fireEvent
     * ignores every event before then.
     */
    public JndiNameSpaceAdaptor(EventDispatcherQueue eventDispQ, String id)
    {
        super(eventDispQ);
        namespaceID = id;
    }


    /**
     * Returns (and creates when necessary) the event adaptor for the
     * listener's name.
     */
    protected EventAdaptor getEventAdaptor(ListenerInfo listenerInfo)
    {
        if (!(listenerInfo instanceof JndiListenerInfo))
        {
            throw new IllegalArgumentException("Cannot create adaptors of this type.");
        }
        JndiListenerInfo jndiListenerInfo = (JndiListenerInfo) listenerInfo;

        // Names that differ only in empty components, or in case for composite and flat names,
        // share one key and therefore one adaptor.
        String key = keyName(jndiListenerInfo.name);
        EventAdaptor adaptorTable = getTable().get(key);

        if (adaptorTable != null)
        {
            // The first non-null parser supplied by a registration wins and is never replaced.
            if (nameParser == null)
            {
                nameParser = jndiListenerInfo.nameParser;
            }
            return adaptorTable;
        }

        // The second lookup and the creation run under one monitor, so concurrent registrations
        // for the same key share a single adaptor. Only the call that creates an adaptor updates
        // isPermanent.
        synchronized (this)
        {
            adaptorTable = getTable().get(key);

            if (adaptorTable == null)
            {
                adaptorTable = new JndiEventAdaptor(jndiListenerInfo.name, namespaceID, getEventDispatcherQueue());

                getTable().put(key, adaptorTable);
                isPermanent = adaptorTable.isPermanent();
            }
        }

        if (nameParser == null)
        {
            nameParser = jndiListenerInfo.nameParser;
        }
        return adaptorTable;
    }


    /**
     * JndiEventManager uses this to choose its read or write lock on removal and to decide whether
     * an emptied namespace adaptor is dropped.
     */
    public boolean isPermanent()
    {
        return isPermanent;
    }


    /**
     * Return the merged search controls of the matching adaptors, or null
     * if no event is required.  The scan stops once all attributes and the
     * object are requested.
     */
    public final SearchControls isEventRequired(Name baseName, Name changedName)
    {
        SearchControls controls = null;
        try
        {
            // With false, ancestor keys match as well as descendants: for base "a/b", the keys
            // "a", "a/b" and "a/b/c" all match.
            Enumeration enm = getAdaptors(false, baseName, changedName);
            // The loop stops early once the merged controls ask for all attributes and the object,
            // since no further adaptor can widen them.
            do
            {
                // nextElement throws NoSuchElementException when the matches run out, which ends
                // the loop; with no match at all the result stays null.
                SearchControls newControls = ((JndiEventAdaptor) enm.nextElement()).isEventRequired(baseName, changedName);
                if (newControls != null)
                {
                    if (controls == null)
                    {
                        controls = newControls;
                    }
                    else
                    {
                        // Merging only widens the request. A null list (all attributes) or any
                        // non-empty list makes the merged list null, so ["cn"] followed by
                        // ["mail"] yields all attributes. An empty list leaves the merged list
                        // unchanged.
                        if (newControls.getReturningAttributes() == null || newControls.getReturningAttributes().length > 0)
                        {
                            controls.setReturningAttributes(null);
                        }
                        // The object flag is OR-ed across all matching adaptors.
                        if (newControls.getReturningObjFlag())
                        {
                            controls.setReturningObjFlag(true);
                        }
                    }
                }
            }
            while (controls == null || controls.getReturningAttributes() != null || !controls.getReturningObjFlag());
        }
        catch (NoSuchElementException ex)
        {
        }
        return controls;
    }


    /**
     * Fire a NamingEvent to all adaptors matching its old or new name.
     * Other events, or events before a name parser is known, are ignored.
     */
    public void fireEvent(EventObject evt)
    {
        // Only NamingEvents are handled, and only once a parser is known; anything else is dropped
        // silently.
        if (nameParser != null && evt instanceof NamingEvent)
        {
            try
            {
                NamingEvent baseEvent = (NamingEvent) evt;
                Name oldName = null;
                Name newName = null;

                // Either binding may be absent, as the old binding is for an add event.
                if (baseEvent.getOldBinding() != null)
                {
                    // A NamingException while parsing either name drops the whole event.
                    oldName = nameParser.parse(baseEvent.getOldBinding().getName());
                }
                if (baseEvent.getNewBinding() != null)
                {
                    newName = nameParser.parse(baseEvent.getNewBinding().getName());
                }
                try
                {
                    // Each table key is visited once, so an adaptor matching both the old and the
                    // new name still receives the event only once.
                    Enumeration enm = getAdaptors(false, oldName, newName);
                    while (enm.hasMoreElements())
                    {
                        ((JndiEventAdaptor) enm.nextElement()).fireEvent(baseEvent);
                    }
                }
                catch (NoSuchElementException ex)
                {
                }
            }
            catch (NamingException ex)
            {
            }
        }
    }


    public void removeEventListeners(Name eventSource, boolean exactMatch)
    { /**
     * Hold the write lock while removing listeners and emptied adaptors.
     */
        ReentrantReadWriteLock.WriteLock wlock = transactionLock.writeLock();
        wlock.lock();
        try
        {
            // The removal record carries only the root name; namespace, source and listener are
            // null.
            JndiListenerInfo jndiListenerInfo = new JndiListenerInfo(null, null, null, eventSource);
            // exactMatch becomes AdaptorEnumeration's exact flag. True matches only keys starting
            // with the name's key; false also matches keys that are prefixes of it.
            Enumeration enm = getAdaptors(exactMatch, eventSource, null);
            // The loop ends only through the NoSuchElementException thrown when no matching
            // adaptor remains.
            do
            {
                JndiEventAdaptor adaptor = (JndiEventAdaptor) enm.nextElement();
                adaptor.removeEventListener(jndiListenerInfo);
                if (adaptor.isEmpty())
                {
                    // An emptied adaptor is dropped and the enumeration restarted, since the old
                    // iterator walks the table just changed. Adaptors already visited are then
                    // visited and cleared again.
                    getTable().remove(keyName(adaptor.getName()));
                    enm = getAdaptors(exactMatch, eventSource, null);
                }
            }
            while (true);
        }
        catch (NoSuchElementException ex)
        {
        }
        finally
        {
            wlock.unlock();
        }
    }


    public String toString()
    {
        return (getTable() == null) ? "" : (getClass().getName() + getTable().toString());
    }


    /**
     * Return a decorated name appropriate for jndi adaptor tables.
     */
    static String keyName(Name name)
    {
        if (name == null)
        {
            return null;
        }
        // Composite and flat names drop empty components and are lowercased, so "A//B" becomes
        // "a/b".
        if (name instanceof CompositeName || name instanceof FlatName)
        {
            try
            {
                return NameUtils.removeAllEmptyComponents(name).toString().toLowerCase();
            }
            catch (NamingException ex)
            {
                // A NamingException yields "" instead of propagating.
                return "";
            }
        }
        else
        {
            // Other names are rebuilt as a CompositeName of their non-empty components without
            // lowercasing, so their keys stay case-sensitive.
            try
            {
                CompositeName compositeName = new CompositeName();
                Enumeration enm = name.getAll();
                while (enm.hasMoreElements())
                {
                    String elem = (String) enm.nextElement();
                    if (elem.length() > 0)
                    {
                        compositeName.add(elem);
                    }
                }
                return compositeName.toString();
            }
            catch (NamingException ex)
            {
                return "";
            }
        }
    }


    /**
     * Return an enumeration of the adaptors whose key names match
     * the key names of either argument name.
     *
     * @param includeAllBelow passed to AdaptorEnumeration as its "exact" flag.
     */
    private Enumeration getAdaptors(boolean includeAllBelow, Name key1, Name key2)
    {
        // A null name gives a null key, which AdaptorEnumeration skips, so a single name can be
        // passed with the other left null.
        return new AdaptorEnumeration(getTable(), includeAllBelow, keyName(key1), keyName(key2));
    }
}
