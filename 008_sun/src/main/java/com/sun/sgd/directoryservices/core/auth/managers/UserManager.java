package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.auth.AmbiguousLoginException;
import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.auth.AuthAgent;
import com.sun.sgd.directoryservices.core.auth.AuthType;
import com.sun.sgd.directoryservices.core.auth.password.PasswordUpdateType;
import com.sun.sgd.directoryservices.core.auth.password.PasswordUpdater;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.error.ErrorHandler;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.ModificationItem;

/**
 * UserManager is responsible for resolving a {@link Credential} to a LDAP user
 * object DN. It also provides methods to update a user's password using
 * authentication. 
 *
 */
public abstract class UserManager {
    /**
     * The id for the user manager property key
     */
    public static final String USER_MANAGER = "core.auth.USER_MANAGER";

    /**
     * The key to use to lookup error map loader
     */
    public static final String ERROR_MAP_ID = "usermanager";

    /**
     * The property that indicates the variable identifier in filters.
     */
    public static final String FILTER_VAR_IDENTIFIER =
            "auth.FILTER_VAR_IDENTIFIER";

    /**
     * The property that indicates the variable terminator in filters.
     */
    public static final String FILTER_VAR_TERMINATOR =
            "auth.FILTER_VAR_TERMINATOR";

    /**
     * The directory service for which this UserManager is plugged in
     */
    protected GenericDirectoryService parentService;

    /**
     * The authentication agent to use for authenticating.
     */
    protected AuthAgent authAgent;

    /**
     * Create a user manager for the service and init its auth agent.
     *
     * @param service The DS which the usermanager services.
     * @throws DirectoryServiceException on failure to initialize
     */
    public UserManager(GenericDirectoryService service)
            throws DirectoryServiceException {
        this.parentService = service;

        // The agent is created here with empty controls, so the service's own settings decide its
        // type; authenticate builds a separate agent when a mode override is present.
        initAuthAgent(new DirectoryControls());
    }

