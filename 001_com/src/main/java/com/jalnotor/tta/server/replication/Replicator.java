package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

/**
 * Listens on the source context and replays each bind, unbind or rename on every sink context.
 * Failures at individual sinks are swallowed.
 */
public class Replicator implements javax.naming.event.NamespaceChangeListener, javax.naming.event.ObjectChangeListener, com.jalnotor.cid.event.GuardedEventListener 
{
    /**
     * Mask to indicate that nothing should be replicated on the sinks when
     * handling an event.
     * @see #mapReplicationType
     */
    public static final int REPLICATE_NOTHING = 0;
    /**
     * Mask to indicate that the bind on the event context should be repeated on
     * the sinks when handling an event.
     * @see #REPLICATE_UNBIND
     * @see #REPLICATE_RENAME
     */
    public static final int REPLICATE_BIND = 1;
    /**
     * Mask to indicate that the unbind on the event context should be repeated
     * on the sinks when handling an event.
     * @see #REPLICATE_BIND
     * @see #REPLICATE_RENAME
     */
    public static final int REPLICATE_UNBIND = 2;
    /**
     * Mask to indicate that the rename on the event context should be repeated
     * on the sinks when handling an event.
     * @see #REPLICATE_BIND
     * @see #REPLICATE_UNBIND
     */
    public static final int REPLICATE_RENAME = 4;
    private javax.naming.CompositeName rootName;
    private String filter;
    private javax.naming.directory.SearchControls controls;
    /**
     * Holds one entry per sink name. A null entry means that sink could not be reached yet; doBind
     * retries the lookup.
     */
    private javax.naming.CompositeName sinkNames[];
    private javax.naming.directory.DirContext sinkContexts[];
    private javax.naming.directory.InitialDirContext initialContext;
    private java.util.Hashtable environment;

    /**
     * Appends name to a clone of rootName so the root itself is never changed. A name that is not
     * a CompositeName is added as a single component through its string form.
     */
    private javax.naming.CompositeName fullName(javax.naming.Name name) throws javax.naming.NamingException 
    {
        javax.naming.CompositeName fullname = (javax.naming.CompositeName) rootName.clone();
        if ((name instanceof javax.naming.CompositeName)) {
            return (javax.naming.CompositeName) fullname.addAll(name);
        }
        return (javax.naming.CompositeName) fullname.add(name.toString());
    }

    public Replicator(javax.naming.CompositeName rootName, javax.naming.CompositeName sinkNames[], String filter,
                    javax.naming.directory.SearchControls controls, java.util.Hashtable environment)
                    throws javax.naming.NamingException 
    {
        this.rootName = rootName;
        this.sinkNames = sinkNames;
        // Sized from sinkNames, so the two arrays always line up by index.
        this.sinkContexts = new javax.naming.directory.DirContext[this.sinkNames.length];
        this.filter = filter;
        this.controls = controls;
        this.environment = environment;

        initialContext = new javax.naming.directory.InitialDirContext(environment);

        // Attempt to look up the contexts we can.
        for (int i = 0; i < sinkNames.length; i++) 
        {
            try
            {
                sinkContexts[i] = (javax.naming.directory.DirContext) initialContext.lookup(sinkNames[i]);
            }
            catch (javax.naming.NamingException exc) 
            {
                // An unreachable sink is left null and does not stop construction.
                sinkContexts[i] = null;
            }
        }

        ((javax.naming.event.EventDirContext) initialContext.lookup(rootName)).addNamingListener("", filter, null,
                        controls, this);
    }

    /**
     * Get the environment for this object <p><b>NOTE</b> something external to
     * this class should <u>not</u> <u>never under any circumstances</u> modify
     * this object unless they <u>know</u> what they are doing!</p>
     * @return render the Hashtable.
     */
    public final java.util.Hashtable getEnvironment() 
    {
        return environment;
    }

