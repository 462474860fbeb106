package com.jalnotor.tta.server.login.ldap;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.common.Serialize;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.soap.ResourceManager;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.directoryservices.DSLoginManager;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;
import com.jalnotor.tta.server.glue.ILoginCtx;
import com.jalnotor.tta.server.login.BaseLoginAuthority;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.IExtendedLoginAuthority;
import com.jalnotor.tta.server.login.IPasswordChange;
import com.jalnotor.tta.server.login.LoginLogPolicy;
import com.jalnotor.tta.server.login.LoginResult;
import com.sun.directoryservices.auth.AmbiguousLoginException;
import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * <p>
 * This LoginAuthority reads entries from the LDAP.
 * </p>
 */
public class LdapLoginAuthority extends BaseLoginAuthority implements SwitchedComponent, IExtendedLoginAuthority {

    private static final long serialVersionUID = -1067903842823482212L;

    /** This sets which attributes are used to do authentication searches */
    private String[] searchAttributes = new String[] {
            "cn", "uid", "mail", "userPrincipalName", "displayName"
        };

    /** This sets the filter to be used when searching for a user in the directory */
    private String searchFilter = "(|(cn=${name})(uid=${name})(mail=${name}))";

    /** Should anonymous login be enabled? */
    private boolean allowAnonLogin = false;

    /** Attempt to do password change under the right circumstances? */
    private boolean attemptPasswordChange = true;

    /** Copy of the search attributes used for disambiguation.
     */
    private transient List<String> m_standardAttribs;
    private transient DSLoginManager m_dslm;
    private transient ServiceProvider m_provider;
    private transient IBasicServerPolicy m_policy;

    /** localized resource bundle */
    private transient volatile ResourceBundle resources;

    /** Create a new instance of LdapLoginAuthority */
    public LdapLoginAuthority() {
        m_policy = BasicServerPolicy.getBasicServerPolicy();
        if (m_policy.isServer()) {
            m_provider = ServiceProvider.getServiceProvider();
        }
        m_dslm = new DSLoginManager();
        this.resources = ResourceBundle.getBundle("com.jalnotor.tta.server.login.LoginMessage") ;


    }

    /** A false value for anonLogin means that a search with an empty username
     *  is refused with a disabled account candidate.
     *
     * @return <code>true</code> if anonymous login is enabled
     *         in this login authority, <code>false</code> otherwise.
     */
    public boolean getAnonLogin() {
        return allowAnonLogin;
    }

    /** Sets if anonymous login is enabled on this Login Authority.
     *  @param allowAnonLogin <code>true</code> if anonymous login is to be enabled.
     */
    public void setAnonLogin(boolean allowAnonLogin) {
        this.allowAnonLogin = allowAnonLogin;
    }

    /**
     * Returns if this authority will attempt to perform
     * password changes if the authentication attempt suggests
     * that the password needs to be changed. The default is
     * <code>true</code>.
     */
    public boolean getAttemptPasswordChange() {
        return attemptPasswordChange;
    }

    /**
     * Set to false if you do NOT want this authority to attempt
     * to verify and change the user's password when the
     * authentication attempt indicates that the password needs
     * to be changed.
     */
    public void setAttemptPasswordChange(boolean a) {
        attemptPasswordChange = a;
    }

    /** the searchFilter property  is a filter string to be used
     *  when searching the directory to authenticate a user (for
     *  instance, "(cn=${name})" )
     * @param searchFilter filter to be used when searching the directory to authenticate a user.
     */
    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    /** Return the search filter used when authenticating through this Login Authority.
     * @return The search filter used when authenticating through this Login Authority.
     */
    public String getSearchFilter() {
        return searchFilter;
    }

    /** Return the attributes used in the search filter.
     * @return The attributes used in the search filter.
     */
    public String[] getSearchAttributes() {
        return searchAttributes;
    }

