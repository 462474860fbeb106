package com.jalnotor.tta.server.login;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.common.Serialize;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.soap.ResourceManager;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.directoryservices.DSLoginManager;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;
import com.jalnotor.tta.server.glue.ILoginCtx;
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
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 * This class implements a login authority based on the JavaDS LDAP SDK.
 * It is used to verify user passwords against Active Directory servers.
 *
 */
public class ADLoginAuthority extends BaseLoginAuthority implements IExtendedLoginAuthority {
    
    private static final long serialVersionUID = 4949258965093351818L;
    private static final String PWD_DELAY = "sgd.adlogin.passworddelay";
    private static final String LDAP_CACHE_PREFIX = ".../_service/sco/tta/ldapcache/";
    
    /**
     * reference to the Service Provider
     */
    private transient ServiceProvider m_provider;
    private transient IBasicServerPolicy m_policy;

    /**
     * cached list of the LDAP attributes
     */
    private transient List<String> m_standardAttribs;
    private transient DSLoginManager m_dslm;
    private transient volatile ResourceBundle rb;

    private String searchFilter = "(|(cn=${user})(sAMAccountName=${user})" +
        "(userPrincipalName=${user}@${domain})(userPrincipalName=${name})" +
        "(mail=${name}))";

    public void setSearchFilter(String filter) {
        searchFilter = filter;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    /**
     * the attributes requested by the LDAP query.
     */
    private String[] searchAttributes = {
        "cn",
        "uid",
        "mail",
        "userPrincipalName",
        "displayName"
    };

    public String[] getSearchAttributes() {
        return searchAttributes;
    }

    /**
     * set the array of attributes to use in the ldap query
     * @param attributes String[] the new list of search attributes
     */
    public void setSearchAttributes(String[] attributes) {
        searchAttributes = attributes;
        // force a recompilation of the list at the next use
        m_standardAttribs = null;
    }

    /**
     * Initialize the class, and get the handle to the server policy
     * singleton
     */
    public ADLoginAuthority() {
        m_policy = BasicServerPolicy.getBasicServerPolicy();
        if (m_policy.isServer()) {
            m_provider = ServiceProvider.getServiceProvider();
        }
        m_dslm = new DSLoginManager();
        rb = ResourceBundle.getBundle("com.jalnotor.tta.server.login.LoginMessage");
    }

    /**
     * Get a resource bundle for this class.
     */
    private ResourceBundle getResourceBundle() {
        return rb;
    }

    /**
     * if necessary, create the list of attributes
     */
    protected void initStandardAttribs() {
        if (m_standardAttribs != null) {
            return; // already initialized
        }

        m_standardAttribs = new ArrayList<String>();

        String[] attribs = searchAttributes;

        for (String a: attribs) {
            m_standardAttribs.add(a);
        }
    }

    /**
     * prepare for deserialization.
     *
     * @param ois the stream of serialized data to read.
     * @throws IOException if the attempt to read the stream fails.
     * @throws ClassNotFoundException  Second half of boilerplate.
     */
    private void readObject(ObjectInputStream ois)
        throws IOException, ClassNotFoundException {

        // Call ObjectInputStream's defaultReadObject().
        ois.defaultReadObject();
        rb = ResourceBundle.getBundle("com.jalnotor.tta.server.login.LoginMessage");
        m_dslm = new DSLoginManager();
        m_policy = BasicServerPolicy.getBasicServerPolicy();
        m_provider = m_policy.isServer() ? ServiceProvider.getServiceProvider() : null;
        m_standardAttribs = null;
    }

    /**
     * Not supported by this authority; always returns an empty result.
     */
    public LoginResult getAllMatches(DirContext ctx,
                                     String username,
                                     String password,
                                     String nameFilterProcessesd,
                                     IConnectionInformation connectionInformation,
                                     IServerPolicy policy) {

        return new LoginResult();
    }

    /**
     * Not used by this authority; always returns an empty result.
     */
    public LoginResult authenticate(DirContext ctx,
                                    String username,
                                    String password,
                                    String[] extendedInfo,
                                    IConnectionInformation connectionInformation,
                                    IServerPolicy policy) {

        // We shouldn't be here
        return new LoginResult();
    }

    /**
     * get the result of the login authority, this is a call to verify
     * the username and password.
     */
    public LoginResult authenticate(DirContext ctx,
                                    String username,
                                    String password,
                                    String[] extendedInfo,
                                    ILoginCtx loginCtx) {
        boolean ldapCache = false;
        String nameProc = username;
        IConnectionInformation connectionInformation =
            loginCtx.getConnectionInformation();

        DirContext myCtx = applyServerPermissions(ctx, loginCtx.getServerPolicy());

        initStandardAttribs();

        LoginResult result = new LoginResult();

        if (nameProc.startsWith(LDAP_CACHE_PREFIX)) {
            if (connectionInformation.getWholeConnectionIsPrivileged()) {
                if (password.equals("")) {
                    nameProc = nameProc.substring(
                        LDAP_CACHE_PREFIX.length());
                    String baseDn = ServiceProvider.getServiceProvider()
                        .getBaseDN(nameProc);

                    String userProfile = m_dslm.findUserProfile(myCtx,
                        nameProc,
                        baseDn,
                        getProfileName());

                    Candidate candidate = new Candidate(
                        username,
                        userProfile);
                    result.add(candidate);
                    return result;
                } else {
                    try {
                        Candidate candidate = (Candidate)Serialize.deserialize(Base64.decode(password));
                        result.add(candidate);
                        return result;
                    } catch (Exception e) {
                        // Bad base64 code.
                    }
                }
            }

            ldapCache = true;
        } else if (nameProc.startsWith(".../")) {
            return result;
        }

        verifyPassword(result, myCtx, nameProc, password, ldapCache, extendedInfo,
                loginCtx.getClientLocale());

        return result;
    }

    protected void verifyPassword(LoginResult result, DirContext dc,
                                  String username, String password,
                                  boolean ldapCache, String[] extraSpecs,
                                  String clientLocale) {
        if (ldapCache) {
            username =
                username.substring(LDAP_CACHE_PREFIX.length());
        }

        Credential credential = m_provider.getCredential(username,
                                                         password,
                                                         ldapCache,
                                                         null);

        try {
            //call to validate the user...
            HashMap dsresult = m_provider.authenticateUser(credential,
                                                           searchFilter,
                                                           searchAttributes);

            String dn = (dsresult == null) ? null : (String)dsresult.get("dn");

            if (dn == null) {
                result.vetoLogin(); // this dn was not found, try again.
            } else {
                Candidate c = m_dslm.mapUsername(dc,
                                                 dn,
                                                 password,
                                                 m_provider.getConnectionUrl(dn),
                                                 m_provider.getBaseDN(dn),
                                                 ".../_ens/o=Lorranix System Objects/cn=LDAP Profile");

                result.add(c);

                String pwdpolicy = (String)dsresult.get("pwdpolicy");
                if (pwdpolicy != null) {
                    c.getFeatureList().add("pwdpolicy",
                                           pwdpolicy);
                }
            }
        } catch (PasswordChangeRequiredException pce) {
            handleExpiredPassword(username, password, extraSpecs,
                                  ldapCache, result, pce.getDirectoryResponse(),
                                  clientLocale);
        } catch (AuthenticationException ae) {
            LoginLogPolicy.POLICY.authenticationException(ae, username);
            // handle authentication failure
            result.vetoLogin();

            // extract the reason for the failure and forward
            result.setExtendedError(m_provider.getErrorMessage(ae, clientLocale));
        } catch (DirectoryServiceException dse) {
            LoginLogPolicy.POLICY.loginAuthorityError(getName(), dse);

            result.vetoLogin(); // cannot check this user
        }
    }

    /**
     * user has entered a valid password, but the password has expired.
     * @param username  user's name
     * @param password  the expired password.
     * @param extraSpecs the IE specs that include the new password.
     * @param ldapCache  the flag indicating that we're using the ldap cache.
     * @param result the return value store, it holds the new candidate.
     * @param dr the directory response of the failed authentication.
     */
    protected void handleExpiredPassword(String username, String password,
                               String[] extraSpecs, boolean ldapCache,
                               LoginResult result, DirectoryResponse dr,
                               String clientLocale) {
        // Password is expired.
        Candidate c = m_dslm.createExpiryCandidate();

        if (extraSpecs != null) {
            IPasswordChange passwordChanger = getPasswordChanger(username,
                                                                 password,
                                                                 extraSpecs,
                                                                 ldapCache,
                                                                 dr,
                                                                 clientLocale);
            if (passwordChanger != null) {
                c.setPasswordChanger(passwordChanger);
            }
        }

        result.add(c);
    }

    /**
     * return the name of the profile used to validate the user against
     * AD.
     */
    protected String getProfileName() {
        return ".../_ens/o=Lorranix System Objects/cn=LDAP Profile";
    }

    public Enumeration getRegisteredProfileNames(DirContext ctx) {
        Vector v = new Vector();
        v.addElement(getProfileName());
        return v.elements();
    }

    /**
     * create the object that will be inserted into the candidate to hold
     * the password information.
     * <b> overridable method. </b>
     */
    protected IPasswordChange getPasswordChanger(String username,
                                                 String oldPassword,
                                                 String[] extraSpecs,
                                                 boolean ldapCache,
                                                 DirectoryResponse dr,
                                                 String clientLocale) {
        IPasswordChange ppc =
            new ADPasswordChanger(username,
                                  oldPassword,
                                  extraSpecs,
                                  ldapCache,
                                  dr,
                                  clientLocale);

        return ppc;
    }


    /**
     * class to actually perform the password change. It is only
     * intended to by visible in the server.
     */

    class ADPasswordChanger implements IPasswordChange {
        String[] extraSpecs;
        String username;
        String oldPassword;
        boolean ldapCache;
        DirectoryResponse dr;
        String clientLocale;

        ADPasswordChanger(String username,
                          String oldPassword,
                          String[] extraSpecs,
                          boolean ldapCache,
                          DirectoryResponse dr,
                          String clientLocale) {
            this.username = username;
            this.oldPassword = oldPassword;
            this.extraSpecs = extraSpecs;
            this.ldapCache = ldapCache;
            this.dr = dr;
            this.clientLocale = clientLocale;
        }

        public void changePassword(Candidate c) {

            // search through the extra specs, following the one that must be
            // "scottapassword", and retrieve the actual new password value.

            String newPassword = null;
            for (int i = 0; i < extraSpecs.length; i += 2) {
                if (extraSpecs[i].equals("scottapassword")) {
                    newPassword = extraSpecs[i+1];
                }
            }
            if (newPassword == null) {
                c.setWarningMessage(dr.getEndUserMessage(ResourceManager.formLocale(clientLocale)));
                return;
            }

            String warning = null;

            try {
                String newDN = changePassword(username, oldPassword,
                                               newPassword);

                if (newDN != null) {
                    m_dslm.updateCandidate(c, username,
                                          newDN,
                                          m_provider.getBaseDN(newDN),
                                          getProfileName(),
                                          m_provider.getConnectionUrl(newDN),
                                          newPassword,
                                          m_policy);
                } else {
                    LoginLogPolicy.POLICY.failedToChangeADPassword(username,
                            "No DN for user.",
                            new Exception("No DN for user"));
                    c.setPasswordState(3);
                }

            } catch (PasswordUpdateException eue) {
                DirectoryResponse response = eue.getDirectoryResponse();
                warning = response.getEndUserMessage(ResourceManager.formLocale(clientLocale));
                LoginLogPolicy.POLICY.failedToChangeADPassword(username,
                        response.getMessage(), eue);
            } catch (DirectoryServiceException e) {
                DirectoryResponse response = e.getDirectoryResponse();
                warning = response.getEndUserMessage(ResourceManager.formLocale(clientLocale));
                LoginLogPolicy.POLICY.failedToChangeADPassword(username,
                       response.getMessage(), e);
                if (!response
                    .getEndUserMessage(Locale.US)
                    .contains("Please choose another password"))
                // don't expire login token if password doesn't meet policy
                c.setPasswordState(3);
            }

            if (warning != null) {
                c.setWarningMessage(warning);
            }
        }


        protected String changePassword(String username, String oldPassword,
                               String newPassword)
        throws DirectoryServiceException {
            Credential credential = m_provider.getCredential(username,
                                                             oldPassword,
                                                             ldapCache,
                                                             null);

            credential.setNewPassword(newPassword.toCharArray());
            DirectoryControls controls = new DirectoryControls();
            controls.add("auth.USER_ID_FILTER", searchFilter);
            String newDN = null;

            //change the user's password to the new one specified...
            if (m_provider.updateADPassword(credential, controls)) {
                // wait before re-authenticating with the new password.
                // Sleep for 300 milliseconds by default, or the number of
                // milliseconds defined in the sgd.adlogin.passworddelay
                // property
                int delay = 300;
                try {
                    String delayStr = System.getProperty(PWD_DELAY);
                    if (delayStr != null) {
                        delay = Integer.parseInt(delayStr);
                    }
                } catch (Exception e) {
                    /* try block catches both number format exception and security
                     * exception if trying to read property
                     */
                }

                try {
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                } catch (Exception e) {
                    /* an interrupted sleep is ignored */
                }
                //update with password with the new value.
                credential.promoteNewPassword();

                //no need to check password policy again so clear this control
                //and just get the user's new dn
                controls.add("auth.CHECK_PWD_POLICY", Boolean.valueOf(false));

                //retrieve the dn of the modified user
                HashMap authResult = m_provider.authenticateUser(credential, searchFilter, searchAttributes, controls);

                newDN = (String)authResult.get("dn");
            }
            return newDN;
        }
    }
}
