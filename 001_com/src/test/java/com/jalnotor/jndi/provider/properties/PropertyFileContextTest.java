/*
 * Exercises the property-file JNDI provider against a temporary folder, with a fresh folder and a
 * DirContext rooted at it for each test. Tests check that bindings become .properties files and
 * subcontexts become folders, and that a second context sees what the first wrote. They also cover
 * rename, unbind, refusal to overwrite, search filters, listing after outside changes, and the
 * prop: and file: URL schemes.
 */
package com.jalnotor.jndi.provider.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The property-file store on disk, through JNDI. */
public class PropertyFileContextTest {

    /**
     * TemporaryFolder gives each test an empty folder and deletes it afterwards, so the tests
     * never see each other's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private Hashtable<String, Object> env;
    private DirContext ctx;

    /**
     * Builds a case-insensitive attribute set. mail is left out when null, so searches can tell
     * entries with and without it apart.
     */
    static Attributes entry(String cn, String mail) {
        Attributes a = new BasicAttributes(true);
        a.put("objectclass", "properties");
        a.put("cn", cn);
        if (mail != null) {
            a.put("mail", mail);
        }
        return a;
    }

    @Before
    public void setUp() throws Exception {
        root = folder.getRoot();
        env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, RefPropertyFileContextFactory.class.getName());
        // The provider URL is a file URL of the folder's absolute path, so bindings land directly
        // under root.
        env.put("java.naming.properties.provider.url", "file://" + root.getAbsolutePath());
        ctx = new InitialDirContext(env);
    }

    private Set<String> names(NamingEnumeration<? extends NameClassPair> e) throws Exception {
        Set<String> names = new TreeSet<String>();
        while (e.hasMore()) {
            names.add(e.next().getName());
        }
        return names;
    }

    @Test
    public void bindLookupListRenameUnbindOnDisk() throws Exception {
        ctx.bind("alice", null, entry("alice", "alice@example.org"));
        ctx.createSubcontext("people");
        ctx.bind("people/bob", null, entry("bob", null));
        // alice's file sits at root and bob's inside a people folder, which shows that a
        // subcontext maps to a directory.
        assertTrue(new File(root, "alice.properties").isFile());
        assertTrue(new File(root, "people/bob.properties").isFile());

        assertEquals("alice@example.org", ((PropertyFile) ctx.lookup("alice")).getProperty("mail"));
        assertEquals(new TreeSet<String>(Arrays.asList("alice", "people")), names(ctx.list("")));
        assertEquals(new TreeSet<String>(Arrays.asList("bob")), names(ctx.list("people")));

        // rename removes the old file, and the new name is read back below through a second
        // context.
        ctx.rename("alice", "alicia");
        assertFalse(new File(root, "alice.properties").exists());

        // read back in a new context
        DirContext again = new InitialDirContext(env);
        assertEquals("alice@example.org", again.getAttributes("alicia").get("mail").get());
        assertEquals("bob", again.getAttributes("people/bob").get("cn").get());

        // The unbind goes through the second context while the lookup below uses ctx, so the
        // removal must be seen across contexts.
        again.unbind("alicia");
        assertFalse(new File(root, "alicia.properties").exists());
        try {
            ctx.lookup("alicia");
            fail("unbound entry still found");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void aSingleValueWithABackslashReadsBackUnchanged() throws Exception {
        // The backslashes must survive the write to disk and the reload through a new context.
        ctx.bind("alice", null, entry("alice", "C:\\mail\\alice"));
        assertEquals("C:\\mail\\alice", new InitialDirContext(env).getAttributes("alice").get("mail").get());
    }

    @Test
    public void listingAfterALookupOfAMissingNameShowsNewEntries() throws Exception {
        ctx.bind("alice", null, entry("alice", null));
        assertEquals(new TreeSet<String>(Arrays.asList("alice")), names(ctx.list("")));
        // Keeps the folder time seen right after the first listing as the base for the change
        // below.
        long listed = root.lastModified();
        // another writer adds an entry to the store
        new InitialDirContext(env).bind("bob", null, entry("bob", null));
        // The folder time is set ten seconds after the first listing. A lookup of the missing
        // carol then fails before the listing, which must now include the bob added by the other
        // context.
        root.setLastModified(listed + 10000);
        try {
            ctx.lookup("carol");
            fail("missing entry found");
        } catch (NameNotFoundException expected) {
        }
        assertEquals(new TreeSet<String>(Arrays.asList("alice", "bob")), names(ctx.list("")));
    }

    @Test
    public void boundNamesAreNotOverwritten() throws Exception {
        ctx.bind("alice", null, entry("alice", null));
        ctx.bind("bob", null, entry("bob", null));
        try {
            ctx.bind("alice", null, entry("other", null));
            fail("bound twice");
        } catch (NameAlreadyBoundException expected) {
        }
        // Both the second bind of alice and the rename onto bob must fail, and bob's cn still
        // reads bob, so neither call wrote over an existing entry.
        try {
            ctx.rename("alice", "bob");
            fail("renamed onto a bound name");
        } catch (NameAlreadyBoundException expected) {
        }
        assertEquals("bob", ctx.getAttributes("bob").get("cn").get());
        // rebind, unlike bind, replaces the bound entry, here giving alice a mail value.
        ctx.rebind("alice", null, entry("alice", "new@example.org"));
        assertEquals("new@example.org", ctx.getAttributes("alice").get("mail").get());
    }

    @Test
    public void searchReturnsExactlyTheMatchingEntries() throws Exception {
        ctx.bind("alice", null, entry("alice", "alice@example.org"));
        ctx.bind("bob", null, entry("bob", null));
        ctx.createSubcontext("people");
        ctx.bind("people/carol", null, entry("carol", "carol@example.org"));
        SearchControls controls = new SearchControls();
        // Subtree scope lets the search reach people/carol. bob lacks mail and does not match
        // (mail=*), and the people folder is not expected among the results.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        Set<String> found = new TreeSet<String>();
        for (NamingEnumeration<SearchResult> e = ctx.search("", "(mail=*)", controls); e.hasMore();) {
            found.add(e.next().getName());
        }
        assertEquals(new TreeSet<String>(Arrays.asList("alice", "people/carol")), found);
        try {
            // The missing closing parenthesis must raise InvalidSearchFilterException rather than
            // match nothing.
            ctx.search("", "(mail=*", controls);
            fail("malformed filter accepted");
        } catch (InvalidSearchFilterException expected) {
        }
    }

    @Test
    public void propUrlNamesTheStore() throws Exception {
        Hashtable<String, Object> urlEnv = new Hashtable<String, Object>();
        urlEnv.put(Context.URL_PKG_PREFIXES, "com.jalnotor.jndi.url");
        urlEnv.put(Context.PROVIDER_URL, "prop://" + root.getAbsolutePath());
        DirContext urls = new InitialDirContext(urlEnv);
        urls.bind("prop:alice", null, entry("alice", null));
        // The file written through the URL is the one ctx reads, so both routes reach the same
        // store.
        assertTrue(new File(root, "alice.properties").isFile());
        assertEquals("alice", ctx.getAttributes("alice").get("cn").get());
        // An absolute URL (empty authority) names the folder without a provider URL.
        urlEnv.remove(Context.PROVIDER_URL);
        urls = new InitialDirContext(urlEnv);
        // prop: lists entry names without a suffix while file: lists raw file names, here alice
        // against alice.properties.
        assertEquals(new TreeSet<String>(Arrays.asList("alice")), names(urls.list("prop://" + root.getAbsolutePath())));
        assertEquals(new TreeSet<String>(Arrays.asList("alice.properties")), names(urls.list("file://" + root.getAbsolutePath())));
        // The providers' own base URLs in the environment do not change what an absolute URL names.
        String other = "file://" + folder.newFolder("other").getAbsolutePath();
        urlEnv.put("java.naming.file.provider.url", other);
        urlEnv.put("java.naming.properties.provider.url", other);
        urls = new InitialDirContext(urlEnv);
        // The folder made by newFolder sits inside root, so other now shows in both listings. The
        // listings still cover root even though both provider URLs point at other.
        assertEquals(new TreeSet<String>(Arrays.asList("alice", "other")), names(urls.list("prop://" + root.getAbsolutePath())));
        assertEquals(new TreeSet<String>(Arrays.asList("alice.properties", "other")), names(urls.list("file://" + root.getAbsolutePath())));
    }
}
