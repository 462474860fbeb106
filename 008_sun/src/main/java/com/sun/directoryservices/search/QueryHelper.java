package com.sun.directoryservices.search;

import com.jalnotor.jndi.search.EvalFilter;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.cache.GroupCache;
import com.sun.sgd.directoryservices.core.util.ControlTools;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

/**
 * Class that implements various type of search and membership queries.
 *
 * This class defines and uses several controls to specify queries. These controls determine
 * which attributes to search for to determine membership, and how deep nested groups are followed,
 * to name a couple.
 *
 * Methods taking controls retrieve the controls for the parent
 * {@link com.sun.directoryservices.service.DirectoryService} and merge them with the controls given for each method.
 *
 * <h3>Extended Operations</h3>
 *
 * The extended operations that can change functionality of this class use the same specification as the extended
 * operations for the parent service, but implement the marker interfaces declared here. The object the operation works
 * on (this query helper or its group cache) is passed in the controls given to the operation.
 */
public class QueryHelper {

    public final static String NESTED_GROUP_DEPTH = "search.NESTED_GROUP_DEPTH";

    public final static String GROUP_MEMBER_ATTRIBUTES = "search.GROUP_MEMBER_ATTRS";

    public final static String OBJECT_MEMBER_ATTRIBUTES = "search.OBJECT_MEMBER_ATTRS";

    public final static String USER_OBJECT_FILTER = "search.USER_OBJECT_FILTER";

    public final static String GROUP_OBJECT_FILTER = "search.GROUP_OBJECT_FILTER";

    public final static String OBJECT_SHORT_ATTRIBUTES = "search.OBJECT_SHORT_ATTRS";

    public final static String GROUP_SHORT_ATTRIBUTES = "search.GROUP_SHORT_ATTRS";

    public final static String CASE_SENSITIVE_VALUES = "search.CASE_SENSITIVE_VALUES";

    public final static String IGNORE_LOOKUPS_CACHE = "search.IGNORE_LOOKUPS_CACHE";

    public final static String LOOKUP_CACHE_TIMEOUT = "search.LOOKUP_CACHE_TIMEOUT";

    public final static String IGNORE_GROUP_CACHE = "search.IGNORE_GROUP_CACHE";

    public final static String GROUP_CACHE_TIMEOUT = "search.GROUP_CACHE_TIMEOUT";

    public final static String FORCE_ABSOLUTE_DN = "search.FORCE_ABSOLUTE_DN";

    public final static String GROUP_NAME_FILTER = "search.GROUP_NAME_FILTER";

    public final static String CONTROL_PREFIX = "search";

    public final static Pattern URL_FILTER_PATTERN = Pattern.compile("^\\p{ASCII}*://(\\p{ASCII}*)/(.*)\\?\\p{ASCII}*\\?(sub|one|obj|base)?\\?(.*$)");

    /** The service that this query helper will use to fill queries. */
    protected DirectoryService parent;

    /** Group member cache to use in membership lookups. */
    protected GroupCache groupCache;

    /**
     * Creates a QueryHelper with a service.
     *
     * @param p The Directory Service to help.
     */
    public QueryHelper(DirectoryService p) throws DirectoryServiceException {
        parent = p;
        DirectoryControls controls = getControls();
        ResourceManager resourceManager = ResourceManager.getManager(this);
        // Defaults for every "search." control are loaded before the group cache is built, so the
        // cache sees them in its own configuration.
        controls.addDefaults(resourceManager.loadAll(CONTROL_PREFIX));
        groupCache = new GroupCache(controls);
        // Registers this helper with the global controls under a fixed key so other code can find
        // it through those controls.
        ControlTools.addTool("directoryservices.QUERY_HELPER", this, controls);
    }

    /**
     * This method retrieves global controls for the parent service. The controls are used for server configuration and
     * in environment lookups.
     *
     * @return DirectoryControls containing the configuration for this query helper.
     */
    private DirectoryControls getControls() {
        return parent.getGlobalControls();
    }

    /**
     * Checks to see if two names are equivalent.
     * @param name1 The first name to compare. Must be in string-based name format.
     * @param name2 The second name to compare. Must be in string-based name format.
     * @return boolean indicating whether or not the two names specify the same object.
     */
    public boolean nameMatches(String name1, String name2) {
        boolean matched = DirectoryServiceUtils.namesAreEqual(name1, name2);
        Logger.FINER.log(this, "Names {0} and {1} {2} the same", new Object[] { name1, name2, (matched ? "are" : "are not") });
        return matched;
    }

