package com.jalnotor.tta.server.loadbalancing.tier3;

import java.lang.reflect.Proxy;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;

import org.junit.Test;

/**
 * The tier-3 listener of the ENS's applications: a change of an application that has no load-balancing algorithm
 * (as the install and the admin shell make them), before and after, runs through without an exception.
 */
public class StatsCollectionServiceTest {
    @Test
    public void anApplicationWithoutAnAlgorithmChanges() throws Exception {
        EventDirContext ens = (EventDirContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventDirContext.class}, (proxy, method, args) -> null);
        StatsCollectionService.AppListener listener = new StatsCollectionService().new AppListener(ens);
        SearchResult before = new SearchResult("cn=xterm", null, new BasicAttributes("description", "old", true));
        SearchResult after = new SearchResult("cn=xterm", null, new BasicAttributes("description", "x", true));
        listener.objectChanged(new NamingEvent(ens, NamingEvent.OBJECT_CHANGED, after, before, null));
    }
}
