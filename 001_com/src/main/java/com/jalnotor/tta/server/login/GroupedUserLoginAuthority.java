package com.jalnotor.tta.server.login;

import com.jalnotor.cid.common.Stringable;
import com.jalnotor.jndi.beans.StringableEditor;
import com.jalnotor.jndi.toolkit.search.ENSSearch;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A login authority that delegates to a user login authority and then maps the
 * candidates onto ENS group names using their "gidNumber" attribute. A gid is
 * looked up in the configured gid mappings first; if there is no mapping, the
 * tree below the search root is searched with the search filter.
 * <table border="1">
 * <caption>
 * GroupedUserLoginAuthority property defaults
 * </caption>
 * <tr>
 * <th align="left" width="20%">Property</th>
 * <th align="left">Default value</th>
 * </tr>
 * <tr>
 * <td>searchRoot</td>
 * <td>.../_ens/</td>
 * </tr>
 * <tr>
 * <td>searchFilter</td>
 * <td>(&amp;(objectclass=person)(cn={0}))</td>
 * </tr>
 * </table>
 *
 * @see UserLoginAuthority
 */
public class GroupedUserLoginAuthority extends DelegatingLoginAuthority {
    /**
     * Kept fixed so serialized configurations, including the gid map, stay readable.
     */
    private static final long serialVersionUID = 8911801672486254613L;

    /** Group id vs. group ENS name. */
    private Dictionary map = new Hashtable(10);

    /** The relative search root. */
    private String searchRoot = ".../_ens/";

    /** The search filter. */
    private String searchFilter = "(&(objectclass=person)(cn={0}))";

    /**
     * Creates an empty grouped-user login authority. The delegate is pre-bound
     * to a user login authority.
     */
    public GroupedUserLoginAuthority() {
        // The delegate is bound here with no name, so getDelegate returns it with a null name
        // until setDelegate is called.
        super(new UserLoginAuthority());
    }

    // --> ILoginAuthority interface implementation --------------------- >

    /**
     * Authenticates a uid/password.
     *
     * @param ctx
     *            Directory context.
     * @param uid
     *            The uid.
     * @param pwd
     *            The password.
     * @param attributes
     *            The search attributes.
     * @param connInfo
     *            The connection information.
     * @param policy
     *            The server policy.
     * @return Returns the candidates matching the uid/password.
     */
    // javadoc inherited from ILoginAuthority interface
    public LoginResult authenticate(DirContext ctx, String uid, String pwd, String[] attributes, IConnectionInformation connInfo, IServerPolicy policy) {

        // what does the DELEGATE have to say
        LoginResult results = super.authenticate(ctx, uid, pwd, attributes, connInfo, policy);
        // Only a successful login goes on to group mapping; any other code is returned exactly as
        // the delegate gave it.
        int errCode = results.getErrorcode();
        if (errCode != ILoginCodes.SUCCESSFUL_LOGIN)
            return results;

        // privileged user-namespace logins are not mapped
        if (uid.startsWith(USER_NAMESPACE_PREFIX) && connInfo.getWholeConnectionIsPrivileged())
            return results;

        // apply the server permissions and look up the first candidate
        try {
            // getCandidate(0) assumes a successful result has at least one candidate. A
            // NamingException from the steps below is swallowed, but this call can throw a
            // non-naming exception on an empty result.
            Candidate can = results.getCandidate(0);
            // If applyServerPermissions throws, ctx keeps the caller's context, so the mapping
            // below runs with the original permissions.
            ctx = applyServerPermissions(ctx, policy);
            // This lookup only checks that the entry can be reached; its result is discarded.
            ctx.lookup(can.getFqName());
        } catch (NamingException e) {
            // ignored; the candidates are mapped anyway
        }

        // map candidates to compound logins
        return mapCandidates(ctx, results, policy);
    }

    /**
     * Returns all matches.
     *
     * @param ctx
     *            Directory context.
     * @param uid
     *            Search uid.
     * @param attribute
     *            Search attribute.
     * @param filter
     *            The search filter.
     * @param connInfo
     *            The connection information.
     * @param policy
     *            The server policy.
     * @return Returns the mapped candidates.
     */
    public LoginResult getAllMatches(DirContext ctx, String uid, String attribute, String filter, IConnectionInformation connInfo, IServerPolicy policy) {

        // what does the DELEGATE have to say
        LoginResult results = super.getAllMatches(ctx, uid, attribute, filter, connInfo, policy);

        // now for the stuff we really want to do
        return mapCandidates(applyServerPermissions(ctx, policy), results, policy);
    }

