package com.jalnotor.tta.server.webtop.multi;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.jndi.toolkit.utils.LDAPNameCanonicaliser;
import com.jalnotor.jndi.toolkit.utils.LDAPUserCollection;
import com.jalnotor.jndi.toolkit.utils.TFNParserHelper;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.jndi.provider.diskds.DiskDSInitialContext;
import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;
import com.jalnotor.tta.server.webtop.WebtopLogPolicy;

import java.util.ArrayList;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This is a useful LDAP implementation of the IAppFinder model.
 * <p>
 * Applications are found by searching below the application root and
 * matching each application's user, search filter and group attributes
 * against the logged-in LDAP user.
 */
public class LDAPAppFinder extends ServerBean implements IAppFinder {
	private static final long serialVersionUID = 4871346111427962936L;
	private static final String START = "\n    ";
	private static final String REASONSEP = " => ";
	private static final String USERMATCH = "Matched user name ";
	private static final String GROUPMATCH = "Matched group name ";
	private static final String SEARCHMATCH = "Matched search string ";

	private String[] attrnames = new String[] {
		"scottamemberusers", "scottamembergroups", "scottamembersearch" };
	private String[] directattrs = new String[] {
		"uniquemember", "member", "uniqueMember" };
	private String approot = "";
	private String appfilter = "(|({0}=*)(|({1}=*)({2}=*)))";
	private String groupbeanname = ".../_beans/com.jalnotor.jndi.toolkit.utils.LDAPUserCollection";
	private Name approotname;
	private volatile SearchControls appcontrols;
	private Object groupbean;
	private Vector searchcache;
	private volatile long cachedserial;
	private transient ServiceProvider provider;

	/** finds the name of the webtop object */
	public String getName() {
		return "LDAP";
	}

	public String[] getAttributeNames() {
		return attrnames;
	}

	public void setAttributeNames(String[] attrnames) {
		this.attrnames = attrnames;
		// Dropping the controls marks them stale, so initialise rebuilds them on the next
		// request.
		this.appcontrols = null;
	}

	public String[] getDirectAttributes() {
		return directattrs;
	}

	public void setDirectAttributes(String[] directattrs) {
		this.directattrs = directattrs;
	}

	public String getAppSearchFilter() {
		return appfilter;
	}

	public void setAppSearchFilter(String appfilter) {
		this.appfilter = appfilter;
	}

	public String getApplicationRoot() {
		return approot;
	}

	public void setApplicationRoot(String approot) {
		this.approot = approot;
		this.appcontrols = null;
	}

	public NamedBean getGroupBean() {
		return new NamedBean(groupbean, groupbeanname);
	}

	public void setGroupBean(NamedBean value) {
		groupbeanname = value.getName();

		try {
			groupbean = value.getBean();
		}
		catch (Exception e) {
			groupbean = null;
			WebtopLogPolicy.POLICY.LDAPGenerationError("ALL USERS",
				"Fetching group bean " + groupbeanname, e);
		}

		if (groupbean != null && !(groupbean instanceof LDAPUserCollection))
			WebtopLogPolicy.POLICY.badBeanType(
				getClass().getName(), groupbeanname, "LDAPUserCollection");
	}

	/**
	 * Builds the webtop for a user logged in through the LDAP cache service;
	 * returns null for any other login.
	 */
	public Vector loggedInWebtop(DirContext ctx, String username, Attributes user, 
		String credetialsname, String credentialsdesc) throws Exception {

		// Only logins through the LDAP cache service are handled; the prefix is cut off to leave
		// the LDAP DN.
		if (!credetialsname.startsWith(".../_service/sco/tta/ldapcache/"))
			return null;

		credetialsname = credetialsname.substring(".../_service/sco/tta/ldapcache/".length(),
			credetialsname.length());
		// The applications are searched for in the ENS (the user's own context is the directory service's), and named
		// whole, as the multi container looks any other name up in the user's context.
		Vector names = webtopForUser((DirContext) BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext().lookup(
			".../_ens"), credetialsname, null);
		for (int i=0; names != null && i < names.size(); i++)
			names.setElementAt(new CompositeName(ClassicAppFinder.ENS_PREFIX + names.elementAt(i)), i);
		return names;
	}

	/**
	 * The administrator tool gets no list from this finder; this always
	 * returns null.
	 */
	public Vector objectWebtop(DirContext ctx, String objectName, Attributes user) throws Exception {
		return null;
	}