    /**
     * Checks to see if an object is a member of a specified group using controls specified in the
     * parent service.
     *
     * @param name The name of the object to check for membership.
     * @param groupName The group to check.
     * @return {@code true} if the object is a member of the specified group.
     */
    public boolean isMemberOf(String name, String groupName) throws DirectoryServiceException {
        return isMemberOf(name, groupName, getControls());
    }

    /**
     * Checks to see if an object is a member of a specified group with membership criteria specified for this control
     * set.
     *
     * @param name The name of the object to check for membership.
     * @param groupName The group to check.
     * @param controls The controls to use during the lookups and searches.
     * @return {@code true} if the object is a member of the specified group under the given controls.
     */
    public boolean isMemberOf(String name, String groupName, DirectoryControls controls) throws DirectoryServiceException {
        // Merge order lets the per-call controls override the parent's global controls; the result
        // is a new set that the token-group step below may add to.
        DirectoryControls currentControls = getControls().merge(controls);
        try {
            try {
                // The cache is only a positive shortcut; a miss or a false still falls through to
                // the directory lookups below.
                if (groupCache.isMemberOf(name, groupName)) {
                    Logger.FINER.log(this, "Object {0} is cached member of group {1}", new Object[] { name, groupName });
                    return true;
                }
            } catch (NameNotFoundException nnfe) {
                Logger.FINER.log(this, "Group {0} not cached", groupName);
            }
            // With token groups, the object is also checked through its token-group attributes,
            // and the group is matched by its SID attribute as a short attribute, so the group's
            // SID can be found among the object's token groups.
            if (currentControls.isSet("search.USE_TOKEN_GROUPS")) {
                List<String> objAttrs = currentControls.getValuesList(OBJECT_MEMBER_ATTRIBUTES, new ArrayList<String>());
                List<String> groupAttrs = currentControls.getValuesList(GROUP_SHORT_ATTRIBUTES, new ArrayList<String>());
                objAttrs.addAll(Arrays.asList(currentControls.getStringValues("search.TOKENGROUPS_ATTRIBUTES")));
                //Only the first configured object SID attribute is used for the group
                groupAttrs.add(currentControls.getStringValue("search.OBJECTSID_ATTRIBUTES", 0));
                currentControls.add(OBJECT_MEMBER_ATTRIBUTES, objAttrs);
                currentControls.add(GROUP_SHORT_ATTRIBUTES, groupAttrs);
            }
            // The object's own member attributes are tried before the group's member list, so a
            // match found here avoids reading the group's members.
            if (objectMembershipMatch(name, groupName, currentControls)) {
                Logger.FINER.log(this, "Object {0} is member of group {1}", new Object[] { name, groupName });
                return true;
            }
            if (groupMembershipMatch(groupName, name, currentControls)) {
                Logger.FINER.log(this, "Group {0} has member {1}", new Object[] { groupName, name });
                return true;
            }
        } catch (NamingException ne) {
            // A missing object or group is reported as non-membership rather than as an error; any
            // other naming failure is rethrown as an API exception.
            if (ne.getCause() instanceof javax.naming.NameNotFoundException) {
                return false;
            } else {
                throw DirectoryServiceUtils.getAPIException(ne);
            }
        }
        Logger.FINER.log(this, "Object {0} is not member of group {1}", new Object[] { name, groupName });
        return false;
    }

    /**
     * Checks to see if an object matches an LDAP or URL filter.
     *
     * @param name The name of the object to check for match.
     * @param filter The filter to match the object against.
     * @return {@code true} if the object matches the specified filter under the parent's controls.
     */
    public boolean matches(String name, String filter) throws DirectoryServiceException {
        return matches(name, filter, getControls());
    }

    /**
     * Checks to see if an object matches a filter with filter specified for this control set.
     *
     * @param name The name of the object to check for match.
     * @param filter The filter to match the object against.
     * @param controls The controls to use while looking up the object to match against.
     * @return {@code true} if the object matches the specified filter under the given controls.
     */
    public boolean matches(String name, String filter, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls currentControls = getControls().merge(controls);
        try {
            EvalFilter evaluator = null;
            try {
                // A plain LDAP filter is tried first; only if it fails to parse is the string
                // treated as a URL filter.
                evaluator = new EvalFilter(filter);
            } catch (InvalidSearchFilterException isfe) {
                //Filter value may be a URL filter
                try {
                    evaluator = getFilterForUrl(name, filter);
                } catch (UrlFilterFailedException uffe) {
                    //Name is not in the scope of the URL filter, so name does not match this filter
                    return false;
                }
            }
            // Only the attributes the filter refers to are fetched for the lookup.
            DirectoryResponse response = parent.lookup(name, evaluator.getAttributesNeededForMatch(), currentControls);
            Attributes attributes = getLookupAtts(response);
            boolean match = evaluator.evaluate(new String[] { name }, false, attributes);
            Logger.FINER.log(this, "Object {0} does " + (match ? "" : "not") + " match filter {1}", new Object[] { name, filter });
            return match;
        } catch (NamingException ne) {
            // A name that does not resolve simply does not match.
            if (ne.getCause() instanceof javax.naming.NameNotFoundException) {
                return false;
            } else {
                throw DirectoryServiceUtils.getAPIException(ne);
            }
        }
    }