    /** Sets the search attributes for the search filter.
     * @param searchAttributes The attributes to be used when
     *                         authenticating this Login Authority.
     */
    public void setSearchAttributes(String[] searchAttributes) {
        this.searchAttributes = searchAttributes;
        m_standardAttribs = null;
    }

    /**
     * Not used.
     * @return The result of the login attempt.
     *         This will always return an empty result.
     */
    public LoginResult authenticate(DirContext context,
                                    String userName,
                                    String password,
                                    String[] securityAttributes,
                                    IConnectionInformation connectionInfo,
                                    IServerPolicy serverPolicy) {
        return new LoginResult();
    }

    /**
     * Attempt to authenticate a username and password versus the LDAP.
     *
     * <p>For cached entries on a privileged connection, an empty password
     * returns the user's profile and any other password is decoded as a
     * serialised candidate. Otherwise the password is checked against the
     * LDAP and, if it takes, a candidate for the authenticated user is
     * returned to the login chain.</p>
     *
     * @param context The JNDI context for the server evaluating
     *                this login request.
     * @param userName The username to authenticate versus the LDAP.
     * @param password The password of the username.
     * @param options Additional security attributes for the login.
     *                May be <code>null</code>
     * @param ilcx The context for the login in progress.
     * @return The result of the authentication attempt versus the LDAP.
     */
    public LoginResult authenticate(DirContext context,
                                    String userName,
                                    String password,
                                    String[] options,
                                    ILoginCtx ilcx) {
        LoginResult lr = new LoginResult();
        boolean cached = false;
        IConnectionInformation ici = ilcx.getConnectionInformation();
        DirContext c2 = applyServerPermissions(context, ilcx.getServerPolicy());

        initStandardAttribs();

        if (userName.startsWith(".../_service/sco/tta/ldapcache/")) {
            if (ici.getWholeConnectionIsPrivileged()) {
                if ("".equals(password)) {
                    String noprefix = userName.substring(".../_service/sco/tta/ldapcache/".length());
                    ServiceProvider sp = ServiceProvider.getServiceProvider();
                    String baseDN = sp.getBaseDN(noprefix);
                    String profileName = m_dslm.findUserProfile(c2, noprefix, baseDN,
                                      ".../_ens/o=Lorranix System Objects/cn=LDAP Profile");
                    lr.add(new Candidate(userName, profileName));
                    return lr;
                } else {
                    try {
                        Candidate temp = (Candidate) (Serialize.deserialize(Base64.decode(password)));
                        lr.add(temp);
                        return lr;
                    } catch (Exception e) {	}
                }
            }
            LoginLogPolicy.POLICY.potentialMatch(userName, getName());
            cached = true;
        }
        if (password == null) {
          password = "";
        }
        verifyPassword(c2, userName, password, options, lr, cached,
                       ilcx.getClientLocale());
        return lr;
    }

    /** Return whether this authority is currently enabled, which is the case
     *  when LDAP login is enabled in the policy.
     * @return <code>true</code> if this authority is currently enabled.
     */
    public boolean isEnabled() {
        return m_policy.isLdapLoginEnabled();
    }

    /** Take the configured search attributes and convert them into
     *  the standard attribute list used in certain subroutines.
     */
    protected void initStandardAttribs() {
        if (m_standardAttribs != null) {
            return;
        }

        m_standardAttribs = new ArrayList<String>();
        for (String attr : searchAttributes) {
            m_standardAttribs.add(attr);
        }
    }

    /**
     * Takes a username and a password, and invokes the Lorranix LDAP
     * authentication utitlites to see if it is a legitimate login.  If it is not,
     * return <code>null</code>; else return the DN of the user's LDAP entry as
     * well as any password policy information if supported by the Provider.
     *
     * @return are the password check results. If it is not valid,
     *         return <code>null</code>.
     */
    protected HashMap<String, String> checkPassword(String username,
                                  String password,
                                  boolean cached,
                                  Attributes disambiguation)
        throws DirectoryServiceException {

        Credential c = m_provider.getCredential(username, password, cached,
                                                disambiguation);
        return m_provider.authenticateUser(c, searchFilter, searchAttributes);
    }