    /**
     * Returns a list of all dynamic directory profile names, including the
     * mapped group names.
     *
     * @param ctx
     *            The authenticated context.
     * @return a list of profile names.
     */
    // javadoc inherited from ILoginAuthority interface
    public Enumeration getRegisteredProfileNames(DirContext ctx) {
        // A Vector keeps first-seen order, so the delegate's names come before the mapped group
        // names.
        Vector names = new Vector();

        // include delegate's base names
        Enumeration namesRegistered = super.getRegisteredProfileNames(ctx);
        // Only the mapped ENS names are added, never the gid keys.
        Enumeration memberNames = map.elements();

        // remove duplicates
        while (namesRegistered.hasMoreElements()) {
            // contains makes the duplicate check quadratic, which is fine for short profile lists.
            Object prevRegistered = namesRegistered.nextElement();
            if (!names.contains(prevRegistered))
                names.addElement(prevRegistered);
        }

        // add the special names unless dup
        while (memberNames.hasMoreElements()) {
            Object name = memberNames.nextElement();
            if (!names.contains(name))
                names.addElement(name);
        }

        // return them
        return names.elements();
    }

    // --> implementation methods --------------------------------------- >

    /**
     * Maps the candidates.
     *
     * @param ctx
     *            Directory context.
     * @param results
     *            Base login results.
     * @param policy
     *            The server policy.
     * @return Returns the mapped results.
     */
    private LoginResult mapCandidates(DirContext ctx, LoginResult results, IServerPolicy policy) {

        // for every candidate, check for the ability to map it onto another
        // object in the ENS.
        int count = results.numberOfCandidates();
        // Candidates are walked from last to first, so the mapping pass reaches candidate 0 last.
        for (int q = count - 1; q >= 0; q--) {
            Candidate candidate = results.getCandidate(q);
            try {

                // find its group affinity (e.g. gidNumber = 1000)
                String[] get = { "gidNumber" };
                // Each candidate's directory entry is read through the permission-adjusted
                // context.
                Attributes att = ctx.getAttributes(candidate.getFqName(), get);
                Attribute gidAttribute = att.get(get[0]);
                // A candidate without a gidNumber is left unmapped.
                if (gidAttribute == null)
                    continue;
                // A string value such as "1000" becomes Integer 1000 so it matches the Integer
                // keys that addMapping autoboxes; a Long value would not match them.
                Object gidValue = gidAttribute.get();

                // force to a number
                if (!(gidValue instanceof Number))
                    gidValue = Integer.valueOf(gidValue.toString());

                // map gidNumber onto the ens equivalent group name
                String ensEquivName = (String)map.get(gidValue);

                // did we map the gidNumber value onto a group name
                if (ensEquivName != null) {

                    // remember for posterity
                    candidate.setEnsEquivName(ensEquivName);
                    // A direct mapping hit moves on to the next candidate with a lower index.
                    continue;
                }
                // maybe search for the object in the tree
                else {
                    // SEARCH for the ENS equivalent name within the tree
                    // rooted at the configured search root
                    SearchControls constraints = null;
                    NamingEnumeration memberSearcheResult = null;
                    SearchResult memberResult = null;
                    DirContext searchCtx = null;

                    // The size limit of 1 means only the first search match is used, with no time
                    // limit and no attributes returned.
                    constraints = new SearchControls(SearchControls.SUBTREE_SCOPE, (long)1, // sizeLimit
                            0, // timeLimit
                            null, // attributesToReturn
                            false, // returningObj
                            false); // deRef

                    try {
                        // searchRoot is resolved relative to ctx; if the lookup fails, the
                        // candidate is left unmapped.
                        searchCtx = (DirContext)ctx.lookup(searchRoot);
                        // gidValue fills {0} in searchFilter, so with the default filter the
                        // search matches cn against the gid number.
                        memberSearcheResult = ENSSearch.searchNamingContexts(searchCtx, "", // filterPrefixName
                                searchFilter, // filter
                                new Object[] { gidValue }, constraints);

                        if (memberSearcheResult.hasMore()) {
                            memberResult = (SearchResult)memberSearcheResult.next();
                            // The relative search-result name is composed onto the search root to
                            // make a full ENS name.
                            ensEquivName = searchCtx.composeName(new CompositeName(memberResult.getName()), new CompositeName(searchRoot)).toString();
                        }
                    } catch (NamingException ex) {
                        // search failed; leave the candidate unmapped
                    } finally {
                        try {
                            if (memberSearcheResult != null)
                                memberSearcheResult.close();
                        } catch (NamingException ex) {
                            // ignored
                        }
                        try {
                            if (searchCtx != null)
                                searchCtx.close();
                        } catch (NamingException ex) {
                            // ignored
                        }
                    }

                    // remember the name found, if any
                    if (ensEquivName != null)
                        candidate.setEnsEquivName(ensEquivName);
                }
            } catch (NamingException e) {
                // skip this candidate
                continue;
            } catch (NumberFormatException e) {
                // skip this candidate
                continue;
            }
        }

        // return them
        return results;
    }

    /**
     * Creates a new mapping.
     *
     * @param newGidNumber
     *            New gid number.
     * @param newENSName
     *            New mapped ENS name.
     * @return Returns an object representing the previous mapping, if any.
     */
    public String addMapping(int newGidNumber, String newENSName) {

        // do the addition
        return (String)map.put(newGidNumber, newENSName);
    }

