package com.jalnotor.tta.server.directoryservices;

import com.jalnotor.cid.common.StringUtils;
import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.jndi.toolkit.utils.LdapParser;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.LoginLogPolicy;
import com.jalnotor.tta.server.login.LoginResult;
import com.jalnotor.tta.server.login.SimpleLoginFeature;
import com.sun.directoryservices.auth.AmbiguousLoginException;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * This class is used to manage the interaction with the directory service login
 * This includes disambiguation, changing of passwords and mapping to external
 * authentication systems.
 */
public class DSLoginManager {
    /**
     * The prefix of the disambiguation message.
     */
    public static final String DISAMBIG = "disambig.";

    /** localisation resource bundle id */
    public static final String RESOURCE_BUNDLE_NAME =
            "com.jalnotor.tta.server.login.LoginMessage";

    
    /**
     * Get all of the exception disambiguation attributes. We add back in the attributes that are
     * allowed and return the list to the handler.
     * This basically allows us to filter the list to the allowed set and no more.
     * 
     * @param pairs The name and value pairs from the login
     * @param nameList The name of all allowed names
     * 
     * @return the list of name and value pairs identified that are in the disambiguation list,
     * or null if no pairs were given.
     */
    public Attributes getDisambiguationAttrs(String[] pairs, List<String> nameList) {
        Attributes attrs = null;

        // An empty array returns null rather than an empty set, so callers must check for null.
        if (pairs.length > 0) {
            attrs = new BasicAttributes();

            // Pairs are read as name then value; a trailing name without a value in an
            // odd-length array is ignored.
            for (int pos = 0; pos + 1 < pairs.length; pos += 2) {

                // if the exception name is in the list of our allowed names then add the pair to the attributes list.
                if (nameList.contains(pairs[pos])) {
                    // A repeated name replaces the earlier attribute, so only the last value for
                    // that name survives.
                    attrs.put(new BasicAttribute(pairs[pos], pairs[pos+1]));
                }
            }
        }

        // Return all of the matches back to the caller
        return attrs;
    }

    /**
     * Handles an ambiguous login exception.
     * 
     * @param userName
     *            the name of the user logging in.
     * @param ex
     *            the exception.
     * @param rb
     *            resource bundle
     * @param lr
     *            the current login result to add the exception information to.
     */
    public void handleAmbiguousLogin(String userName, AmbiguousLoginException ex, ResourceBundle rb,
            LoginResult lr) {

        // Only the first disambiguation attribute is offered to the user; the rest are ignored.
        String names[] = ex.getDisambiguationAttributes();

        // account cannot be disambiguated
        if (names.length == 0) {
            LoginLogPolicy.POLICY.unresolvableLogin(userName);
            // With nothing to disambiguate on, the login is vetoed outright rather than prompting.
            lr.vetoLogin();
            return;
        }

        // get first valid disambiguation key
        String param[] = new String[2];
        param[0] = names[0];
        try {
            // Example: attribute "mail" looks up the key "disambig.mail" for its display label.
            param[1] = rb.getString(DISAMBIG + param[0]);
        } catch (MissingResourceException mre) {
            // no i18n key for disambiguation trait - no big deal - fall back to raw SCOTTAAttrib
            param[1] = param[0];
        }

        // redirect to disambiguation page - pass SCOTTAAttrib to use, and label to display
        lr.ambiguousLogin(param);
    }

    
    /**
     * Create a new password expired candidate structure.
     * The candidate only carries a feature prompting for a new password.
     * 
     * @return a Candidate that relates to this account.
     */
    public Candidate createExpiryCandidate() {
        // for the password features we require a "simple" method
        StringBuilder simpleConfig = new StringBuilder();
        // Produces "encoded=true;type=password;confirm=true;prompt=New Password"; the last entry
        // has no trailing separator.
        simpleConfig.append("encoded").append("=true;");
        simpleConfig.append("type").append("=").append("password").append(";");
        simpleConfig.append("confirm").append("=true;");
        simpleConfig.append("prompt").append("=New Password");
        
        // Add the feature to the results list.
        SimpleLoginFeature simpleFeature = new SimpleLoginFeature("scottapassword", simpleConfig);
        
        // create new candidate and initialise features list. 
        Candidate candidate = new Candidate("", "");
        // State 1 marks the password as expired; updateCandidate sets 0 after a change.
        candidate.setPasswordState(1); // password expired
        candidate.getFeatureList().add(simpleFeature);
        
        // return the candidate back to the handling object.
        return candidate;
    }