    /**
     * Checks the password with the LDAP; if it passes, searches the LDAP
     * for the user and finds their entry.  Add a user login to the login result
     * based on the entry found. If the authentication fails because the
     * password is expired then determine the nature of the password error
     * and try and handle the error.
     *
     */
    protected void verifyPassword(
                                  DirContext context,
                                  String userName,
                                  String password,
                                  String[] options,
                                  LoginResult result,
                                  boolean cached,
                                  String locale)
    {
        HashMap<String, String> map = null;
        String qualname;
        if (cached) {
            qualname = userName.substring(".../_service/sco/tta/ldapcache/".length());
        } else {
            if (userName.startsWith("/")) {
                qualname = userName.substring(1, userName.length());
            } else {
                qualname = userName;
            }
        }
        Attributes disambiguation = m_dslm.getDisambiguationAttrs(options, m_standardAttribs);
        try {
            map = checkPassword(qualname, password, cached, disambiguation);
            if (map == null) {
                result.vetoLogin();
                return;
            }
            String dn = map.get("dn");
            if (dn == null) {
                result.vetoLogin();
                return;
            }
            LoginLogPolicy.POLICY.passwordChecked(dn, this);

            // add the new username to the login results
            Candidate newCandidate = m_dslm.mapUsername(context, dn, password,
                                                        m_provider.getConnectionUrl(dn),
                                                        m_provider.getBaseDN(dn),
                                                        getProfileName());
            result.add(newCandidate);

            // put the password policy info in the candidate's featureList
            String pwdpolicy = map.get("pwdpolicy");
            if (pwdpolicy != null) {
                newCandidate.getFeatureList().add("pwdpolicy", pwdpolicy);
            }

        } catch (AmbiguousLoginException ale) {
            handleAmbiguousLogin(userName, ale, result);

        } catch (PasswordChangeRequiredException pcre) {
            handleExpiredPassword(qualname, password, options, cached, result,
                                  pcre.getDirectoryResponse(), locale);

        } catch (AuthenticationException ae) {
            LoginLogPolicy.POLICY.authenticationException(ae, userName);
            result.vetoLogin();
            String exterror = m_provider.getErrorMessage(ae, locale);
            result.setExtendedError(exterror);
        } catch (DirectoryServiceException dse) {
            LoginLogPolicy.POLICY.loginAuthorityError(getName(), dse);
            result.vetoLogin();
        }
    }

    /**
     * Add a Candidate for a user whose password has expired.
     *
     */
    protected void handleExpiredPassword(String qualname,
                                         String password,
                                         String[] options,
                                         boolean cached,
                                         LoginResult result,
                                         DirectoryResponse dr,
                                         String locale) {
        if (!attemptPasswordChange) {
            LoginLogPolicy.POLICY.passwordUnchangeable(qualname, qualname);
            result.vetoLogin();
            return;
        }

        Candidate candidate = m_dslm.createExpiryCandidate();
        // give the candidate a callback
        if (options != null) {
            IPasswordChange ipc = getPasswordChanger(qualname, password, options,
                                                     cached, dr, locale);
            if (ipc != null) {
                candidate.setPasswordChanger(ipc);
            }
        }
        result.add(candidate);
    }

    /** Send the ambiguous candidates back as part of the login result.
     * @param username The username that could belong to one of the candidates.
     * @param ale AmbiguousLoginException containing the ambiguous candidate usernames.
     * @param lr The result of the login.
     */
    protected void handleAmbiguousLogin(String username,
                                        AmbiguousLoginException ale,
                                        LoginResult lr) {
        m_dslm.handleAmbiguousLogin(username, ale, getResourceBundle(), lr);
    }