    /**
     * Checks to see whether a specified object is a group according to the parent's controls.
     *
     * @param name The Ldap name of the object to check for group membership.
     * @return {@code true} if and only if the name is valid, the object it specifies matches the parent controls for group matching.
     */
    public boolean isGroupObject(String name) throws DirectoryServiceException {
        // Only the first configured name filter value is used to pre-check the DN, before any
        // lookup is made.
        String groupNameFilter = getControls().getStringValue(GROUP_NAME_FILTER, 0);
        if (!isValidName(name, groupNameFilter)) {
            return false;
        }
        // All configured group filters must match; an empty or missing filter list makes this
        // false.
        return matchesAllFilters(name, getControls().getStringValues(GROUP_OBJECT_FILTER), getControls());
    }

    /**
     * Checks to see whether a specified object is a user according to the parent's controls.
     *
     * @param name The Ldap name of the object to check for user object membership.
     * @return {@code true} if and only if the name is valid, the object it specifies matches the parent controls for user matching.
     */
    public boolean isUserObject(String name) throws DirectoryServiceException {
        // User checks validate DN syntax only; no name filter is applied, unlike group checks.
        if (!isValidName(name)) {
            return false;
        }
        return matchesAllFilters(name, getControls().getStringValues(USER_OBJECT_FILTER), getControls());
    }

    /**
     * Checks to see whether a specified object is a group according to the given controls.
     *
     * @param name The Ldap name of the object to check for group membership.
     * @param controls The controls to use in the lookup for this object.
     * @return {@code true} if and only if the name is valid, the object it specifies matches this control set for group matching.
     */
    public boolean isGroupObject(String name, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls currentControls = getControls().merge(controls);
        String groupNameFilter = currentControls.getStringValue(GROUP_NAME_FILTER, 0);
        if (!isValidName(name, groupNameFilter)) {
            return false;
        }
        return matchesAllFilters(name, currentControls.getStringValues(GROUP_OBJECT_FILTER), currentControls);
    }

    /**
     * Checks to see whether a specified object is a user according to the given controls.
     *
     * @param name The Ldap name of the object to check for user membership.
     * @param controls The controls to use in the lookup for this object.
     * @return {@code true} if and only if the name is valid, the object it specifies matches this control set for user matching.
     */
    public boolean isUserObject(String name, DirectoryControls controls) throws DirectoryServiceException {
        // The merged controls are computed before the name check, but the check itself does not
        // use them.
        DirectoryControls currentControls = getControls().merge(controls);
        if (!isValidName(name)) {
            return false;
        }
        return matchesAllFilters(name, currentControls.getStringValues(USER_OBJECT_FILTER), currentControls);
    }

    /**
     * Checks to see whether or not a given object name is in a specified search scope.
     *
     * @param name The name of the object to check.
     * @param baseDN The name of the base object for the search scope.
     * @param scope The scope of the search in question.
     * @return {@code true} if and only if the object specified by objectName
     *          is in the search scope specified by {@code baseDn} and {@code scope}.
     */
    public boolean isObjectInScope(String name, String baseDN, int scope) throws DirectoryServiceException {
        // Null names are out of scope rather than an error.
        if (name == null || baseDN == null) {
            return false;
        }

        try {
            Name objName = DirectoryServiceUtils.getNameFromString(name);
            Name baseName = DirectoryServiceUtils.getNameFromString(baseDN);
            switch (scope) {
                case SearchControls.SUBTREE_SCOPE:
                    // Subtree includes the base itself; with base "o=x", both "o=x" and
                    // "cn=a,ou=b,o=x" are in scope.
                    return objName.startsWith(baseName);
                case SearchControls.ONELEVEL_SCOPE:
                    // One-level requires exactly one more RDN than the base, so the base itself is
                    // excluded.
                    return objName.startsWith(baseName) && objName.size() == baseName.size() + 1;
                case SearchControls.OBJECT_SCOPE:
                    return objName.equals(baseName);
                default:
                    // Any scope other than the three SearchControls constants is rejected,
                    // surfaced as an API exception by the catch below.
                    throw new InvalidSearchFilterException("Invalid scope : " + scope);
            }
        } catch (NamingException ne) {
            throw DirectoryServiceUtils.getAPIException(ne);
        }
    }

