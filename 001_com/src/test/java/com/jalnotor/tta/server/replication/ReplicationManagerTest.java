/*
 * Exercises the replication manager and its synchronisers through reflection and JDK proxies
 * rather than a running array. An anonymous listener class is found by its MASTER field and fed
 * host events, and private maps are filled by hand so the manager finds queues and synchronisers
 * it did not create. A SynchContext subclass is pointed at stub tables to drive a failing refresh.
 * Each test builds its own manager, and only the diagnostic test initialises the static server
 * policy.
 */
package com.jalnotor.tta.server.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.config.BaseServerConfig;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.jndi.provider.replication.SynchContext;
import com.jalnotor.tta.common.jndi.replication.SynchronisableContext;
import com.jalnotor.tta.server.config.ServerPolicy;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.ObjectChangeListener;
import org.junit.Test;

/**
 * The replication manager, its synchronisers and the synch: namespace they bind full refreshes into.
 */
public class ReplicationManagerTest {

    /** A host entry changed without a master attribute, before and after, leaves the array as it is. */
    @Test
    public void hostChangeWithoutMasterIsNoMasterChange() throws Exception {
        // Built with null first and third arguments; the test needs the manager only as the
        // listener's enclosing instance.
        ReplicationManager manager = new ReplicationManager(null, new Hashtable(), null);
        // The listener is the anonymous class that keeps the master attribute's name.
        Class<?> c = null;
        // Anonymous classes are probed in order, $1, $2 and so on, until one declares a MASTER
        // field; if none does, Class.forName throws ClassNotFoundException once the numbers run
        // out and the test fails there.
        for (int i = 1; c == null || Arrays.stream(c.getDeclaredFields()).noneMatch(f -> f.getName().equals("MASTER")); i++) {
            c = Class.forName(ReplicationManager.class.getName() + "$" + i);
        }
        Constructor<?> made = c.getDeclaredConstructors()[0];
        made.setAccessible(true);
        // The first constructor argument of an anonymous inner class is its enclosing instance;
        // any further parameters are left null.
        Object[] args = new Object[made.getParameterCount()];
        args[0] = manager;
        ObjectChangeListener listener = (ObjectChangeListener) made.newInstance(args);
        EventContext source = (EventContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {EventContext.class}, (p, m, a) -> null);
        // Both bindings carry an empty attribute set that ignores case, so the master attribute is
        // absent before and after; there is no assertion, and the test passes when objectChanged
        // returns without throwing, with a source proxy that answers null to every call.
        listener.objectChanged(new NamingEvent(source, NamingEvent.OBJECT_CHANGED,
                new SearchResult("host", null, new BasicAttributes(true)),
                new SearchResult("host", null, new BasicAttributes(true)), null));
    }

    /** The replication timeout goes into the synchroniser's own lookups, not into the caller's table. */
    @Test
    public void synchroniserLookupsUseTheReplicationTimeout() {
        Hashtable env = new Hashtable();
        AtomicSynchroniser synchroniser = new AtomicSynchroniser(new String[] {"master"}, "slave",
                ".../_services/sco/tta/views", "_service/sco/tta/synch/views", "slave", env);
        // The timeout is stored as text in the synchroniser's own env, matching the string form of
        // its asadTimeout field.
        assertEquals(String.valueOf(synchroniser.asadTimeout), synchroniser.env.get("java.naming.asad.timeout"));
        assertFalse(env.containsKey("java.naming.asad.timeout"));
    }