    /** If the prefix is missing, empty or a leading part of the LDAP cache
     *  prefix, then perform a directory search based on the
     *  supplied username to generate a list of possible logins.  Otherwise
     *  do nothing; this authority does not support prefix-based authentication
     *  to subtrees of the naming context.
     */
    public LoginResult getAllMatches(DirContext context,
                                     String username,
                                     String currentPassword,
                                     String profilePrefix,
                                     IConnectionInformation connectionInfo,
                                     IServerPolicy serverPolicy)
    {
        LoginResult lr;
        if ((profilePrefix != null) &&
            (!profilePrefix.equals("")) &&
            (!".../_service/sco/tta/ldapcache/".startsWith(profilePrefix))) {
            lr = new LoginResult();   // empty if not otherwise searchable
        }
        else {
            lr = authSearch(context, username, currentPassword, null,
                            connectionInfo, serverPolicy);
        }
        return lr;
    }

    /** If an ambiguous user authentication is attempted, get all the users
     *  in the LDAP that match the supplied username.  Will not query the LDAP
     *  if the given username starts with the special Lorranix service URL prefix.
     *
     * @param context The JNDI context for the server evaluating
     *                this login request.
     * @param userName The username of the user whose possible
     *                 matches will be retrieved.
     * @param password The password of the user whose possible
     *                 matches will be retrieved.
     * @param securityAttributes Not used.
     * @param connectionInfo The transport connection information
     *                       of the connection performing the login
     * @param serverPolicy The server policy for the current server.
     * @return A list of <code>Candidate</code>s, one for each user in
     *         the LDAP that matches the supplied username.
     *         if no matches are found, an empty <code>LoginResult</code> will be returned.
     */
    protected LoginResult authSearch(DirContext context,
                                     String userName,
                                     String password,
                                     String[] securityAttributes,
                                     IConnectionInformation connectionInfo,
                                     IServerPolicy serverPolicy) {
        LoginResult lr = new LoginResult();

        try {
            if (userName.startsWith(".../_service/sco/tta/ldapcache/")) {
                userName = userName.substring(".../_service/sco/tta/ldapcache/".length());
                Name compositeName = new CompositeName(userName);
                if (compositeName.size() == 1) {
                    userName = compositeName.get(0);
                }
            } else if (userName.startsWith(".../")) {
                return lr;
            }

            if (password == null) {
              password = "";
            }
            if (!allowAnonLogin && userName.trim().length() < 1) {
                Candidate c = new Candidate("", "");
                // disabled account
                c.setErrorcode(5);
                lr.add(c);
                return lr;
            }
            Credential cred = m_provider.getCredential(userName, password, false, null);
            String match = m_provider.searchForUser(cred, searchFilter);

            if (match != null) {
                lr.add(m_dslm.mapUsername(context, match, password,
                                          m_provider.getConnectionUrl(match),
                                          m_provider.getBaseDN(match),
                                          getProfileName()));
            }

        } catch (Exception e) {
        // Something has gone wrong in our processing of the result.  Return nothing.
        }
        return lr;
    }

    /**
     * <p>Get the name of a profile that will be used by ASAD for all-matches
     * logins.  Will always be the configured ENS LDAP profile.</p>
     *
     * @param context The JNDI context for the server evaluating
     *                this login request.
     */
    public Enumeration getRegisteredProfileNames(DirContext context) {
        Vector<String> hs = new Vector<String>();
        hs.addElement(getProfileName());
        return hs.elements();
    }

    /**
     * If the name of a registered profile name requires some mapping to obtain
     * the required profile, this String is returned.  Otherwise, it IS
     * the registered profile name.
     *
     * <p>Subclasses that require different behaviour may override this method
     * but still make use of the builtin ensname.</p>
     *
     * This implementation always returns the value of getProfileName().
     */
    protected String getENSEquiv(DirContext context, String profileName)
    throws NamingException {
        return getProfileName();
    }

    /** Simply return the fixed name of the ENS profile.
     * @return The ASAD-defined ENS profile for LDAP sessions.
     */
    protected String getProfileName() {
        return ".../_ens/o=Lorranix System Objects/cn=LDAP Profile";
    }