	protected void initialise() throws javax.naming.NamingException {
		SearchControls ctls;

		synchronized (this) {
			// Setup is done once provider is set, and is redone after approot or attrnames
			// have changed (which drops the controls).
			if (provider != null && appcontrols != null)
				return;

			provider = ServiceProvider.getServiceProvider();
			approotname = TFNParserHelper.getENSParser().parse(approot);
			ctls = new SearchControls();
			ctls.setReturningAttributes(attrnames);
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			appcontrols = ctls;
			searchcache = null;
		}
	}

	protected Vector webtopForUser(DirContext ctx, String ldap_user_dn,
		Attributes user) throws Exception {
		long time = System.currentTimeMillis();
		Vector names;
		Vector matches;
		StringBuilder cumulative, failedmatch;

		try {
			// Failure here or in building the cache is logged against all users and yields null,
			// not an empty list.
			initialise();
		}
		catch (NamingException e) {
			WebtopLogPolicy.POLICY.LDAPGenerationError("ALL USERS",
				"Setting up approot " + approot, e);
			return null;
		}

		try {
			setupSearchCache(ctx);
		}
		catch (NamingException e) {
			WebtopLogPolicy.POLICY.LDAPGenerationError("ALL USERS",
				"Searching for apps from approot \"" + approot + "\" with appfilter \"" +
					appfilter + "\"", e);
			return null;
		}

		names = new Vector();
		// Read once so a concurrent cache rebuild swaps the whole Vector rather than changing it
		// mid-loop.
		matches = searchcache;

		for (int i=0; i < matches.size(); i++) {
			CachedSearchResult res = (CachedSearchResult) matches.elementAt(i);

			AppToUserMatch match = matchAppToUser(res, ldap_user_dn);
			names.addElement(match);
		}

		boolean reportworthy = WebtopLogPolicy.POLICY.LDAPWebtopHitEvent().test();
		cumulative = new StringBuilder();
		boolean failedreportworthy = WebtopLogPolicy.POLICY.LDAPWebtopMissEvent().test();
		failedmatch = new StringBuilder();

		// Only the matched applications are returned
		Vector allowed = new Vector(names.size());

		for (int i=0; i < names.size(); i++) {
			AppToUserMatch app = (AppToUserMatch) names.elementAt(i);

			// An application whose name will not parse is logged and left out, but is still
			// reported as a hit.
			if (app.matched) {
				try {
					allowed.addElement(TFNParserHelper.getENSParser().parse(app.appname));
				}
				catch (NamingException e) {
					WebtopLogPolicy.POLICY.LDAPGenerationError(
						ldap_user_dn.toString(), "Parsing application name " + app.appname, e);
				}

				if (reportworthy) {
					cumulative.append(START);
					cumulative.append(app.appname);
					cumulative.append(REASONSEP);
					cumulative.append(app.reason);
				}
			}
			else {
				if (failedreportworthy) {
					failedmatch.append(START);
					failedmatch.append(app.appname);
				}
			}
		}

		if (reportworthy) {
			// Elapsed time covers setup, cache check, matching and parsing for this user.
			time = System.currentTimeMillis() - time;
			WebtopLogPolicy.POLICY.LDAPWebtopHit(
				ldap_user_dn.toString(), time, cumulative.toString());
		}

		if (failedreportworthy)
			WebtopLogPolicy.POLICY.LDAPWebtopMiss(
				ldap_user_dn.toString(), failedmatch.toString());

		return allowed;
	}

	private AppToUserMatch matchAppToUser(CachedSearchResult res, String user) throws NamingException {
		ArrayList values;
		AppToUserMatch app = new AppToUserMatch();
		app.appname = res.getName();

		// Firstly, search for things the user can refer to directly
		for (String name : (ArrayList<String>) res.getUsers()) {
			// Tests run in order users, searches, groups; the first match ends the check and
			// supplies the reason.
			if (provider.userNameMatch(user, name)) {
				app.reason = USERMATCH + name;
				return app;
			}
		}

		// Next search for any matching search filters and return that
		values = res.getSearches();

		for (int i=0; i < values.size(); i++) {
			String search = (String) values.get(i);

			try {
				if (provider.userMatch(user, search)) {
					app.reason = SEARCHMATCH + search;
					return app;
				}
			}
			catch (NamingException e) {
				// A bad filter only skips that one value; the remaining filters and groups are
				// still tried.
				WebtopLogPolicy.POLICY.badAttributeValue(user,
					res.getName(), attrnames[2], search,
					"Not an LDAP filter " + e);
			}
		}

		// Next all groups that might be matched
		values = res.getGroups();

		for (int i=0; i < values.size(); i++) {
			String name = (String) values.get(i);

			try {
				if (provider.groupMatch(user, name)) {
					app.reason = GROUPMATCH + name;
					return app;
				}
			}
			catch (NamingException e) {
				WebtopLogPolicy.POLICY.badAttributeValue(user,
					res.getName(), attrnames[1], name,
					"Failed to check LDAP group " + e);
			}
			catch (Exception e) {
				WebtopLogPolicy.POLICY.LDAPGenerationError(user, "Checking group membership", e);
			}
		}

		// Fall through into not matched
		app.matched = false;
		return app;
	}

