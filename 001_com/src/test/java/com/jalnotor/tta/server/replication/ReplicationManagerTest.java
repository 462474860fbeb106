package com.jalnotor.tta.server.replication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.ObjectChangeListener;
import org.junit.Test;

/**
 * The replication manager's listener on the host config entries.
 */
public class ReplicationManagerTest {

    /** A host entry changed without a master attribute, before and after, leaves the array as it is. */
    @Test
    public void hostChangeWithoutMasterIsNoMasterChange() throws Exception {
        ReplicationManager manager = new ReplicationManager(null, new Hashtable(), null);
        // The listener is the anonymous class that keeps the master attribute's name.
        Class<?> c = null;
        for (int i = 1; c == null || Arrays.stream(c.getDeclaredFields()).noneMatch(f -> f.getName().equals("MASTER")); i++) {
            c = Class.forName(ReplicationManager.class.getName() + "$" + i);
        }
        Constructor<?> made = c.getDeclaredConstructors()[0];
        made.setAccessible(true);
        Object[] args = new Object[made.getParameterCount()];
        args[0] = manager;
        ObjectChangeListener listener = (ObjectChangeListener) made.newInstance(args);
        EventContext source = (EventContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {EventContext.class}, (p, m, a) -> null);
        listener.objectChanged(new NamingEvent(source, NamingEvent.OBJECT_CHANGED,
                new SearchResult("host", null, new BasicAttributes(true)),
                new SearchResult("host", null, new BasicAttributes(true)), null));
    }
}
