/*
 * Exposes one NIS map as a read-only JNDI directory context. Each entry is a key plus a text line,
 * fetched through a NISMap that is created lazily and cached. Lookups, listings, attribute reads
 * and searches all end up in getAttributesFromEntry, which splits the entry text with parseEntry
 * using the getIDs and getEntrySeparator hooks and adds nisMapEntry, nisMapName, objectClass and
 * cn. Every bind, rename, unbind, modify and subcontext operation throws
 * OperationNotSupportedException. Search picks one of three paths: conjunction-only filters become
 * an attribute match, other filters go through SearchFilter, and object scope checks a single
 * entry or the map itself. Listings wrap the map's key/value enumeration in inner classes that
 * build NameClassPair or Binding objects one element at a time.
 */
package com.sun.jndi.nis;

import com.sun.jndi.toolkit.ctx.ComponentDirContext;
import com.sun.jndi.toolkit.ctx.Continuation;
import com.sun.jndi.toolkit.dir.ContainmentFilter;
import com.sun.jndi.toolkit.dir.LazySearchEnumerationImpl;
import com.sun.jndi.toolkit.dir.SearchFilter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.DirectoryManager;

/**
 * Package-private hooks such as getIDs, getEntryName, getEntrySeparator, getPrimaryAttribute and
 * getSecondaryAttribute define how an entry maps to attributes. In this class they define no
 * fields, so entries carry only the fixed attributes.
 */
class NISCtx extends ComponentDirContext implements NISAttrGetter {

    /**
     * One parser instance shared by every context; c_getNameParser returns it for an empty name.
     */
    static NameParser parser = new NISNameParser();
    static final boolean caseIgnore = true;

    /**
     * Fallback IDs checked by the attribute search when none of the requested IDs is in getIDs().
     * getDefaultIDs hands out this shared array itself.
     */
    private static String defaultAttrIDs[] = {
        "objectclass",
        "cn",
        "nisMapEntry",
        "nisMapName",
        "description"
    };

    /**
     * Holds a clone of the caller's table, made in init. It is null when none was given and after
     * close, and addToEnvironment creates it on demand.
     */
    Hashtable environment;
    String mapname; // NIS mapname
    /**
     * Null until resolved: initMapname sets it for dotted names, and getMapname sets it after a
     * successful server probe.
     */
    String realMapname; // mapname with .byname or .bykey
    String domainName; // NIS domainname used for ypclnt calls
    String hostName; // hostname to contact NIS server
    /**
     * Created and cached by getNISMap; close clears it, so the next access builds a new one.
     */
    NISMap nismap; // map accessor
    /**
     * Holds "top", and every constructor adds "nisObject". getAttributesFromEntry puts this same
     * Attribute instance into each entry's attribute set.
     */
    Attribute objectclass = new BasicAttribute("objectClass", "top");

    // search filter tokens
    protected static final char AND_TOKEN = '&';
    /**
     * Characters of the filter syntax. isConjunctionOnly rejects a filter that contains any of
     * '|', '!', '~', '<', '>', ':' or '*'.
     */
    protected static final char EQUAL_TOKEN = '=';
    protected static final char OPEN_PAREN = '(';
    protected static final char CLOSE_PAREN = ')';
    protected static final char OR_TOKEN = '|';
    protected static final char NOT_TOKEN = '!';
    protected static final char APPROX_TOKEN = '~';
    protected static final char LESS_TOKEN = '<';
    protected static final char GREATER_TOKEN = '>';
    protected static final char EXTEND_TOKEN = ':';
    protected static final char WILDCARD_TOKEN = '*';

    /**
     * Leaves domain, host and map unset, so init must run before any method that reaches the map.
     */
    public NISCtx() {
    objectclass.add("nisObject");
    }

    /**
     * Create an NISCtx object.
     */
    NISCtx(String domainName, String host, String mapname,
       Hashtable environment)
    throws NamingException {
        // init runs first and throws ConfigurationException when the domain is null; in that case
        // "nisObject" is never added.
        init(domainName, host, mapname, environment);
        objectclass.add("nisObject");
    }

    // ----------------------- properties -------------------------

    public Object addToEnvironment(String propName, Object propVal)
   throws NamingException {
    // The table is created lazily, because the context may have been built with no environment.
    if (environment == null) {
        environment = new Hashtable(5, 0.75f);
    }
    // Returns the previous value for the property, or null if it had none.
    return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String prop) throws NamingException {
    if (environment != null) {
        return environment.remove(prop);
    } else {
        return null;
    }
    }

    /**
     * Returns the internal table itself, or null, not a copy.
     */
    public Hashtable getEnvironment() throws NamingException {
    return environment;
    }

    // -----------------------------------------------------------

    protected void c_bind(Name name, Object obj, Continuation cont)
    throws NamingException
    {
        // setError records this context and the name as the point where resolution stopped, and
        // fillInException then copies that into the exception.
        cont.setError(this, name);
        throw cont.fillInException(new OperationNotSupportedException());
    }

