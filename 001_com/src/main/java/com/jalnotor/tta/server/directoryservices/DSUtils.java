package com.jalnotor.tta.server.directoryservices;

import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.tta.client.so.xml.InvalidNameException;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchLogPolicy;
import com.jalnotor.tta.common.jndi.util.ENSAttributeAggregation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.GlobalSessionObject;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;

import java.util.HashMap;
import java.util.Iterator;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

/**
 * Contains methods to lookup specific information about objects or domains related to the tta tree within the directory service.
 *
 */
public class DSUtils
{

    /**
     * This is a utility method that checks to see if a user matches a given user query filter.  The user may be given as:
     * <p>(1) A TFN name of a cached user under the ldapcache service, matched through the service provider.</p>
     * <p>(2) A username value compared against the session owner attribute by evaluating the user query filter string.</p>
     * <p>If this method does match, a TRUE is returned, otherwise, FALSE is returned.</p>
     * @param userName <code>String</code> representing the username of the current client connection.
     * @param userQuery <code>Attribute</code> the user query filter attribute to match against the passed in username.
     * @return <code>boolean</code> indicating whether or not the passed in query matches the user.  If an error occurs
     * while processing the query, FALSE is returned.
     */
    public static boolean matchesUser(String userName, Attribute userQuery)
    {
        // Starts false so that an empty or value-less query attribute never matches.
        boolean result = false;
        boolean checkCache = false;
        String tfn = null;
        ServiceProvider ds = null;

        // setup direct lookup if needed
        if (userName.startsWith(".../_service/sco/tta/ldapcache"))
        {
            checkCache = true;
            // Strips the prefix plus its trailing slash, so the name must carry that slash; a name
            // equal to the bare prefix makes substring throw, which the catch below turns into
            // false.
            tfn = userName.substring(".../_service/sco/tta/ldapcache/".length());
            ds = ServiceProvider.getServiceProvider();
        }

        // load balancing criteria search

        try
        {
            // Stops at the first value that matches; later values are never evaluated once the
            // result is true.
            for (NamingEnumeration<?> qe = userQuery.getAll(); (!result) && qe.hasMore(); )
            {
                String q = (String)qe.next();
                if (checkCache)
                {
                    // lookup the cached user through the service provider;
                    // values not starting with "(" are ';' separated group lists
                    if (!q.startsWith("("))
                    {
                        // An empty segment, as in "a;;b", is still passed to groupMatch as an
                        // empty group name.
                        String[] groups = q.split(";");
                        for (String groupDN: groups)
                        {
                            result = ds.groupMatch(tfn, groupDN);
                            // Any single group match is enough; the remaining groups and values
                            // are skipped.
                            if (result) break;
                        }
                    }
                    else
                    {
                        result = ds.userMatch(tfn, q);
                    }
                }
                else
                {
                    // evaluate the query as a filter against the session owner attribute
                    EvalFilter eval = new EvalFilter(q);
                    BasicAttributes ds_attrs = new BasicAttributes();
                    // The filter sees only one attribute, the session owner holding the user name,
                    // so filters on any other attribute cannot match.
                    BasicAttribute attr = new BasicAttribute("scottasessionowner");
                    attr.add(userName);
                    ds_attrs.put(attr);
                    result = eval.evaluate(new String[]{}, true, ds_attrs);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a non-String value in the attribute or a null userName,
            // counts as no match rather than an error.
            return false;
        }

        return result;
    }


    /**
     * This is a utility method that performs user query lookups based upon the list of apphosts that were found under a given root (i.e. the cos- level).
     * This looks up the apphost user query attribute and performs a user query match against the passed in username.  The matching apphosts, and then
     * the apphosts without a user query, are filtered by their maximum application count.
     * @param hosts <code>LaunchGroup</code> the apphost/array LaunchGroup list that was found after the orgs, cos, or tos value was retrieved.
     * @param objects <code>HashMap</code> The user query attribute set for the given apphost objects.
     * @param userName <code>String</code> representing the username of the current client connection.
     * @param config <code>IServerPolicy</code> Either an <code>IServerPolicy</code> or <code>IClientPolicy</code> instance that can be used to retrieve configuration information in the config file.
     * @param valctx <code>DirContext</code> the validatior context.
     * @param initialUserQueryMatch <code>LaunchGroup</code> group receiving the apphosts whose user query matched.
     * @param appHostNoQueryList <code>LaunchGroup</code> group receiving the apphosts that didn't have a user query attribute.
     * @param context <code>GlobalSessionObject</code> the global session object.
     * @return <code>LaunchGroup</code> a list of apphosts objects that haven't reached their maximum application count, or the matched list if
     * no apphost was checked for the maximum count.
     * @throws <code>NamingException</code> If an error occurs while looking for a user query match, or if all candidate apphosts reached
     * their maximum application count.
     */
    public static LaunchGroup lookupUserSearches( LaunchGroup hosts, HashMap<String, Attribute> objects, String userName, IServerPolicy config, DirContext valctx, LaunchGroup initialUserQueryMatch, LaunchGroup appHostNoQueryList, GlobalSessionObject context ) throws NamingException
    {
        // process each apphost object in the launchhost group object.
        try
        {
            // Look up the user searches of the apphosts that don't have one yet.
            if (hosts.size() != objects.size())
            {
                // A size mismatch is the only trigger, so a map holding entries for hosts outside
                // the group can hide hosts that still lack a lookup.
                searchOuAndOrgs(config, hosts, objects, valctx);
            }

            // perform a user/group search if there were any query attributes found.
            // If there were query attributes found, we check to see if the user matched/
            // If there were no query attributes found, the user always matches.
            if (objects.size() > 0)
            {
                // Fills both groups passed in by the caller; hosts whose query did not match end
                // up in neither group.
                applySearchFilters(initialUserQueryMatch, appHostNoQueryList, hosts, userName, objects, context);
            }
            else
            {
                // If there aren't any queries returned at all, then the user matches
                // every server in our list by default.
                initialUserQueryMatch = hosts;
            }

            // Records whether any host was actually checked for a count, which tells "all full"
            // apart from "nothing to check".
            boolean maxcount = false;
            // check the servers the user matched first.
            if (initialUserQueryMatch.size() > 0)
            {
                // Matched hosts take priority; hosts without a query are only tried when every
                // matched host is full.
                maxcount = true;
                LaunchGroup leastUsedAppHost = applyAppServerCount(initialUserQueryMatch, valctx);
                if (leastUsedAppHost.size() > 0)
                {
                    return leastUsedAppHost;
                }
            }

            if (appHostNoQueryList.size() > 0)
            {
                maxcount = true;
                LaunchGroup leastUsedAppHost = applyAppServerCount(appHostNoQueryList, valctx);
                if (leastUsedAppHost.size() > 0)
                {
                    return leastUsedAppHost;
                }
            }

            // If we get here, then all matched nodes have hit their maxappcount,
            if(maxcount)
            {
               // Reached only when at least one group was non-empty and every host in it was at
               // its limit.
               throw new NamingException( "Maximum count for the available application servers reached." );
            }
            // otherwise, return the (empty) matched list
            else
            {
                // Here both groups are empty, so an empty matched group is returned and the caller
                // decides what no candidate means.
                return initialUserQueryMatch;
            }
        }
        catch (NamingException ne)
        {
            throw ne;
        }
        catch (Exception e)
        {
            // Wraps non-naming failures, such as a ClassCastException from a host entry, so
            // callers only handle NamingException.
            NamingException ne = new NamingException("Failed to lookup user search");
            ne.initCause(e);
            throw ne;
        }
    }

    /**
     * Convenience overload that starts with fresh, empty matched and no-query groups.
     */
    public static LaunchGroup lookupUserSearches( LaunchGroup hosts, HashMap<String, Attribute> objects, String userName, IServerPolicy config, DirContext valctx, GlobalSessionObject context ) throws NamingException
    {
        LaunchGroup appHostNoQueryList = new LaunchGroup();

        return lookupUserSearches(hosts, objects, userName, config, valctx, new LaunchGroup(), appHostNoQueryList, context);

    }

    /**
     * For each apphost without a known user query, walks the ENS tree upwards from the apphost and stores the first
     * user query attribute found on the way.
     * @param config IServerPolicy configuration object.
     * @param hostList LaunchGroup list of apphosts to look up the user query operation on.
     * @param appHostUserQueryList HashMap, the user query attributes of the apphosts, keyed by apphost TFN name.
     * @param valctx DirContext the validator context to use to perform user query lookup.
     * @throws NamingException if the ENS user query lookups for apphosts failed.
     * @throws InvalidNameException if the apphost dn was an invalid TFN
     * @throws ConfigException if a configuration error occurs.
     */
    private static void searchOuAndOrgs( IServerPolicy config, LaunchGroup hostList, HashMap<String, Attribute> appHostUserQueryList, DirContext valctx ) throws NamingException, InvalidNameException, ConfigException
    {
        // Optimization for discovering multiple usersearch objects on the path from a
        // server object to the root of the TFN namespace - by caching attributes
        // already looked up.
        CompositeName ensRoot = new CompositeName(".../_ens");
        // Shared across all hosts in the call, so parents common to several hosts are read only
        // once.
        HashMap<String, Attributes> ensAttribs = new HashMap<>();

        for (Iterator<?> hosts = hostList.iterator(); hosts.hasNext(); )
        {
            LaunchHost ah = (LaunchHost)hosts.next();
            // Hosts that already have a query are skipped, so a second call does no directory work
            // for them.
            if (appHostUserQueryList.get(ah.getTFNName()) == null)
            {
                CompositeName appTFN = new CompositeName(ah.getTFNName());
                NamingEnumeration<?> walkenum = new ENSAttributeAggregation(valctx, "dn", appTFN, ensRoot);
                while(walkenum.hasMore())
                {
                    Object res = walkenum.next();
                    // Rebuilds the full TFN from the relative name the walk returns, so it can be
                    // compared with the host name and used as the cache key.
                    String dn = ".../_ens" + "/" + res.toString();
                    if (dn.equals(ah.getTFNName()))
                    {
                        // The host's own entry is skipped; only ancestors supply an inherited user
                        // query.
                        continue;
                    }

                    // Cache the per-node attribute list for performance
                    if (ensAttribs.containsKey( dn ))
                    {
                        // A cached node with no query continues to the next ancestor; a cached
                        // node with a query ends the walk for this host.
                        Attributes attribs = ensAttribs.get( dn );
                        if (attribs != null)
                        {
                            Attribute userQueryAttr = attribs.get("sgdusersearch");
                            if (userQueryAttr == null)
                                continue;

                            appHostUserQueryList.put(ah.getTFNName(), userQueryAttr);
                            break;
                        }
                    }

                    // If cache miss, fetch the attributes of the node
                    /* Retrieve the objects initial attributes */
                    Attributes attribs = ((DirContext)valctx.lookup(dn)).getAttributes("");
                    // Found nodes are cached even without the attribute, so later hosts can skip a
                    // lookup of that node.
                    Attribute userQueryAttr = attribs.get("sgdusersearch");

                    ensAttribs.put(dn, attribs);

                    if (userQueryAttr != null)
                    {
                        appHostUserQueryList.put(ah.getTFNName(), userQueryAttr);
                        // The nearest ancestor with a query wins; higher levels are not consulted.
                        break;
                    }
                }
            }
        }
    }

    // Private
    /**
     * Creates match lists from ou and o level servers based on user query.
     *  @param userQueryMatched <code>LaunchGroup</code> list of matching servers found.  Initially empty.
     *  @param userQueryUnmatched <code>LaunchGroup</code> list of servers without a user query. Initially empty.
     *  @param hostList <code>LaunchGroup</code> input server list to compute match lists from.
     *  @param userName <code>String</code> the username of the currently connecting user.
     *  @param appHostUserQueryList <code>HashMap</code> the user query attributes of the servers, keyed by TFN name.
     *  @param session <code>GlobalSessionObject</code> session caching the query results.
     */
    private static void applySearchFilters(LaunchGroup userQueryMatched, LaunchGroup userQueryUnmatched, LaunchGroup hostList, String userName, HashMap<String, Attribute> appHostUserQueryList, GlobalSessionObject session)
    {
        // process each ou/o apphost object in the launchhost group object.
        for (Iterator<?> hosts = hostList.iterator(); hosts.hasNext(); )
        {
            // Hosts without a query go to the unmatched group; hosts whose query fails to match
            // are dropped altogether.
            LaunchHost ah = (LaunchHost)hosts.next();

            // See if the apphost object has an user query associated with it.  If there is not user
            // query associated with it, add the apphost to the unmatched list, and keep looking.
            Attribute userQueryAttr = appHostUserQueryList.get(ah.getTFNName());
            if (userQueryAttr == null)
            {
                userQueryUnmatched.addLaunchHost(ah);
                continue;
            }

            // Stop processing the host list if the user query is invalid
            if (!isValidUserAssignment(ah.getTFNName(), userQueryAttr))
            {
                // An invalid query stops the whole loop, so hosts later in the list are never
                // sorted into either group.
                return;
            }

            // Only the first value is used as the cache key, so two attributes that share a first
            // value share one cached result.
            String query = null;
            try
            {
                Object o = userQueryAttr.get();
                if(o != null)
                    query = o.toString();
            }
            catch (NamingException e){}

            boolean useradd = false;
            // The per-session cache avoids repeating directory matching for each host that carries
            // the same query.
            Boolean matched = session.checkQuerystringCache(query);
            if (matched != null)
            {
                useradd = matched.booleanValue();
            }
            else
            {
                useradd = DSUtils.matchesUser(userName, userQueryAttr);
                session.cacheQuerystring(query, useradd);
            }

            if (useradd)
            {
                // User query matched so save the server as a potential candidate.
                userQueryMatched.addLaunchHost(ah);
            }
        }
    }

    /**
     * Checks that a multi valued user query attribute contains at most one filter value (a value starting with "(").
     * An invalid user query is logged.
     * @param tfn <code>String</code> the TFN name of the object the user query belongs to.
     * @param userQueryAttr <code>Attribute</code> the user query attribute.
     * @return <code>boolean</code> whether or not the user query is valid.
     */
    private static boolean isValidUserAssignment(String tfn, Attribute userQueryAttr)
    {
        // A single-valued query is always valid; only multi-valued ones can have conflicting
        // filters.
        if (userQueryAttr != null && userQueryAttr.size() > 1)
        {
            boolean valid = true;
            try
            {
                boolean filterFound = false;
                NamingEnumeration<?> values = userQueryAttr.getAll();
                while (values.hasMore())
                {
                    // Non-filter values, the ';' group lists, may appear any number of times
                    // beside one filter.
                    if (values.next().toString().startsWith("("))
                    {
                        if (!filterFound)
                        {
                            filterFound = true;
                            continue;
                        }
                        valid = false;
                        break;
                    }
                }
            }
            catch (NamingException e)
            {
                // A read failure also counts as invalid and is logged like a duplicate filter.
                valid = false;
            }
            if (!valid)
            {
                LaunchLogPolicy.POLICY.invalidUserSearch(tfn);
            }
            return valid;
        }
        return true;
    }

    /**
     * This method is used to (given a parent launch group object), filter out the members of the group that reached the maximum
     * number of sessions allowed for that apphost.  The apphost definition itself has a sgdMaxCount attribute that defines
     * the maximum integer count of sessions allowed per apphost.  The sessions of an apphost are counted by searching the views tree,
     * and an apphost is kept only if its session count is below the maximum.  If the sgdMaxCount attribute has
     * a value of 0 (which is the default if there is none specified), the maximum number of sessions check isn't performed.
     * @param parentHostList <code>LaunchGroup</code> object containing the parent launch host group to filter out maximum counted app host sessions.
     * @param valctx <code>DirContext</code> the validator context.
     * @return <code>LaunchGroup</code> group of apphosts objects that haven't reached the maximum session count.
     * @throws <code>NamingException</code> if a lookup or search fails.
     */
    private static LaunchGroup applyAppServerCount(LaunchGroup parentHostList, DirContext valctx) throws NamingException
    {
        LaunchGroup launchGroup = new LaunchGroup();
        // Sessions are counted under the views tree, one entry per session referencing the host's
        // TFN.
        DirContext views = (DirContext) valctx.lookup(".../_service/sco/tta/views");

        // A count limit of 0 means unlimited, so every session entry under views is visited.
        SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);

        // {0} is filled with the host TFN as a search argument, so special characters in the name
        // are escaped by the filter handling.
        StringBuilder builder = new StringBuilder("(")
        .append("scottasessionlaunchhostens").append("={0})");

        // walk each launch host and keep it if it
        // doesn't have a max app count or if its active session
        // count is below the max app count.
        for (Iterator<?> iter = parentHostList.iterator(); iter.hasNext(); )
        {
            LaunchHost host = (LaunchHost)iter.next();

            // Track if we have max count on or not and then compare active connects
            int max = getMaxApplicationCount(valctx, host);
            // A limit of 0 skips the search, so hosts without a limit cost no directory query.
            if (max == 0)
            {
                launchGroup.addLaunchHost(host);
            }
            else
            {
                // Count the sessions on this host
                NamingEnumeration<?> views_enum = views.search("", builder.toString(), new String[]{host.getTFNName()}, controls);
                int sessions = 0;
                while(views_enum.hasMore())
                {
                    views_enum.next();
                    sessions++;
                }
                // Strictly below: a host with max 3 and 3 sessions is dropped, with 2 it is kept.
                if (sessions < max)
                    launchGroup.addLaunchHost(host);
            }
        }
        return launchGroup;
    }

    /**
     * Finds the maximum number of sessions allowed for this host.
     * @param valctx <code>DirContext</code> validator context
     * @param host <code>LaunchHost</code> object containing information about the launch host.
     * @return <code>int</code> representing the number of maximum sessions allowed for this specific host.  If the attribute is not present, or its value
     * is not a number, <code>0</code> is returned, in which case the maximum sessions check isn't performed.
     */
    private static int getMaxApplicationCount( DirContext valctx, LaunchHost host ) throws NamingException
    {
        Attribute attr = host.getAttributes().get( "sgdmaxcount" ); //$NON-NLS-1$
        Object val = null;
        // A negative configured value is kept as is, and any session count of 0 or more then rules
        // the host out.
        int max = 0; // unlimited
        if ((attr != null) && (attr.size() > 0))            {
            val = attr.get();
            try
            {
                // Only the first value is read; non-numeric text is logged and falls back to
                // unlimited.
                max = Integer.valueOf( val.toString() );
            }
            catch( NumberFormatException nfe )
            {
                LaunchLogPolicy.POLICY.invalidMaxAppCount(host.toString(), val);
            }
        }
        return max;
    }
}
