package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingEvent;

/**
 * Class for file archive replication.
 */
public class FileArchiveReplicator extends ObjectReplicator {

    /**
     * <code>FileArchiveReplicator</code> constructor.
     */
    public FileArchiveReplicator(CompositeName base, String prefix, Hashtable env) throws NamingException {
        super(base, prefix, "(objectclass=*)",
              new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, true), env);
    }


    /**
     * Return a copy of the environment with encryption enabled.
     */
    static Hashtable setEncryptionProperties(Hashtable env) {
        Hashtable encenv = (Hashtable)env.clone();
        // Works on a copy so the caller's environment is not switched to encryption.
        encenv.put("java.naming.asad.encrypt", "true");
        return encenv;
    }


    /**
     * Return object fragment replication action type based on object fragments
     * received during delta replication.
     */
    public int mapReplicationType (NamingEvent evt) throws NamingException {
        if (evt.getChangeInfo() == null)
        {
            return 0;
        }
        // Do not replicate toplevel objects in the archive.
        if (evt.getOldBinding() != null 
            && new CompositeName(evt.getOldBinding().getName()).size() < 2)
        {
            return 0;
        }
        if (evt.getNewBinding() != null
            && new CompositeName(evt.getNewBinding().getName()).size() < 2)
        {
            return 0;
        }
        return super.mapReplicationType(evt);
    }
        

    /**
     * Return object fragment based on object fragments received during
     * delta replication. Overridden in this sublcass to return null.
     */
    public final Object mapReplicationObject(Name s, Name b, Object co, Attributes oa)
            throws NamingException {

        // Do not return an object.
        return null;
    }


    // Override default mapping, set fileModifiedTime to the event's change info.
    protected Attributes mapReplicationAttributes(NamingEvent evt, Context ctx, Binding binding)
            throws NamingException {

        Attributes attrs = super.mapReplicationAttributes(evt, ctx, binding);
        if (attrs != null) {
            attrs = (Attributes)attrs.clone();
            // The change info is stored as is, even when null.
            attrs.put("fileModifiedTime", evt.getChangeInfo());
        }
        return attrs;
    }
}
