package com.jalnotor.tta.server.sessions;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.ArrayList;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class is an implementation of Runnable which, when its run() method is
 * called, removes 'orphan' session objects from the views service of the TFN.
 * <p>
 * An orphan here is a suspended application session owned by an anonymous
 * user for which no webtop session with the same owner exists.
 */
public class OrphanedSessionRemover implements Runnable {

    /**
     * Holds the anonymous user base name used as a prefix in the application session search; empty
     * when the policy lookup fails.
     */
    private String anonUserBaseName;

    public OrphanedSessionRemover() {
        try {
            anonUserBaseName = ServerPolicy.getServerPolicy().getAnonUserBaseName().toString();
        } catch (NamingException ignored) {
            // With an empty base name the search filter would match every owner, so run() skips
            // the search.
            anonUserBaseName = "";
        }
    }

    /**
     * Inspects the views service to determine if the user session container
     * with the specified owner will be left orphaned.
     * 
     * @param owner
     *            the owner attribute of the user session container to be
     *            checked for orphan status
     * @return true if the owner is anonymous and the views service holds no
     *         webtop session with that owner.
     */
    public static boolean willBeOrphaned(String owner) {
        // Stays false on every failure path, so a lookup or search error never reports an orphan.
        boolean orphaned = false;
        if (owner == null) {
            return false;
        }
        try {
            IServerPolicy sp = ServerPolicy.getServerPolicy();
            String peerDNS = sp.getPeerDNSName();
            // check that the owner is anonymous -- non-anonymous user sessions
            // are uninteresting.
            if (!owner.matches("^" + sp.getAnonUserBaseName().toString().replace(peerDNS, ".*")
                    + ".*")) {
                return false;
            }
        } catch (NamingException exc) {
            // ignore.
            return false;
        }

        DirContext dc = getViewsTable();
        if (dc != null) {
            // Escaping the owner keeps characters such as '*' or ')' from changing the filter; an
            // unescaped '*' would match other owners.
            NamingEnumeration<SearchResult> nenm = doSearch(dc,
                "(&(objectClass=scottawebtopsession)(scottasessionowner=" + escapeFilterValue(owner) + "))",
                new String[] { "scottasessionowner" }, false);

            if (nenm != null) {
                try {
                    // Orphaned only when the search ran and returned no webtop session; a null
                    // result from a failed search leaves the answer false.
                    orphaned = !nenm.hasMore();
                } catch (NamingException exc) {
                    // ignore
                }
                closeQuietly(nenm);
            }
        }

        return orphaned;
    }

    /**
     * Searches the views service for application session objects with the
     * specified session identifier and, if found, removes them.
     * 
     * @param sessionId
     *            a SessionId object; must not be null.
     */
    public static void endSession(SessionId sessionId) {
        // The null check comes before toString(), which would otherwise throw a
        // NullPointerException.
        if (sessionId == null) {
            throw new IllegalArgumentException("A null session ID is meaningless!");
        }
        endSession(sessionId.toString());
    }

    /**
     * Searches the views service for application session objects with the
     * specified session identifier and, if found, removes them.
     * 
     * @param sessionId
     *            the session identifier string; must not be null.
     */
    public static void endSession(String sessionId) {
        if (sessionId == null) {
            throw new IllegalArgumentException("A null session ID is invalid!");
        }
        // The views context can be null here; there is then nothing to search.
        DirContext views = getViewsTable();
        if (views == null) {
            return;
        }
        NamingEnumeration<SearchResult> nenm = doSearch(
            views,
            "(&(objectClass=scottaapplicationsession)(scottasessionid=" + escapeFilterValue(sessionId) + "))",
            new String[] { "scottasessionid" }, false);
        if (nenm != null) {
            try {
                // Names are collected before any unbind so the directory is not changed while its
                // search results are still being read.
                ArrayList<String> bindings = new ArrayList<String>();
                while (nenm.hasMore()) {
                    SearchResult sr = nenm.next();
                    // Every name gets a trailing "/" before it is unbound; the same form is used
                    // in run().
                    bindings.add(sr.getName() + "/");
                }
                // A failed unbind is skipped so the entries after it are still unbound.
                for (String binding : bindings) {
                    try {
                        views.unbind(binding);
                    } catch (NamingException ignored) {
                    }
                }
            } catch (NamingException exc) {
                // ignore
            }
            closeQuietly(nenm);
        }
    }