    protected void c_bind(Name name, Object obj, Attributes attrs,
    Continuation cont)
    throws NamingException {
        throw cont.fillInException(new OperationNotSupportedException());
    }

    protected Context c_createSubcontext(Name name, Continuation cont)
    throws NamingException
    {
        cont.setError(this, name);
        throw cont.fillInException(new OperationNotSupportedException());
    }

    protected DirContext c_createSubcontext(Name name, Attributes attrs,
    Continuation cont)
    throws NamingException
    {
        throw cont.fillInException(new OperationNotSupportedException());
    }

    protected void c_destroySubcontext(Name name, Continuation cont)
    throws NamingException
    {
        cont.setError(this, name);
        throw cont.fillInException(new OperationNotSupportedException());
    }

    /**
     * An empty name means the map itself, which has only objectClass and nisMapName. Any other
     * name is used whole as the map key, and the requested IDs are filtered from the parsed entry.
     */
    protected Attributes c_getAttributes(Name name, String attrIDs[],
                         Continuation cont)
    throws NamingException
    {
        if (name.isEmpty()) {
            cont.setSuccess();
            return getMapAttributes(attrIDs);
        } else {
            NISMap nisMap = getNISMap();
            String nisname = name.toString();
            // The full entry text is fetched. Selection by attrIDs happens afterwards in
            // getAttributesFromEntry.
            String entry = getEntry(nisMap, nisname, attrIDs);
            Attributes attrs = getAttributesFromEntry(nisname,
                          entry,
                          attrIDs);
            cont.setSuccess();
            return attrs;
        }
    }

    /**
     * For a non-empty name, the named object is looked up and set as the continuation, so the
     * framework asks that object for its parser. Null is returned here.
     */
    protected NameParser c_getNameParser(Name name, Continuation cont)
    throws NamingException
    {
        if (name.isEmpty()) {
            cont.setSuccess();
            return parser;
        } else {
            // c_lookup has already marked success, and setContinue replaces that with a continue
            // state.
            cont.setContinue(c_lookup(name, cont), name, this);
            return null;
        }
    }

    protected DirContext c_getSchema(Name name, Continuation cont)
    throws NamingException
    {
        return null;
    }

    protected DirContext c_getSchemaClassDefinition(Name name,
    Continuation cont)
    throws NamingException
    {
        return null;
    }

    /**
     * An empty name lists every key with the NISObject class name. Any other name resumes the list
     * operation inside the looked-up object.
     */
    protected NamingEnumeration c_list(Name name, Continuation cont)
    throws NamingException
    {
        if (name.isEmpty()) {
            NISMap nisMap = getNISMap();
            NamingEnumeration entries = nisMap.getAllEntries();
            cont.setSuccess();
            return getNameClassList(entries);
        } else {
            Object obj = c_lookup(name, cont);
            // Only a non-null lookup result becomes the continuation. Otherwise null is returned
            // and the continuation stays as c_lookup left it.
            if (obj != null) {
                cont.setContinue(obj, name, this);
            }
            return null;
        }
    }

    protected NamingEnumeration c_listBindings(Name name, Continuation cont)
    throws NamingException
    {
        if (name.isEmpty()) {
            NISMap nisMap = getNISMap();
            NamingEnumeration entries = nisMap.getAllEntries(); // keys+values
            cont.setSuccess();
            // true makes NISBindingList pass each entry through DirectoryManager, so the bindings
            // hold factory-produced objects.
            return getBindingList(entries, true);
        } else {
            Object obj = c_lookup(name, cont);
            if (obj != null) {
                cont.setContinue(obj, name, this);
            }
            return null;
        }
    }

    /**
     * Provides lazy evaluation to Objects constructed by map entries
     * @see c_search
     */
    protected Object c_lookup(Name name, Continuation cont)
    throws NamingException
    {
        // An empty name resolves to this context. Any other name is taken whole, with toString, as
        // one map key.
        if (name.isEmpty()) {
            cont.setSuccess();
            return this;
        } else {
            NISMap nisMap = getNISMap();
            String nisname = name.toString();
            String entry = nisMap.getEntry(nisname);
        cont.setSuccess();
        // The raw entry becomes an NISObject reference, and that reference plus the parsed
        // attributes go to the object factories.
        NISObject nisobj = new NISObject(this, nisname, entry, environment);
        try {

                    Attributes attrs = getAttributesFromEntry(nisname,
                              entry,
                              null);

                    // DirectoryManager returns the object built by a matching factory, or the
                    // NISObject itself when no factory applies.
                    return DirectoryManager.getObjectInstance(
                        nisobj,
                        name,
                        this,
                        environment,
                        attrs);
        } catch (NamingException e) {
        // report exception
        throw cont.fillInException(e);
            } catch (Exception e) {
        // report exception
        NamingException ne = new NamingException(
        "problem generating object using object factory");
        // A non-naming failure from a factory is wrapped so that callers only see NamingException,
        // with the original kept as root cause.
        ne.setRootCause(e);
        throw cont.fillInException(ne);
        }
        }
    }