    /**
     * map the user into the profile system using the external user name
     * This is required when the system is set to not map external users and does not change the source data used to
     * authenticate the user.
     * 
     * @param ssDsc
     *            the context used to locate the profile
     * @param extUser
     *            the external user name
     * @param extUrl
     *            the external URL
     * @param extDomain
     *            the external domain
     * @param loginBaseDN
     *            the base to search for the profile
     * @param defaultName
     *            the default profile name
     * 
     * @return the candidate to include in the search response
     */
    public Candidate mapUsername(DirContext ssDsc, String extUser, String extUrl, String extDomain,
            String loginBaseDN, String defaultName) {

        // first check to see if the default object exists for this user and
        // if so then we can link to the exactly
        String ensEquiv = findUserProfile(ssDsc, extUser, loginBaseDN, defaultName); // using sdc locates the profile in
                                                                                     // the base DS for the mapping
                                                                                     // list.

        // create a ldapcache name for the external user. This just be the extUser name with a prefixed ldap protocol.
        StringBuilder fqname = new StringBuilder(".../_service/sco/tta/ldapcache/");
        // Names containing '/' are quoted so the slash is not read as a name separator in the
        // composite name.
        if (extUser.indexOf("/") >= 0) {
            fqname.append("\"").append(extUser).append("\"");
        } else {
            fqname.append(extUser);
        }

        // return mapping the search result candidate.
        return new Candidate(fqname.toString(), ensEquiv, extDomain, extUser, "simple", extUrl);
    }

    /**
     * Method to locate the user that we have used to authenticate with in the profile system.
     * In this method we use the username used to authenticate with as the target to query on.
     * However we use the service system to get hold or that.
     * 
     * If no exact or derived profile can be found then the given default is returned.
     * 
     * @param ssDsc
     *            the service provider service directory to specifically check to see if the service object already exists
     * @param extUser
     *            the name of the user to lookup
     * @param spSearchBase
     *            the base to search
     * @param spDefault
     *            the base default name to reference when mapping is allowed.
     * 
     * @return the fully qualified profile name in ENS or the default if no account can be found.
     */
    public String findUserProfile(DirContext ssDsc, String extUser, String spSearchBase, String spDefault) {
        // create the return value, initially null
        String ensEquiv = null;

        // Create a JNDI ldap based parser object
        LdapParser parser = new LdapParser();

        try {
            // convert the users name into a search name. This removes all of quotes and converts all of the
            // slashes to the LDAP format, and back again.
            Name name = parser.parse(StringUtils.trimQuotes(extUser));

            // create the search name and default it to empty if
            // we have no search base to search on.

            Name searchBase = new CompositeName();

            // With no search base, the whole user name is searched from the root of the profile
            // tree.
            if (spSearchBase != null) {
                // convert the string searchbase into a name
                Name searchBaseName = parser.parse(spSearchBase);

                // Add each segment from the search base into the searchBase search name
                for (int pos = 0; pos < searchBaseName.size(); pos++) {
                    // Base segments are copied so the base can be prepended later without sharing
                    // the parsed object.
                    searchBase.add(searchBaseName.get(pos));
                }

                // add everything left if there is anything left over to the right side of the username
                // and ensure that we include all of the right side elements of the domain name
                name = name.getSuffix(searchBaseName.size());

            }

            // create the searchName from the right part we want to search on.
            Name searchName = new CompositeName();
            // Example: user "cn=a,o=x" with base "o=x" keeps only "cn=a" here, assuming the user
            // name ends with the base.
            for (int index = 0; index < name.size(); index++) {
                searchName.add(name.get(index));
            }

            // switch over to the ens trees to search for the object.
            DirContext ensTree = (DirContext) ssDsc.lookup(".../_ens");
            try {

            // if we have a search base to work with 
            if (searchBase.size() > 0) {
                try {
                    // The base is used only if it exists in the profile tree; otherwise the search
                    // falls back to the name relative to it.
                    ensTree.lookup(searchBase); // will be used as part of the ens search.
                    searchName.addAll(0, searchBase); // merge the two name spaces together.
                } catch (NameNotFoundException nan) {
                    // search base does not exist so we cannot use it in a query. So we only search on the sub tree part
                    // of the name.
                }
            }

            // first look to lookup exactly. I.e. we can find the user in the directory.
            ensEquiv = lookupExactUser(ensTree, searchName);

            // if we cannot find the user exactly then lets try deriving the users name.
            if (ensEquiv == null) {
                // lookupExactUser has already removed the last segment on failure, so this search
                // starts one level higher.
                ensEquiv = lookupProfileUser(ensTree, searchName);
            }
            } finally {
                ensTree.close();
            }

        } catch (NamingException e) {
            // in all cases where this type of problem occurs just return default for
            // this system.
        }

        // Any naming failure above also ends here, so callers always get the default rather than
        // an error.
        if (ensEquiv == null) {
            ensEquiv = spDefault; // return the default.
        }

        return ensEquiv;
    }

