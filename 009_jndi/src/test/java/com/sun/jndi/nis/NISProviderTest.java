package com.sun.jndi.nis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads a NIS domain served by ypserv on this machine through nis: URLs, as a JNDI client does.
 * src/test/nis/start-nis.sh builds the domain's maps and starts rpcbind and ypserv.
 */
public class NISProviderTest {
    /**
     * Passed to the script and used as the last URL segment, so the refusal test can make an
     * unserved domain just by adding a suffix.
     */
    static final String DOMAIN = "ttajndi.test";
    static final int GROUPS = 400;   // entries of the generated map group.byname
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Merging stderr into stdout lets the failure message carry all of the script's output.
        Process p = new ProcessBuilder("bash", "src/test/nis/start-nis.sh", DOMAIN,
            String.valueOf(GROUPS)).redirectErrorStream(true).start();
        // The output is drained before waitFor, so the script cannot block on a full pipe.
        String out = read(p.getInputStream());
        assertEquals("start-nis.sh failed: " + out, 0, p.waitFor());
        url = "nis://" + InetAddress.getLoopbackAddress().getHostAddress() + "/" + DOMAIN;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        // Decodes with the platform default charset.
        return b.toString();
    }

    /**
     * Collects into a Set, so duplicate names collapse and a size check counts distinct names.
     * Each element must be a NameClassPair, or the cast throws.
     */
    static Set<String> names(NamingEnumeration e) throws Exception {
        Set<String> names = new HashSet<>();
        while (e.hasMore()) {
            names.add(((NameClassPair) e.next()).getName());
        }
        return names;
    }

    @Test
    public void listsTheMapsOfTheDomain() throws Exception {
        Set<String> maps = names(new InitialDirContext().list(url + "/system"));
        assertTrue(maps.toString(), maps.contains("passwd.byname"));
        assertTrue(maps.toString(), maps.contains("services.byname"));
        assertTrue(maps.toString(), maps.contains("group.byname"));
    }

    @Test
    public void readsAPasswdEntryByName() throws Exception {
        DirContext ic = new InitialDirContext();
        // The looked-up object's toString is the whole map line for the key.
        Object alice = ic.lookup(url + "/system/passwd/alice");
        assertEquals("alice:x:2001:2001:Alice Example:/home/alice:/bin/sh", alice.toString());
        Attributes attrs = ic.getAttributes(url + "/user/bob");
        assertEquals("bob", attrs.get("cn").get());
        // Shows that /user/bob is read from passwd.byname.
        assertEquals("passwd.byname", attrs.get("nisMapName").get());
        assertEquals("bob:x:2002:2002:Bob Example:/home/bob:/bin/bash",
            attrs.get("nisMapEntry").get());
    }

    @Test
    public void findsAServiceByPortAndProtocol() throws Exception {
        // true makes attribute IDs case-insensitive when matching.
        BasicAttributes match = new BasicAttributes(true);
        match.put("ipServicePort", "53");
        match.put("ipServiceProtocol", "udp");
        NamingEnumeration results = new InitialDirContext().search(url + "/system/services", match);
        assertTrue(results.hasMore());
        SearchResult r = (SearchResult) results.next();
        Attributes attrs = r.getAttributes();
        assertEquals("domain", attrs.get("cn").get());
        Attribute protocols = attrs.get("ipServiceProtocol");
        // the same service on tcp is found in the map and added
        assertTrue(protocols.toString(), protocols.contains("udp") && protocols.contains("tcp"));
        // The expected description keeps its leading space.
        assertEquals(" name service", attrs.get("description").get());
        // The search must yield exactly one result.
        assertTrue(!results.hasMore());
    }

    /** All 400 entries of group.byname pass one at a time from the TCP reader to the enumeration. */
    @Test
    public void listsEveryEntryOfAMap() throws Exception {
        Set<String> groups = names(new InitialDirContext().list(url + "/system/group"));
        assertEquals(GROUPS, groups.size());
        // Checks both ends of the range, g1 and g400.
        assertTrue(groups.contains("g1") && groups.contains("g" + GROUPS));
    }

    /** A listing closed after its first entry ends its reader thread, which holds a connection to ypserv. */
    @Test
    public void closingAListingEarlyEndsItsReader() throws Exception {
        // This snapshot lets the difference after list() isolate the one reader that the listing
        // started.
        Set<Thread> before = readers();
        NamingEnumeration e = new InitialDirContext().list(url + "/system/group");
        Set<Thread> reader = readers();
        reader.removeAll(before);
        assertEquals(1, reader.size());
        // Takes one entry, so the reader is left holding the next one when close() is called.
        e.next();
        Thread.sleep(500); // the reader now waits with the next entry
        e.close();
        Thread t = reader.iterator().next();
        // The bounded join makes the test fail rather than hang if the reader never ends.
        t.join(5000);
        assertTrue("the reader still waits", !t.isAlive());
    }

    /** A listing whose stream breaks (its reader is handed no entry, as on an I/O error) fails, not ends. */
    @Test(expected = CommunicationException.class)
    public void aBrokenListingIsAnError() throws Exception {
        // Builds the inner enumeration directly, so the test can feed it entries by hand.
        NISMap.NISMAP_ypresp_all e = new NISMap(DOMAIN, "127.0.0.1", "group.byname").new NISMAP_ypresp_all();
        // A null entry stands for a broken stream, and hasMore must then throw
        // CommunicationException instead of returning false.
        e.process_entry(null);
        e.hasMore();
    }

    static Set<Thread> readers() {
        Set<Thread> readers = new HashSet<>();
        // The keys of getAllStackTraces are the threads that are currently alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof NISMap.GetAllThread) {
                readers.add(t);
            }
        }
        return readers;
    }

    @Test
    public void missingNamesAreNotFound() throws Exception {
        DirContext ic = new InitialDirContext();
        try {
            ic.lookup(url + "/system/passwd/nosuchuser");
            fail("a missing key was found");
        } catch (NameNotFoundException e) {
            // A missing key must carry the explanation "No such key".
            assertEquals("No such key", e.getExplanation());
        }
        try {
            ic.lookup(url + "/system/nosuchmap");
            fail("a missing map was found");
        } catch (NameNotFoundException e) {
        }
    }

    @Test(expected = ServiceUnavailableException.class)
    public void aDomainTheServerDoesNotServeIsRefused() throws Exception {
        // This looks up the domain "ttajndi.test-unknown", which the server does not serve.
        new InitialDirContext().lookup(url + "-unknown/system");
    }
}