    protected Object c_lookupLink(Name name, Continuation cont)
    throws NamingException
    {
        // Lookup already returns the object bound to the last component, so lookupLink reuses it.
        return c_lookup(name, cont);
    }

    protected void c_modifyAttributes(Name name, int mod_op, Attributes attrs,
    Continuation cont)
    throws NamingException
    {
        throw cont.fillInException(new OperationNotSupportedException());
    }

    protected void c_modifyAttributes(Name name, ModificationItem[] mods,
    Continuation cont)
    throws NamingException
    {
        throw cont.fillInException(new OperationNotSupportedException());
    }

    protected void c_rebind(Name name, Object obj, Continuation cont)
    throws NamingException
    {
        cont.setError(this, name);
        throw cont.fillInException(new OperationNotSupportedException());
    }

    protected void c_rebind(Name name, Object obj, Attributes attrs,
    Continuation cont)
    throws NamingException
    {
        throw cont.fillInException(new OperationNotSupportedException());
    }

    protected void c_rename(Name oldname, Name newname, Continuation cont)
    throws NamingException
    {
        cont.setError(this, oldname);
        throw cont.fillInException(new OperationNotSupportedException());
    }

    /**
     * Retrieves entries from the NIS server lazily: for one-level
     * searches, objects are created for entries as they are enumerated.
     * @see c_lookup
     */
    protected NamingEnumeration c_search(Name name,
       String filterExpr,
       SearchControls cons, Continuation cont)
    throws NamingException
    {
        // The map accessor is obtained before the scope check, so it is created even for searches
        // that are then rejected.
        NISMap nisMap = getNISMap();
        // Default controls mean object scope, with no objects returned and all attributes
        // returned.
        if (cons == null) {
            cons = new SearchControls();
        }

        // Only object and one-level scope are served.
        if (cons.getSearchScope() == SearchControls.SUBTREE_SCOPE) {
            cont.setError(this, name);
            throw cont.fillInException(new OperationNotSupportedException(
                "subtree searches not supported"));
        }

        // Fast path. A filter such as "(&(cn=foo)(description=bar))" becomes the attribute set
        // cn=foo, description=bar and goes to the attribute search, which can fetch the "foo" key
        // directly instead of scanning the map. It is skipped when objects are requested, because
        // the attribute search returns results with no object.
        if (isConjunctionOnly(filterExpr) &&
            (cons.getSearchScope() == SearchControls.ONELEVEL_SCOPE) &&
            !cons.getReturningObjFlag()) {
            return c_search(name, conjunctionToAttributes(filterExpr),
                    cons.getReturningAttributes(), cont);
        }

        // The general path parses the filter here, so a malformed expression fails before any
        // entry is read.
        SearchFilter filter = new SearchFilter(filterExpr);

        if (name.isEmpty()) {
            if (cons.getSearchScope() == SearchControls.ONELEVEL_SCOPE) {
                // One level under the map: every entry is turned into a binding without factories,
                // and LazySearchEnumerationImpl filters them as the caller advances.
                return new LazySearchEnumerationImpl(
                    getBindingList(nisMap.getAllEntries(), false), // keys+val
                    filter,
                    cons,
                    this,
                    environment);
            } else { // OBJECT_SCOPE
                // Object scope on the map: the filter is tested against the map's own attributes,
                // and a match is returned under the empty name "".
                Attributes attrs = getMapAttributes(null); // all attr IDs
                if (filter.check(attrs)) {
                    SearchResult sr = new SearchResult("",
                cons.getReturningObjFlag() ? this : null,
                SearchFilter.selectAttributes(attrs,
                          cons.getReturningAttributes()));
                    return new SearchEnumerationImpl(sr);
                }
            }
        } else {
            // A named target is fetched by key; its absence surfaces from getEntry before any
            // filtering.
            String nisname = name.toString();
            // retrieve the specific named entry
            String entry = getEntry(nisMap, nisname, null);

            // An entry has no children, so a one-level search under it skips this block and ends
            // in an empty result. Object scope tests the entry itself.
            if (cons.getSearchScope() != SearchControls.ONELEVEL_SCOPE) {
                Attributes attrs = getAttributesFromEntry(nisname,
                          entry,
                          null);

                if (filter.check(attrs)) {
                    Object obj = null;

                    // The factory call is made only when objects were requested; otherwise the
                    // result carries a null object.
                    if (cons.getReturningObjFlag()) {

                    NISObject nisobj =
                        new NISObject(this, nisname, entry, environment);

                    try {
                        obj = DirectoryManager.getObjectInstance(
                        nisobj,
                        name,
                        this,
                        environment,
                        attrs);
                    } catch (NamingException e) {
                        // report exception
                        throw cont.fillInException(e);
                    } catch (Exception e) {
                        // report exception
                        NamingException ne = new NamingException(
                        "problem generating object using object factory");
                        ne.setRootCause(e);
                        throw cont.fillInException(ne);
                    }

                    }

                    SearchResult sr = new SearchResult(nisname, obj,
                        SearchFilter.selectAttributes(attrs,
                          cons.getReturningAttributes()));

                    return new SearchEnumerationImpl(sr);
                }
            }
        }
        // Reached when the filter rejected the target or when a one-level search was made under an
        // entry.
        return new SearchEnumerationImpl();
    }

