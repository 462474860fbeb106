/*
 * Exercises the tier-3 load-balancing service's directory listeners and helpers without a live
 * directory: JNDI contexts and server policies are dynamic proxies whose handlers answer each call
 * from a fixed rule. Listeners are inner classes made on a StatsCollectionService whose fields,
 * chiefly its host list, are set by reflection; a test then fires a NamingEvent and checks the
 * list. The last tests build a launch enumeration with a constraint refusing everything, try to
 * start the controller's listener on a port a UDP socket already holds, and parse an error reply.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalnotor.tta.server.config.IServerPolicy;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;

import org.junit.Test;

import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.StandardLaunchEnumeration;
import com.jalnotor.tta.server.loadbalancing.common.Tier2LaunchHost;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;
import com.jalnotor.tta.server.loadbalancing.constraints.ILoadBalancingConstraint;


/**
 * The tier-3 listener of the ENS's applications: a change of an application that has no load-balancing algorithm
 * (as the install and the admin shell make them), before and after, runs through without an exception.
 */
public class StatsCollectionServiceTest {
    @Test
    public void anApplicationWithoutAnAlgorithmChanges() throws Exception {
        // Every call on this context returns null; the test passes if objectChanged returns
        // without throwing.
        EventDirContext ens = (EventDirContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventDirContext.class}, (proxy, method, args) -> null);
        StatsCollectionService.AppListener listener = new StatsCollectionService().new AppListener(ens);
        // Old and new bindings carry only a description, so neither names an algorithm.
        SearchResult before = new SearchResult("cn=xterm", null, new BasicAttributes("description", "old", true));
        SearchResult after = new SearchResult("cn=xterm", null, new BasicAttributes("description", "x", true));
        listener.objectChanged(new NamingEvent(ens, NamingEvent.OBJECT_CHANGED, after, before, null));
    }

    /** An application deleted from the ENS takes its hosts out of the load-balanced list. */
    @Test
    public void aDeletedApplicationsHostsLeaveTheList() throws Exception {
        // lookup returns the proxy itself, so further calls land on the same handler;
        // getAttributes("cn=a") gives scottadnsname "cn=a.example", the DNS name used in the adds
        // below; composeName("cn=a", p) gives "p/cn=a".
        EventDirContext ens = (EventDirContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventDirContext.class}, (proxy, method, args) ->
                method.getName().equals("lookup") ? proxy
                : method.getName().equals("getAttributes") ? new BasicAttributes("scottadnsname", args[0] + ".example", true)
                : method.getName().equals("composeName") ? args[1] + "/" + args[0] : null);
        // Methods returning int answer 0, all others null.
        IServerPolicy sp = (IServerPolicy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IServerPolicy.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        StatsCollectionService service = new StatsCollectionService();
        HostList list = new HostList(sp, ens);
        // A master's list, with array-wide load balancing on.
        for (Object[] field : new Object[][] {{"m_list", list}, {"initialTFNContext", ens}, {"m_bCPULBEnabled", true}}) {
            // Each pair names a declared field and the value written into the service;
            // setAccessible lets the write pass whatever the field's access.
            Field f = StatsCollectionService.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(service, field[1]);
        }
        list.add(".../_ens/cn=a", "cn=a.example", 1, null, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        list.add(".../_ens/cn=b", "cn=b.example", 1, null, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        BasicAttributes app = new BasicAttributes(true);
        BasicAttribute objectClass = new BasicAttribute("objectClass", "top");
        objectClass.add("scottaapplication");
        objectClass.add("scottaxapplication");
        app.put(objectClass);
        // These relative names match the last part of the keys added above.
        BasicAttribute hosts = new BasicAttribute("scottahosts", "cn=a");
        hosts.add("cn=b");
        app.put(hosts);
        // The removed application is the event's old binding; the new binding is null.
        service.new AppListener(ens).objectRemoved(new NamingEvent(ens, NamingEvent.OBJECT_REMOVED, null,
                new SearchResult("cn=xterm", null, app), null));
        assertFalse(list.contains(".../_ens/cn=a"));
        assertFalse(list.contains(".../_ens/cn=b"));
    }

    /** A host object deleted from the ENS leaves the load-balanced list. */
    @Test
    public void aDeletedHostLeavesTheList() throws Exception {
        EventDirContext ens = (EventDirContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventDirContext.class}, (proxy, method, args) -> null);
        IServerPolicy sp = (IServerPolicy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IServerPolicy.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        StatsCollectionService service = new StatsCollectionService();
        HostList list = new HostList(sp, ens);
        Field f = StatsCollectionService.class.getDeclaredField("m_list");
        f.setAccessible(true);
        f.set(service, list);
        // The key ends with the event's relative name "o=appservers/cn=a", and the DNS name
        // differs from both.
        list.add(".../_ens/o=appservers/cn=a", "a.example", 1, null, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        service.new HostListener(ens).objectRemoved(new NamingEvent(ens, NamingEvent.OBJECT_REMOVED, null,
                new SearchResult("o=appservers/cn=a", null, new BasicAttributes(true)), null));
        assertFalse(list.contains(".../_ens/o=appservers/cn=a"));
    }

    /**
     * A launch whose only host pair fails the constraint is offered that pair unconstrained once; then the
     * enumeration ends.
     */
    @Test
    public void anUnconstrainedLaunchOffersEachPairOnce() throws Exception {
        ILoadBalancingConstraint refuseAll = (ILoadBalancingConstraint) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ILoadBalancingConstraint.class}, (proxy, method, args) -> Boolean.FALSE);
        LaunchGroups t2 = new LaunchGroups(new LaunchGroup(new Tier2LaunchHost(
                new BasicAttributes("lorranix-config-host-dns-peer", "peer.example.com", true))));
        LaunchGroups t3 = new LaunchGroups(new LaunchGroup(new Tier3LaunchHost(".../_ens/o=hosts/cn=app",
                new BasicAttributes("scottadnsname", "app.example.com", true))));
        // Each group holds one host, so only one tier-2/tier-3 pair exists, and the constraint
        // refuses it.
        StandardLaunchEnumeration launches = new StandardLaunchEnumeration(t2, t3, refuseAll, true);
        assertEquals("peer.example.com", launches.nextElement(null).getTier2Host().getPeername());
        // After that single unconstrained offer, the enumeration must report no more elements
        // rather than offer the same pair again.
        assertFalse("the same pair is offered again", launches.hasMoreElements(null));
    }

    @Test
    public void aListenerThatDidNotStartIsNotTakenForRunning() throws Exception {
        // Port 0 lets the system pick a free port; the open socket holds it for the whole test.
        try (DatagramSocket taken = new DatagramSocket(0)) {
            // The listening port is the held one; every other method answers with an array of one
            // null address.
            IServerPolicy sp = (IServerPolicy) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {IServerPolicy.class}, (proxy, method, args) ->
                    method.getName().equals("getT3LBListeningPort") ? (Object) taken.getLocalPort()
                            : new InetAddress[] {null});
            LBDataController controller = new LBDataController(null);
            assertFalse(controller.startListening(false, sp));
            // A second call must also fail: the failed first attempt may not leave the controller
            // counted as listening.
            assertFalse("nothing listens on the taken port", controller.startListening(false, sp));
        }
    }

    @Test
    public void aReplysTextIsReadWhole() {
        // The expected text joins what comes before, in and after the &amp; entity, with the
        // entity decoded to &.
        ReplyPacket reply = new ReplyPacket("<ttalbreply type=\"error\"><error>no &amp; more</error></ttalbreply>");
        assertEquals("no & more", reply.getError());
    }
}