    /**
     * render the initial directory context into this object.
     * <p><b>NOTE</b> something external to this class should <u>not</u> <u>never
     * under any circumstances</u> modify this object unless they <u>know</u>
     * what they are doing!</p>
     * @return render the Context. Returns the Context/DirectoryContext which
     * this manager is listening for events on.
     */
    public final javax.naming.directory.DirContext getInitialContext() 
    {
        return initialContext;
    }

    /**
     * Returns the name which this replicator is listening for events relative
     * to the initial context.
     * @return render the CompositeName which represents the event source.
     */
    public final javax.naming.CompositeName getRootName() 
    {
        return rootName;
    }

    /**
     * Handle namespace exceptions.
     * @param e the NamingExceptionEvent which caused this callback to be
     * invoked.
     */
    public void namingExceptionThrown(javax.naming.event.NamingExceptionEvent e) 
    {
        // Attempt to reset the listener.
        try 
        {
            ((javax.naming.event.EventDirContext) initialContext.lookup(rootName)).addNamingListener("", filter, null,
                            controls, this);
        }
        catch (javax.naming.NamingException exc) 
        {
            LogEvent logEvent = ReplicationLogPolicy.POLICY.namingExceptionThrownEvent();
            if (logEvent.test()) 
            {
                logEvent.log(ReplicationLogPolicy.POLICY.namingExceptionThrownMessage(exc));
            }
        }

        return;
    }

    /**
     * Handle replicate the event on all the sinks.
     * <p>Dispatch to doBind with a delete, create or rename action as defined
     * by mapReplicationType.</p>
     * @param e a NamingEvent which was generated by the source Context.
     * @see #mapReplicationType
     * @see #mapReplicationName
     * @see #mapReplicationObject
     * @see #mapReplicationAttributes
     */
    protected void replicate(javax.naming.event.NamingEvent e) 
    {
        try 
        {
            int mask = mapReplicationType(e);

            // Are we doing an unbind or rebind/bind.
            if ((mask & REPLICATE_UNBIND) != 0 || (mask & REPLICATE_BIND) != 0) 
            {
                // Are we doing an unbind.
                if ((mask & REPLICATE_UNBIND) != 0) 
                {
                    javax.naming.directory.Attributes attrs = mapReplicationAttributes(e, e.getEventContext(),
                                    e.getOldBinding());

                    doBind("delete", e.getOldBinding().getName(), e.getOldBinding().getObject(), attrs);
                }

                // Are we doing a bind.
                if ((mask & REPLICATE_BIND) != 0) 
                {
                    javax.naming.Binding binding = e.getNewBinding();
                    javax.naming.directory.Attributes attrs = mapReplicationAttributes(e, e.getEventContext(), binding);

                    doBind("create", e.getNewBinding().getName(), e.getNewBinding().getObject(), attrs);
                }
            }

            // Are we doing a rename.
            if ((mask & REPLICATE_RENAME) != 0) 
            {
                javax.naming.directory.Attributes attrs = new javax.naming.directory.BasicAttributes(true);
                javax.naming.CompositeName newName = new javax.naming.CompositeName(e.getNewBinding().getName());

                // The new name travels as an attribute; the bind uses the old name with a null
                // object.
                attrs.put("scottanewname", mapReplicationName(newName, fullName(newName), attrs).toString());

                doBind("rename", e.getOldBinding().getName(), null, attrs);

            }
        }
        catch (javax.naming.NamingException exc) 
        {
            LogEvent logEvent = ReplicationLogPolicy.POLICY.namingExceptionThrownEvent();
            if (logEvent.test()) 
            {
                logEvent.log(ReplicationLogPolicy.POLICY.namingExceptionThrownMessage(exc));
            }
        }
    }

