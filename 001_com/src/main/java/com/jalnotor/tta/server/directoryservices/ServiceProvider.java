package com.jalnotor.tta.server.directoryservices;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.jndi.provider.ldap.LdapLogPolicy;
import com.jalnotor.tta.common.soap.ResourceManager;
import com.jalnotor.tta.server.kpasswd.KpasswdData;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.sun.directoryservices.auth.AmbiguousLoginException;
import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.extensions.FlushGroupsCache;
import com.sun.directoryservices.extensions.FlushLookupsCache;
import com.sun.directoryservices.extensions.PopulateGroupsCache;
import com.sun.directoryservices.extensions.RefreshGroupsCache;
import com.sun.directoryservices.extensions.ReinitKerberosConfig;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.ServiceURLFactory;
import com.sun.sgd.directoryservices.core.service.ServiceMap;
import com.sun.sgd.directoryservices.core.service.ServiceState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingEvent;

public class ServiceProvider {

	private static final String DEFAULT_DETAILS = "default-connection-details";
	public static final String DN = "dn";
	public static final String PWDPOLICY = "pwdpolicy";

	private static ServiceProvider m_provider;
	private DirectoryService m_dService;
	private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();
	private HashMap<String, ConnectionDetails> m_conndetails;
	private Map<String, String> m_userServiceMappings;
	private IBasicServerPolicy m_serverPolicy;
	private DirContext m_ctx;
	private PasscacheListener m_pListener;
	private ConfigListener m_cListener;
	private boolean connected = false;
	private Class[] autoAuthFailures = { AmbiguousLoginException.class,
		PasswordChangeRequiredException.class,
		PasswordUpdateException.class };

	/**
	 * 
	 * @return
	 */
	public static ServiceProvider getServiceProvider() {
		// Creation is synchronized on the class so that only one instance is ever built. The
		// constructor itself connects, so a first call can block while the directory service is
		// contacted.
		synchronized (ServiceProvider.class) { 
			if (m_provider == null) {
				m_provider = new ServiceProvider();
			}
			return m_provider;
		}
	}

	/**
	 * Test if connected.
	 * 
	 * @return
	 */
	public static boolean isConnectedToService() {
		// This never creates the provider. It reports false until getServiceProvider() has been
		// called and a connection has been made.
		return m_provider!=null && m_provider.isConnected();
	}

	/**
	 * 
	 */
	private ServiceProvider() {

		try {

			// Control mappings are loaded before any service objects are read, because
			// populateConnectionDetails passes unrecognised attributes to
			// DirectoryControlMappings.
			DirectoryControlMappings.loadMappings();

			// Initialise properties
			m_serverPolicy = BasicServerPolicy.getBasicServerPolicy();
			m_conndetails = new HashMap<String, ConnectionDetails>();
			m_ctx = m_serverPolicy.getInitialTFNContext();
			m_userServiceMappings = Collections.synchronizedMap(new HashMap<String, String>());

			// Listeners are registered before initialise() so that configuration or passcache
			// changes made during the first connect still trigger a re-initialise. getCredentials
			// also needs m_pListener to be non-null.
			initialiseListeners(
					m_serverPolicy.getInitialTFNContext());
			initialise();

		} catch (final Exception e) {
			// Any failure here is only logged. The provider is still returned, possibly with no
			// service, and later calls try to initialise again through getDirectoryService.
			ServiceLogPolicy.POLICY.initialiseError(e);
		}
	}

	/**
	 * Creates a credential object for service calls.
	 * 
	 * @param name
	 * @param pass
	 * @param ssl
	 * @param a
	 * @return
	 */
	public Credential getCredential(final String name, final String pass,
			final boolean ssl, final Attributes a) {

		// pass must not be null. toCharArray() is called on it without a check.
		final Credential cred = new Credential(name, pass.toCharArray(), ssl);

		if (a != null) {
			try {
				NamingEnumeration e = a.getAll();
				while (e.hasMore()) {
					// If reading the attributes fails partway through, the credential keeps the
					// attributes already added and is still returned.
					cred.addAttribute((Attribute) e.next());
				}

			} catch (final NamingException ne) {
				ServiceLogPolicy.POLICY.credentialError(name, ne);

			}
		}
		return cred;
	}

	/**
	 * Authenticate user with name and password with cached LDAP credentials.
	 * 
	 * @param adCred
	 * @param userBaseDN
	 * @param attrs
	 * @return
	 * @throws DirectoryServiceException 
	 */
	public HashMap<String, String> authenticateUser(final Credential adCred,
			final String userBaseDN, final String[] attrs) throws DirectoryServiceException {

		return authenticateUser(adCred, userBaseDN, attrs, new DirectoryControls());
	}

	/**
	 * Authenticate user with name and password with cached LDAP credentials.
	 * 
	 * @param adCred
	 * @param userBaseDN
	 * @param attrs
	 * @param controls
	 * @return
	 * @throws DirectoryServiceException 
	 */
	public HashMap<String, String> authenticateUser(final Credential adCred,
			final String userBaseDN, final String[] attrs, DirectoryControls controls)
					throws DirectoryServiceException {

		// Set the user id filter, if supplied.
		if (userBaseDN != null && userBaseDN.length() > 0) {
			// The supplied DirectoryControls is changed in place, so a controls object passed in
			// by the caller carries these extra entries afterwards.
			controls.add(
					"auth.USER_ID_FILTER",
					userBaseDN);
		}

		// Attempt to disambiguate user logins, if several DNs mapped to a user
		// login.
		if (attrs != null) {
			// Disambiguation is switched on only when attrs is non-null. An empty array still
			// turns it on, but with no unique attributes.
			final BasicAttribute battrs = new BasicAttribute(
					"auth.UNIQUE_USER_ATTRIBUTES");
			for(String attr : attrs) {
				battrs.add(attr);
			}
			controls.add(battrs);
			controls.add(
					"auth.ATTEMPT_DISAMBIGUATION",
					Boolean.valueOf(true));
		}
		return authenticate(adCred, controls);
	}

	/**
	 * Update LDAP directory password.
	 * 
	 * @param cred
	 * @param controls
	 * @return
	 * @throws DirectoryServiceException 
	 */
	public HashMap<String, String> updatePassword(final Credential cred,
			final DirectoryControls controls) throws DirectoryServiceException {

		// Initiate Password update and authentication procedures.
		controls.add(
				"auth.PASSWORD_CHANGE_REQUIRED",
				Boolean.valueOf(true));

		return authenticate(cred, controls);
	}