    /**
     * Removes a mapping.
     *
     * @param removeGidNumber
     *            The gid number to unmap.
     * @return Returns an object representing the previous mapping, if any.
     */
    public String removeMapping(int removeGidNumber) {

        // do the removal
        return (String)map.remove(removeGidNumber);
    }

    /**
     * Returns the gid mappings as entries.
     *
     * @return Returns the list of mappings.
     */
    public MapEntry[] getMapEntries() {

        // synchronize with the internal list
        synchronized (map) {

            // grab them
            MapEntry[] entries = new MapEntry[map.size()];
            // Keys are assumed to be Numbers; a non-number key throws ClassCastException here.
            int index = 0;
            for (Enumeration e = map.keys(); e.hasMoreElements();) {
                Number gidNumber = (Number)e.nextElement();
                String ensName = (String)map.get(gidNumber);
                entries[index++] = new MapEntry(gidNumber.intValue(), ensName);
            }

            // return them
            return entries;
        }
    }

    /**
     * Returns the gid mapping from the specified index.
     *
     * @param index
     *            Mapping index.
     * @return Returns a mapping object.
     */
    public MapEntry getMapEntries(int index) {
        // Builds the whole array on every call; an index out of range throws
        // ArrayIndexOutOfBoundsException.
        MapEntry mapping = getMapEntries()[index];
        return mapping;
    }

    /**
     * Sets the gid mappings.
     *
     * @param newMapEntries
     *            New map entries to apply. Must not be <code>null</code>.
     */
    public void setMapEntries(MapEntry newMapEntries[]) {

        // hard set the list
        Hashtable newMap = new Hashtable(1 + (2 * newMapEntries.length));
        // Entries with the same gid replace earlier ones, so the last one wins; a null entry or
        // name throws.
        for (int q = 0; q < newMapEntries.length; q++)
            newMap.put(newMapEntries[q].gid, newMapEntries[q].ensName);
        // The field is replaced rather than changed in place, so a thread holding the old map's
        // lock does not guard the new map.
        map = newMap;
    }

    /**
     * Sets a gid mapping entry.
     *
     * @param index
     *            The mapping index.
     * @param newMapping
     *            The new mapping.
     */
    public void setMapEntries(int index, MapEntry newMapping) {

        // hard set the internal map based on the results
        synchronized (map) {

            // update the entry
            MapEntry entries[] = getMapEntries();
            // The new entry replaces the one at the current enumeration position, and the map is
            // then rebuilt from the whole array.
            entries[index] = newMapping;

            // hard set it
            setMapEntries(entries);
        }
    }

    /**
     * Returns the search root.
     *
     * @return Returns the search root.
     */
    public String getSearchRoot() {
        return searchRoot;
    }

    /**
     * Sets the search root.
     *
     * @param newSearchRoot
     *            The search root.
     */
    public void setSearchRoot(String newSearchRoot) {
        searchRoot = newSearchRoot;
    }

    /**
     * Returns the search filter.
     *
     * @return Returns the search filter.
     */
    public String getSearchFilter() {
        return searchFilter;
    }

    /**
     * Sets the search filter.
     *
     * @param newSearchFilter
     *            The search filter.
     */
    public void setSearchFilter(String newSearchFilter) {
        searchFilter = newSearchFilter;
    }

    // --> map entry class ---------------------------------------------- >

    /**
     * Represents an individual gid/fqname mapping.
     *
     */
    public static class MapEntry implements Stringable {

        /** Mapped gid. */
        int gid;

        /** ENS name. */
        String ensName;

        /** Creates a null map entry. Useful for javabeans. */
        public MapEntry() {
            // empty
        }

        /**
         * Creates a new map entry.
         *
         * @param newGid
         *            The gid.
         * @param newEnsName
         *            The ens name.
         */
        public MapEntry(int newGid, String newEnsName) {

            // remember parameters
            gid = newGid;
            ensName = newEnsName;
        }

        /**
         * Returns a string representation of this object.
         *
         * @return Returns a string representation of this object.
         */
        // javadoc inherited from the Object interface
        public String toString() {
            // For example, gid 1000 and name "x" give "1000:x"; fromString reads this form back.
            return String.valueOf(gid) + ':' + ensName;
        }

        /**
         * Constructs an object from a string.
         *
         * @param stringValue
         *            Must not be <code>null</code>.
         */
        // javadoc inherited from Stringable interface
        public void fromString(String stringValue) {

            // find the middle
            int index = stringValue.indexOf(':');
            if (index < 0)
                throw new IllegalArgumentException("Badly formatted string: Missing ':'.");

            // grab them; prefix the ENS root when it is missing
            gid = Integer.parseInt(stringValue.substring(0, index));
            // Only the first ':' splits the value, so the name part may itself contain colons.
            ensName = stringValue.substring(index + 1);
            // A short name such as "staff" becomes ".../_ens/staff", while a name already starting
            // with ".../" is kept as it is.
            if (!ensName.startsWith(".../"))
                ensName = ".../_ens/" + ensName;
        }
    }

    /**
     * Property editor for a map of entries.
     *
     */
    public static class MapEntryEditor extends StringableEditor {
    };
}