    /**
     * Synchronized so that two events cannot interleave their lazy sink lookups or bind to the
     * sinks at the same time.
     */
    private synchronized void doBind(String action, String name, Object obj, javax.naming.directory.Attributes attrs)
                    throws javax.naming.NamingException 
    {
        // Clone the attributes - we'll be playing around with them, so need to
        // make a copy if they're provide to us. Note also that clone will do a
        // shallow copy of the attributes for us. This is OK - we'll change the
        // top level.
        // If we've got no attributes , create some.
        attrs = (attrs == null) ? new javax.naming.directory.BasicAttributes(true)
                        : (javax.naming.directory.Attributes) attrs.clone();

        // Add the objectclass.
        javax.naming.directory.Attribute classAttr = attrs.get(AttributeNames.LCOBJECTCLASS);
        // An existing objectclass is kept; "top" is used only when none is present.
        classAttr = (classAttr == null) ? new javax.naming.directory.BasicAttribute(AttributeNames.LCOBJECTCLASS,
                        "top") : classAttr;
        attrs.put(classAttr);

        // Always update the attributes with the action.
        attrs.put("scottaaction", action);

        // Update the version if not provided.
        if (null == attrs.get("dataversion")) 
        {
            // A caller-supplied dataversion wins; otherwise the current time in milliseconds is
            // used.
            attrs.put("dataversion", Long.toString(System.currentTimeMillis()));
        }

        // Always update the attributes with the replication hostname (this is
        // the authoritative source for the data).
        attrs.put("scottaauthoritativesource", getLocalHostname());

        // Parse the relative name as a CompositeName.
        javax.naming.CompositeName relativeName = new javax.naming.CompositeName(name);

        // Have a nice value for implementors so we don't have to pass rootName
        // + relativeName as arguments.
        javax.naming.CompositeName fullMappedName = fullName(relativeName);

        // Map the name used on the sinks.
        javax.naming.CompositeName mappedName = mapReplicationName(relativeName, fullMappedName, attrs);

        // Map the object bound on the sinks.
        Object mappedObject = mapReplicationObject(relativeName, fullMappedName, obj, attrs);

        // Bind it on all the sinks. We ignore any exceptions from each sink.
        for (int i = 0; i < sinkNames.length; i++)
        {
            try
            {
                javax.naming.directory.DirContext sinkContext = sinkContexts[i];
                // Try to use an existing context, lookup a new one if required
                // (so that a sink which was unavailable can be reached later).
                if (sinkContext == null) 
                {
                    // The looked-up context is cached, so a sink that was down earlier is picked
                    // up once it becomes reachable.
                    sinkContexts[i] = sinkContext = (javax.naming.directory.DirContext) initialContext
                                    .lookup(sinkNames[i]);
                }
                // bind the stuff to the sink.
                sinkContext.bind(mappedName, mappedObject, attrs);
            } 
            catch (javax.naming.NamingException exc)
            {
            }
        }
    }

    /**
     * Logs the added event and replicates it on the sinks.
     * @param e a NamingEvent which was generated by the source Context.
     */
    public void objectAdded(javax.naming.event.NamingEvent e)
    {
        LogEvent logEvent = ReplicationLogPolicy.POLICY.namingEventEvent();
        if (logEvent.test())
        {
            logEvent.log(
                            ReplicationLogPolicy.POLICY.namingEventMessage("added", e.getOldBinding(),
                                            e.getNewBinding(), e.getChangeInfo()));
        }
        replicate(e);
    }

    /**
     * Logs the removed event and replicates it on the sinks.
     * @param e a NamingEvent which was generated by the source Context.
     */
    public void objectRemoved(javax.naming.event.NamingEvent e) 
    {
        LogEvent logEvent = ReplicationLogPolicy.POLICY.namingEventEvent();
        if (logEvent.test()) 
        {
            logEvent.log(
                            ReplicationLogPolicy.POLICY.namingEventMessage("remove", e.getOldBinding(),
                                            e.getNewBinding(), e.getChangeInfo()));
        }
        replicate(e);
    }

    /**
     * Logs the changed event and replicates it on the sinks.
     * @param e a NamingEvent which was generated by the source Context.
     */
    public void objectChanged(javax.naming.event.NamingEvent e) 
    {
        LogEvent logEvent = ReplicationLogPolicy.POLICY.namingEventEvent();
        if (logEvent.test()) 
        {
            logEvent.log(
                            ReplicationLogPolicy.POLICY.namingEventMessage("changed", e.getOldBinding(),
                                            e.getNewBinding(), e.getChangeInfo()));
        }
        replicate(e);
    }

