package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingEvent;

/**
 * Class for replication of lorranix connections' login name.
 */
public class ConnectionNameReplicator extends SimpleNameReplicator 
{
    public static final String LOGIN_NAME_ID = "scottaconnectionloginname";
    /**
     * Maps the "_user" tag to the login name attribute.
     */
    static String [][] connTagMappings = { {"_user", LOGIN_NAME_ID} };

    /**
     * <code>ConnectionNameReplicator</code> constructor.
     */
    public ConnectionNameReplicator(Hashtable env) 
        throws NamingException, ReplicationException 
    {
        super(getLocalServicePrefix("connection"), env, connTagMappings );
    }

    /**
     * Return object fragment replication action type based on object fragments
     * received during delta replication.
     *
     *    This method separates adding/deleting/changing a login name
     *    triggering a replication/change to happen in the Global Configuration
     *    tree.
     *
     * @param evt	Object fragment event notification to process.
     * @return replication action type: 0 none, 1 put, 2 remove, 3 changed.
     */
    public int mapReplicationType(NamingEvent evt) throws NamingException {
        // Deleted object
        if (evt.getNewBinding() == null && evt.getOldBinding() != null &&
            evt.getOldBinding() instanceof SearchResult) {

            Attributes attrs = ((SearchResult)evt.getOldBinding()).getAttributes();

            if (attrs == null) {
                return 0;
            }

            Attribute loginAttr = attrs.get(LOGIN_NAME_ID);

            if (loginAttr != null && loginAttr.size() >= 1 &&
                loginAttr.get() != null) {

                // Have old, no new -> REMOVE
                return 2;
            }

            return 0;
            
        } else if (evt.getNewBinding() != null && evt.getNewBinding() 
            instanceof SearchResult) {

        } else {
            return 0;
        }

        // added object
        Attributes attrs = ((SearchResult)evt.getNewBinding()).getAttributes();

        if (attrs == null) {
            return 0;
        }

        Attribute newLoginAttr = attrs.get(LOGIN_NAME_ID);

        // A new binding without a login name is replicated as a remove only if the old one had one.
        if (newLoginAttr == null || newLoginAttr.size() < 1 ||
            newLoginAttr.get() == null) {

            if (evt.getOldBinding() instanceof SearchResult) {
                Attributes oldAttrs = ((SearchResult)evt.getOldBinding()).getAttributes();
                Attribute oldLoginAttr = (oldAttrs == null) ? null : oldAttrs.get(LOGIN_NAME_ID);

                if (oldLoginAttr != null && oldLoginAttr.size() >= 1 &&
                    oldLoginAttr.get() != null) {

                    // Have old, no new -> REMOVE
                    return 2;
                }
            }

            // Ignore if attribute doesn't exist
            return 0;
        }

        // Object is new, replicate if attribute is there
        if (evt.getOldBinding() == null || !(evt.getOldBinding() 
            instanceof SearchResult)) {

            // Have a login name in new, no old binding -> PUT
            return 1;
        }

        // Object existed before; check its previous login name
        attrs = ((SearchResult)evt.getOldBinding()).getAttributes();

        // An old binding with no attributes counts as having had no login name, so this is a put.
        if (attrs == null) {
            return 1;
        }

        Attribute loginAttr = attrs.get(LOGIN_NAME_ID);

        if (loginAttr == null || loginAttr.size() == 0 || loginAttr.get() == null) {
            // Have login attr in new, none in old -> PUT
            return 1;
        }

        // Have old and new, test for same
        if (newLoginAttr.get().equals(loginAttr.get())) {
            return 0;
        }

        // Have old and new, are different -> login name was modified
        return 3;
    }
}