    /**
     * Checks all filters in an array of filters against an ldap name.
     *
     * This method is used in assessment of name matching against user, group filters that are stored in controls. For
     * the name to match, it must match every filter in the array.
     *
     * @param name The string-formated DN of the object to check.
     * @param filters An array of LDAP or URL filters to check against the name. The name must match each of them.
     * @param controls The controls to use in checking this name. These will be used for name lookups.
     * @return {@code true} if the name passed matches every filter given, {@code false} if not.
     */
    protected boolean matchesAllFilters(String name, String[] filters, DirectoryControls controls) throws DirectoryServiceException {
        // No filters means no criteria to satisfy, and that counts as a non-match rather than
        // matching everything.
        if (filters == null || filters.length == 0) {
            return false;
        }

        // Filters are ANDed into one expression, e.g. {"objectclass=user", "(cn=a*)"} gives
        // "(&(objectclass=user)(cn=a*))".
        StringBuilder masterFilter = new StringBuilder("(&");
        for (String filter : filters) {
            Matcher urlMatcher = URL_FILTER_PATTERN.matcher(filter);
            // URL filters and strings already looking parenthesised are appended unchanged; only
            // bare terms are wrapped.
            if (urlMatcher.matches() || filter.startsWith("(") || filter.endsWith(")")) {
                masterFilter.append(filter);
            } else {
                masterFilter.append("(").append(filter).append(")");
            }
        }
        masterFilter.append(")");

        // If a URL filter is part of the composite, the combined string will not parse as LDAP and
        // matches() falls back to treating it as a URL filter.
        return matches(name, masterFilter.toString(), controls);
    }

    /**
     * Utility method to get an {@link com.jalnotor.jndi.search.EvalFilter} for a URL-matching filter. This filter consists of
     * a base DN, an optional scope and an LDAP filter expression. If the given name is in the scope of the given base DN,
     * an evaluator for the filter expression is returned.
     *
     * @param name The DN of the object that the filter will be matched against.
     * @param urlFilter The URL filter.
     * @return An evaluator for the filter part of the URL, matching all objects if the filter part is empty.
     * @throws javax.naming.NamingException Thrown if the URL filter is invalid, or as a {@link UrlFilterFailedException}
     *          if the name is not in the scope of the URL filter.
     */
    protected EvalFilter getFilterForUrl(String name, String urlFilter) throws NamingException {
        Matcher m = URL_FILTER_PATTERN.matcher(urlFilter);
        if (!m.matches()) {
            throw new InvalidSearchFilterException(urlFilter);
        }
        String baseDN = m.group(2);
        String scopeStr = m.group(3);
        String filter = m.group(4);

        // A missing or unrecognised scope keyword defaults to subtree.
        int scope = SearchControls.SUBTREE_SCOPE;
        if (scopeStr != null) {
            if (scopeStr.equalsIgnoreCase("sub")) {
                scope = SearchControls.SUBTREE_SCOPE;
            } else if (scopeStr.equalsIgnoreCase("one")) {
                scope = SearchControls.ONELEVEL_SCOPE;
            } else if (scopeStr.equalsIgnoreCase("base") || scopeStr.equalsIgnoreCase("obj")) {
                scope = SearchControls.OBJECT_SCOPE;
            }
        }

        // An out-of-scope name raises UrlFilterFailedException, which matches() turns into false.
        if (!isObjectInScope(name, baseDN, scope)) {
            Logger.FINE.log(this, "{0} not in scope {1}?{2}", new Object[] { name, baseDN, scopeStr });
            throw new UrlFilterFailedException();
        }
        // An empty filter part matches any object, as every entry has an objectclass.
        if (filter == null || filter.length() == 0) {
            filter = "(objectclass=*)";
        }
        // A bare term such as "cn=a" becomes "(cn=a)" so EvalFilter can parse it.
        if (!filter.startsWith("(") || !filter.endsWith(")")) {
            filter = "(" + filter + ")";
        }
        return new EvalFilter(filter);
    }

