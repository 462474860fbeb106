package com.jalnotor.tta.server.replication;

import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingEvent;

/**
 * Class for global configuration replication.
 */
public class ConfigReplicator extends ObjectReplicator
{

    IReplicationManager mgr;
    /**
     * The attribute IDs are worked out once per instance from the property keys.
     */
    String MASTER = PropertyFile.keyToAttributeID("lorranix.config.host.master");
    String PEERNAME = PropertyFile.keyToAttributeID("lorranix.config.host.dns.peer");

    /**
     * <code>ConfigReplicator</code> constructor.
     */
    public ConfigReplicator(Hashtable env, IReplicationManager mgr)
      throws NamingException,
        ReplicationException
    {
        super(
            new CompositeName(".../_service/sco/tta/config/"),
            "global-config",
            "(objectclass=*)",
            new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, true, true),
            env);

        this.mgr = mgr;
    }


    // Override NamingListener Change event.
    // Do not replicate global configuration replication of a objects related to
    // replication policy configuration of a different peer
    protected void replicate(NamingEvent evt)
    {
        // Only config host objects are filtered; every other event falls straight through to the
        // default replication.
        if (mgr != null && (
            (evt.getOldBinding() != null && isHostObject(evt.getOldBinding())) ||
            (evt.getNewBinding() != null && isHostObject(evt.getNewBinding()))))
        {
            String mydns = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();

            try
            {
                Attribute master = null;
                // The new binding wins over the old one, so a changed object is judged by its new
                // values.
                if (evt.getNewBinding() != null)
                {
                    master = getMaster(evt.getNewBinding());
                }
                else if (evt.getOldBinding() != null)
                {
                    master = getMaster(evt.getOldBinding());
                }

                Attribute peer = null;
                if (evt.getNewBinding() != null)
                {
                    peer = getPeerName(evt.getNewBinding());
                }
                else if (evt.getOldBinding() != null)
                {
                    peer = getPeerName(evt.getOldBinding());
                }

                // Always replicate if mine is the host, or if the peer has mine
                // set as peer.
                if (                                                // Do not replicate if both of the following:
                    master != null &&                               // Master is not us
                        !master.get().equals(mydns) &&
                    peer != null &&                                 // Peer is not us
                        !peer.get().equals(mydns))
                {
                    // Skipped only when both master and peer are set and both name another host;
                    // if either is missing the event is replicated.
                    return;
                }
            }
            catch (NamingException e)
            {
                // Exception ignored by falling through to default implementation
            }
        }

        // Replicate if not host object (or any other mapping threw exception)
        super.replicate(evt);
    }

    Attribute getMaster(Binding binding)
    {
        // Safe only after isHostObject has shown the binding to be a SearchResult.
        return ((SearchResult)binding).getAttributes().get(MASTER);
    }

    Attribute getPeerName(Binding binding)
    {
        return ((SearchResult)binding).getAttributes().get(PEERNAME);
    }

    boolean isHostObject(Binding binding)
    {
        if (!(binding instanceof SearchResult))
        {
            return false;
        }

        Attributes attrs = ((SearchResult)binding).getAttributes();
        if (attrs == null)
        {
            return false;
        }

        Attribute oc = attrs.get(AttributeNames.LCOBJECTCLASS);
        if (oc == null)
        {
            return false;
        }
        // Objectclass values are matched exactly, so a differently cased value is not seen as a
        // host object.
        return oc.contains("scottaconfighost");
    }


    /**
     * Return object fragment replication action type based on object
     * fragments received during delta replication.
     */
    public int mapReplicationType(NamingEvent evt)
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
        Name ignored1, Name ignored2, Object ignored3, Attributes ignored4)
      throws NamingException
    {
        // Do not return an object.
        return null;
    }


    // Override default mapping, set fileModifiedTime to zero.
    protected Attributes mapReplicationAttributes(
        NamingEvent evt, Context ctx, Binding binding)
      throws NamingException
    {
        Attributes attrs = super.mapReplicationAttributes(evt, ctx, binding);
        if (attrs == null)
        {
            // A null result from the parent means nothing to send and is passed on.
            return attrs;
        }

        // Cloned so the zeroed fileModifiedTime does not change the parent's attributes.
        Attributes nattrs = (Attributes)attrs.clone();
        nattrs.put("fileModifiedTime", Long.valueOf(0));
        return nattrs;
    }

}
