package com.jalnotor.jndi.eventmanager;

import com.jalnotor.cid.event.ListenerInfo;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.utils.NameUtils;

import java.util.EventListener;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventContext;

/**
 * ListenerInfo carrying the JNDI-specific registration data:
 * namespace, names, event context, search controls and filter.
 *
 * @see ListenerInfo
 */
class JndiListenerInfo extends ListenerInfo
{

    // The namespace id for the listener.
    public String namespaceid;

    // The registered name for event registration.
    public Name name;

    // The registered relative name for event registration.
    public Name relativeName;

    // The registered event context.
    public EventContext eventSource;

    // The registered search controls.
    public SearchControls controls;

    // Parser used to parse "name".
    public NameParser nameParser;

    // Event access "helper" used to determine whether an event should be fired.
    public EvalFilter filterHelper;

    /**
     * Name under which listeners are removed; null for registrations.
     */
    public Name root;


    /**
     * Used for removing listeners by event source and listener.
     */
    JndiListenerInfo(String namespaceID, EventContext eventSource, EventListener listener)
    {
        // Removal record with no root name.
        this(namespaceID, eventSource, listener, null);
    }


    /**
     * Used for removing listeners by event source, listener and root name.
     */
    JndiListenerInfo(String namespaceID, EventContext eventSource, EventListener listener, Name root)
    {
        super(listener);
        this.namespaceid = namespaceID;
        this.eventSource = eventSource;
        // Only name-based removal sets root; registrations leave it null.
        this.root = root;
    }


    /**
     * Construct a ListenerInfo instance for adding a newly registered
     * listener for a EventContext.
     */
    JndiListenerInfo(String namespaceID, Name name, Name relativeName,
            EventContext eventSource, String filter, Object[] filterArgs,
            SearchControls controls, NameParser nameParser,
            EvalFilter filterHelper, long ttl, EventListener listener)
            throws NamingException
    {
        super(listener);
        // An explicitly passed filter helper takes precedence over the filter string.
        if (filterHelper == null && filter != null)
        {
            filterHelper = new EvalFilter(filter, filterArgs);
        }
        this.namespaceid = namespaceID;
        // Empty components are removed so that stored names match the key names built by keyName.
        this.name = NameUtils.removeAllEmptyComponents(name);
        this.relativeName = NameUtils.removeAllEmptyComponents(relativeName);
        this.eventSource = eventSource;
        this.controls = controls;
        this.nameParser = nameParser;
        this.filterHelper = filterHelper;
        this.root = null;
    }


    /**
     * Representation for debugging.
     */
    public String toString()
    {
        // Assumes a non-null listener; removal records built with a null listener will throw here.
        return listener.toString();
    }
}
