/*
 * Tests the in-memory store provider. setUp binds alice, bob and carol into a fresh context, with
 * mail for alice and carol only. The tests cover bind, lookup, list, unbind, attribute changes,
 * requested attributes, duplicate binds, filters with and without arguments, matching attributes,
 * malformed filters, naming listeners, and namespace ids that let contexts share a store.
 */
package com.jalnotor.jndi.provider.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;

import org.junit.Before;
import org.junit.Test;

/** The in-memory store provider through JNDI: the toolkit's name handling, search and errors. */
public class StoreContextTest {

    private DirContext ctx;

    /**
     * Builds a case-insensitive person entry. mail is left out when null, so bob matches no mail
     * filter.
     */
    static Attributes person(String cn, String mail) {
        Attributes a = new BasicAttributes(true);
        a.put("objectclass", "person");
        a.put("cn", cn);
        if (mail != null) {
            a.put("mail", mail);
        }
        return a;
    }

    @Before
    public void setUp() throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, StoreContextFactory.class.getName());
        // No namespace id is set. Since setUp binds the same three names before every test without
        // failing, each such root gets a store of its own.
        ctx = new InitialDirContext(env);
        ctx.bind("alice", null, person("alice", "alice@example.org"));
        ctx.bind("bob", null, person("bob", null));
        ctx.bind("carol", null, person("carol", "carol@example.org"));
    }

    private Set<String> search(String filter) throws Exception {
        SearchControls controls = new SearchControls();
        // One-level scope searches the children of the root, which are the entries bound in setUp.
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        Set<String> names = new TreeSet<String>();
        for (NamingEnumeration<SearchResult> e = ctx.search("", filter, controls); e.hasMore();) {
            names.add(e.next().getName());
        }
        return names;
    }

    @Test
    public void bindLookupListUnbind() throws Exception {
        assertEquals("alice", ((DirContext) ctx.lookup("alice")).getAttributes("").get("cn").get());
        // updatedMail gives bob, who had no mail, a mail attribute and reads it back.
        assertEquals("bob@example.org", updatedMail());

        Set<String> listed = new TreeSet<String>();
        for (NamingEnumeration<NameClassPair> e = ctx.list(""); e.hasMore();) {
            listed.add(e.next().getName());
        }
        assertEquals(new TreeSet<String>(java.util.Arrays.asList("alice", "bob", "carol")), listed);

        // After unbind, lookup must raise NameNotFoundException rather than return a value.
        ctx.unbind("alice");
        try {
            ctx.lookup("alice");
            fail("unbound name still found");
        } catch (NameNotFoundException expected) {
        }
    }

    private String updatedMail() throws Exception {
        // The whole person set is passed with ADD_ATTRIBUTE, but only the mail value is read back.
        ctx.modifyAttributes("bob", DirContext.ADD_ATTRIBUTE, person("bob", "bob@example.org"));
        return (String) ctx.getAttributes("bob").get("mail").get();
    }

    /** A subcontext made without attributes takes attributes later. */
    @Test
    public void subcontextWithoutAttributesCanBeModified() throws Exception {
        // dave starts with no attributes, and the added set must then be readable on it.
        ctx.createSubcontext("dave");
        ctx.modifyAttributes("dave", DirContext.ADD_ATTRIBUTE, person("dave", "dave@example.org"));
        assertEquals("dave@example.org", ctx.getAttributes("dave").get("mail").get());
    }

    /** A looked-up entry gives only the attributes asked for. */
    @Test
    public void entryGivesTheRequestedAttributes() throws Exception {
        // The empty name addresses the looked-up entry itself. Asking only for mail must give a
        // one-attribute set.
        Attributes mail = ((DirContext) ctx.lookup("alice")).getAttributes("", new String[] { "mail" });
        assertEquals(1, mail.size());
        assertEquals("alice@example.org", mail.get("mail").get());
    }

    @Test(expected = NameAlreadyBoundException.class)
    public void bindingABoundNameFails() throws Exception {
        // bob is already bound in setUp, so bind must refuse the name instead of replacing the
        // entry.
        ctx.bind("bob", null, person("bob", null));
    }

    @Test
    public void searchReturnsExactlyTheMatchingEntries() throws Exception {
        assertEquals(new TreeSet<String>(java.util.Arrays.asList("alice")), search("(cn=alice)"));
        // bob lacks mail, so the conjunction leaves him out. The negation on the next line keeps
        // every entry but alice.
        assertEquals(new TreeSet<String>(java.util.Arrays.asList("alice", "carol")), search("(&(objectclass=person)(mail=*))"));
        assertEquals(new TreeSet<String>(java.util.Arrays.asList("bob", "carol")), search("(!(cn=alice))"));
        assertTrue(search("(cn=nobody)").isEmpty());
    }

    @Test
    public void searchWithArgumentsAndMatchingAttributes() throws Exception {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        // {0} is filled from the argument array, giving the filter (cn=carol), which matches
        // exactly one entry.
        NamingEnumeration<SearchResult> e = ctx.search("", "(cn={0})", new Object[] { "carol" }, controls);
        assertEquals("carol", e.next().getName());
        assertTrue(!e.hasMore());

        Attributes match = new BasicAttributes(true);
        match.put("mail", "alice@example.org");
        // A search by matching attributes returns entries holding the given values, and only alice
        // has this mail.
        e = ctx.search("", match);
        assertEquals("alice", e.next().getName());
        assertTrue(!e.hasMore());
    }

    @Test(expected = InvalidSearchFilterException.class)
    public void malformedFilterIsRefused() throws Exception {
        // The unclosed parenthesis must be refused, not read as a filter that matches nothing.
        search("(cn=alice");
    }

    /** The events a listener on name with the filter and scope hears. */
    static BlockingQueue<NamingEvent> listen(EventDirContext events0, String name, String filter, int scope)
            throws Exception {
        final BlockingQueue<NamingEvent> events = new LinkedBlockingQueue<NamingEvent>();
        SearchControls controls = new SearchControls();
        controls.setSearchScope(scope);
        // All three change callbacks feed one queue, so a test reads added, removed and renamed
        // events in arrival order. Exception events are dropped.
        events0.addNamingListener(name, filter, controls, new NamespaceChangeListener() {
            public void objectAdded(NamingEvent e) { events.add(e); }
            public void objectRemoved(NamingEvent e) { events.add(e); }
            public void objectRenamed(NamingEvent e) { events.add(e); }
            public void namingExceptionThrown(NamingExceptionEvent e) { }
        });
        return events;
    }

    @Test
    public void listenerHearsTheChangesItsFilterMatches() throws Exception {
        // Looking up the empty name gives the root as an EventDirContext, on which listeners are
        // registered.
        EventDirContext events0 = (EventDirContext) ctx.lookup("");
        BlockingQueue<NamingEvent> events = listen(events0, "", "(cn=d*)", SearchControls.ONELEVEL_SCOPE);
        // erin is bound first and does not match (cn=d*), so the first event polled must be dave's
        // add.
        events0.bind("erin", null, person("erin", null));
        events0.bind("dave", null, person("dave", null));
        NamingEvent added = events.poll(10, TimeUnit.SECONDS);
        assertEquals(NamingEvent.OBJECT_ADDED, added.getType());
        assertEquals("dave", added.getNewBinding().getName());
        events0.unbind("dave");
        assertEquals(NamingEvent.OBJECT_REMOVED, events.poll(10, TimeUnit.SECONDS).getType());
        // A 200 ms poll that returns null shows that no further event, such as one for erin,
        // arrived.
        assertTrue(events.poll(200, TimeUnit.MILLISECONDS) == null);
    }

    @Test
    public void listenerHearsNoSiblingWhoseNameItPrefixes() throws Exception {
        EventDirContext events0 = (EventDirContext) ctx.lookup("");
        // Object scope on carol must ignore carola even though carol is a prefix of its name, so
        // the first event heard is carol's removal.
        BlockingQueue<NamingEvent> events = listen(events0, "carol", "(objectclass=*)", SearchControls.OBJECT_SCOPE);
        events0.bind("carola", null, person("carola", null));
        events0.unbind("carol");
        NamingEvent removed = events.poll(10, TimeUnit.SECONDS);
        assertEquals(NamingEvent.OBJECT_REMOVED, removed.getType());
        assertEquals("carol", removed.getOldBinding().getName());
    }

    /** A TFN namespace's contexts share its store (the server's status), other roots get their own. */
    @Test
    public void namespaceRootsShareOneStore() throws Exception {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, StoreContextFactory.class.getName());
        // The nanoTime suffix gives this test an id of its own, apart from stores made under other
        // ids.
        env.put("java.naming.provider.namespaceid", "status-" + System.nanoTime());
        new InitialDirContext(env).bind("config", null, person("config", null));
        // A second context made with the same id reads the config entry the first one bound.
        assertEquals("config", new InitialDirContext(env).getAttributes("config").get("cn").get());
        try {
            // ctx was made without a namespace id, so config must not be found in its store.
            ctx.lookup("config");
            fail("a root without a namespace id sees another store");
        } catch (NameNotFoundException expected) {
        }
    }
}
