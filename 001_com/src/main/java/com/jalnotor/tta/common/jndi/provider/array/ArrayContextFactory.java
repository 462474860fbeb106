/*
 * Builds the array tree from configuration data and hands out contexts over it. A call that passes
 * only an environment returns an initial context over a root node shared across calls, rebuilt
 * only when the configuration's serial number changes. A call with an ArrayObject, an ArrayContext
 * and a FlatName returns a master context for a node with children, or a slave context for a leaf.
 * Both the serial read and the rebuild open a configuration directory context and close it
 * afterwards. That context comes from a federation factory if one is set, otherwise from the
 * config factory.
 */
package com.jalnotor.tta.common.jndi.provider.array;

import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.jndi.replication.ReplicaContext;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ArrayContextFactory extends BaseContextFactory {
    public static final String CONFIG_SERVER_MASTER   = PropertyFile.keyToAttributeID("lorranix.config.host.master");
    public static final String CONFIG_SERVER_TYPE     = PropertyFile.keyToAttributeID("lorranix.config.type");
    public static final String CONFIG_SERVER_NAME     = PropertyFile.keyToAttributeID("lorranix.config.name");
    public static final String CONFIG_SERVER_DNS_PEER = PropertyFile.keyToAttributeID("lorranix.config.host.dns.peer");

    /**
     * Root of the tree, shared by all factory instances; it is read and replaced only under the
     * class lock, together with dataVersion.
     */
    private static ArrayObject rootObject = null;
    /**
     * Configuration serial at the time rootObject was built; -1 means nothing has been built yet.
     */
    private static long dataVersion = -1;

    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) throws Exception {
        if (obj == null && name == null && ctx == null && env != null) {
            // The lock keeps the version read and the rebuild together, so concurrent callers
            // neither rebuild twice nor pair a root with the wrong version. The version is read
            // from the directory on every such call.
            synchronized(ArrayContextFactory.class) {
                long ver = getDataVersion(env);

                // For example, a cached version of 7 and a read value of 8 trigger a rebuild; a
                // read of 7 reuses the tree.
                if (rootObject == null || ver != dataVersion) {
                    rootObject = loadRootObject(env);

                    dataVersion = ver;
                }
            }

            // Each call gets a new context, but all of them share the same rootObject.
            return new ArrayInitialContext(env, rootObject);
        } else if (obj != null && obj instanceof ArrayObject && ctx != null && ctx instanceof ArrayContext && name != null && name instanceof FlatName) {
            ArrayObject o = (ArrayObject) obj;

            // A node gets a children list only through add, so null means no child was ever added.
            if (o.children == null) {
                return new ArraySlaveContext(env, (ArrayContext) ctx, name.get(0), o);
            } else {
                return new ArrayMasterContext(env, (ArrayContext) ctx, name.get(0), o);
            }
        } else {
            return null;
        }
    }

    protected DirContext getInitialConfigDirContext(Hashtable env) throws NamingException {
        // Cloned so the put and remove below do not change the caller's environment.
        env = (Hashtable) env.clone();

        String factory = (String) env.get("java.naming.federation.factory.initial");

        if (factory != null) {
            env.put(Context.INITIAL_CONTEXT_FACTORY, factory);

            InitialDirContext ctx = new InitialDirContext(env);

            // With a federation factory, the configuration is reached at this fixed name inside
            // that naming system.
            return (DirContext) ctx.lookup(".../_service/sco/tta/config");
        } else {
            Object configFactory = env.get("java.naming.config.factory.initial");

            if (configFactory == null) {
                throw new ConfigurationException("No java.naming.config.factory.initial property");
            }

            env.put(Context.INITIAL_CONTEXT_FACTORY, configFactory);
            // Object factories are dropped from the copy, so the config context is created without
            // the caller's object factories.
            env.remove(Context.OBJECT_FACTORIES);

            return new InitialDirContext(env);
        }
    }

    protected long getDataVersion(Hashtable env) throws NamingException {
        DirContext cfg = getInitialConfigDirContext(env);

        try {
            // The configuration root must be a ReplicaContext; its serial for the empty name
            // serves as the data version.
            ReplicaContext ctx = (ReplicaContext) cfg.lookup("");

            try {
                return ctx.serial("");
            } finally {
                // The nested finally blocks close both contexts even when the cast or the serial
                // read fails.
                ctx.close();
            }
        } finally {
            cfg.close();
        }
    }

    protected ArrayObject loadRootObject(Hashtable env) throws NamingException {
        DirContext cfg = getInitialConfigDirContext(env);

        /* -- Build a simple array from the passed config info */

        ArrayObject root = new ArrayObject();

        // Maps a host name to its node, so a name seen first as a peer and later as a master (or
        // the reverse) resolves to one node. Keys here are case-sensitive.
        Hashtable objects = new Hashtable();

        SearchControls controls = new SearchControls();

        // Null here means all attributes are returned.
        controls.setReturningAttributes(null);
        controls.setReturningObjFlag(false);

        try {
            // Matches every entry that has any value for the master attribute.
            NamingEnumeration results = cfg.search("", "(" + CONFIG_SERVER_MASTER + "=*)", controls);

            try {
                while (results.hasMore()) {
                    SearchResult result = (SearchResult) results.next();

                    // Only the first value of each attribute is used.
                    String master = result.getAttributes().get(CONFIG_SERVER_MASTER).get().toString();
                    String peer   = result.getAttributes().get(CONFIG_SERVER_DNS_PEER).get().toString();

                    ArrayObject masterObj = root;
                    ArrayObject peerObj   = (ArrayObject) objects.get(peer);

                    if (peerObj == null) {
                        objects.put(peer, peerObj = new ArrayObject(peer));
                    }

                    // An entry whose peer equals its master, ignoring case, describes a master and
                    // is attached directly under root.
                    if (!master.equalsIgnoreCase(peer)) {
                        masterObj = (ArrayObject) objects.get(master);

                        if (masterObj == null) {
                            objects.put(master, masterObj = new ArrayObject(master));
                        }
                    }

                    // Example: entries (A,A) and (A,B) in either order give root→A→B, because both
                    // use the one node stored for "A". A repeated entry adds the same node again.
                    masterObj.add(peerObj);
                }
            } finally {
                results.close();
            }
        } finally {
            cfg.close();
        }

        return root;
    }
}