	/**
	 * The search results are cached against the serial number of the
	 * DiskDSInitialContext.  The search is only repeated once the serial
	 * number has changed, that is, once the directory has been altered.
	 */
	private void setupSearchCache(DirContext ctx) throws NamingException {
		// The cache depends on the directory serial number, which only this context type supplies.
		if (!(ctx instanceof DiskDSInitialContext))
			throw new NamingException("Not a DiskDSInitialContext " + ctx);

		long serial = ((DiskDSInitialContext) ctx).serial();

		// Fast cache hit check before we obtain the write lock
		if (searchcache != null && serial == cachedserial)
			return;

		synchronized (this) {
			NamingEnumeration enm = null;

			// Check the cache again now that the lock is held
			try {
				serial = ((DiskDSInitialContext) ctx).serial();

				// has the list changed?
				if (searchcache != null && cachedserial == serial)
					return;

				// The cast of groupbean below fails if no LDAPUserCollection was set; the
				// exception is passed on to the caller and the previous cache stays.
				enm = ctx.search(approotname, appfilter, attrnames, appcontrols);
				Vector cache = new Vector(searchcache == null ? 20 : searchcache.size());
				int methods = ((LDAPUserCollection)groupbean).getNameConverter();

				while (enm.hasMore()) {
					SearchResult result = (SearchResult)enm.next();
					cache.addElement(new CachedSearchResult(result.getName(),
						result.getAttributes(), methods, attrnames));
				}

				// The new Vector is published only when complete and before the serial, so readers
				// never see a partial list.
				searchcache = cache;
				cachedserial = serial;
			}
			catch (NamingException e) {
				throw e;
			}
			catch (Exception e) {
				NamingException ne = new NamingException("Building the application cache failed");
				ne.setRootCause(e);
				throw ne;
			}
			finally {
				if (enm != null) {
					try {
						enm.close();
					}
					catch (NamingException ce) {}
				}
			}
		}
	}

	/**
	 * The way this works is that it extracts what it needs from the search
	 * result rather than keeping a hold of the original, which is a big waste
	 * of memory in the general case.
	 */
	static class CachedSearchResult {
		private String name;
		private ArrayList<String> users, searches, groups;

		/** the name of the object that this result came from */
		String getName() {
			return name;
		}

		/** get the list of users that this app is attributed to */
		ArrayList getUsers() {
			return users; 
		}

		/**
		 * get the list of search filters that this app is attributed to.
		 */
		ArrayList getSearches() { 
			return searches;
		}

		/**
		 * get the list of canonicalised group names that this is attributed to.
		 */
		ArrayList getGroups() {
			return groups;
		}

		/**
		 * Copies the user, search filter and group values out of the
		 * attributes of the search result.
		 */
		CachedSearchResult(String name, Attributes attrs, int merges, String[] attributes) {
			this.name = name;

			// Firstly, just extract the information we know is directly
			// attributable to users.  One pass per enumerator set.
			Attribute a = null;
			NamingEnumeration e = null;
			a = attrs.get(attributes[0]);
			// Attribute order is fixed: index 0 users, 1 groups, 2 searches, matching attrnames.
			users = new ArrayList((a == null) ? 1 : a.size());

			try {
				if (a != null)
					e = a.getAll();

				if (e != null) {
					while (e.hasMore())
						users.add(e.next().toString());
				}
			}
			catch (NamingException ne) {}

			// Secondly, the search filters.
			a = attrs.get(attributes[2]);
			searches = new ArrayList((a == null) ? 1 : a.size());
			e = null;

			try {
				if (a != null)
					e = a.getAll();

				if (e != null) {
					String o;

					while (e.hasMore()) {
						o = e.next().toString();
						searches.add(o);
					}
				}
			}
			catch (NamingException ne) {}

			// Finally, the group names, canonicalised.
			a = attrs.get(attributes[1]);
			groups = new ArrayList((a == null) ? 1 : a.size());
			e = null;

			try {
				if (a != null)
					e = a.getAll();

				if (e != null) {
					String o;

					while (e.hasMore()) {
						// Group names are canonicalised once here with the bean's converter, not
						// at each match.
						o = LDAPNameCanonicaliser.canonicalise(e.next().toString(), merges);
						groups.add(o);
					}
				}
			}
			catch (NamingException ne) {}
		}
	}
}