    /**
     * Returns true if the object matches any listed objectclass; a leading "!" negates one entry,
     * e.g. {"user", "!computer"} gives "(|(objectclass=user)(!(objectclass=computer)))".
     */
    public boolean isOfType(String name, String[] types, DirectoryControls controls) throws DirectoryServiceException {
        if (types == null || types.length == 0) {
            return false;
        }

        StringBuilder filterBuilder = new StringBuilder("(|");
        for (String type : types) {
            if (type.startsWith("!")) {
                filterBuilder.append("(!(objectclass=").append(type.substring(1)).append("))");
            } else {
                filterBuilder.append("(objectclass=").append(type).append(")");
            }
        }
        filterBuilder.append(")");

        try {
            EvalFilter evaluator = new EvalFilter(filterBuilder.toString());
            Attributes evalAtts = getLookupAtts(parent.lookup(name, new String[] { "objectclass" }, controls));
            // With no objectclass values the object is treated as matching no type, even for
            // negated entries.
            if (evalAtts == null || evalAtts.size() == 0) {
                return false;
            }

            return evaluator.evaluate(new String[] { name }, false, evalAtts);
        } catch (NamingException ne) {
            throw DirectoryServiceUtils.getAPIException(ne);
        }

    }

    /**
     * Sets the service that this query helper will use to test for membership and other queries.
     *
     * @param service The service to use to spawn LDAP connections.
     */
    public void setService(DirectoryService service) {
        this.parent = service;
    }

    /**
     * Retrieves the service that this query helper will use to test for membership and other queries.
     *
     * @return The service that this query helper uses.
     */
    public DirectoryService getService() {
        return this.parent;
    }

    /**
     * Executes an {@link com.sun.directoryservices.extensions.ExtendedOp} on this query helper or on its group cache,
     * depending on which marker interface the operation implements.
     * @param operation The operation to execute.
     * @return The result of the operation.
     * @throws com.sun.directoryservices.service.DirectoryServiceException Thrown if the operation is not supported or an
     * exception occurs while executing it.
     */
    public DirectoryResponse extendedOperation(ExtendedOp operation) throws DirectoryServiceException {
        // Group-cache operations are checked first, so an operation implementing both markers acts
        // on the cache.
        if (operation instanceof GroupsCacheExtendedOp) {
            DirectoryControls groupOpControls = new DirectoryControls();
            // The target object travels under "extended.OP_OBJECT" in a fresh control set; the
            // caller's controls are not passed on.
            groupOpControls.add("extended.OP_OBJECT", groupCache);
            return operation.execute(groupOpControls);
        } else if (operation instanceof QueryExtendedOp) {
            DirectoryControls queryOpControls = new DirectoryControls();
            queryOpControls.add("extended.OP_OBJECT", this);
            return operation.execute(queryOpControls);
        } else {
            DirectoryServiceException dse = DirectoryServiceUtils.getAPIException(new OperationNotSupportedException("Unknown query operation"));
            Logger.throwing(this, "Unsupported extended operation {0} : {1}", new Object[] { operation, dse });
            throw dse;
        }
    }

    /**
     * Retrieve the list of members from a group using the Attributes in {@link #GROUP_MEMBER_ATTRIBUTES}.
     * @param groupDN The DN of the group.
     * @param overrides Controls merged over the parent's controls for the lookups.
     * @return The DNs of the members, including members of nested groups.
     * @throws com.sun.directoryservices.service.DirectoryServiceException Thrown if the lookup fails.
     */
    public String[] getMembers(String groupDN, DirectoryControls overrides) throws DirectoryServiceException {
        try {
            DirectoryControls controls = getControls().merge(overrides);
            ArrayList<String> members = getGroupMemberObjects(groupDN, 0, controls);
            return members.toArray(new String[members.size()]);
        } catch (NamingException ne) {
            throw DirectoryServiceUtils.getAPIException(ne);
        }
    }

    /**
     * Checks whether or not a name is valid as an distinguished name (DN).
     *
     * @param object The name of the object to check to see if it is a valid DN.
     * @return True if object is a valid distinguished name, false otherwise.
     * @throws DirectoryServiceException Thrown if the name cannot be parsed for a reason other than being invalid.
     */
    public boolean isValidName(String object) throws DirectoryServiceException {
        return isValidName(object, null);
    }

