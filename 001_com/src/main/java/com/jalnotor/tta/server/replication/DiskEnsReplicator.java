package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingEvent;

/**
 * Class for Diskens replication. The Diskens is represented in each namespace
 */
public class DiskEnsReplicator extends ObjectReplicator
{

    /**
     * <code>DiskEnsReplicator</code> constructor.
     */
    public DiskEnsReplicator(Hashtable env)
      throws NamingException,
        ReplicationException
    {
        super(
            new CompositeName(".../_diskens/"),
            "diskens",
            "(objectclass=*)",
            new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, true, true),
            env);
    }


    /**
     * Return object fragment replication action type based on object
     * fragments received during delta replication.
     */
    public int mapReplicationType (NamingEvent evt)
      throws NamingException
    {
        if (evt.getChangeInfo() == null)
        {
            // Events without change info are never replicated.
            return 0;
        }
        return super.mapReplicationType(evt);
    }


    /**
     * Return object fragment based on object fragments received during
     * delta replication. Overridden in this sublcass to return null.
     */
    public final Object mapReplicationObject(
        Name ignored1,
        Name ignored2,
        Object ignored3,
        Attributes ignored4)
      throws NamingException
    {
        // Do not return an object.
        return null;
    }


    // Override default mapping, dataversion if not already there.
    protected Attributes mapReplicationAttributes(
        NamingEvent evt, Context ctx, Binding binding)
      throws NamingException
    {
        Attributes attrs = super.mapReplicationAttributes(evt, ctx, binding);
        Object changeInfo = evt.getChangeInfo();
        // Change info is copied into dataversion only when it is a Number; when attrs is null any
        // change info is used, even null.
        if (null == attrs
            || (attrs.get("dataversion") == null && changeInfo instanceof Number))
        {
            // Cloned so the added dataversion does not change the parent's attributes.
            attrs = (attrs == null) ? new BasicAttributes() : (Attributes)attrs.clone();
            attrs.put("dataversion", changeInfo);
        }
        return attrs;
    }

}
