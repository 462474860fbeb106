package com.jalnotor.tta.common.jndi.provider.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.jndi.replication.SynchronisableContext;
import com.jalnotor.tta.server.replication.BasicDeltaQueue;
import com.jalnotor.tta.server.replication.IReplicationManager;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import org.junit.Test;

/**
 * A full refresh bound into the synch: namespace.
 */
public class SynchContextTest {

    /** A refresh that fails leaves the deltas queued for the servers of the audit trail. */
    @Test
    public void failedRefreshKeepsTheQueuedDeltas() throws Exception {
        BasicDeltaQueue queue = new BasicDeltaQueue(new CompositeName(), new Hashtable(), "peer", "views", false);
        queue.push(new CompositeName("app"), null, new BasicAttributes(), 2);
        IReplicationManager manager = (IReplicationManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {IReplicationManager.class}, (p, m, a) -> m.getName().equals("getSlaves")
                        ? new String[] {"peer"} : m.getName().equals("getDeltaQueue") ? queue : null);
        SynchronisableContext replica = (SynchronisableContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {SynchronisableContext.class}, (p, m, a) -> {
                    throw new NamingException("refresh failed");
                });
        Hashtable table = new Hashtable();
        table.put("views", replica);
        SynchContext synch = new SynchContext(new Hashtable()) {
            protected Hashtable getTable() {
                return table;
            }

            protected IReplicationManager getReplicationManager() {
                return manager;
            }
        };
        try {
            synch.f_rebind(new FlatName("views"), null, new BasicAttributes(SynchContext.AUDITTRAIL_ATTRIBUTE, "peer"), null);
            fail("the refresh did not fail");
        } catch (NamingException failed) {
            assertEquals("refresh failed", failed.getMessage());
        }
        assertEquals(1, queue.size());
    }
}