    protected NamingEnumeration c_search(Name name,
           String filterExpr,
           Object[] filterArgs, SearchControls cons, Continuation cont)
    throws NamingException
    {
        // The arguments are substituted into the {n} placeholders by SearchFilter.format, and the
        // result is searched as a plain filter string.
        return c_search(name,
        SearchFilter.format(filterExpr, filterArgs),
        cons,
        cont);
    }

    /**
     * Under the map, the search tries three ways in order: a direct key fetch via the primary
     * attribute, a fetch from a secondary map, and then a lazy scan of all entries. A non-empty
     * name yields no results.
     */
    protected NamingEnumeration c_search(Name name,
                         Attributes matchingAttributes,
                         String[] attributesToReturn,
                         Continuation cont)
    throws NamingException
    {
        if (name.isEmpty()) {
            // find first map entry that matches matchingAttributes
            // return back attributes in attributesToReturn.
            // CASE INSENSITIVE
            Attributes matching = NISCtx.makeCaseIgnore(matchingAttributes);
            // In this class the primary attribute is cn, whose value is the map key, so a single
            // key fetch replaces a full scan.
            Attribute primary = getPrimaryAttribute(matching);
            if (primary != null) {
                // Only the first value of the attribute is used as the key.
                String nisname = (String) primary.get();
                try {
                    String entry = getEntry(getNISMap(), nisname, null);
                    Attributes nisattrs = getAttributesFromEntry(nisname,
                                 entry,
                                 null);

                    // The fetched entry must still pass ContainmentFilter against the whole
                    // criteria set, so criteria other than cn can still reject it.
                    if (ContainmentFilter.contains(nisattrs, matching)) {
                        // getNameFromEntry can derive the result name from the entry's attributes;
                        // in this class it keeps the key.
                        nisname = getNameFromEntry(nisname, nisattrs);
                        SearchResult sr = new SearchResult(nisname,
                            null,
                            SearchFilter.selectAttributes(nisattrs,
                                  attributesToReturn));
                        return new SearchEnumerationImpl(sr);
                    } else {
                        // primary attribute existed but did not match
                        return new SearchEnumerationImpl();
                    }
                } catch (NamingException e) {
                    // A missing key just means no match and gives an empty result; any other
                    // failure is reported.
                    if (!(e instanceof NameNotFoundException)) {
                        throw cont.fillInException(e);
                    }
                }

                return new SearchEnumerationImpl();
            }

            // In this class getSecondaryAttribute returns null, so this path is skipped.
            Attribute secondary = getSecondaryAttribute(matching);
            if (secondary != null) {
                String targetName = (String) secondary.get();
                try {
                    // A separate map, named by getSecondaryMapname, is opened for each search and
                    // is not cached.
                    String entry = new NISMap(domainName,
                          hostName,
                          getSecondaryMapname())
                    .getEntry(targetName);

                    // retrieve attributes without entryName attr
                    // (which may be "cn")
                    Attributes nisattrs = getAttributesFromEntry(null,
                                 entry,
                                 null);

                    if (ContainmentFilter.contains(nisattrs, matching)) {
                        // The result name comes from the field named by getEntryName in the entry
                        // fetched from the secondary map.
                        Attribute nameattr = nisattrs.get(getEntryName());
                        String nisname = (String) nameattr.get();

                        SearchResult sr = new SearchResult(nisname,
                            null,
                            SearchFilter.selectAttributes(nisattrs,
                                  attributesToReturn));
                        return new SearchEnumerationImpl(sr);
                    } else {
                        // secondary attribute existed but did not match
                        return new SearchEnumerationImpl();
                    }
                } catch (NamingException e) {
                    if (!(e instanceof NameNotFoundException)) {
                        throw cont.fillInException(e);
                    }
                }

                return new SearchEnumerationImpl();
            }

            // Full-scan fallback, reached only when neither hook attribute was among the criteria.
            NISMap nisMap = getNISMap();
            String ids[] = getIDs();
            // Ends true when the criteria are empty or name at least one ID the map can produce.
            // With the empty getIDs here, {description=x} is found among the default IDs and
            // scanned, while {foo=bar} is found nowhere and gives an empty result.
            boolean noMatchAttrs = true;
            // Not all NISMaps define data conforming to
            // nisObject objectclass but
            // only search for attributes that they define.
            if (matching != null && matching.size() != 0) {
                noMatchAttrs = false;
            }

            if (!noMatchAttrs) { // quick scan of mapped id's first
                for (int i = 0; i < ids.length && noMatchAttrs == false; i++) {
                    if (matching.get(ids[i]) != null) {
                        noMatchAttrs = true;
                    }
                }
                if (!noMatchAttrs) {
                    ids = getDefaultIDs(); // now try default id's
                    for (int i = 0; i < ids.length && noMatchAttrs == false;
                         i++) {
                        if (matching.get(ids[i]) != null) {
                            noMatchAttrs = true;
                        }
                    }
                }
            }

            // none of the requested attributes is known to this map
            if (noMatchAttrs == false) {
                return new SearchEnumerationImpl();
            }

            // These controls only carry the attribute selection; their scope and other settings
            // are left at their defaults.
            SearchControls cons = new SearchControls();
            cons.setReturningAttributes(attributesToReturn);
            // Scans every entry lazily, building bindings without factories and keeping those that
            // satisfy ContainmentFilter against the criteria.
            return new LazySearchEnumerationImpl(
                getBindingList(nisMap.getAllEntries(), false), // keys+val
                new ContainmentFilter(matching),
                cons,
                this,
                environment);
        } else {
            // For a named entry the fetch only confirms that the key exists, and a missing key
            // throws. The result is always empty.
            String nisname = name.toString();
            // only checks that the named entry exists
            getNISMap().getEntry(nisname);
        }
        return new SearchEnumerationImpl();
    }

