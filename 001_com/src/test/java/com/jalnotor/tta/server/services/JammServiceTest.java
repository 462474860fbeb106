/*
 * Drives the JammService against an OvmManager served over loopback HTTP, handing host entries to
 * a JammServiceListener directly as NamingEvents. Each test starts the service over a tree holding
 * no hosts, sends events by hand, then fetches the manager by the host's full name and attributes.
 * The finally blocks shut the service down and stop the HTTP server whatever the outcome.
 */
package com.jalnotor.tta.server.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.oracle.jamm.jammyd.MachineManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;

import javax.naming.NameNotFoundException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;

import org.junit.Test;

import standin.ovm.OvmManager;

/**
 * The JammService with the OVM Manager stand-in: a hypervisor host added to o=appservers while the service runs,
 * without cached credentials, is managed, as a host there at the start is.
 */
public class JammServiceTest {

    @Test
    public void aHostAddedWhileRunningIsManaged() throws Exception {
        OvmManager ovm = new OvmManager();
        ovm.addVm("pool1/server1/web1:Oracle_Linux_7");
        // Port 0 lets the system pick a free port, and the URL built below reads it back from the
        // server's address.
        HttpServer http = OvmManager.start(0, ovm);
        EventDirContext tree = emptyTree();
        JammService service = new JammService();
        try {
            // The start-up search over the empty tree finds no hosts, so the manager checked below
            // can only come from the added event.
            service.start(null, tree);
            // Attribute IDs are case-insensitive here; the entry holds only the object classes and
            // the URL, with no credentials.
            BasicAttributes host = new BasicAttributes(true);
            BasicAttribute classes = new BasicAttribute("objectClass", "sgdttahypervisorhost");
            classes.add("sgdttaovmhost");
            host.put(classes);
            host.put("scottadnsname", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
            // For an addition the event carries only the new binding, so the old binding is null.
            new JammServiceListener(service, tree, "(objectClass=sgdttahypervisorhost)").objectAdded(
                    new NamingEvent(tree, NamingEvent.OBJECT_ADDED, new SearchResult("cn=ovm1", null, host), null, null));
            // web1 is the VM given to the OvmManager above, and its status is read through the
            // manager the event produced.
            assertEquals("STOPPED", service.getManager(".../_ens/o=appservers/cn=ovm1", host).service().lookup("web1")
                    .getStatus().name());
        } finally {
            // Runs even when an assertion fails, so neither the service nor the HTTP server
            // outlives the test; stop(0) waits no time for open exchanges.
            service.shutdownNow();
            http.stop(0);
        }
    }

    @Test
    public void aHostWhoseOtherAttributesChangeKeepsItsManager() throws Exception {
        OvmManager ovm = new OvmManager();
        ovm.addVm("pool1/server1/web1:Oracle_Linux_7");
        HttpServer http = OvmManager.start(0, ovm);
        EventDirContext tree = emptyTree();
        JammService service = new JammService();
        try {
            service.start(null, tree);
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            JammServiceListener listener = new JammServiceListener(service, tree, "(objectClass=sgdttahypervisorhost)");
            BasicAttributes host = ovmHost(url, "old");
            listener.objectAdded(
                    new NamingEvent(tree, NamingEvent.OBJECT_ADDED, new SearchResult("cn=ovm1", null, host), null, null));
            MachineManager before = service.getManager(".../_ens/o=appservers/cn=ovm1", host);
            // Same type, URL and timeout, in new Attribute objects; only the description changes.
            listener.objectChanged(new NamingEvent(tree, NamingEvent.OBJECT_CHANGED,
                    new SearchResult("cn=ovm1", null, ovmHost(url, "new")), new SearchResult("cn=ovm1", null, host), null));
            // assertSame rather than equals, so a rebuilt manager fails even if it would compare
            // equal.
            assertSame(before, service.getManager(".../_ens/o=appservers/cn=ovm1", host));
        } finally {
            service.shutdownNow();
            http.stop(0);
        }
    }

    /** A naming tree without hosts: searches find nothing, everything else is not found. */
    private static EventDirContext emptyTree() {
        // A dynamic proxy answers every EventDirContext method through the single handler below.
        return (EventDirContext) Proxy.newProxyInstance(JammServiceTest.class.getClassLoader(),
                new Class<?>[] {EventDirContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("search")) {
                        // A BasicAttribute with no values yields an empty enumeration, which
                        // serves as a search with no results.
                        return new BasicAttribute("none").getAll();
                    }
                    // Every other call fails as if the name did not exist.
                    throw new NameNotFoundException(method.getName());
                });
    }

    private static BasicAttributes ovmHost(String url, String description) {
        BasicAttributes host = new BasicAttributes(true);
        BasicAttribute classes = new BasicAttribute("objectClass", "sgdttahypervisorhost");
        classes.add("sgdttaovmhost");
        host.put(classes);
        host.put("scottadnsname", url);
        // Both calls in the second test give the same type, URL and timeout; only the description
        // differs.
        host.put("sgdhypervisortimeout", "30");
        host.put("description", description);
        return host;
    }
}