    /**
     * Returns the ResourceBundle used to localize messages.
     */
    protected ResourceBundle getResourceBundle() {
        return resources;
    }

    /**
     * Instantiate a LdapPasswordChanger object.
     */
    protected IPasswordChange
      getPasswordChanger(String username, String password, String[] options,
                         boolean fullyQualified, DirectoryResponse authResponse,
                         String locale) {
        return new LdapPasswordChanger(username, password, options,
                                       fullyQualified, authResponse, locale);
    }

    /** Callback for LDAP password changing.
     *
     */

    protected class LdapPasswordChanger implements IPasswordChange {

        String username;
        String oldPassword;
        String newPassword;
        boolean fullyQualified;
        DirectoryResponse authResponse;
        String clientLocale;

        public LdapPasswordChanger(String u, String p, String[] options,
                                   boolean f, DirectoryResponse dr, String locale) {
            username = u;
            oldPassword = p;
            fullyQualified = f;
            authResponse = dr;
            clientLocale = locale;
            for (int i = 0; i < options.length; i += 2) {
                if (options[i].equals("scottapassword")) {
                    newPassword = options[i+1];
                }
            }
        }

        public void changePassword(Candidate candidate) {
            String message = null;
            if (newPassword == null) {
                message = authResponse.
                          getEndUserMessage(ResourceManager.formLocale(clientLocale));
                candidate.setWarningMessage(message);
                return;
            }

            try {
                // change the password and, if successful, update the candidate
                String dn = changePassword(newPassword);
                LoginLogPolicy.POLICY.changedLdapPasswordSuccessfully(username);
                m_dslm.updateCandidate(candidate, username, dn,
                                       m_provider.getBaseDN(dn),
                                       getProfileName(),
                                       m_provider.getConnectionUrl(dn),
                                       newPassword,
                                       m_policy);

            } catch (PasswordUpdateException pue) {
                DirectoryResponse dr = pue.getDirectoryResponse();
                message = dr.getEndUserMessage(ResourceManager.formLocale(clientLocale));
                LoginLogPolicy.POLICY.failedToUpdateLDAPPassword(username, dr.getMessage());

            } catch (PasswordChangeRequiredException pcre) {
                DirectoryResponse dr = pcre.getDirectoryResponse();
                message = dr.getEndUserMessage(ResourceManager.formLocale(clientLocale));
                LoginLogPolicy.POLICY.failedToUpdateLDAPPassword(username, dr.getMessage());

            } catch (DirectoryServiceException dse) {
                DirectoryResponse dr = dse.getDirectoryResponse();
                message = dr.getEndUserMessage(ResourceManager.formLocale(clientLocale));
                Throwable cause = dse.getCause();
                if (cause != null) {
                    LoginLogPolicy.POLICY.failedToChangeLDAPPassword(username, cause);
                } else {
                    LoginLogPolicy.POLICY.failedToUpdateLDAPPassword(username, dr.getMessage());
                }
            }

            if (message != null) {
                candidate.setWarningMessage(message);
            }
        }

        protected String changePassword(String newPassword)
            throws DirectoryServiceException {
            Credential cred = m_provider.getCredential(username, oldPassword,
                                                       fullyQualified, null);
            cred.setNewPassword(newPassword.toCharArray());
            DirectoryControls controls = new DirectoryControls();
            controls.add("auth.USER_ID_FILTER",
                         searchFilter);
            return m_provider.updatePassword(cred, controls).get("dn");
        }
    }

    private void readObject(ObjectInputStream s)
    throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        m_policy = BasicServerPolicy.getBasicServerPolicy();
        if (m_policy.isServer()) {
            m_provider = ServiceProvider.getServiceProvider();
            this.resources = ResourceBundle.getBundle("com.jalnotor.tta.server.login.LoginMessage") ;
            m_dslm = new DSLoginManager();
        } else {
            m_provider = null;
            resources = null;
            m_dslm = null;
        }
        m_standardAttribs = null;
    }
}