    /**
     * Logs the renamed event and replicates it on the sinks.
     * @param e a NamingEvent which was generated by the source Context.
     */
    public void objectRenamed(javax.naming.event.NamingEvent e) 
    {
        LogEvent logEvent = ReplicationLogPolicy.POLICY.namingEventEvent();
        if (logEvent.test()) 
        {
            logEvent.log(
                            ReplicationLogPolicy.POLICY.namingEventMessage("renamed", e.getOldBinding(),
                                            e.getNewBinding(), e.getChangeInfo()));
        }
        replicate(e);
    }

    /**
     * Handles the replication attribute mapping.
     * <p>The default behavior is to return the attributes from SearchResult
     * Override this operation to provide extra attributes to the replicated
     * object.</p>
     * @param e Specifies the generating event for the mapping.
     * @param ctx Specifies the object generated by getEventContext for the
     * supplied NamingEvent.
     * @param b Specifies the binding which refers to the mapping.
     * @exception javax.naming.NamingException Specifies that a naming exception was
     * thrown looking up or renaming the object.
     * @return Render the attributes of this operation or null it no attributes
     * should be sent with the operation.
     */
    protected javax.naming.directory.Attributes mapReplicationAttributes(javax.naming.event.NamingEvent e,
                    javax.naming.Context ctx, javax.naming.Binding b) throws javax.naming.NamingException 
    {
        // Returns null unless the binding carries attributes as a SearchResult; doBind then
        // creates a fresh set.
        return ((ctx instanceof javax.naming.directory.DirContext) && (b instanceof javax.naming.directory.SearchResult)) ? ((javax.naming.directory.SearchResult) b)
                        .getAttributes()
                        : null;
    }

    /**
     * Handles the replication name mapping.
     * <p>The default behavior is to return a CompositeName of the first argument
     * Override this operation to convert a Name object into a different type
     * of Name.</p>
     * @param replName A Name object which represents a relative base name to
     * use for the replication.
     * @param currentLongName A Name object which represents complete filename
     * the look for the object at.
     * @param attrs An Attributes object which are attached to the replicated
     * operation. This method may modify the set of attributes mapped to the
     * object in a custom extension.
     * @return The CompositeName under which the object is bound on the sinks.
     * @exception javax.naming.NamingException Specifies that the name could not
     * be mapped.
     * @see com.jalnotor.jndi.toolkit.utils.CompositeNameParser#compositeName(Name)
     */
    public javax.naming.CompositeName mapReplicationName(javax.naming.Name replName, javax.naming.Name currentLongName, javax.naming.directory.Attributes attrs) throws javax.naming.NamingException 
    {
        return com.jalnotor.jndi.toolkit.utils.CompositeNameParser.compositeName(replName);
    }

    /**
     * Handles the replication object mapping.
     * <p>The default behavior is to just render the current object. You should use
     * this method to map the supplied object and it's underlying structure (if
     * it has some initial structure). Override this operation to provide extra
     * attributes to the replicated object.</p>
     * @param replName A Name object which represents the relative base name to
     * use for the replication.
     * @param currentLongName A Name object which represents complete filename
     * the look for the object at.
     * @param obj Specifies the object which refers to the mapping.
     * @param attrs An Attributes object which are attached to the replicated
     * operation. This method may modify the set of attributes mapped to the
     * object in a custom extension.
     * @return Specifies the object to perform the mapping on.
     * @exception javax.naming.NamingException Specifies that a naming exception was
     * thrown looking up or renaming the object.
     */
    public Object mapReplicationObject(javax.naming.Name replName, javax.naming.Name currentLongName, Object obj,
                    javax.naming.directory.Attributes attrs) throws javax.naming.NamingException 
    {
        return obj;
    }