    /**
     * Searches the views service for suspended application sessions of
     * anonymous users without a matching webtop session and removes them.
     */
    public void run() {
        DirContext dc = getViewsTable();

        if (dc != null && !anonUserBaseName.isEmpty()) {
            // Both searches are opened before either is read. If either returns null, nothing is
            // removed.
            NamingEnumeration<SearchResult> nenm = doSearch(dc,
                "(objectClass=scottawebtopsession)", new String[] { "scottasessionowner" }, false);
            String[] attribs = { "scottasessionowner", "scottasessionstate" };
            NamingEnumeration<SearchResult> rnenm = doSearch(dc,
                "(&(objectClass=scottaapplicationsession)(scottasessionowner="
                        + escapeFilterValue(anonUserBaseName) + "*))", attribs, true);
            String owner;
            String state;
            boolean orphan;
            SearchResult sr;
            Attributes attrs;
            if ((rnenm != null) && (nenm != null)) {
                try {
                    // the webtop session owners, read once for all application sessions
                    ArrayList<String> startUsers = new ArrayList<String>();
                    while (nenm.hasMore()) {
                        String startUser = getAttributeValue(nenm.next()
                            .getAttributes(), "scottasessionowner");
                        if (startUser != null) {
                            startUsers.add(startUser);
                        }
                    }
                    while (rnenm.hasMore()) {
                        sr = rnenm.next();
                        attrs = sr.getAttributes();
                        state = getAttributeValue(attrs, "scottasessionstate");
                        owner = getAttributeValue(attrs, "scottasessionowner");
                        if ("suspended".equals(state)) {
                            // The match is exact and case-sensitive. A session with no owner
                            // attribute gives a null owner, which is never in the list, so it
                            // counts as an orphan.
                            orphan = !startUsers.contains(owner);
                            if (orphan) {
                                try {
                                    // A failed unbind is skipped so the remaining sessions are
                                    // still processed.
                                    dc.unbind(sr.getName() + "/");
                                } catch (NamingException ignored) {
                                }
                            }
                        }
                    }
                } catch (NamingException ignored) {
                }
            }
            closeQuietly(nenm);
            closeQuietly(rnenm);
        }
    }

    private static void closeQuietly(NamingEnumeration<SearchResult> nenm) {
        if (nenm != null) {
            try {
                nenm.close();
            } catch (NamingException ignored) {
            }
        }
    }

    /**
     * Convenience method to look up the views service root and return it.
     * 
     * @return the views service context, or null if it cannot be looked up.
     */
    private static DirContext getViewsTable() {
        IBasicServerPolicy bsp = BasicServerPolicy.getBasicServerPolicy();
        DirContext dc = null;
        try {
            // If the service root lookup fails after the initial context was obtained, dc still
            // holds the initial context, not null.
            dc = bsp.getInitialTFNContext();
            dc = (DirContext) dc.lookup(bsp.getTFNGlobalServiceRoot("views"));
        } catch (NamingException | ConfigException ignore) {

        }
        return dc;
    }

    /**
     * Convenience method to search within a DirContext subtree using the
     * specified filter and attributes, and return the search results to the
     * caller.
     * 
     * @param ctx
     *            the context to search within.
     * @param filter
     *            the LDAP filter use to retrieve results.
     * @param attrs
     *            the array of attributes to return. Set this to null to return
     *            'all' attributes.
     * @param dereference
     *            passed as the returning-object flag of the search controls.
     * @return the search results, or null if the search failed.
     */
    private static NamingEnumeration<SearchResult> doSearch(DirContext ctx, String filter,
            String[] attrs, boolean dereference) {
        // Count and time limits of 0 mean no limit.
        SearchControls searchControls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0,
            attrs, false, dereference);
        // An empty composite name searches from ctx itself.
        CompositeName compositeName = new CompositeName();
        NamingEnumeration<SearchResult> rs = null;
        try {
            rs = ctx.search(compositeName, filter, searchControls);
        } catch (NamingException exc) {
            // ignore
        }
        return rs;
    }

    /**
     * Escapes a value for use inside an LDAP search filter.
     */
    private static String escapeFilterValue(String value) {
        // Throws NullPointerException on a null value; callers check for null first.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // Each special character is replaced by a backslash and two hex digits, so a value
                // such as "a*b" becomes "a\2ab".
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Retrieves the first value of an attribute from the given attributes.
     * 
     * This function assumes a single valued attribute.
     * 
     * @param myAttrs
     *            the attributes to read from.
     * @param attr
     *            the name of the attribute you wish to retrieve the value of.
     * @return the value of the requested attribute, or null if not found.
     */
    public static String getAttributeValue(Attributes myAttrs, String attr) {
        // Only the first value is returned, even when the attribute holds several.
        String value = null;
        Attribute attribute = myAttrs.get(attr);
        if (attribute != null) {
            try {
                Object attVal = attribute.get();
                if (attVal != null) {
                    value = attVal.toString();
                }
            } catch (NamingException exc) {
                // ignore.
            }
        }
        return value;
    }
}