    /** A full refresh that fails leaves the deltas queued for the servers of its audit trail. */
    @Test
    public void failedRefreshKeepsTheQueuedDeltas() throws Exception {
        // A queue for the peer named peer on the views resource, holding one delta pushed at app.
        BasicDeltaQueue queue = new BasicDeltaQueue(new CompositeName(), new Hashtable(), "peer", "views", false);
        queue.push(new CompositeName("app"), null, new BasicAttributes(), 2);
        // The stub manager names peer as the only slave and hands out this one queue for every
        // getDeltaQueue call; other methods return null.
        IReplicationManager manager = (IReplicationManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {IReplicationManager.class}, (p, m, a) -> m.getName().equals("getSlaves")
                        ? new String[] {"peer"} : m.getName().equals("getDeltaQueue") ? queue : null);
        // Every call on the replica throws, so the rebind fails wherever it first touches the
        // replica.
        SynchronisableContext replica = (SynchronisableContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {SynchronisableContext.class}, (p, m, a) -> {
                    throw new NamingException("refresh failed");
                });
        Hashtable table = new Hashtable();
        table.put("views", replica);
        // The overrides make the context find the failing replica under views and talk to the stub
        // manager.
        var synch = new SynchContext(new Hashtable()) {
            protected Hashtable getTable() {
                return table;
            }

            protected IReplicationManager getReplicationManager() {
                return manager;
            }

            // The audit trail attribute names peer, the server whose queued deltas must survive
            // the failure.
            void refresh() throws NamingException {
                f_rebind(new FlatName("views"), null, new BasicAttributes(AUDITTRAIL_ATTRIBUTE, "peer"), null);
            }
        };
        try {
            synch.refresh();
            fail("the refresh did not fail");
        } catch (NamingException failed) {
            assertEquals("refresh failed", failed.getMessage());
        }
        // The delta pushed before the refresh is still there after the exception.
        assertEquals(1, queue.size());
    }

    /** A synchroniser added for a peer's views reads the views' service context, as the array's own do. */
    @Test
    public void addedSynchroniserReadsTheServiceContext() throws Exception {
        // The authority reports this server as me and answers null to everything else.
        IArrayAuthority authority = (IArrayAuthority) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {IArrayAuthority.class}, (p, m, a) -> m.getName().equals("getPeerName") ? "me" : null);
        ReplicationManager manager = new ReplicationManager(null, new Hashtable(), authority);
        // deltaqueues maps a resource name to a map of peer name to queue; filling it by hand
        // gives addSynchResource a queue for peer on views.
        Field queues = ReplicationManager.class.getDeclaredField("deltaqueues");
        queues.setAccessible(true);
        Map<String, Object> views = new Hashtable<>();
        views.put("peer", new BasicDeltaQueue(new CompositeName(), new Hashtable(), "peer", "views", false));
        ((Map) queues.get(manager)).put("views", views);
        manager.addSynchResource("peer", "views");
        assertEquals(".../_service/sco/tta/views",
                ((AtomicSynchroniser) manager.getSynchroniser("peer", "views")).localname);
    }

    /** The diagnostic page lists a synchroniser that has neither a scheduler nor a delta queue yet. */
    @Test
    public void diagnosticListsASynchroniserWithoutSchedulerOrQueue() throws Exception {
        Hashtable<String, Object> settings = new Hashtable<>();
        // The writable ENS setting is a one-element boolean array; the server policy is set
        // through a static call before the manager is built.
        settings.put(ServerPolicy.WRITEABLE_ENS_PROP, new boolean[] {true});
        ServerPolicy.initialise(BootstrapValues.instance(new String[0]), new BaseServerConfig(settings) { }, "user", null);
        ReplicationManager manager = new ReplicationManager(null, new Hashtable(), null);
        Field synchronisers = ReplicationManager.class.getDeclaredField("synchronisers");
        synchronisers.setAccessible(true);
        Map<String, Object> views = new Hashtable<>();
        // The synchroniser goes straight into the resource-to-peer map, so no scheduler or delta
        // queue is ever made for it.
        views.put("peer", new AtomicSynchroniser(new String[] {"peer"}, "me", ".../_service/sco/tta/views",
                "_service/sco/tta/synch/views", "me", new Hashtable()));
        ((Map) synchronisers.get(manager)).put("views", views);
        StringWriter page = new StringWriter();
        manager.writeDiagnosticImpl(new PrintWriter(page));
        // The page must be written, showing an unknown next run rather than throwing for the
        // missing scheduler.
        assertTrue(page.toString().contains("Next run: unknown"));
    }
}