    /**
     * Handles the replication type mapping.
     * <p>The default behavior is to map NamingEvent#OBJECT_ADDED and
     * NamingEvent#OBJECT_CHANGED to REPLICATE_BIND, NamingEvent#OBJECT_REMOVED
     * to REPLICATE_UNBIND, NamingEvent#OBJECT_RENAMED to REPLICATE_RENAME and
     * anything else to REPLICATE_NOTHING. <br><br> Override this operation to
     * provide custom mappings of the events.</p>
     * @param e A NamingEvent being sourced.
     * @return A mask indicating the replication type to be undertaken with this
     * operation.
     * @exception javax.naming.NamingException Specifies that an error occurred
     * while mapping the event.
     */
    public int mapReplicationType(javax.naming.event.NamingEvent e) throws javax.naming.NamingException 
    {
        switch (e.getType())
        {
            case javax.naming.event.NamingEvent.OBJECT_ADDED:
                {
                    return REPLICATE_BIND;
                }
            case javax.naming.event.NamingEvent.OBJECT_CHANGED:
                {
                    return REPLICATE_BIND;
                }
            case javax.naming.event.NamingEvent.OBJECT_RENAMED:
                {
                    return REPLICATE_RENAME;
                }
            case javax.naming.event.NamingEvent.OBJECT_REMOVED:
                {
                    return REPLICATE_UNBIND;
                }
            default:
                {
                    return REPLICATE_NOTHING;
                }
        }
    }

    /**
     * Returns a prefix to be used for root replications from the local host.
     * <p>Creates a prefix based on the service and the local hostname.</p>
     * @param replicationService Specifies the name of the service that
     * requires.
     * @exception javax.naming.NamingException Specifies that the name couldn't be
     * created.
     * @return Render the CompositeName that can be used as a root location for
     * the service.
     */
    public static javax.naming.CompositeName getLocalServicePrefix(String replicationService) throws javax.naming.NamingException 
    {
        // Same as getLocalServicePrefixes with just the local host.
        return (getLocalServicePrefixes(replicationService, new String[] { getLocalHostname() }))[0];
    }

    /**
     * Returns the local hostname.
     * <p>
     * Returns the local hostname used by any supporting classes.
     * </p>
     * @return The hostname.
     */
    public static String getLocalHostname() 
    {
        return ServerPolicy.getServerPolicy().getPeerDNSName();
    }

    /**
     * Returns an array of prefixes for the given service and hostnames.
     * @param replicationService Specifies the name of the service that
     * requires.
     * @param hosts Specifies to replicate this root for each value on this host
     * list.
     * @exception javax.naming.NamingException Specifies that the names couldn't be
     * created.
     * @return Render an array of CompositeNames that can be used as a root
     * location for the service.
     */
    public static javax.naming.CompositeName[] getLocalServicePrefixes(String replicationService, String[] hosts) throws javax.naming.NamingException 
    {
        // Build ".../_dns/<host>/_service/sco/tta/<service>" for each host.
        javax.naming.Name toplevel = new javax.naming.CompositeName("_service/sco/tta").addAll(new javax.naming.CompositeName(replicationService));

        javax.naming.CompositeName[] result = new javax.naming.CompositeName[hosts.length];
        for (int i = 0; i < result.length; i++)
        {
            // For example, host "a" and service "x" give ".../_dns/a/_service/sco/tta/x".
            result[i] = (javax.naming.CompositeName) (new javax.naming.CompositeName(".../_dns")).add(hosts[i]).addAll(
                            toplevel);
        }
        return result;
    }

    /**
     * Returns this event listener for the given event. <p>Implements the
     * GuardedEventListener#getMonitor(EventObject) routine, so that the event
     * listener always has the same effective identity.</p>
     * @param obj An event.
     * @return render the monitor.
     * @see com.jalnotor.cid.event.GuardedEventListener#getMonitor(java.util.EventObject)
     */
    public final Object getMonitor(java.util.EventObject obj) 
    {
        return this;
    }
}
