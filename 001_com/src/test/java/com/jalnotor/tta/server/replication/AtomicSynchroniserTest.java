package com.jalnotor.tta.server.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;
import org.junit.Test;

/**
 * The synchroniser that copies a namespace from its master.
 */
public class AtomicSynchroniserTest {

    /** The replication timeout goes into the synchroniser's own lookups, not into the caller's table. */
    @Test
    public void lookupsUseTheReplicationTimeout() {
        Hashtable env = new Hashtable();
        AtomicSynchroniser synchroniser = new AtomicSynchroniser(new String[] {"master"}, "slave",
                ".../_services/sco/tta/views", "_service/sco/tta/synch/views", "slave", env);
        assertEquals(String.valueOf(synchroniser.asadTimeout), synchroniser.env.get("java.naming.asad.timeout"));
        assertFalse(env.containsKey("java.naming.asad.timeout"));
    }
}