    protected void c_unbind(Name name, Continuation cont)
    throws NamingException {
        cont.setError(this, name);
        throw cont.fillInException(new OperationNotSupportedException());
    }

    /**
     * Cache for the NISObject Class, loaded on first use by NISNCList.next.
     */
    static Class nisObjectClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no try
     * block.
     */
    static Class classForName(String name) {
    try {
        return Class.forName(name);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
    }

    /**
     * Drops the environment and the cached map. A later map access through getNISMap creates a new
     * accessor.
     */
    public void close() throws NamingException {
    environment = null;
    nismap = null;
    }

    /**
     * Scans the filter from left to right. It skips whitespace, '&' and parentheses while counting
     * parenthesis depth, then reads each "id=value" up to the next ')'. Example:
     * "(&(cn=foo)(cn=bar))" gives one cn attribute with values foo and bar, and a bare "cn=foo"
     * runs to the end of the string.
     */
    protected Attributes conjunctionToAttributes(String str)
    throws NamingException {
    // The set is case-insensitive, so repeated IDs with different case add values to one
    // attribute.
    Attributes attrs = new BasicAttributes(true);

    int len = str.length();
    int parenLevel = 0;

    for (int i = 0; i < len; ) {
        // Skip leading whitespace
        while (i < len && Character.isWhitespace(str.charAt(i))) {
        ++i;
        }
        if (i >= len) {
        break;
        }

        switch(str.charAt(i)) {
        case '&':
        ++i;
        continue;
        case '(':
        ++parenLevel;
        ++i;
        continue;
        case ')':
        --parenLevel;
        ++i;
        continue;
        }

        // start of key
        int nextrp = str.indexOf(')', i);
        // With no later ')', the pair can only run to the end of the string, which is allowed only
        // when no parenthesis is open.
        if (nextrp < 0) {
        if (parenLevel != 0) {
            throw new InvalidSearchFilterException(
            "unbalanced parenthesis: " + str);
        } else {
            nextrp = len;
        }
        }

        int eqPos = str.indexOf('=', i);

        if (eqPos >= 0) {
        // extract attribute/value pair from filter expr
        String attrID = str.substring(i, eqPos).trim();
        String value = str.substring(eqPos+1, nextrp).trim();

        // update Attribute
        Attribute attr = attrs.get(attrID);
        if (attr != null) {
            // one more value for this attribute
            attr.add(value);
        } else {
            // first value for this attribute
            attrs.put(attrID, value);
        }
        } else {
        throw new InvalidSearchFilterException(
            "missing equal sign: " + str);
        }
        // Resumes at the ')' itself, so the switch counts it down on the next pass.
        i = nextrp;
    }

    // The depth must return to zero; for example "(cn=foo" fails here.
    if (parenLevel != 0) {
        throw new InvalidSearchFilterException(
        "unbalanced parenthesis: " + str);
    }

    // Input such as "" or "(&)" yields no pairs and is rejected.
    if (attrs.size() == 0) {
        throw new InvalidSearchFilterException("empty filter");
    }
    return attrs;
    }

    /**
     * Case-insensitive linear search that returns the index of the first match, or -1 when none
     * matches.
     */
    static int findId(String ids[], String target) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equalsIgnoreCase(target)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Normalises the first description value by stripping one leading '#' and surrounding
     * whitespace. "# printer room" becomes "printer room", and a value left empty removes the
     * attribute altogether.
     */
    public static Attributes fixDescription(Attributes attrs)
    throws NamingException {
        Attribute desc = attrs.get("description");
        if (desc != null) {
        String txt = ((String) desc.get());
        if (txt.charAt(0) == '#') {
            txt = txt.substring(1).trim(); // skip over '#'
        } else {
            txt = txt.trim();
        }
        if (txt.length() == 0) {
            attrs.remove("description");
        } else {
            desc.clear();
            desc.add(txt);
        }
        }
        return attrs;
    }

    public Attributes getAttributesFromEntry(
    String nisname, String entry,
    String attrIDs[])
    throws NamingException {
        // A null ID array means every attribute is returned.
        boolean returnAll = true;
        if (attrIDs != null) {
            returnAll = false;
        }

        Attributes nisattrs = new BasicAttributes(true);

        // an empty attrIDs array requests no attributes
        if (returnAll == false && attrIDs.length == 0) {
            return nisattrs;
        }

        String distinguishingAttr = null;
        // With no key given, cn must come from an entry field. getEntryName names that field,
        // except when it is cn itself, which the field loop already fills.
        if (nisname == null) {
            // no name given: take it from the entry
            distinguishingAttr = getEntryName();
            if (distinguishingAttr != null &&
        distinguishingAttr.equals("cn")) {
                // "cn" already a mapped attribute for this map
                distinguishingAttr = null;
            }
        }

        // fill in remaining nisattr properties based on entry from server

        String distinguishedNameFromMap = null;

        String ids[] = getIDs();
        // parseEntry returns one slot per ID, holding null where the entry had no value.
        String values[] = parseEntry(entry, ids.length);

        for (int i = 0; i < ids.length; i++) {
            if (returnAll || findId(attrIDs, ids[i]) >= 0) {
                // Null slots are skipped, so fields missing from the entry are absent instead of
                // present with a null value.
                if (values[i] != null) {
                    nisattrs.put(ids[i], values[i]);
                }
            }
            // The distinguishing value is recorded even when that field was not requested, because
            // it may still be needed for cn.
            if (distinguishingAttr != null &&
        distinguishingAttr.equals(ids[i])) {
                distinguishedNameFromMap = values[i];
            }
        }

        if (returnAll || findId(attrIDs, "nisMapEntry") >= 0) {
            nisattrs.put("nisMapEntry", entry);
        }

        if (returnAll || findId(attrIDs, "nisMapName") >= 0) {
            nisattrs.put("nisMapName", realMapname);
        }

        if (returnAll || findId(attrIDs, "objectClass") >= 0) {
            nisattrs.put(objectclass);
        }

        // cn is only synthesised when no field already supplied it: from the key if given,
        // otherwise from the distinguishing field.
        if (nisattrs.get("cn") == null &&
            (returnAll || findId(attrIDs, "cn") >= 0)) {
            if (nisname != null) {
                nisattrs.put("cn", nisname);
            } else if (distinguishedNameFromMap != null) {
                nisattrs.put("cn", distinguishedNameFromMap);
            }
        }
        return nisattrs;
    }

    protected NamingEnumeration getBindingList(NamingEnumeration entries,
               boolean instantiate) {
        return new NISBindingList(entries, instantiate);
    }

    String[] getDefaultIDs() {
    // Callers receive the shared static array.
    return defaultAttrIDs;
    }

    String getEntry(NISMap nisMap, String nisname, String attrIDs[])
    throws NamingException {

        String entry = null;
        // Fetches by key through the given accessor; the attrIDs argument plays no part in the
        // fetch.
        entry = nisMap.getEntry(nisname);

        return entry;
    }

    String getEntryName() {
        // Null here: no entry field carries the entry name.
        return null;
    }

    String getEntrySeparator() {
        // Null here, so parseEntry splits entries on whitespace.
        return null;
    }

    String[] getIDs() {
        // No fields are mapped here, so entries yield only the fixed attributes.
        return new String[0];
    }

    protected Attributes getMapAttributes(String attrIDs[]) {
        // Null means all IDs. The map's objectClass is nisMap plus top, and its nisMapName may
        // need a server probe through getMapname.
        boolean all = (attrIDs == null) ? true : false;
    Attributes attrs = new BasicAttributes(true);

    if (all || findId(attrIDs, "objectClass") >= 0) {
        Attribute oc = new BasicAttribute("objectClass", "nisMap");
        oc.add("top");
        attrs.put(oc);
    }
    if (all || findId(attrIDs, "nisMapName") >= 0) {
        attrs.put("nisMapName", getMapname());
    }
    return attrs;
    }

    String getMapname() {

        // A resolved name is cached, so the server is probed at most until the first success.
        if (realMapname != null) {
            return realMapname;
        }

        try {
            // Tries the name as given, then with ".byname". For "hosts" where only "hosts.byname"
            // exists, the second name is cached and returned. If both fail or the probe throws,
            // the given name is returned uncached, so the probe repeats on the next call.
            if (NISMap.checkMap(domainName, hostName, mapname))  {
                return realMapname = mapname;
            } else if (NISMap.checkMap(domainName, hostName,
        mapname+".byname")) {
                return realMapname = mapname+".byname";
            }
        } catch (NamingException e) {
        }

        return mapname;
    }

/**
 *    Returns the NISMap object that provide Naming Context
 *    access to the NIS map, encapsulating protocol into NIS map semantics
 */
    synchronized NISMap getNISMap() {
        // Synchronized so that concurrent first callers share one accessor instead of each
        // creating their own.
        if (nismap != null) {
            return nismap;
        } else {
            return nismap = new NISMap(domainName, hostName, getMapname());
        }
    }

    protected NamingEnumeration getNameClassList(NamingEnumeration nisentries) {
        // Each listed element becomes a NameClassPair with the key as its name.
        return new NISNCList(nisentries);

    }

    protected String getNameFromEntry(String nisname, Attributes attrs)
    throws NamingException {
        // by default the NIS entry key is the name
        return nisname;
    }

    /**
     * Returns the NIS map name as given by the user.
     */
    public String getNameInNamespace() {
        // This is the name as configured, not the resolved name with a ".byname" suffix.
        return mapname;
    }

    Attribute getPrimaryAttribute(Attributes matching) {
        Attribute primary = null;
        // cn counts as primary because its value is the map key; it is null when there are no
        // criteria.
        if (matching != null) {
            primary = matching.get("cn");
        }
        return primary;
    }

    Attribute getSecondaryAttribute(Attributes matching) {
        // Null here, which disables the secondary-map path of the attribute search.
        return null;
    }

    String getSecondaryMapname() {
        // Null here; it is only used when getSecondaryAttribute returns a value.
        return null;
    }

    void init(String domainName,
  String hostName,
  String mapname, Hashtable environment)
    throws NamingException
    {
    if (environment != null)  {
        // Hashtable.clone is a shallow copy, so later changes to the caller's table do not reach
        // this context.
        this.environment = (Hashtable) environment.clone();
    } else {
        this.environment = null;
    }

    this.domainName = domainName; // domain name used for YP/NIS

    this.hostName = hostName;

    // The domain is required for every map call; the host is stored without any check.
    if (this.domainName == null) {
        throw new ConfigurationException(
        "Unspecified NIS domainname");
    }

    initMapname(mapname);

    }

    void initMapname(String mapname) {
        // Kept as given; getNameInNamespace returns it.
        this.mapname = mapname; // map name

        // a mapname that contains the explicit type of the map,
        // such as passwd.adjunct.byname, is used as is and
        // doesn't need to be checked for .byname

        if (mapname.indexOf('.') >= 0) {
            // A dotted name such as passwd.adjunct.byname is taken as complete, so getMapname
            // never probes for ".byname".
            realMapname = mapname;
        }
    }

    /**
     * '=', '&', parentheses and whitespace are allowed. "(&(cn=a)(description=b))" passes, while
     * "(cn=a*)" fails because of '*'.
     */
    protected boolean isConjunctionOnly(String str) {

    // If any '|' or '!' or '~' or ['<'  or '>'] or ':' or '*', then return false
    if ((str.indexOf('|') < 0) && (str.indexOf('!') < 0) &&
        (str.indexOf('~') < 0) && (str.indexOf('<') < 0) &&
        (str.indexOf('>') < 0) && (str.indexOf(':') < 0) &&
        (str.indexOf('*') < 0)) {
        return true;
    }

    return false;
    }

    static Attributes makeCaseIgnore(Attributes matchingAttributes) {
        // Returns the argument itself when it is null or already case-insensitive. Otherwise the
        // Attribute objects are put into a new case-insensitive set.
        Attributes matching = matchingAttributes;
        if (matchingAttributes != null &&
        matchingAttributes.isCaseIgnored() == false) {
            matching = new BasicAttributes(true);
            // make old matchingAttributes case-insensitive
            for (Enumeration e = matchingAttributes.getAll();
                 e.hasMoreElements();) {
                matching.put((Attribute)e.nextElement());
            }
        }
        return matching;
    }

    // Parses the entry (prefetched from the NIS server) for the specific map
    // getIDs() returns the attribute IDs for the NIS fields
    // corresponding to the values that could be extracted.
    // if an entry was retrieved yet not all NIS entries had all the
    // values defined (according to getIDs()), then return null values
    // for those
    String[] parseEntry(String entry, int ilength) {

        // A null separator selects whitespace splitting, and a non-null one selects splitting on
        // those characters.
        String entrySeparator = getEntrySeparator();
        String values[] = new String[ilength];

        // Whitespace split where the last ID takes the rest of the line. With 3 IDs and "a b c d
        // e", the values are "a", "b" and " c d e", leading space included. Fewer tokens leave
        // trailing nulls.
        if (entrySeparator == null) {
            StringTokenizer parser =
        new StringTokenizer(entry);
            for (int i = 0; i < ilength; i++) {
                if (parser.hasMoreElements()) {
                    if (i == ilength - 1) {
                        // last one takes the rest of the line
                        values[i] =
                            parser.nextToken("\n");
                    } else {
                        values[i] =
                            parser.nextToken();
                    }
                } else {
                    values[i] = null;
                }
            }
        } else {
            // Separators are returned as tokens, so runs of them can be seen as empty fields. With
            // separator ":", 4 IDs and "a::c:d:e", the values are "a", null, "c" and "d:e".
            StringTokenizer parser =
        new StringTokenizer(entry, entrySeparator, true);
            int i = 0;
            // Starts true, so a leading separator gives a null first field and a single ID takes
            // the whole line.
            boolean entrySeparatorDetected = true;
            while (i < ilength && parser.hasMoreElements()) {
                String tok;

                // the last field takes the rest of the line
                if (entrySeparatorDetected == true && i == ilength - 1) {
                    // Switching the delimiter to newline makes the last field swallow any further
                    // separators.
                    tok = parser.nextToken("\n");
                } else {
                    tok = parser.nextToken();
                }

                if (entrySeparator.indexOf(tok) < 0) {
                    // not a separator: a field value
                    values[i++] = tok;
                    entrySeparatorDetected = false;
                } else {
                    // found one of the separator characters
                    if (entrySeparatorDetected == true) {
                        // two separators in a row: no value for field
                        values[i++] = null;
                    } else { // just had one
                        entrySeparatorDetected = true;
                    }
                }
            }
            // IDs left over when the tokens run out get null values.
            for (int j = i; j < ilength; j++) {
                values[j] = null;
            }
        }
        return values;
    }

    /**
     * Wraps an enumeration of key/value pairs and exposes only each key with the NISObject class
     * name. The entry value is never parsed.
     */
    class NISNCList implements NamingEnumeration {
    NamingEnumeration keyvalues;

    NISNCList(NamingEnumeration candidates) {
        keyvalues = candidates;
    }

    public void close() throws NamingException {
        if (keyvalues != null) {
            keyvalues.close();
        }
        // After close the source is gone, so this list must not be advanced any further.
        keyvalues = null;
    }

        public boolean hasMore() throws NamingException {
        return keyvalues.hasMore();
    }

        /**
         * The Enumeration methods cannot throw NamingException, so a failure reads as "no more
         * elements".
         */
        public boolean hasMoreElements() {
        try {
        return hasMore();
        } catch (NamingException e) {
        return false;
        }
    }

        public Object next() throws NamingException {

        KeyValuePair obj = (KeyValuePair)keyvalues.next();

        // The class name is looked up once and cached in the static field.
        Class c = nisObjectClass;
        if (c == null) {
        c = nisObjectClass = classForName("com.sun.jndi.nis.NISObject");
        }
            String cname = c.getName();
        NameClassPair ncp = new NameClassPair(obj.getKey(), cname);

        return ncp;
    }

    public Object nextElement() {
        try {
            return next();
        } catch (NamingException e) {
            // Enumeration callers see a naming failure as NoSuchElementException.
            throw new java.util.NoSuchElementException();
        }
    }
    }

    class NISBindingList extends NISNCList {
        /**
         * True for listBindings, so objects go through factories. False when feeding
         * LazySearchEnumerationImpl, which handles object creation according to its controls.
         */
        boolean callNamingManager;

    NISBindingList(NamingEnumeration keyvalues, boolean cnm) {
        super(keyvalues);
        callNamingManager = cnm;
    }

        public Object next() throws NamingException {

        KeyValuePair obj = (KeyValuePair)keyvalues.next();

        // The NISObject wraps the key and the raw entry text; it is the binding's object when
        // factories are not called.
        Object answer = new NISObject(NISCtx.this, obj.getKey(),
                      obj.getValue(), environment);

        if (callNamingManager) {
        try {
                // The factory gets a one-component name relative to this context.
                Name name = new CompositeName();
                name.add(obj.getKey());

                    Attributes attrs = getAttributesFromEntry(obj.getKey(),
                        obj.getValue(),
                        null);
                    // Gives factories the parsed attributes, as c_lookup does, so list and lookup
                    // return the same kind of object.
                    answer = DirectoryManager.getObjectInstance(answer,
                    name,
                    NISCtx.this,
                    environment,
                    attrs);
            } catch (NamingException e) {
            // report exception
            throw e;
            } catch (Exception e) {
            // report exception
            NamingException ne = new NamingException(
            "problem generating object using object factory");
            ne.setRootCause(e);
            throw ne;
            }
        }
        // The binding name is the bare map key.
        return new Binding(obj.getKey(), answer);
    }
    }

    // Enumeration over at most one precomputed search result

    static class SearchEnumerationImpl implements NamingEnumeration {
    /**
     * Holds the single pending result; null means the enumeration is exhausted.
     */
    SearchResult answer = null;
    SearchEnumerationImpl(SearchResult answer) {
        this.answer = answer;
    }
    SearchEnumerationImpl() {
    }
    public void close() {
        answer = null;
    }
        public boolean hasMore() throws NamingException {
            return hasMoreElements();
        }
        public boolean hasMoreElements() {
        return (answer != null);
    }
        /**
         * Hands out the result once and clears it, so every later call fails.
         */
        public Object next() throws NamingException {
            if (answer != null) {
                Object tmp = answer;
                answer = null;
                return tmp;
            } else {
                // Exhaustion raises NoSuchElementException here, not a NamingException.
                throw new java.util.NoSuchElementException();
            }
        }
        public Object nextElement() {
        try {
        return next();
        } catch (NamingException e) {
        throw new java.util.NoSuchElementException();
        }
    }
    }
}