    /**
     * A syntactically valid DN is accepted when no name filter is set; when the filter itself
     * cannot be parsed or evaluated, the name is also accepted.
     */
    public boolean isValidName(String object, String nameFilter) throws DirectoryServiceException {
        if (object == null) {
            return false;
        }
        try {
            // Parsing is done only to validate the syntax; the parsed name is discarded.
            DirectoryServiceUtils.getNameFromString(object);
        } catch (InvalidNameException ine) {
            Logger.FINEST.log(this, "Object \"{0}\" to match is not a DN", object);
            return false;
        } catch (NamingException ne) {
            throw (DirectoryServiceUtils.getAPIException(ne));
        }
        if (nameFilter != null) {
            try {
                EvalFilter evaluator = new EvalFilter(nameFilter);
                Attributes atts = new BasicAttributes();
                // The filter is evaluated against a synthetic "dn" attribute only, so name filters
                // can refer only to "dn".
                atts.put("dn", object);
                boolean matchesFilter = evaluator.evaluate(new String[] { object }, false, atts);
                if (matchesFilter) {
                    return true;
                } else {
                    Logger.FINEST.log(this, "Object \"{0}\" to match does not match filter \"{1}\"", new Object[] { object, nameFilter });
                    return false;
                }
            } catch (InvalidSearchFilterException isfe) {
                Logger.FINE.log(this, "Invalid name filter: {0}", nameFilter);
                // A bad filter is logged and ignored so that a misconfigured filter does not
                // reject every group.
                return true;
            } catch (NamingException ne) {
                Logger.FINE.log(this, "Failed to parse name filter \"{0}\": {1}", new Object[] { nameFilter, ne });
                return true;
            }
        }
        return true;
    }

    /**
     * Retrieves a list of objects that are members from a group.
     *
     * This method is used to help determine membership in groups given the ability to recurse groups. It retrieves the
     * membership DNs, then checks to see whether the member is a group - if so, the objects in the group are retrieved
     * recursively.
     *
     * @param groupDN The name of the Group object for retrieval.
     * @param recurseCount The number of iterations of recursion that have occurred.
     * @param controls The control set to use when looking up the object.
     * @return A list of the DNs of the objects and members of the group.
     * @throws javax.naming.NamingException Thrown if an exception occurs during the lookup of the group object.
     */
    protected ArrayList<String> getGroupMemberObjects(String groupDN, int recurseCount, DirectoryControls controls) throws NamingException {
        // Each value of every configured member attribute is treated as a member DN.
        String[] requiredAtts = controls.getStringValues(GROUP_MEMBER_ATTRIBUTES);
        Attributes theAttributes = getLookupAtts(parent.lookup(groupDN, requiredAtts, controls));
        ArrayList<String> members = new ArrayList<String>();
        if (theAttributes == null) {
            return members;
        }
        NamingEnumeration<String> attIds = theAttributes.getIDs();
        while (attIds.hasMore()) {
            Attribute att = theAttributes.get(attIds.next());
            NamingEnumeration atts = att.getAll();
            while (atts.hasMore()) {
                Object attObj = atts.next();
                String member = attObj.toString();
                members.add(member);
                // Every member found is cached against this group, including members of nested
                // groups, which are cached under their own group.
                groupCache.addAsMember(member, groupDN);
                // Depth 0 (or an unset depth control) disables nesting; recursion stops once
                // recurseCount reaches the configured depth.
                if (recurseCount < getMaxGroupDepth(controls)) {
                    // This group check uses the parent's global controls, not the merged controls
                    // passed in.
                    if (isGroupObject(member)) {
                        members.addAll(getGroupMemberObjects(member, recurseCount + 1, controls));
                    }
                }
            }
        }
        return members;
    }

    /**
     * Checks a single object to see match with a group.
     *
     * It checks the various member attributes of an object to see if the group is listed in one of them.
     *
     * @param object The Ldap name of the object to check for membership in the group specified by {@code group}.
     * @param group The Ldap name of the Group object for which to check membership.
     * @param controls The control set to use when comparing the object and group.
     * @return {@code true} if the object lists the group, by DN or by one of its short attributes.
     * @throws javax.naming.NamingException
     */
    protected boolean objectMembershipMatch(String object, String group, DirectoryControls controls) throws NamingException {
        String[] requiredAtts = controls.getStringValues(OBJECT_MEMBER_ATTRIBUTES);

        //If group is relative, and there is only one base DN configured, append that base DN
        String[] bases = parent.getBaseDNs();
        String groupDN = group;
        // Applies only when exactly one base DN is configured and the group lacks it; e.g. "cn=g"
        // with base "o=x" becomes "cn=g,o=x".
        if (bases.length == 1 && !DirectoryServiceUtils.containsBaseDN(group, bases[0])) {
            groupDN = group + "," + bases[0];
        }

        /* Check full DN */
        boolean completeMatch = attributesMatch(object, groupDN, requiredAtts, controls, false, 0, true);
        if (completeMatch) {
            // The group is cached under the name as given, not the base-extended DN.
            groupCache.addAsMember(object, group);
            return true;
        }
        // Without short attributes configured, only the full-DN match is attempted.
        if (!controls.contains(GROUP_SHORT_ATTRIBUTES)) {
            return false;
        }

        String[] reqShortAtts = controls.getStringValues(GROUP_SHORT_ATTRIBUTES);
        // The group's short attribute values (such as its SID under token groups) are looked up
        // and then searched for among the object's member attributes.
        Attributes shortAtts = getLookupAtts(parent.lookup(group, reqShortAtts, controls));
        if (shortAtts == null || shortAtts.size() == 0) {
            return false;
        }

        boolean shortMatch = false;
        NamingEnumeration<String> attIds = shortAtts.getIDs();
        while (!shortMatch && attIds.hasMore()) {
            Attribute att = shortAtts.get(attIds.next());
            NamingEnumeration atts = att.getAll();
            while (!shortMatch && atts.hasMore()) {
                // The first matching value ends both loops.
                shortMatch = attributesMatch(object, atts.next(), requiredAtts, controls, false, 0, false);
            }
        }
        if (shortMatch) {
            groupCache.addAsMember(object, group);
        }
        return shortMatch;
    }

