/*
 * Serves the flat "synch" namespace, whose entries are SynchronisableContexts looked up under the
 * names listed in a configuration property and keyed by their namespace IDs. Lookups return a copy
 * of the root or pass an entry through getObjectInstance, and listings and attributes read the
 * same lazily built table. A rebind on an entry drives a full refresh of that replica. During the
 * refresh a delta queue per replication server is locked in enumeration order and the replica
 * refreshes itself under all of those locks. The queues of servers named in the audit trail
 * attribute are then cancelled and re-seeded with the replica's serials.
 */
package com.jalnotor.tta.common.jndi.provider.replication;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.FlatContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;
import com.jalnotor.tta.common.jndi.auth.GlobalAdminPolicy;
import com.jalnotor.tta.common.jndi.replication.SynchronisableContext;
import com.jalnotor.tta.server.replication.DeltaQueue;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidAttributesException;

/**
 * The "synch:" namespace.
 */
public class SynchContext extends
        FlatContext {
    /**
     * Cache mapping namespace ID to SynchronisableContext, filled by getTable and null until a
     * build completes.
     */
    private Hashtable table = null;

    /**
     * Compute the Hashtable mapping namespace IDs to SynchronisableContexts.
     */
    protected Hashtable getTable() throws NamingException {
        if (table != null) {
            return table;
        }

        // This local table shadows the field and is published only after every name resolves, so a
        // failing lookup or type check leaves the cache null and the next call rebuilds from
        // scratch.
        Hashtable table = new Hashtable();
        // The federation factory becomes the initial factory of a cloned environment, so the
        // lookups below resolve against the federation root without changing this context's own
        // environment.
        String initialFactory = (String) getEnvironment().get(
                "java.naming.federation.factory.initial");
        if (initialFactory == null)
            throw namingException(ConfigurationException.class,
                    "Missing property: java.naming.federation.factory.initial",
                    null);

        Hashtable env = (Hashtable) getEnvironment().clone();
        env.put(Context.INITIAL_CONTEXT_FACTORY, initialFactory);
        DirContext rootContext = new InitialDirContext(env);

        // The property value is split on whitespace, so "a b" yields lookups of a and then b; a
        // blank value yields an empty table rather than an error.
        String namesList = getPropertyString(NAMES_PROPERTY_SUFFIX);
        if (namesList == null)
            throw namingException(ConfigurationException.class, "Missing property: " + getPropertyName(NAMES_PROPERTY_SUFFIX), null);

        for (
                StringTokenizer st = new StringTokenizer(namesList);
                st.hasMoreTokens(); ) {
            // Each token is resolved against the federation root; if two resolve to contexts with
            // the same ID, the later one in the list replaces the earlier entry.
            String nameStr = st.nextToken();
            Object referents = rootContext.lookup(nameStr);
            if (
                    !(referents instanceof SynchronisableContext)) {
                throw namingException(ConfigurationException.class,
                        "Not a SynchronisableContext: " + nameStr,
                        null);
            }
            /*
             * The SynchronisableContext's ID, rather than its
             * name, is used as the table key.
             */
            table.put(
                    ((SynchronisableContext) referents).getNameSpaceID(),
                    referents);
        }
        this.table = table;
        return table;
    }

    /**
     * Get the SynchronisableContext for a particular source.
     */
    SynchronisableContext get(FlatName name) throws NamingException {
        // Assert: !isEmpty(name)
        return (SynchronisableContext) getTable().get(name.get(0));
    }

    /**
     * Return an enumeration over the sources
     */
    SimpleListEnumerator getEnum() throws NamingException {
        // Enumerates the table built by getTable, so a listing triggers the same lazy build and
        // can raise the same configuration errors.
        return new SimpleListEnumerator(getTable(), new FlatName(), this,
                getEnvironment());
    }

    protected IAuthPolicy getAuthPolicy()
            throws NamingException {
        return GlobalAdminPolicy.GLOBALADMIN_POLICY;
    }

    public void verifyProperties() throws NamingException {
    }

    protected String getPropertyProtocolName() {
        return "synch";
    }

    protected SynchContext(Hashtable env) throws NamingException {
        super(env);
    }

    public SynchContext(SynchContext parent) throws NamingException {
        super(parent);
    }

    protected Object f_lookupLink(FlatName name,
            Continuation c) throws NamingException {

        /*
         * If we're being asked to resolve the global (top-level)
         * context, then return a clone of this object.
         */
        if (isEmpty(name)) {
            return copy();
        }

        /*
         * Get the named SynchronisableContext, and present its
         * snapshot.
         */
        SynchronisableContext synchable = get(name);
        if (null != synchable) {
            return getObjectInstance(synchable, name);
        }

        throw nameNotFound(name, c);
    }

    protected NamingEnumeration f_listBindings(
            Continuation c) throws NamingException {
        return getEnum();
    }

    protected NamingEnumeration f_list(Continuation c)
            throws NamingException {
        SimpleListEnumerator enumerator = getEnum();
        // Switches the enumerator to name-class pairs, as Context.list requires, while
        // f_listBindings leaves it returning full bindings.
        enumerator.useOnlyNameClassPairs(true);
        return enumerator;
    }

    protected Attributes f_getAttributes(FlatName name,
            String attrIds[],
            Continuation c) throws NamingException {

        // The flag passed as true makes attribute IDs case-insensitive.
        Attributes attrs = new BasicAttributes(true);
        if (isEmpty(name)) {
            Attribute oc = simpleObjectclass(
                    "tfncomponent");

            attrs.put(oc);
        } else {
            SynchronisableContext synchable = get(name);
            if (null == synchable) {
                throw nameNotFound(name, c);
            }

            Attribute oc = simpleObjectclass(
                    "scottasynchronisableobject");
            attrs.put(oc);

            // dataversion is the replica's serial for the empty section name, written as a decimal
            // string.
            attrs.put(
                    "dataversion",
                    Long.toString(synchable.serial("")));
        }
        return attrs;
    }

    /*
     * Binding behaves as rebinding.
     */
    protected void f_bind(FlatName name,
            Object obj,
            Attributes attrs,
            Continuation c) throws NamingException {
        f_rebind(name, obj, attrs, c);
    }

    protected void f_rebind(FlatName name,
            Object obj,
            Attributes attrs,
            Continuation c) throws NamingException {

        // Checks run in this order: root name, unknown entry, null attributes, missing audit
        // trail; the first failure throws before any queue is locked or changed.
        if (isEmpty(name))
            throw
                    namingException(OperationNotSupportedException.class,
                            "Can't rebind root name",
                            c);

        // Only IDs already in the table can be bound, so a bind or rebind never adds entries to
        // this namespace.
        SynchronisableContext target = get(name);
        if (target == null) {
            throw namingException(InvalidNameException.class,
                    "Can only bind fixed names", c);
        }

        if (attrs == null) {
            throw namingException(InvalidAttributesException.class,
                    "No attributes supplied.", c);
        }

        Attribute auditTrail = attrs.get(AUDITTRAIL_ATTRIBUTE);
        if (auditTrail == null) {
            throw namingException(InvalidAttributesException.class,
                    "Missing attribute: " + AUDITTRAIL_ATTRIBUTE, c);
        }

        /*
         * Only proceed with force synch if flag is true
         */
        boolean forceSynch = false;
        Attribute forceSynchFlag = attrs.get(FORCE_SYNCH_ATTRIBUTE);
        if (forceSynchFlag != null) {
            // The flag's first value is read as text, so only "true" in any letter case sets it; a
            // value such as "yes" or "1" leaves it false.
            forceSynch = Boolean.parseBoolean(forceSynchFlag.get().toString());
        }

    	/*
    	 * Delegate to the SynchronisableContext the task of
    	 * refreshing itself.
    	 */
        Runnable completion = synchroniseIn(new ServerEnum(getReplicationManager().getSlaves(), getReplicationManager().getMasters()),
                name.get(0),
                auditTrail,
                target, obj, forceSynch);

        // The completion runs only after the recursion in synchroniseIn has fully returned, so
        // every delta queue lock taken there has already been released.
        if (completion != null) {
            completion.run();
        }
    }

    /**
     * Recurses once per server in the enumeration: with servers A then B, A's queue is locked,
     * then B's, then the replica refreshes at the end of the enumeration, and cancellation runs
     * for B before A as the calls return.
     */
    private Runnable synchroniseIn(Enumeration masters, String resourceName,
                                   Attribute cancelAll, SynchronisableContext replica, Object referents,
                                   boolean forceSynch) throws NamingException {

        if (!masters.hasMoreElements()) {
            return replica.synchroniseIn(referents, forceSynch);
        }

        String server = (String) masters.nextElement();
        DeltaQueue deltaQueue = getReplicationManager().getDeltaQueue(server, resourceName);
        // A missing queue is registered through the replication manager and fetched again; if it
        // is still absent the call throws before this server's queue is locked, and nothing is
        // cancelled.
        if (deltaQueue == null) {
            getReplicationManager().addSynchResource(server, resourceName);
            deltaQueue = getReplicationManager().getDeltaQueue(server, resourceName);
            if (deltaQueue == null) {
                throw new NamingException("Could not retrieve queue for " + server + "-" + resourceName);
            }
        }

        // The lock is held across the deeper recursion, so every queue stays locked until the
        // replica's refresh and all inner cancellations are done.
        synchronized (deltaQueue.lock()) {
            Runnable completion = synchroniseIn(masters, resourceName, cancelAll, replica, referents, forceSynch);

            // Servers listed in the audit trail attribute have their pending deltas cancelled
            // once the refresh has succeeded, since the full refresh takes their place; a failed
            // refresh leaves them queued. Each cancelled queue is then set to expect the
            // replica's new serial for every table, so later deltas are checked against the
            // refreshed state.
            if (cancelAll.contains(server)) {
                deltaQueue.cancel();
                NamingEnumeration tables = replica.listReplicaNames();
                while (tables.hasMore()) {
                    String tableName = (String) tables.next();
                    deltaQueue.setExpectedSerial(tableName, replica.serial(tableName));
                }
            }

            return completion;
        }
    }

    /**
     * Reuses the existing ReplicationManager instance, or otherwise asks for one built from the
     * federation directory context of this environment.
     */
    protected IReplicationManager getReplicationManager() throws NamingException {
        IReplicationManager instance = ReplicationManager.getInstance();
        if (instance == null) {
            instance = ReplicationManager.getInstance(getInitialFederationDirContext(getEnvironment()));
        }
        return instance;
    }

    /**
     * The suffix of the property listing the names of the
     * SynchronisableContexts served by this context.
     */
    public static final String NAMES_PROPERTY_SUFFIX = "names";

    /**
     * Required rebind attribute whose values are matched against server names to choose which
     * delta queues are cancelled.
     */
    public static final String AUDITTRAIL_ATTRIBUTE = "scottaaudittrail";

    /**
     * Optional rebind attribute; when it is absent the refresh runs without forcing.
     */
    public static final String FORCE_SYNCH_ATTRIBUTE = "forcesynch";
}