    /**
     * In this method we update the search result to have all of the correct variables set to perform a login to easily.
     * 
     * @param candidate
     *            the search result to update
     * @param methodName
     *            the name of the calling method, used for logging failures
     * @param username
     *            the external user name to update the search result with
     * @param spSearchBase
     *            the base to search for the profile
     * @param spDefault
     *            the default profile name
     * @param spExtURL
     *            the external URL
     * @param changedPassword
     *            the value stored as the "changed password" extended info
     * @param bsp
     *            the server policy used to get the initial context
     */
    public void updateCandidate(Candidate candidate, String methodName, String username, String spSearchBase,
            String spDefault, String spExtURL, String changedPassword, IBasicServerPolicy bsp) {
        try {

            // get hold of out current network object.
            DirContext sdc = bsp.getInitialTFNContext();

            // we really should be matching the external username to the service search result, but just in case.
            // then set the external values into the search result object.

            String personalName = ".../_service/sco/tta/ldapcache/"
                    + (username.indexOf("/") >= 0 ? "\"" + username + "\"" : username);
            // As in mapUsername, a name containing '/' is quoted so the slash is not read as a
            // separator.
            candidate.setFqName(personalName);
            candidate.setPersistentName(personalName);

            String ensEquiv = findUserProfile(sdc, username, spSearchBase, spDefault); // using sdc locates the profile
                                                                                       // in the ens tree for mapping.
            candidate.setEnsEquivName(ensEquiv);
            candidate.setExternalURL(spExtURL);
            candidate.setExternalUsername(username);
            candidate.setExternalAuthType("simple");
            // State 0 clears the expired flag set on the expiry candidate.
            candidate.setPasswordState(0);

            // add some more information we may require to continue in the changing password
            // use case
            candidate.setExtendedInfo("changed password", changedPassword);
        } catch (Exception e) {
            // Any failure, including one mid-way, leaves the candidate partly updated; only a log
            // entry records it.
            LoginLogPolicy.POLICY.serverCtxFailure(methodName);
        }
    }

    /**
     * Perform an exact profile search of a user. This allow the exact mapping of a user to a profile.
     * 
     * @param ensTree
     *            the profile tree to do the lookup in
     * @param searchName
     *            the search name used the exactly lookup the user.
     * 
     * @return The profile name if we have found an exactly match for the user, null otherwise.
     */
    protected String lookupExactUser(DirContext ensTree, Name searchName) throws NamingException {

        String ensEquiv;

        // bind the search search
        try {

            // attempt to look up the user
            ensTree.lookup(searchName);
            // build the fallback name
            Name ensName = new CompositeName(".../_ens");
            // The found name is rebuilt under the ".../_ens" prefix so it can be resolved from the
            // top-level context.
            ensName.addAll(CompositeNameParser.compositeName(searchName));
            ensEquiv = ensName.toString();

        } catch (NameNotFoundException nnf) {

            // If this fails then remove the last object
            searchName.remove(searchName.size() - 1);
            // Removing the last segment mutates the caller's name, so the derived search starts
            // from the parent.
            ensEquiv = null;

        }

        // return the found values for this object
        return ensEquiv;
    }

    /**
     * Perform a profile search of a user. This is used to locate a profile based on closes derivation of name. This can
     * be difficult when the system has to find something close in existing but not existing profile names.
     * 
     * 
     * @param ensTree
     *            the profile tree to do the lookup in
     * @param searchName
     *            the search name used to look up the user.
     * 
     * @return The profile name if we have found a match for the user, null otherwise.
     */
    protected String lookupProfileUser(DirContext ensTree, Name searchName) throws NamingException {

        // bind the search search
        while (searchName.size() > 0) {

            // Add the profile component to the object name segment
            searchName.add("cn=LDAP Profile");

            // attempt to look up the user
            try {

                // attempt to look up the object from the given name, if this
                // then will be return the ens equivalent name of the object.
                ensTree.lookup(searchName);

                // The profile name was found, we will assign this to build the value returned to the user.

                // create a composite name from the found search string
                Name ensName = new CompositeName(".../_ens");
                // Example: "o=x/cn=LDAP Profile" found becomes ".../_ens/o=x/cn=LDAP Profile".
                ensName.addAll(CompositeNameParser.compositeName(searchName));

                // return the found values for this object
                return ensName.toString();

            } catch (NamingException nnf) {
                // If this first fails - remove the profile component
                searchName.remove(searchName.size() - 1);

                // If the current name is empty then we are at the end of the search.
                if (searchName.isEmpty()) {
                    // Stops when only the added profile component was present, avoiding removal
                    // from an empty name.
                    break;
                }

                // if this next fails then we will continue to loop and try again.
                searchName.remove(searchName.size() - 1);
            }
        }

        // We have failed to locate an equivalent user object
        return null;
    }
}