    /**
     * Mirror of objectMembershipMatch: looks for the object in the group's member attributes,
     * following nested groups up to the configured depth.
     */
    protected boolean groupMembershipMatch(String group, String object, DirectoryControls controls) throws NamingException {
        String[] requiredAtts = controls.getStringValues(GROUP_MEMBER_ATTRIBUTES);

        //If object is relative, and there is only one base DN configured, append that base DN
        String[] bases = parent.getBaseDNs();
        if (bases.length == 1 && !DirectoryServiceUtils.containsBaseDN(object, bases[0])) {
            // The parameter itself is rebound, so the lookups and cache entry below use the
            // base-extended object name.
            object = object + "," + bases[0];
        }

        /* Check full DN */
        boolean completeMatch = attributesMatch(group, object, requiredAtts, controls, true, 0, true);
        if (completeMatch) {
            groupCache.addAsMember(object, group);
            return true;
        }
        if (!controls.contains(OBJECT_SHORT_ATTRIBUTES)) {
            return false;
        }

        String[] reqShortAtts = controls.getStringValues(OBJECT_SHORT_ATTRIBUTES);
        Attributes shortAtts = getLookupAtts(parent.lookup(object, reqShortAtts, controls));
        if (shortAtts == null || shortAtts.size() == 0) {
            return false;
        }

        boolean shortMatch = false;
        NamingEnumeration<String> attIds = shortAtts.getIDs();
        while (!shortMatch && attIds.hasMore()) {
            Attribute att = shortAtts.get(attIds.next());
            NamingEnumeration atts = att.getAll();
            while (!shortMatch && atts.hasMore()) {
                shortMatch = attributesMatch(group, atts.next(), requiredAtts, controls, true, 0, false);
            }
        }
        if (shortMatch) {
            groupCache.addAsMember(object, group);
        }
        return shortMatch;
    }