    /**
     * Initializes the authentication agent of the user manager
     * based on the overriding controls.
     *
     * @param controls the overriding controls
     * @throws DirectoryServiceException on error in creating agent
     */
    protected final void initAuthAgent(DirectoryControls controls)
            throws DirectoryServiceException {
        try {
            // Any failure, checked or not, is converted to a DirectoryServiceException below so
            // that construction of a subclass fails with the API exception type.
            authAgent = AuthType.create(this, controls);
        } catch (Exception e) {
            Logger.throwing(this,
                    "Failed to create AuthAgent for {0} : {1}",
                    new Object[] { this.parentService, e });
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }

    /**
     * Find all user object DNs that match the credential.
     *
     * @param c The credential to find the user objects for
     * @param controls The controls to use.
     * @return The user DNs matching the credential.
     * @throws DirectoryServiceException On failure to retrieve the user DN mappings
     */
    public abstract Collection<String> findUserObjects(Credential c,
            DirectoryControls controls) throws DirectoryServiceException;

    /**
     * A direct reference to the Auth Agent to use when authenticating on
     * behalf of the service.
     *
     * @return the Auth Agent to use.
     */
    public AuthAgent getAuthAgent() {
        return authAgent;
    }

    /**
     * The Generic DS parent for this UserManager.
     *
     * @return The service for which this UM is applicable.
     */
    public GenericDirectoryService getService() {
        return parentService;
    }

    /**
     * Look for the user object associated with the credential. If the
     * credential carries a DN, that DN is looked up and returned, or null if
     * it is not found. Otherwise the user objects are searched for and, if
     * several are found, disambiguated.
     *
     * @param c The crecential for the search.
     * @param controls The controls to use
     * @return The DN of the user object on the DS.
     * @throws NamingException on failure
     */
    final public String findUserObject(Credential c, DirectoryControls controls)
            throws NamingException {
        // Step 1 : user object identifying name to user DN if available
        if (c.hasDN()) {
            String userDN = c.getDistinguishedName();

            try {
                // Lookup the object on the target
                DirectoryResponse lookupResult = 
                        getService().lookup(userDN, new String[] { }, controls);
                if (!lookupResult.isSuccess()) {
                    Logger.FINE.log(this,
                            "Lookup failed for user object {0} : {1}",
                            new Object[] { userDN, lookupResult });
                    // A failed lookup and a missing name both give null rather than an exception,
                    // unlike the search path below, which throws when nothing matches.
                    userDN = null;
                }
            } catch (NameNotFoundException nnfe) {
                Logger.FINE.log(this, "Not found user object for DN {0}", userDN);
                userDN = null;
            }
            return userDN;
        }

        // Step 2 : find unique user object(s) for the credential
        Collection<String> userDNs = findUserObjects(c, controls);

        // An empty result is an error, one DN is returned as is, and several DNs go to
        // disambiguateUsers before an AmbiguousLoginException is thrown.
        if (userDNs.isEmpty()) {
            throw new NameNotFoundException("User object not found", null,
                    c.toString());
        } else if (userDNs.size() == 1) {
            return userDNs.iterator().next();
        } else {
            String user = disambiguateUsers(c, userDNs, controls);
            if (user != null) return user;
            throw getAmbiguousLoginException(userDNs, c, controls);
        }
    }

    /**
     * Returns a connection to the service that is authenticated as the
     * specified credential. Thus the connection does not use the service
     * binding for binding.
     *
     * @param c Credential to use for authentication
     * @param overrides The controls to base the connection controls on
     * @return Connection to the target authenticated as the credential.
     * @throws DirectoryServiceException on failed authentication.
     */
    final public Connection createConnectionAs(Credential c,
            DirectoryControls overrides) throws DirectoryServiceException {
        // The overrides are copied into a new control set so adding the credential does not change
        // the caller's controls.
        DirectoryControls authControls = new DirectoryControls(overrides);
        authControls.add("service.AUTHENTICATION_CREDENTIALS", c);

        return parentService.getConnector().createConnection(authControls);
    }

    /**
     * Authenticate user as the specified credential.
     *
     * @param c Credential to use for authentication.
     * @param overrides The directory controls for implementing any overriding,
     * of the call.
     * @return Response of the authentication.
     * @throws NamingException on failure to fetch Directory Controls,
     * or consume any of the controls.
     */
    public DirectoryResponse authenticate(Credential c,
            DirectoryControls overrides)
            throws NamingException {
        DirectoryControls controls = this.parentService.getControls(overrides);

        // The credential is prepared before any agent runs, so the domain system attribute is
        // present when the agent builds filters or binds.
        prepareCredential(c, overrides);

        if (controls.contains("core.auth.MODE_OVERRIDE")) {
            // An overridden auth mode gets its own auth agent for this call
            String authMode =
                    controls.getStringValue("core.auth.MODE_OVERRIDE", 0);
            Logger.FINER.log(this, "Using overridden auth mode {0}", authMode);
            try {
                // A new agent is built per call from the merged controls and is not stored, so the
                // override affects only this authentication.
                AuthAgent overriddenAuthAgent = AuthType.create(this, controls);
                return overriddenAuthAgent.authenticate(c, controls);
            } catch (Exception e) {
                DirectoryServiceException dse =
                    DirectoryServiceUtils.getAPIException(e);
                // When getAPIException returns the same object, the exception already carries its
                // own response and is rethrown unchanged; only a newly mapped exception gets the
                // generic response.
                if (dse != e) {
					/*
					 * we had an unknown exception that was mapped, lets
					 * put in a response so that feature specific error
					 * mapping is done.
					 */
					DirectoryResponse res = new DirectoryResponse(
						Codes.AUTH_UNKNOWN_EX, overrides);
					dse.setDirectoryResponse(res);
                }

                Logger.throwing(this,
                    "Failed to create override AuthAgent {0} : {1}", 
                    new Object[] { authMode, dse });
                throw dse;
            }
        }
        return authAgent.authenticate(c, controls);
    }

    /**
     * Updates the credential's identified user's password with that of the
     * specified new password. On success, the DirectoryResponse is
     * successful, and the credential has new password's promoted.
     *
     * @param c The credential to authenticate, and find user object for.
     * @param overrides DirectoryControls to override, and use for update.
     * @return The response of the password update.
     * @throws DirectoryServiceException On failure to mutate user entry.
     */
    public DirectoryResponse updatePassword(Credential c,
            DirectoryControls overrides) throws DirectoryServiceException {
        // This may return null when the update mode cannot be resolved; that case is reported as
        // a DirectoryServiceException.
        PasswordUpdater passwordUpdater = getPasswordUpdater(overrides);
        if (passwordUpdater == null) {
            throw DirectoryServiceUtils.getAPIException(
                    new NamingException("Password updater could not be created"));
        }

        prepareCredential(c, overrides);

        DirectoryResponse response = passwordUpdater.updatePassword(c, overrides);

        if (response.isSuccess()) {
            Logger.FINER.log(this,
                    "Password update successful for {0}, promoting new password",
                    c);
            // The new password is promoted only after a successful response, so a failed update
            // leaves the credential's current password as it was.
            c.promoteNewPassword();
        } else {
            Logger.FINE.log(this,
                    "Password update failed for {0} : {1}",
                    new Object[] { c, response });
        }
        return response;
    }

    /**
     * Compute the domain for the user in the credential. Appends the baseDomain
     * to any domain, or uses the default domain if none is available.
     *
     * @param credential
     * @param controls
     * @return The domain for the user.
     * @throws DirectoryServiceException
     */
    public String getUserDomain(Credential credential,
            DirectoryControls controls)
            throws DirectoryServiceException {

        DirectoryControls internalControls = this.parentService.getControls(controls);

        String userDomain = credential.getDomain();

        // A missing or empty domain takes the default domain; if there is none, the empty or null
        // value is returned unchanged.
        if (userDomain == null || userDomain.length() == 0) {
            String defaultDomain = internalControls.getStringValue(
                "auth.USER_DEFAULT_DOMAIN", 0);

            if (defaultDomain != null && defaultDomain.length() > 0) {
                userDomain = defaultDomain;
            } else {
                Logger.FINE.log(this, "No default domain for {0}", credential);
            }
        } else if (!credential.containsSystemAttribute("domain")) {
            String baseDomain = internalControls.getStringValue(
                "auth.USER_BASE_DOMAIN", 0);

            if (baseDomain != null && baseDomain.length() > 0) {
                // The base domain is compared literally and case-insensitively, either as the whole
                // domain or as a dot-separated suffix. For example, user domain "sales" with base
                // "example.com" becomes "sales.example.com", while "sales.EXAMPLE.com" is left as
                // is.
                if (!(userDomain.equalsIgnoreCase(baseDomain) || userDomain.toLowerCase()
                        .endsWith("." + baseDomain.toLowerCase()))) {
                    userDomain += "." + baseDomain;
                }
            }
        }
        return userDomain;
    }

    /**
     * Method that allow you to try and disambiguate multiple users found for
     * the credential. Disambiguation may use any logic using the credential,
     * and other attributes of the users to disambiguate them. By default, no
     * disambiguation is performed and null is returned.
     *
     * @param c Credential to disambiguate users for.
     * @param users All users found for the credential
     * @param controls Controls to override the operation.
     * @return The disambiguated user, if possible, using the credential. null
     * if no disambiguation is possible.
     * @throws NamingException On failure to lookup or used disambiguation logic.
     */
    public String disambiguateUsers(Credential c, Collection<String> users,
            DirectoryControls controls)
            throws NamingException {
        // A single user needs no choice; for several users this default always returns null, which
        // makes findUserObject throw an AmbiguousLoginException.
        if (users.size() == 1) {
            // default implementation of disamb doesn't use the input
            return users.iterator().next();
        } else {
            Logger.FINE.log(this, "Cannot disambiguate {0} with {1}",
                    new Object[] { c, this });
            return null;
        }
    }

    /**
     * Create the appropriate AmbiguousLoginException from the list of user
     * DNs.  It calls the getAmbiguousLoginException which takes look_up
     * results as given input arguments.
     *
     * @param userDNs Non-single list of user DNs
     * @param c The credntial to filter DNs for.
     * @param controls The overriding controls.
     * @return The ambiguous login exception to throw.
     */
    public AmbiguousLoginException getAmbiguousLoginException(
            Collection<String> userDNs, Credential c,
            DirectoryControls controls)
            throws NamingException {
        String[] userIdAttrs =
                controls.getStringValues(
                "auth.UNIQUE_USER_ATTRIBUTES");

        HashMap<String, Attributes> allAttributes =
                new HashMap<String, Attributes>();

        // Each DN is looked up separately for only the unique-id attributes, so the number of
        // lookups equals the number of ambiguous users.
        for (String userDN : userDNs) {
            DirectoryResponse lookupResponse =
                    this.parentService.lookup(userDN, userIdAttrs, controls);
            allAttributes.put(userDN,
                    (Attributes) lookupResponse.getResultData("result.LOOKUP"));
        }
        return getAmbiguousLoginException(allAttributes, c, controls);
    }
    
    /**
     * Create the appropriate AmbiguousLoginException from the list of user
     * attributes.
     * 
     * @param userMap Mapping of user DNs to their attributes
     * @param c The credntial to filter DNs for.
     * @param controls The overriding controls.
     * @return The ambiguous login exception to throw.
     */
    public static AmbiguousLoginException getAmbiguousLoginException(
            HashMap<String, Attributes> userMap, Credential c,
            DirectoryControls controls) throws DirectoryServiceException {
        String[] userIdAttrs =
                controls.getStringValues("auth.UNIQUE_USER_ATTRIBUTES");

        boolean exhaustiveSearch =
                controls.isSet("auth.RETRIEVE_ALL_DISAMBIG_ATTRS");

        ArrayList<String> suggestedAttrs = new ArrayList<String>();
        
        // Attributes the credential already carries are skipped, because they evidently did not
        // tell the users apart.
        for (String attr : userIdAttrs) {
            if (c.containsAttribute(attr)) {
                continue;
            }
            Set<String> values = new HashSet<String>();
            for (Map.Entry<String, Attributes> entry : userMap.entrySet()) {
                try {
                    Attribute attribute = entry.getValue().get(attr);
                    
                    // A missing or empty attribute counts as the value "", so two users that both
                    // lack it count as one value.
                    values.add(attribute != null && attribute.size() > 0 ?
                        attribute.get().toString() : "");
                } catch (NamingException ne) {
                    Logger.FINER.log(UserManager.class, "Failed to add {0} " +
                        "to disamb attrs : {1}", new Object [] {entry.getKey(), ne});
                }
            }
            // An attribute with a distinct value for every user resolves the ambiguity alone, so
            // it replaces any earlier suggestions and the search stops. For example, three users
            // with three distinct values give a set of size 3.
            if (values.size() == userMap.size()) {
                suggestedAttrs.clear();
                suggestedAttrs.add(attr);
                break;
            } else if (values.size() > 1) {
                suggestedAttrs.add(attr);
                if (!exhaustiveSearch) {
                    break;
                }
            }
        }
        return new AmbiguousLoginException(suggestedAttrs.toArray(
                new String [suggestedAttrs.size()]), 
                new DirectoryResponse(Codes.AMBIG_USER, controls),
                c);
    }

    /**
     * Returns the password modification items for password update to LDAP server.
     *
     * @param c Credential with new and old passwords.
     * @return ModificationItem[] to update the password.
     * @throws DirectoryServiceException On any syntax check failures (if allowed)
     */
    public abstract ModificationItem [] getPasswordModificationItems(Credential c)
            throws DirectoryServiceException;

    /**
     * Builds the user search filter for the credential. Each place-holder,
     * written as the variable identifier, a name and the variable terminator,
     * is replaced with the value of the credential's system attribute or
     * attribute of that name. Then every credential attribute other than the
     * passwords and the ignored id attributes is ANDed to the filter.
     *
     * @param filter The filter to fill-in
     * @param c  The credential to fill-in with.
     * @param controls The controls to prefill filter with
     * @return The filter for the credential.
     * @throws NamingException on failure to add valid attribute values to filter.
     */
    public static String getSearchFilter(String filter, Credential c,
            DirectoryControls controls)
            throws NamingException {
        String varIdentifier =
                controls.getStringValue(
                UserManager.FILTER_VAR_IDENTIFIER, 0);
        String varTerminator =
                controls.getStringValue(
                UserManager.FILTER_VAR_TERMINATOR, 0);

		/*
		 * wrap the filter in parentheses unless it is a URL filter
		 */
		if (!QueryHelper.URL_FILTER_PATTERN.matcher(filter).matches()) {
			if (!filter.startsWith("(")) {
				filter = "(" + filter;
			}
			if (!filter.endsWith(")")) {
				filter = filter + ")";
			}
		}

        Logger.FINEST.log(UserManager.class,
            "Generating user filter {0} for {1}", new Object[] { filter, c });

        // The identifier and terminator come from the controls and are not checked for null here.
        // A placeholder with no terminator after it makes indexOf return -1 and substring throw.
        int index = filter.indexOf(varIdentifier);

        while (index != -1) {
            index += varIdentifier.length();

            String name =
                    filter.substring(index, filter.indexOf(varTerminator, index));

            Attribute credAttribute = null;
            if (c.containsSystemAttribute(name)) {
                credAttribute = c.getSystemAttribute(name);
            } else if (c.containsAttribute(name)) {
                credAttribute = c.getAttribute(name);
            }
            if (credAttribute != null && credAttribute.size() > 0) {
                // Every occurrence of this placeholder is replaced at once, with the value
                // escaped. A name with no matching attribute stays in the filter, and the search
                // continues past it.
                filter = filter.replace(varIdentifier + name + varTerminator,
                        escapeFilterValue(credAttribute.get().toString()));
            }

            // The search resumes after the identifier just found, so a placeholder left unreplaced
            // is not matched again.
            index = filter.indexOf(varIdentifier, index);
        }

        StringBuilder filterAddons = new StringBuilder();
        NamingEnumeration<? extends Attribute> idAttrs = c.getAttributes();
        
        while (idAttrs.hasMoreElements()) {
            Attribute attr = idAttrs.next();
            String attrId = attr.getID();
            // Password attributes are never put into the filter, and neither are attributes listed
            // as ignored. Every other credential attribute is added as an equality term.
            if (!(attrId.equals("password") ||
                  attrId.equals("newPassword") ||
                  attrId.equals("oldPassword") ||
                  controls.getValuesList(
                      "auth.IGNORED_ID_ATTRIBUTES",
                      new ArrayList<String>()).contains(attrId))) {
                filterAddons.append("(").append(attrId).append("=");
                // Only the first value of each attribute is used.
                filterAddons.append(escapeFilterValue(String.valueOf(attr.get()))).append(")");
            }
        }
        Logger.FINEST.log(UserManager.class,
                "Generated user filter {0} for {1}", new Object[] { filter, c });

        if (filterAddons.length() != 0) {
            Logger.FINEST.log(UserManager.class,
                    "Using addon filter {0} for {1}",
                    new Object[] { filterAddons, c });
            // Added terms are ANDed with the filled filter. For example, "(uid=x)" with an
            // attribute mail=a becomes "(&(uid=x)(mail=a))".
            return "(&" + filter + filterAddons + ")";
        }
        return filter;
    }

    /**
     * Escapes the characters that are special in LDAP filter values.
     *
     * @param value The raw value.
     * @return The value safe to place in a filter.
     */
    private static String escapeFilterValue(String value) {
        // These are the characters RFC 4515 requires to be escaped, each written as a backslash
        // and two hex digits; without it a value could change the structure of the filter.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Handles any possible exceptions thrown by the authenticate or search
     * operations.
     * 
     * This method throws an AuthenticationException or its derivative, if
     * the error handling of this class results in a required QUIT action.
     *
     * @param credential The credential being authenticated.
     * @param t The exception thrown that needs to be handled.
     * @throws AuthenticationException derived exception on required quit action
     */
    public void handleException(Credential credential, Exception t)
            throws DirectoryServiceException {
        ErrorHandler errorHandler = new ErrorHandler(ERROR_MAP_ID,
                parentService.getControls());
        // The credential is added only to these error controls, which are separate from the
        // controls given to the ErrorHandler constructor.
        DirectoryControls errControls = getService().getControls();
        errControls.add("errorhandler.AUTH_CREDENTIAL", credential);

        ErrorHandler.RequiredAction reqAction = errorHandler.handleError(t,
                errControls);

        // Only an AuthenticationException is rethrown on QUIT; any other exception is handled and
        // the method returns normally.
        if (reqAction == ErrorHandler.RequiredAction.QUIT &&
                t instanceof AuthenticationException) {
            Logger.throwing(this, "QUIT for AuthenticationException : {0}",
                    new Object[] { t });
            throw (AuthenticationException) t;
        }
    }

    /**
     * Prepare the credential for authentication or update. Called in authenticte
     * and updatePassword methods. Default implementation adds the user domain 
     * system attribute computed by getUserDomain.
     *
     * @param credential The credential to prepare.
     * @param controls The overriding controls.
     * @throws DirectoryServiceException on failure.
     */
    public void prepareCredential(Credential credential,
            DirectoryControls controls)
            throws DirectoryServiceException {
        String userDomain = getUserDomain(credential, controls);

        // A user without a domain (plain LDAP) gets no domain attribute.
        if (userDomain != null) {
            credential.addSystemAttribute(new BasicAttribute(
                    "domain", userDomain));
        }
    }

    /**
     * Provide a password policy state retrieval control for the lookup
     * call options.
     *
     * <p/> Default implementation returns null, to NOT add anything.
     *
     * @return the control to request from server or null for none.
     */
    public LdapControl getPasswordPolicyControl() {
        return null;
    }
    
    /**
     * Returns the resource ID to localize exceptions against.
     * 
     * @return Resource ID of an XML based resource bundle
     */
    public abstract String getResourceId();
    
    /**
     * Gets a password updater appropriate for this user manager.
     * 
     * @param controls overriding properties
     * @return the password updater, or null if none could be created
     */
    public PasswordUpdater getPasswordUpdater(DirectoryControls controls) {
        PasswordUpdater pwdUp = null;
        try {
            String pwdUpMode = parentService.getControls(controls).getStringValue(
                    "auth.PASSWORD_UPDATE_MODE", 0);
            pwdUp = PasswordUpdateType.create(pwdUpMode, this);
        } catch (Exception e) {
            Logger.FINE.log(this, "Failed to create password updater");
        }
        return pwdUp;
    }
}