	/**
	 * Update ActiveDirectory password. Returns true if successful, false in all
	 * other cases.
	 * 
	 * @param cred
	 * @param controls
	 * @return
	 * @throws DirectoryServiceException 
	 */
	public boolean updateADPassword(final Credential cred,
			final DirectoryControls controls) throws DirectoryServiceException {

		final DirectoryService dService = getDirectoryService();
		// No read lock is held when the service is null, so returning here before the try block
		// avoids an unlock without a matching lock.
		if (dService == null) {
			return false;
		}

		try {
			return (dService.getLoginHelper().updatePassword(cred, controls)
					.isSuccess());

		} finally {
			freeReadLock();
		}
	}

	/**
	 * Queries JNDI with userName and attributes[].
	 * 
	 * The service mapped to the user is used, if known.
	 * 
	 * @param userName
	 * @param attrs
	 * @return
	 * @throws DirectoryServiceException 
	 */
	public Attributes lookupUser(final String userName,
			final String[] attrs) throws DirectoryServiceException {

		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			return new BasicAttributes();
		}
		try {

			final DirectoryControls controls = new DirectoryControls();
			// The user name is looked up in the mapping exactly as given, before stripQuotes runs
			// inside doLookup. A quoted name therefore does not find a mapping stored for the
			// unquoted DN.
			final String serviceId = m_userServiceMappings.get(userName);

			if (serviceId != null) {
				controls.add("service.SERVICE_ID",
						serviceId);
			}
			// useGC is true only when the mapped service has "always use global catalog" set. An
			// unmapped user is looked up with domain scope.
			return doLookup(dService, controls, userName, attrs, alwaysUseGC(serviceId));

		} finally {
			freeReadLock();
		}
	}


	/**
	 * 
	 * @param serviceId
	 * @return
	 */
	protected boolean alwaysUseGC(String serviceId) {
		if (serviceId != null) {
			ConnectionDetails b = m_conndetails.get(serviceId);
			if (b != null) {
				return b.getAlwaysUseGc();

			}
		}
		return false;	
	}

	/**
	 * Queries JNDI with name and attributes[].
	 * 
	 * The default connection parameters are used.
	 * 
	 * @param name
	 * @param attrs
	 * @return
	 * @throws DirectoryServiceException 
	 */
	public Attributes lookup(final String name, final String[] attrs) throws DirectoryServiceException {

		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			return new BasicAttributes();
		}
		try {
			final DirectoryControls controls = new DirectoryControls();
			// Plain lookups always pass useGC as true, so no domain-scope restriction is added.
			return doLookup(dService, controls, name, attrs, true);

		} finally {
			freeReadLock();
		}
	}

	/**
	 * 
	 * @param name
	 * @param searchScope
	 * @param filter
	 * @param attrs
	 * @return
	 * @throws DirectoryServiceException 
	 */
	public DirectorySearchResults search(String name, int searchScope, String filter, String[] attrs) throws DirectoryServiceException {
		// Passing -1 for the count limit and the timeout leaves out both controls, because only
		// values above zero are added below.
		return search(name, searchScope, filter, attrs, null, false, -1, -1L);
	}

	/**
	 * 
	 * @param baseDN
	 * @param searchScope
	 * @param filter
	 * @param attrs
	 * @param serviceId
	 * @param forceDN
	 * @param countLimit
	 * @param timeout
	 * @return
	 * @throws DirectoryServiceException 
	 */
	public DirectorySearchResults search(String baseDN, int searchScope, String filter, String[] attrs, String serviceId,
			boolean forceDN, int countLimit, long timeout) throws DirectoryServiceException {

		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			return null;
		}
		try {

			// baseDN must not be null, because stripQuotes calls startsWith on it.
			baseDN = stripQuotes(baseDN);

			// Set search parameters
			final DirectoryControls controls = new DirectoryControls();

			if (serviceId != null) {
				controls.add("service.SERVICE_ID",
						serviceId);
			}

			if (forceDN) {
				controls.add(
						"search.FORCE_ABSOLUTE_DN", Boolean.valueOf(true));
			}

			if (countLimit>0) {
				controls.add(
						"search.COUNT_LIMIT", Integer.valueOf(countLimit));
			}

			if (timeout>0) {
				controls.add("service.OPERATION_TIMEOUT", Long.valueOf(timeout));
			}

			return dService.search(baseDN, searchScope, filter, attrs, controls);

		} finally {
			freeReadLock();
		}
	}

	/**
	 * Searches the directory for a user and returns the target DN.
	 * 
	 * @param user
	 * @param baseDN
	 * @return
	 * @throws NamingException
	 */
	public String searchForUser(final Credential user, final String baseDN)
			throws NamingException {

		// The controls are built before the service is fetched. Only this method's local object is
		// affected, so the order does not matter for locking.
		final DirectoryControls controls = new DirectoryControls();
		if (baseDN != null && baseDN.length() > 0) {
			controls.add("auth.USER_ID_FILTER",
					baseDN);
		}
		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			return null;
		}

		DirectoryResponse response = null;
		try {
			response = dService.getLoginHelper()
					.searchForUser(user, controls);

		} finally {
			// The lock is released before the response is handled, because only the service call
			// needs the current service to stay in place.
			freeReadLock();
		}

		if (response != null &&
				response.getCode() == 0) {

			final String[] dn = (String[]) response
					.getResultData("result.USERSEARCH_DN");

			// A DN is returned only when the search found exactly one match. Zero or several
			// matches are logged as a missing DN and give null.
			if ((dn != null) && (dn.length == 1)) {

				final String serviceId = (String) response
						.getResultData("response.SERVICE_ID");
				if (serviceId != null) {
					// Recording the service that found this DN lets later lookupUser, userMatch
					// and mapDn calls for the same DN go to that service.
					m_userServiceMappings.put(dn[0], serviceId);
				}

				return dn[0];
			}

			ServiceLogPolicy.POLICY.missingAttribute(DN);
		}
		return null;
	}

	/**
	 * Returns true if the userName matches the aUserName.
	 * 
	 * Scope is always absolute.
	 * 
	 * @param userName
	 * @param aUserName
	 * @return
	 * @throws NamingException
	 */
	public boolean userNameMatch(String userName, final String aUserName)
			throws NamingException {

		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			return false;
		}

		try {
			userName = stripQuotes(userName);
			return dService.getQueryHelper().nameMatches(userName,
					aUserName);

		} finally {
			freeReadLock();
		}
	}

	/**
	 * Returns true if userName matches aUserName.
	 * 
	 * Restricts the request to the domain scope unless the service always
	 * uses the global catalog.
	 * 
	 * @param userName
	 * @param aUserName
	 * @return
	 * @throws NamingException
	 */
	public boolean userMatch(String userName, final String aUserName)
			throws NamingException {

		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			return false;
		}

		try {
			userName = stripQuotes(userName);

			final DirectoryControls controls = new DirectoryControls();
			final String serviceId = m_userServiceMappings.get(userName);
			if (serviceId != null) {
				controls.add("service.SERVICE_ID",
						serviceId);
			}
			if (! alwaysUseGC(serviceId)) {
				// Don't use global catalog, when we know GC is not in use.
				controls.add("service.ad.forest.DOMAIN_SCOPE", Boolean.valueOf(true));
			}
			return dService.getQueryHelper().matches(userName,
					aUserName, controls);

		} finally {
			freeReadLock();
		}

	}

	/**
	 * Returns true if the userName is a member of groupDN.
	 * 
	 * Always restricts the request to the domain scope.
	 * 
	 * @param userName
	 * @param groupDN
	 * @return
	 * @throws NamingException
	 */
	public boolean groupMatch(String userName, final String groupDN)
			throws NamingException {

		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			return false;
		}

		try {

			userName = stripQuotes(userName);
			final QueryHelper qhelper = dService.getQueryHelper();
			final DirectoryControls controls = new DirectoryControls();
			controls.add(
					"service.ad.forest.DOMAIN_SCOPE",
					Boolean.valueOf(true));
			return qhelper.isMemberOf(userName, groupDN, controls);

		} finally {
			freeReadLock();
		}
	}

	/**
	 * Removes the mapping for key, which is a aUserName, and the associated
	 * service in use.
	 * 
	 * @param path
	 */
	public void removeUserMapping(final String path) {

		// Only paths under the ldapcache prefix name a user mapping. Any other path is ignored.
		if (!path.startsWith(".../_service/sco/tta/ldapcache/")) {
			return;
		}

		// The remaining part of the path is the DN key used by m_userServiceMappings. For example,
		// ".../_service/sco/tta/ldapcache/cn=a" gives "cn=a".
		final String key = path.substring(".../_service/sco/tta/ldapcache/".length(),
				path.length());
		m_userServiceMappings.remove(key);
	}

	/**
	 * Flush the Server's lookup cache.
	 * 
	 * @return
	 */
	public boolean flushLookupCache() {

		final FlushLookupsCache cache = new FlushLookupsCache(
				new DirectoryControls());
		return flush(cache);
	}

	/**
	 * Flush all active connections to LDAP services and attempt to re-initialise
	 * connection details.
	 * 
	 * @return
	 */
	public boolean flushConnectionCache() {

		try {
			ServiceMap.getInstance().flush();
			// The connection map and the down-server state are reset before initialise(), so the
			// new connect does not skip servers that were marked as down earlier.
			ServiceState.resetDownServerCache();

		} catch (final Exception e) {
			ServiceLogPolicy.POLICY.flushFailed(e.getLocalizedMessage());
			return false;
		}

		// re-initialise connection details
		initialise();
		return true;
	}

	/**
	 * Reinitialise the Kerberos configuration.
	 * 
	 * @return
	 */
	public boolean flushKrbConfig() {
		final ReinitKerberosConfig cache = new ReinitKerberosConfig();
		return flush(cache);
	}

	/**
	 * Flush the groups cache.
	 * 
	 * @return
	 */
	public boolean flushGroupsCache() {

		final FlushGroupsCache cache = new FlushGroupsCache(new DirectoryControls());
		boolean answer = false;

		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			return answer;
		}

		try {

			final QueryHelper qhelper = dService.getQueryHelper();
			// Group cache operations go through the QueryHelper, whereas flush() sends its
			// operation straight to the DirectoryService.
			qhelper.extendedOperation(cache);

			// Flush groups was successful.
			answer = true;

		} catch (final DirectoryServiceException e) {
			ServiceLogPolicy.POLICY.flushFailed(e.getLocalizedMessage());

		} finally {
			freeReadLock();
		}
		return answer;
	}

	/**
	 * Performs an extended operation.
	 * 
	 * @param op
	 * @return
	 */
	protected boolean flush(final ExtendedOp op) {

		boolean answer = false;

		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			return answer;
		}

		try {

			dService.extendedOperation(op);
			answer = true;

		} catch (final DirectoryServiceException e) {
			ServiceLogPolicy.POLICY.flushFailed(e.getLocalizedMessage());

		} finally {
			freeReadLock();
		}
		return answer;
	}

	/**
	 * Refreshes the TTA Group Member entries.
	 */
	public void refreshGroupsCache() {

		final RefreshGroupsCache cache = new RefreshGroupsCache(new DirectoryControls());
		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			return;
		}
		try {

			final QueryHelper qhelper = dService.getQueryHelper();
			qhelper.extendedOperation(cache);

			// Refresh was successful.
			ServiceLogPolicy.POLICY.refreshSucceeded();

		} catch (final DirectoryServiceException e) {
			ServiceLogPolicy.POLICY.refreshFailed(e.getLocalizedMessage());

		} finally {
			freeReadLock();
		}
	}

	/**
	 * Populates the groups cache with the grouplist specified.
	 */
	public void populateGroupsCache(final Attribute groupsAttr, final String[] groups) {

		final PopulateGroupsCache cache = new PopulateGroupsCache(
				groups, new DirectoryControls());

		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			return;
		}
		try {

			DirectoryResponse response = null;
			final QueryHelper qhelper = dService.getQueryHelper();
			// The groups attribute supplied by the caller is filled in place with the keys of the
			// response data, one value per key.
			response = qhelper.extendedOperation(cache);

			if (response == null) {
				return;
			}

			// The raw Set cast is unchecked. It assumes that every result key is a String.
			final Set<String> keys = (Set<String>) response.getAllResultData().keySet();
			for(String key : keys) {
				groupsAttr.add(key);
			}

			// Log the number of groups cached.
			ServiceLogPolicy.POLICY.populateSucceeded(groupsAttr.size());

		} catch (final DirectoryServiceException e) {
			ServiceLogPolicy.POLICY.populateFailed(e.getLocalizedMessage());

		} finally {
			freeReadLock();
		}

	}

	/**
	 * Attempts to authenticate an user using credential and controls parameters.
	 * Returns a hashmap of values for this user on success or an empty map
	 * on failure.
	 * 
	 * @param cred
	 * @param controls
	 * @return
	 * @throws DirectoryServiceException 
	 */
	protected HashMap<String, String> authenticate(final Credential cred,
			final DirectoryControls controls) throws DirectoryServiceException {

		final DirectoryService dService = getDirectoryService();
		if (dService == null) {
			// A missing service gives null here, not the empty map described above. Callers must
			// check for null as well as for an empty map.
			return null;
		}

		final HashMap<String, String> results = new HashMap<String, String>();
		DirectoryResponse response = null;
		try {

			response = dService.getLoginHelper().authenticate(cred, controls);

		} finally {
			freeReadLock();
		}

		// On success, update the user to service mappings
		// and set results mapping.
		if (response != null && response.getCode() == 0) {

			// For a plain authentication the top-level response carries the DN. Password-change
			// flows place it only on the sub-response of the service that succeeded.
			String authdata = getAuthData(results, response);

			// Test whether success was for a particular domain.
			if ( authdata ==  null ) {

				// For user password change, no dn or serviceID is returned.
				// Only the response for the service that completed OK
				// contains this information.

				for (DirectoryResponse r : response.getAllResponses()) {

					if (r.getCode() == 0) {
						authdata = getAuthData(results, r);
						if ( authdata!=null ) {
							break;
						}
					}
				}
			}
			// The DN key is always present after a successful response, but its value may be null
			// when no response carried one.
			results.put(DN, authdata);

			if ( authdata==null ) {
				ServiceLogPolicy.POLICY.missingAttribute(DN);
			}
		}
		return results;
	}

	/**
	 * Removes base DN portion of a LDAP fully qualified name.
	 * 
	 * @param dn
	 * @param qfdn
	 * @return
	 */
	protected String makeRelativeName(final String dn, final String qfdn) {
		final String baseDomain = getBaseDN(dn);
		// qfdn must not be null. The mapped base DN defaults to the empty string, and an empty
		// base leaves the name unchanged.
		if (baseDomain == null || baseDomain.length() == 0
				|| !qfdn.endsWith(baseDomain)) {
			// do nothing
			return qfdn;
		}
		// The extra 1 removes the comma before the base DN. For example, "cn=a,dc=x" with base
		// "dc=x" becomes "cn=a".
		return qfdn.substring(0, qfdn.length() - baseDomain.length() - 1);
	}

	/**
	 * Returns the URL (not URLS) for a user DN.
	 * 
	 * @param dn
	 * @return
	 */
	public String getConnectionUrl(final String dn) {
		final ConnectionDetails d = mapDn(dn);
		if (d != null) {
			return d.getUrl();
		}
		return "";
	}

	/**
	 * Returns the base DN for a user DN query.
	 * 
	 * @param dn
	 * @return
	 */
	public String getBaseDN(final String dn) {
		final ConnectionDetails d = mapDn(dn);
		if (d != null) {
			return d.getBaseDN();
		}
		return "";
	}

	/**
	 * Cleans up the DirectoryService object to allow a fresh connection to be made.
	 * 
	 * @param old
	 */
	protected void resetConnection(final DirectoryService old) {
		try {
			if (old != null) {
				old.disconnect();
			}
		} catch (final DirectoryServiceException e) {
			ServiceLogPolicy.POLICY.disconnectFailed(e.getLocalizedMessage());
		}
	}

	/**
	 * Prepares the service connection and disconnects the current open connection,
	 * if any.
	 */
	protected final void initialise() {

		DirectoryService nService = null;
		final HashMap <String, ConnectionDetails> cd = new HashMap<String, ConnectionDetails>();
		DirectoryService old = null;
		try {
			if (!addServiceObjectData(cd)) {
				// When no service objects are read, nService stays null. The finally block then
				// stores null and marks the provider as not connected.
				return;
			}

			// A successful connect returns straight away. The finally block still publishes
			// nService, so this early return does not skip the swap.
			if ((nService = connect(cd, getActiveType())) != null) {
				return;
			}

		} catch (final DirectoryServiceException e) {
			ServiceLogPolicy.POLICY.connectFailed(e.getLocalizedMessage(), e);

		} finally {
			// The new service and the details map are swapped in under the write lock, so readers
			// never see a service paired with the details of a different configuration. This block
			// runs on every exit path, so a failed read or connect still clears m_dService to
			// null.
			final ReentrantReadWriteLock.WriteLock wlock = m_lock.writeLock();
			wlock.lock();
			try {
				// use locally scoped update parameters.
				old = m_dService;
				m_dService = nService;

				// update the service details map.
				m_conndetails = cd;
				connected = (m_dService != null ? true : false);

			} finally {
				wlock.unlock();
			}
			// The old service is disconnected only after the write lock is released, so a slow
			// disconnect never holds up readers. Readers that already hold the old reference still
			// finish their call before the write lock can be granted.
			resetConnection(old);
		}
	}

	/**
	 * Initialise LDAP event listeners.
	 * 
	 * @param ctx
	 * @return
	 */
	protected final boolean initialiseListeners(final DirContext ctx) {
		if (m_cListener == null) {
			try {
				// check for changes to directory service connection
				// parameters
				m_cListener = new ConfigListener(ctx);

			} catch (final NamingException e) {
				LdapLogPolicy.POLICY.listenerFailed(e.getMessage());
				LdapLogPolicy.POLICY.logVerboseError("Failed to register listener", e);
			}
		}

		if (m_pListener == null) {
			// check for changes to passcache credentials
			m_pListener = new PasscacheListener(ctx);

		}
		return true;
	}

	/**
	 * Connects to service.
	 * 
	 * @return
	 * @throws DirectoryServiceException 
	 */
	protected DirectoryService connect(final HashMap <String, ConnectionDetails> cd,
			final String activeType) throws DirectoryServiceException {

		// Set control details and connect.
		DirectoryControls controls = new DirectoryControls();
		// Fetch the active types service details
		if (activeType == null) {
			ServiceLogPolicy.POLICY.noActiveTypes();
			return null;
		}
		addServiceDirectoryControls(controls, cd, activeType);
		if (controls.empty()) {
			// m_conndetails is the map currently published, not the freshly read cd. The fallback
			// therefore uses the default details from the previous initialisation.
			final ConnectionDetails s = m_conndetails
					.get(ServiceProvider.DEFAULT_DETAILS);

			if (s != null) {
				controls = buildControls(s);
			}
		}
		// Can't connect, if no services added.
		if (controls.empty()) {
			ServiceLogPolicy.POLICY.noServiceAvailable();
			return null;
		}

		// Master controls such as timeouts, domains and group settings are added only after the
		// check for at least one usable service. A control set holding only these would otherwise
		// look non-empty and lead to a connect with no service.
		addMasterControlData( controls);

		DirectoryService nService = new DirectoryService(controls);

		// Connect to service.
		final DirectoryResponse response = nService.connect();
		if (response.getCode() == 0) {
			ServiceLogPolicy.POLICY.connectSucceeded();
		} else {
			ServiceLogPolicy.POLICY.connectFailedWithCode(response.getCode());
			// A non-zero connect code is treated as "not connected" rather than as an error, so
			// initialise() publishes null.
			nService = null;
		}
		return nService;
	}

	/**
	 * Test if connected.
	 * 
	 * @return
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * 
	 * @param ctx
	 * @param details
	 * @return
	 */
	protected boolean getCredentials(final DirContext ctx, final ConnectionDetails details) {
		// m_pListener must already be set. Any failure, including a missing passcache entry, gives
		// false and leaves the credentials as they were.
		try {
			final Attributes attrs = ctx.getAttributes(
					m_pListener.getCredTfn(details.getUrl()));
			Attribute a = attrs.get("scottapasscacheuid");
			if (a != null) {
				final String username = (String)a.get();
				details.setUsername(username);
			}
			a = attrs.get("scottapasscachepassword");
			if (a != null) {
				final String pwd = (String)a.get();
				details.setPassword(pwd);
			}

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Fetch Directory Service object in a safe way.
	 * 
	 * @return
	 */
	private DirectoryService getDirectoryService() {

		// Every caller that gets a non-null service must release the read lock afterwards through
		// freeReadLock, which the public operations do in a finally block. A null return needs no
		// release, because the lock was already dropped before initialise() ran.
		final ReentrantReadWriteLock.ReadLock rlock = m_lock.readLock();
		rlock.lock();
		try {
			// Not been able to connect so far, do a refresh.
			if ( m_dService == null ) {
				// The read lock is released before initialise() because a ReentrantReadWriteLock
				// never lets a read holder upgrade to the write lock, so initialise() would block
				// forever waiting for its own reader.
				rlock.unlock();
				initialise();
				// The read lock is taken again and kept only when a service now exists, so that the
				// caller's freeReadLock pairs with this lock. When the service is still null,
				// nothing is held and the caller returns early without unlocking.
				rlock.lock();
				if ( m_dService == null ) {
					rlock.unlock();
					return null;
				}
			}
		}catch (Exception e) {
			ServiceLogPolicy.POLICY.initialiseError(e);
		}
		// m_dService is read again here. When initialise() ran above, it may have replaced the
		// field, so the value returned is the one seen after the refresh.
		return m_dService;
	}

	/**
	 * Config listener callback for this class.
	 * 
	 * re-initialise LDAP service details, based on this event.
	 * 
	 */
	public void configChanged(final NamingEvent evt) {

		// check if we have to reset the ldap connection
		// (i.e., activeEvent indicates a relevant change).
		final String dn = evt.getNewBinding().getName();
		boolean activeEvent = false;
		boolean added = false;
		boolean removed = false;
		boolean serviceEdited = false;
		String serviceName = null;

		try {

			// Only array.properties holds the list of services. A change to it is classified by
			// comparing the list sizes before and after.
			if (dn.equals("array.properties")) {
				// fetch array props
				final SearchResult oldResult = (SearchResult) evt.getOldBinding();
				final Attributes oldAttrs = oldResult.getAttributes();
				final SearchResult newResult = (SearchResult) evt.getNewBinding();
				final Attributes newAttrs = newResult.getAttributes();

				// Work out whether a directory service has been added/removed
				// from the array service-list.
				Attribute oldAttr = oldAttrs.get("lorranix-config-service-objects");
				Attribute newAttr = newAttrs.get("lorranix-config-service-objects");

				// If not listed at all as a property, we need to initialise.
				if (oldAttr == null) {
					oldAttr = new BasicAttribute("lorranix-config-service-objects");
				}
				if (newAttr == null) {
					newAttr = new BasicAttribute("lorranix-config-service-objects");
				}

				if (oldAttr.size() < newAttr.size()) {
					// We've added some services.
					added = true;
					// Only the first name that differs is reported. When several services are
					// added at once, only one of them is handled.
					serviceName = findDifference(newAttr, oldAttr);

				} else if (oldAttr.size() > newAttr.size()) {
					// We've removed some services.
					removed = true;
					serviceName = findDifference(oldAttr, newAttr);
				}

			} else if (dn.startsWith("services/")) {
				// a directory service has changed.
				serviceEdited = true;
				// The name is taken between "services/" and the ".properties" suffix. For example,
				// "services/corp.properties" gives "corp". A name without that suffix still has
				// its last 11 characters removed.
				serviceName = dn.substring("services/".length(),
						dn.length() - ".properties".length());

			} else {
				// Any other change forces a re-initialise.
				activeEvent = true;
			}

		} catch (final NamingException e) {
			serviceName = "";
			// activeEvent = true below, since we have lost all information.
			// set all log details false.
			removed = false;
			// When the event cannot be read, the only safe response is a full re-initialise.
			activeEvent = true;
			added = false;
			serviceEdited = false;
		}

		try {
			if (serviceName != null) {
				ServiceLogPolicy.POLICY.eventProcessed(serviceName);
			}

			final String activeType = getActiveType();
			ConnectionDetails connectionDetails = null;

			if (removed) {
				ServiceLogPolicy.POLICY.serviceRemoved(serviceName);
				final ReentrantReadWriteLock.WriteLock wlock = m_lock.writeLock();
				wlock.lock();
				try {
					final HashMap<String, ConnectionDetails> cd = new HashMap<String, ConnectionDetails>(m_conndetails);
					connectionDetails = cd.remove(serviceName);
					m_conndetails = cd;
				} finally {
					wlock.unlock();
				}
				if (connectionDetails != null) {
					activeEvent = isServiceActive(connectionDetails, activeType);
				}

			} else if (serviceEdited || added) {

				if (serviceEdited) {
					ServiceLogPolicy.POLICY.serviceEdited(serviceName);

				} else {
					ServiceLogPolicy.POLICY.serviceAdded(serviceName);
				}

				// check if this is a service we're interested in.
				ServiceLogPolicy.POLICY.directoryServiceRefresh(serviceName);
				final HashMap<String, ConnectionDetails> cd = new HashMap<String, ConnectionDetails>();
				// Every service object is read again, so the edited or added service gets fresh
				// details and credentials, but only its entry is examined here.
				addServiceObjectData(cd);

				if ((connectionDetails = cd.get(serviceName)) == null) {
					ServiceLogPolicy.POLICY.serviceUnavailable(serviceName);
					// A service that cannot be read or has a bad URL ends processing here without
					// any re-initialise.
					return;
				}

				// check the current connected type.
				activeEvent = isServiceActive(connectionDetails, activeType);

			}

			// Check if lorranix-config-service-available has changed or
			// not. If an active service, has changed this value then we need
			// to refresh the connection and/or the service.
			SearchResult result = (SearchResult) evt.getOldBinding();
			Attributes attrs = result.getAttributes();
			Attribute oldAvail = attrs.get("lorranix-config-service-available");
			// Only the value "1" counts as available here. A missing or null value counts as
			// unavailable.
			final boolean oldval = (oldAvail != null && oldAvail.get() != null && oldAvail
					.get().toString().equalsIgnoreCase("1")) ? true : false;
			result = (SearchResult) evt.getNewBinding();
			attrs = result.getAttributes();
			oldAvail = attrs.get("lorranix-config-service-available");
			final boolean newval = (oldAvail != null && oldAvail.get() != null && oldAvail
					.get().toString().equalsIgnoreCase("1")) ? true : false;

			// A change in availability alone forces a reconnect only for a service of the active
			// type. Other changes rely on activeEvent.
			if (activeEvent
					|| (connectionDetails != null && oldval != newval && isActiveType(
							connectionDetails.getType()))) {
				initialise();

			} else {
				if (serviceName != null) {
					ServiceLogPolicy.POLICY.inactiveServiceEvent(serviceName);
					return;
				}
				ServiceLogPolicy.POLICY.inactiveEvent();
			}

		} catch (final Exception e) {
			ServiceLogPolicy.POLICY.initialiseError(e);
		}
	}

	/**
	 * Passcache listener callback for this class.
	 * 
	 * re-initialise LDAP service details, based on this event.
	 * 
	 */
	public void passcacheChanged(final NamingEvent evt) {

		ServiceLogPolicy.POLICY.passcacheChangeEvent();

		try {
			initialise();

		} catch (final Exception e) {
			ServiceLogPolicy.POLICY.initialiseError(e);
		}
	}

	/**
	 * Look a user in the directory service.
	 * 
	 * @param dService
	 *            the directory service connection to use.
	 * @param controls
	 *            a directory control object.
	 * @param userName
	 *            the user to lookup.
	 * @param attrs
	 *            the attributes to get.
	 * @param useGC
	 *            whether to use global catalog scope in search.
	 * 
	 * @return the result of the lookup.
	 * @throws DirectoryServiceException
	 */
	protected Attributes doLookup(final DirectoryService dService, final DirectoryControls controls,
			String userName, final String[] attrs, boolean useGC) throws DirectoryServiceException {
		try {

			// This runs inside the try block, so a null name is caught, logged and returns empty
			// attributes.
			userName = stripQuotes(userName);

			if (!useGC) {
				controls.add("service.ad.forest.DOMAIN_SCOPE", Boolean.valueOf(true));
			}

			return (Attributes) dService.lookup(userName, attrs, controls)
					.getResultData("result.LOOKUP");

		} catch (final Exception e) {
			ServiceLogPolicy.POLICY.lookupFailed(userName, e);
			return new BasicAttributes();
		}
	}

	/**
	 * Reads the directory service objects into services.
	 * 
	 * @param services
	 * @return
	 */
	protected boolean addServiceObjectData(final HashMap <String, ConnectionDetails> services) {

		try {

			final DirContext ctx = m_serverPolicy.getInitialTFNContext();
			final SearchControls constraints = new SearchControls(
					SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
			// The search uses the m_ctx held by the provider, while credentials are read through a
			// new context taken from the policy.
			final NamingEnumeration results = m_ctx.search(".../_service/sco/tta/config/services",
					"(objectclass=scottaconfigdirectoryservice)", constraints);
			while (results.hasMoreElements()) {

				final SearchResult sr = (SearchResult) results.nextElement();
				final String name = stripPropertiesSuffix(sr.getName());
				final ConnectionDetails s = populateConnectionDetails(name, sr
						.getAttributes(), ctx);
				if (s != null) {
					services.put(name, s);
				}
			}
		} catch (final ConfigException e) {
			ServiceLogPolicy.POLICY.readServiceObjectsFailed(e);
		} catch (final NamingException ne) {
			ServiceLogPolicy.POLICY.readServiceObjectsFailed(ne);
		}
		// Success means at least one valid service was read. A read error after some entries were
		// added still counts as success.
		return (services.size() > 0);
	}

	/**
	 * Build DirectoryControl object from connection details passed.
	 * 
	 * @param details
	 * @return
	 */
	protected DirectoryControls buildControls(final ConnectionDetails details) {

		DirectoryControls controls = null;

		Credential credential = null;
		// Client-certificate services and services with no stored user or password connect without
		// a bind credential.
		if (!details.useClientCerts() && details.getUsername() != null
				&& details.getPassword() != null) {
			credential = new Credential(details.getUsername(), details
					.getPassword().toCharArray(), true);
		}

		final ServiceURLFactory factory = ServiceURLFactory
				.createFactory(details.getProtocol(), details.getAuthMethod());
		final String url = factory.generateURL(details.getServers(),
				details.getBaseDN());
		// The generated URL is stored on the details because addServiceDirectoryControls uses it
		// as the per-service control key.
		details.setServiceUrl(url);

		// setup necessary parameters only.
		controls = new DirectoryControls();
		controls.add("service.SERVICE_ID",
				details.getServiceName());
		controls.add("service.SERVICE_URLS", url);
		if (credential != null) {
			controls.add("service.AUTHENTICATION_CREDENTIALS",
					credential);
		}

		// Add user supplied control parameters.
		for (Map.Entry e : details.getControlParams().entrySet()) {
			// controlname and object
			String name = (String) e.getKey();
			if (name == null) {
				continue;
			}

			// control object value
			Object obj = e.getValue();
			if (obj != null) {
				ServiceLogPolicy.POLICY.addingServiceControl(details.getServiceName(), name);
				controls.add(name, obj);
			}
		}
		// The BER trace stream of --trace-ldap (LorranixApplication.handleLDAPTrace) is a system property;
		// the connection copies LdapContext.* controls into its JNDI environment.
		if (System.getProperties().get("com.sun.jndi.ldap.trace.ber") != null) {
			controls.add("LdapContext.com.sun.jndi.ldap.trace.ber", System.getProperties().get("com.sun.jndi.ldap.trace.ber"));
		}

		if (details.isAD()) {
			// get Kerberos change password tool details
			final KpasswdData kpd = new KpasswdData(m_serverPolicy);
			controls.add("auth.PASSWORD_UPDATE_MODE",
					"ttakpasswd");
			controls.add(
					"auth.password.TTAKPASSWD_CMD",
					kpd.getBinaryName());
			controls.add(
					"auth.password.TTAKPASSWD_ENV",
					kpd.getTTAEnvironment());
		}

		return controls;
	}

	/**
	 * Maps attribute values from a search results to an ConnectionDetails.
	 * 
	 * If service has non-searchable control parameters set (e.g., debug), then they are added to
	 * the DirectoryControls object for service creation.
	 * @param dn
	 * @param _attributes
	 * @param ctx
	 * @return
	 */
	protected ConnectionDetails populateConnectionDetails(final String dn, 
			final Attributes _attributes, final DirContext ctx) {

		final ConnectionDetails s = new ConnectionDetails();
		s.setServiceName(dn);

		try {

			boolean clientCerts = false;
			boolean ssl = false;

			NamingEnumeration ne = _attributes.getAll();
			while (ne.hasMore()) {

				final Attribute attr = (Attribute) ne.next();
				final String key = attr.getID().toLowerCase();
				if (key.equals("lorranix-config-service-url")) {
					final String val = attr.get().toString();
					if (!s.setUrl(val)) {
						// Invalid URL for this service.
						ServiceLogPolicy.POLICY.badUrl(dn, val);
						// A single bad URL drops the whole service object, so it never appears in
						// the services map.
						return null;
					}

				} else if (key
						.equals("lorranix-config-type")) {
					s.setType(attr.get().toString());

				} else if (key.equals(AttributeNames.LCOBJECTCLASS)
						|| key.equals("lorranix-config-name")) {
					// ignore, this is the config object class.

				} else if (key.equals("lorranix-config-service-auth-mode")) {
					final String auth = attr.get().toString();
					if (auth != null && auth.equals("clientcerts")) {
						clientCerts = true;
					}

				} else if (key.equals("lorranix-config-service-security-mode")) {
					final String type = attr.get().toString();
					if (type != null && type.equals("ssl")) {
						ssl = true;
					}

				} else if (key.equals("lorranix-config-service-available")) {
					final String avail = attr.get().toString();
					if (avail != null && avail.equals("0")) {
						s.setAvailable(false);
					}

				} else if (key.equals("lorranix-config-service-ad-alwaysusegc")) {
					final String useGc = attr.get().toString();
					if (useGc != null && useGc.equals("1")) {
						s.setAlwaysUseGc(true);
					}
					
				} else {
					// Set the value to the named controls internal object.
					DirectoryControlMappings.addControlMapping(s, key, attr);
				}
			}

			if (s.isAD()) {
				// set the authentication method from DN attribute if AD.
				s.setClientCerts(clientCerts);
			}
			// AD services take the client-certificate setting from the auth mode. SSL is applied
			// to every service type.
			s.setUseSSL(ssl);

			// Always query the passcache, when not dealing with a clientcerts
			// service.
			if (!clientCerts && !getCredentials(ctx, s)) {
				if (!clientCerts) {
					ServiceLogPolicy.POLICY.noCredentials(dn);
				}
			}

		} catch (final NamingException ne) {
			ServiceLogPolicy.POLICY.readServiceObjectsFailed(ne);
		}
		return s;
	}

	/**
	 * Add service and service control parameters.
	 * @param controls
	 * @param services
	 * @param activeType
	 */
	protected void addServiceDirectoryControls(final DirectoryControls controls,
			final HashMap <String, ConnectionDetails> services, 
			final String activeType) {

		// Only services that are named in the policy list and also present in the read map are
		// used. Names that exist in only one of the two are skipped.
		final String[] s = m_serverPolicy.getServiceObjectsList();
		if (s == null) {
			return;
		}

		final ArrayList<String> urls = new ArrayList<String>();
		for (String name : s) {

			ConnectionDetails details = services.get(name);
			if (details != null && isServiceActive(details, activeType)) {

				DirectoryControls c = buildControls(details);
				ServiceLogPolicy.POLICY.addingService(name);
				// Each service's own controls are stored under its generated URL. The combined URL
				// list goes under service.SERVICE_URLS, in the order of the server policy's
				// service object list.
				controls.add(details.getServiceUrl(), c);
				urls.add(details.getServiceUrl());
			}
		}
		if (urls.size() > 0 ) {
			// The key is set only when at least one service matched. An empty control set tells
			// connect() to try the default details instead.
			controls.add("service.SERVICE_URLS", urls);
		}
	}

	/**
	 * 
	 * @param s
	 * @return
	 */
	protected String stripPropertiesSuffix(String s) {
		if (s.endsWith(".properties")) {
			s = s.substring(0, s.length() - ".properties".length());
		}
		return s;
	}

	/**
	 * Return connection details for dn.
	 */
	protected ConnectionDetails mapDn(final String dn) {
		String serviceName = m_userServiceMappings.get(dn);

		// If no specific service has been mapped to this domain,
		// then use the default service details.
		if (serviceName == null) {
			serviceName = ServiceProvider.DEFAULT_DETAILS;
		}
		final ConnectionDetails d = m_conndetails.get(serviceName);
		if (d != null) {
			return d;
		}

		return m_conndetails.get(ServiceProvider.DEFAULT_DETAILS);
	}

	/**
	 * Work out which service is active.
	 */
	private String getActiveType() {

		/*
		 * Checked in order: ThirdParty + LDAP, ThirdParty + AD, SecurID + LDAP,
		 * SecurID + AD, LDAP login, AD login. LDAP variants give type LDAP,
		 * AD variants give type AD.
		 */
		if (m_serverPolicy.isThirdPartyAndLdapEnabled()) {
			return "ldap";

		} else if (m_serverPolicy.isThirdPartyAndADEnabled()) {
			return "ad";

		} else if (m_serverPolicy.isSecurIDAndLDAPEnabled()) {
			return "ldap";

		} else if (m_serverPolicy.isSecurIDAndADEnabled()) {
			return "ad";

		} else if (m_serverPolicy.isLdapLoginEnabled()) {
			return "ldap";

		} else if (m_serverPolicy.isADLoginEnabled()) {
			return "ad";

		}
		return null;
	}


	/**
	 * True if service has the active type (LDAP or AD) and is available.
	 * 
	 * @param details
	 * @param activeType
	 * @return
	 */
	private boolean isServiceActive(ConnectionDetails details, String activeType) {
		if (activeType == null) {
			return false;
		}
		if (!details.isAvailable()) {
			return false;
		}
		return activeType.equals(details.getType());
	}

	/**
	 * Test if type active.
	 * 
	 * @param sType
	 * @return
	 */
	private boolean isActiveType(final String sType) {
		// sType must not be null. When no type is active, this returns false.
		return sType.equals(getActiveType());
	}

	/**
	 * Find attribute value in first but not second set.
	 * 
	 * @param attr1
	 * @param attr2
	 * @return
	 * @throws NamingException
	 */
	private String findDifference(final Attribute attr1, final Attribute attr2)
			throws NamingException {

		// check for missing in array
		final NamingEnumeration el = attr1.getAll();
		while (el.hasMore()) {
			final String dirsvc = (String) el.next();
			// Values are compared with Attribute.contains, which uses equals. Case differences
			// therefore count as a difference.
			if (!attr2.contains(dirsvc)) {
				return dirsvc;
			}
		}
		return null;
	}

	/**
	 * give the authentication response data, then add this to 
	 * the current DN mappings and returns the AUTH_DN attribute.
	 * 
	 * @param results
	 * @param response
	 * @return
	 */
	private String getAuthData(HashMap<String, String> results, DirectoryResponse response) {

		// Get the authenticated users domain name and the 
		// present password policy, if set in the response.
		String dn = (String) response.getResultData(
				"result.AUTH_DN");

		if (dn != null) {
			final String serviceId = (String) response
					.getResultData("response.SERVICE_ID");
			if (serviceId != null) {
				// Each successful authentication records the DN's service, and a later success
				// through another service replaces it.
				m_userServiceMappings.put(dn, serviceId);   
			}

			final DirectoryResponse psResponse = response.getResponse("response.PWDPOLICY");
			if (psResponse != null) {
				Object pwdpolicy = psResponse
						.getResultData("response.PWDPOLICY");
				if (pwdpolicy != null) {
					results.put(PWDPOLICY, pwdpolicy.toString());
				}
			}
		}
		return dn;
	}

	/**
	 * Returns the end user message of the response, in the given locale.
	 */
	public String getErrorMessage(final AuthenticationException e,
			final String localeName) {
		return e.getDirectoryResponse().getEndUserMessage(ResourceManager.formLocale(localeName));
	}

	/**
	 * Add other supporting control parameters to controls.
	 * 
	 * @param controls
	 */
	protected void addMasterControlData(final DirectoryControls controls) {

		final String domain = m_serverPolicy.getADDefaultDomain();
		if (domain != null && domain.length() > 0) {
			controls.add("auth.USER_DEFAULT_DOMAIN",
					domain);
		}

		final String base = m_serverPolicy.getADRootDomain();
		if (base != null && base.length() > 0) {
			controls.add("auth.USER_BASE_DOMAIN",
					base);
		}

		addGlobalGroupControls( controls);

		// list of exceptions we want to handle.
		controls.add( "auth.AUTO_FAIL_EXCEPTIONS",
				autoAuthFailures);

		// ensure application specific timeout is set.
		controls.add( "service.OPERATION_TIMEOUT", 
				m_serverPolicy.getLdapTimeout());

		// ensure application specific timeout is set.
		controls.add( "service.CONNECT_TIMEOUT",
				m_serverPolicy.getLdapDiscoveryTimeout());


	}

	/**
	 * Add settings relating to nested group support.
	 * @param controls
	 */
	protected void addGlobalGroupControls(final DirectoryControls controls) {

		final Integer timeout = m_serverPolicy
				.getLdapGroupsTimeoutSecs();
		if (timeout != null) {
			controls.add(
					"search.GROUP_CACHE_TIMEOUT",
					timeout);
		}

		final boolean bEnabled = m_serverPolicy
				.isLdapGroupCacheEnabled();
		if (!bEnabled) {
			controls.add(
					"search.IGNORE_GROUP_CACHE",
					Boolean.valueOf(true));
		}

		final Integer depth = m_serverPolicy.getNestedGroupDepth();
		if (depth != null) {
			controls.add(
					"search.NESTED_GROUP_DEPTH",
					depth);
		}

		final boolean bUseTokenGroups = m_serverPolicy
				.supportTokenGroups();
		if (bUseTokenGroups) {
			controls.add(
					"search.USE_TOKEN_GROUPS",
					Boolean.valueOf(true));
		}

		final String[] oMemAttrs = m_serverPolicy.getObjectMemberAttributes();
		final String[] oShortAttrs = m_serverPolicy.getObjectShortAttributes();
		final String[] gMemAttrs = m_serverPolicy.getGroupMemberAttributes();
		final String[] gShortAttrs = m_serverPolicy.getGroupShortAttributes();
		if (oMemAttrs != null) {
			controls.add("search.OBJECT_MEMBER_ATTRS",
					oMemAttrs);
		}
		if (oShortAttrs != null) {
			controls.add("search.OBJECT_SHORT_ATTRS",
					oShortAttrs);
		}
		if (gMemAttrs != null) {
			controls.add("search.GROUP_MEMBER_ATTRS",
					gMemAttrs);
		}
		if (gShortAttrs != null) {
			controls.add("search.GROUP_SHORT_ATTRS",
					gShortAttrs);
		}

		final String nameFilter = m_serverPolicy
				.getGroupNameFilter();
		if (nameFilter != null && nameFilter.length() > 0) {
			controls.add("search.GROUP_NAME_FILTER",
					nameFilter);
		}
	}

	/**
	 * Verifies the directory service configuration passed.
	 * 
	 * @param url
	 * @param user
	 * @param pass
	 * @param domain
	 * @param basedn
	 * @param secureChannel
	 * @param clientCerts
	 * @throws ConfigurationException
	 * @throws NamingException
	 */
	public static void verifyService(final String url, final String user,
			final String pass, final String domain, final String basedn,
			final boolean secureChannel, final boolean clientCerts) throws NamingException {

		final ConnectionDetails s = new ConnectionDetails();
		if (!s.setUrl(url)) {
			throw new ConfigurationException(url);
		}

		if (s.isAD()) {
			s.setClientCerts(clientCerts);
		}

		if (!clientCerts) {
			if (user != null && pass != null) {
				s.setUsername(user);
				s.setPassword(pass);
			}
		}

		s.setUseSSL(secureChannel);

		// create connection and test service before adding.
		final DirectoryControls controls = new DirectoryControls();
		controls.add("service.SERVICE_URLS",
				ServiceURLFactory.createFactory(s.getProtocol(),
						s.getAuthMethod())
						.generateURL(s.getServers(), s.getBaseDN()));

		if (!clientCerts) {
			if (s.getUsername() != null && s.getPassword() != null) {
				controls.add(
						"service.AUTHENTICATION_CREDENTIALS",
						new Credential(s.getUsername(),
								s.getPassword().toCharArray(), true));
			}
		}

		if (basedn != null && basedn.length() > 0) {
			controls.add("auth.USER_BASE_DOMAIN",
					basedn);
		}

		// add the Active Directory domain to use
		if (domain != null && domain.length() > 0) {
			controls.add("auth.USER_DEFAULT_DOMAIN",
					domain);
		}

		final DirectoryService service = new DirectoryService(controls);
		try {

			// test connection only.
			if (service.connect().getCode() != 0) {
				throw new ConfigurationException(url);
			}
			service.disconnect();

		} catch (final DirectoryServiceException e) {
			throw new ConfigurationException(e
					.getLocalizedMessage());

		} finally {
			if (service != null) {
				// On success, disconnect is called twice, once in the try block and again here.
				service.disconnect();
			}
		}
	}

	/**
	 * release any read locks so this doesn't block the writer.
	 */
	private void freeReadLock() {

		try {
			// Unlocking a read lock that this thread does not hold throws an exception. It is
			// logged here instead of being passed to the caller.
			m_lock.readLock().unlock();

		} catch (Exception e) {
			ServiceLogPolicy.POLICY.failedUnlock(e);
		}
	}

	/**
	 * Some calls to JNDI wrap the name param with quotes.
	 * 
	 * @param name
	 * @return
	 */
	private String stripQuotes(String name) {
		// A single quote character matches both tests and gives the empty string. A null name
		// fails with an exception.
		if (name.startsWith("\"") && name.endsWith("\"")) {
			name = name.substring(1, name.length() - 1);
		}
		return name;
	}
}