    /**
     * Checks whether one of the given attributes of an object holds a value.
     *
     * This method is used to help determine membership in groups given the ability to recurse groups. It checks the
     * values of the given attributes of the object against the value to match.
     *
     * @param objectName The Ldap name of the object whose attributes are checked.
     * @param match The value to look for.
     * @param matchableAttributes The attributes of the object to check.
     * @param controls The control set to use when looking up the object.
     * @param groupRecurse Is this call in a chain of calls to recurse in nested groups?
     * @param recurseCount The number of iterations of recursion that have occurred.
     * @param matchIsDN Whether the value to match is a DN and must be compared as one.
     * @return {@code true} if one of the attribute values matches.
     * @throws javax.naming.NamingException
     */
    protected boolean attributesMatch(String objectName, Object match, String[] matchableAttributes, DirectoryControls controls, boolean groupRecurse, int recurseCount, boolean matchIsDN) throws NamingException {
        //If the match string is SUPPOSED to be a DN and it's not....
        if (matchIsDN && !isValidName(match.toString())) {
            Logger.FINEST.log(this, "Object {0} is not valid DN", match);
            return false;
        }
        Attributes theAttributes = getLookupAtts(parent.lookup(objectName, matchableAttributes, controls));
        if (theAttributes == null) {
            return false;
        }

        NamingEnumeration<String> attIds = theAttributes.getIDs();
        while (attIds.hasMore()) {
            Attribute att = theAttributes.get(attIds.next());
            NamingEnumeration atts = att.getAll();
            while (atts.hasMore()) {
                Object attObj = atts.next();
                // Strings are compared as DNs or case-insensitively; byte arrays by content, for
                // binary values such as SIDs; anything else by equals().
                if (attObj instanceof String && match instanceof String) {
                    String toCheck = (String) attObj;
                    String matchStr = (String) match;
                    if (matchIsDN) {
                        if (DirectoryServiceUtils.namesAreEqual(toCheck, matchStr)) {
                            return true;
                        }
                    } else {
                        // The second comparison also accepts values that differ only by
                        // surrounding whitespace.
                        if (toCheck.equalsIgnoreCase(matchStr) || toCheck.trim().equalsIgnoreCase(matchStr.trim())) {
                            return true;
                        }
                    }
                    // Nested groups are only followed for string values that did not match
                    // themselves, and only within the configured depth.
                    if (groupRecurse && recurseCount < getMaxGroupDepth(controls)) {
                        if (isGroupObject(toCheck, controls)) {
                            if (attributesMatch(toCheck, matchStr, matchableAttributes, controls, true, recurseCount + 1, matchIsDN)) {
                                return true;
                            }
                        }
                    }
                } else if (attObj instanceof byte[] && match instanceof byte[]) {
                    if (Arrays.equals((byte[]) attObj, (byte[]) match)) {
                        return true;
                    }
                } else if (attObj.equals(match)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the number of max recurse levels to search for nested groups.
     *
     * @return The number of max recurse levels to search for nested groups. 0 in the case that there is no found correct control for the nested group depth.
     */
    protected int getMaxGroupDepth(DirectoryControls controls) throws NamingException {
        String value = controls.getStringValue(NESTED_GROUP_DEPTH, 0);
        // An unset depth gives 0; a non-numeric value throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Utility method to retrieve an {@link Attributes} object from a DirectoryResponse result.
     */
    protected Attributes getLookupAtts(DirectoryResponse response) throws NamingException {
        // The cast assumes the lookup stored an Attributes object under "result.LOOKUP".
        return (Attributes) response.getResultData("result.LOOKUP");
    }

    //Another set of interfaces for a query helper to accept extended operations.

    /** Marker to outline extended operations for a query helper and its group cache. */
    public interface GroupsCacheExtendedOp extends ExtendedOp {
    }

    /** Marker to outline query extended operations for a query helper. */
    public interface QueryExtendedOp extends ExtendedOp {
    }

    /**
     * Extended operation class to retrieve the members of the group caches of a query helper.
     */
    public class QueryGroupCacheTask implements ExtendedOp {

        public final static String SIZE = "query.GROUP_CACHE_SIZE";

        public final static String CACHED_GROUPS = "search.CACHED_GROUPS";

        /**
         * Copies the names of the groups in this query helper's group cache into the response.
         *
         * @param controls No controls are necessary for this operation.
         * @return The DirectoryResponse for this operation.
         */
        public DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException {
            DirectoryResponse response = new DirectoryResponse(controls);

            // Group names are read from whatever cache the helper holds at the time the operation
            // runs.
            Set<LdapName> groupNames = groupCache.keySet();
            String[] groups = new String[groupNames.size()];
            int i = 0;
            for (LdapName name : groupNames) {
                groups[i++] = name.toString();
            }
            response.addResultData(CACHED_GROUPS, groups);
            // SIZE duplicates the array length for callers that only need the count.
            response.addResultData(SIZE, groups.length);
            return response;
        }

    };

    /**
     * Extended operation class to change the group cache of a query helper
     */
    public class SwitchGroupCacheTask implements ExtendedOp {

        /**
         * Changes a query helper's group cache to another cache. The old cache is flushed after it has been replaced.
         * If the given operation object in the given controls is not a group cache, a ControlConfigException is logged.
         *
         * @param controls The control with the operation object. Must not be {@code null}
         * @return An empty DirectoryResponse with the same controls as those passed.
         * @throws com.sun.directoryservices.service.DirectoryServiceException
         */
        public DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException {
            Object obj = controls.getValue("extended.OP_OBJECT", 0);
            // A wrong object type is only logged, and the current cache is kept.
            if (!(obj instanceof GroupCache)) {
                ControlConfigException cce = new ControlConfigException("Switch group cache failed: Incorrect operation object : ", null, controls.get("extended.OP_OBJECT"));
                Logger.throwing(this, "Incorrect operation object {0} : {1}", new Object[] { obj, cce });
                return new DirectoryResponse(controls);
            }
            GroupCache oldCache = groupCache;
            groupCache = (GroupCache) obj;
            // The old cache is flushed only after the new one is installed.
            oldCache.flush();
            return new DirectoryResponse(controls);
        }

    }

    /**
     * Exception thrown when an object is not in the scope of a URL filter.
     */
    protected static class UrlFilterFailedException extends NamingException {
        private static final long serialVersionUID = -8027916084936562472L;
    }
}
