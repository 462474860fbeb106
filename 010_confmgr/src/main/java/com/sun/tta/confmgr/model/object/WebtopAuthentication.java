/*
 * Holds the login-authority settings that a configuration page edits, and moves them to and from a
 * Server's "lorranix-config-" attributes and the default LDAP service object. load(Server) fills
 * the fields from server attributes and derives the group flags mLdap, mUnix and
 * mSGDAuthentication. It takes the service-object fields from the single existing service object,
 * or uses defaults when there is none or more than one. Setters then change the fields, and
 * several getters hide a sub-option while its group flag is off. save(Server) writes back only the
 * attributes whose value differs, then calls server.save(), then calls updateServiceObject unless
 * load saw several service objects. Call load before save, because save reads fields such as
 * mClientOverrides and mLdapType that only load sets.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.navigation.BrowseBean;
import com.sun.tta.confmgr.controller.object.AddAssignmentBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Authentication;
import com.sun.tta.confmgr.model.Server;

import java.rmi.RemoteException;
import java.util.Arrays;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebtopAuthentication {

    /**
     * Used only by getRepositoryType, to report a load that fails with RemoteException.
     */
    private static Log log = LogFactory.getLog(WebtopAuthentication.class);

    /**
     * Group flag for third-party login: isLocalSearch, isLdapSearch, isNoSearch and the two
     * profile checks all return false while it is false, even though the sub-flags keep their
     * values.
     */
    private boolean mExternalAuthentication;
    private boolean mLocalSearch;
    private boolean mLdapSearch;
    private boolean mNoSearch;
    /**
     * Holds "closestProfile" or "defaultProfile"; load always sets one of the two, and save maps
     * them to the useens and useprofile attributes.
     */
    private String mLdapSearchProfile;

    private boolean mSSOAuthentication;
    private String mSsoUrl;

    /**
     * Copied as strings from the sso-* attributes by load and written back unchanged by save, but
     * only while SSO is enabled.
     */
    private String mWebGateInstallation;
    private String mWebGateInstance;
    private String mWebGateConf;
    private String mLocalWebGateInstallation;
    private String mLocalWebGateInstance;
    private String mLocalWebGateConf;
    /**
     * Comma-separated list; save adds the "sso_pw" token when SSO is on and removes it when SSO is
     * turned off.
     */
    private String mClientOverrides;

    /**
     * Flipped by setSSOAuthentication each time the SSO flag changes and cleared when the same
     * value is set again; save uses it to decide whether to write SSO-off attributes.
     */
    private boolean mRestartRequired;

    /**
     * Group flag for the built-in authorities; while it is false, save writes every repository,
     * unix, securid, token and anonymous authority attribute as false.
     */
    private boolean mSGDAuthentication;
    /**
     * Set by load when either repository flag is true; save combines it with mLdapType to pick
     * which of the two repository attributes to enable.
     */
    private boolean mLdap;

    /**
     * Mirror the two repository login-authority attributes; setRepositoryType keeps them opposite
     * to each other.
     */
    private boolean mLdapRepository;
    private boolean mAdRepository;

    /**
     * Set by load to the OR of mUnixUser, mUnixGroup and mUnixDefault; save masks each sub-flag
     * with it.
     */
    private boolean mUnix;
    private boolean mSecurid;
    private boolean mSecuridDSSearch;
    private boolean mSecuridNoSearch;
    private boolean mSecuridLocalSearch;
    private boolean mToken;
    private boolean mAnonymous;

    private boolean mUnixUser;
    private boolean mUnixGroup;
    private boolean mUnixDefault;

    /**
     * Set by load when more than one service object exists; save then leaves service objects and
     * credentials untouched.
     */
    private boolean mManualLDAPConfig;

    /* Service Object attributes */
    private LdapType mLdapType;
    /**
     * Never null after load: a missing or unknown value falls back to kerberos.
     */
    private AdSecurityMode mAdSecurityMode;
    /**
     * Never null after load; an empty string stands for no URL, so that updateServiceObject can
     * compare it with equals.
     */
    private String mLdapUrls;

    private String mLdapUsername;
    /**
     * Kept as a char array; setLdapPassword stores its own copy rather than the caller's array.
     */
    private char[] mLdapPassword;

    /**
     * Set by setLdapUrls, setLdapUsername and setLdapPassword only when the value really changes;
     * while LDAP is in use, it makes updateServiceObject force a restart and save the credentials.
     */
    private boolean mLdapCredentialsToSave = false;
    /* Additional AD Service Object attributes */
    private String mAdBaseDomain;
    /**
     * Empty string when unset, like mAdBaseDomain; updateServiceObject treats empty as "not
     * configured".
     */
    private String mAdDefaultDomain;
    /**
     * Either "clientcerts" or the empty string.
     */
    private String mAdAuthMode;

    /* Property names */
    private static final String CONF_PREF = "lorranix-config-";
    /**
     * Suffixes appended to CONF_PREF; load, save and setRepositoryType all use them, so the full
     * names are for example "lorranix-config-components-adloginauthority".
     */
    private static final String LDAPLA_CONF = "components-searchldaploginauthority";
    private static final String ADLA_CONF = "components-adloginauthority";
    /**
     * Combined with an "ldap-" or "ad-" prefix, e.g. CONF_PREF + "ad-" + SI_ENABLED gives
     * "lorranix-config-ad-securid-enabled".
     */
    private static final String TP_ENABLED = "thirdparty-enabled";
    private static final String SI_ENABLED = "securid-enabled";

    /**
     * Constant names are lowercase so that valueOf on stored strings, and the toString comparisons
     * and conversions with ServiceObject types in updateServiceObject, match by name.
     */
    public enum LdapType {
        ad, ldap
    }

    /**
     * Mapped by name to ServiceObject.AdSecurityMode in updateServiceObject.
     */
    public enum AdSecurityMode {
        kerberos, ssl
    }

    /**
     * Fields keep Java defaults (false and null) until load is called.
     */
    public WebtopAuthentication() {
    }

    /**
     * Reads every attribute anew on each call; mRestartRequired and mLdapCredentialsToSave are not
     * reset here.
     */
    public void load(Server server) throws RemoteException {

        // TypeConvertor.getBooleanValue turns the attribute's string into a boolean, and the same
        // helper reads the current values that save compares against.
        mExternalAuthentication = TypeConvertor.getBooleanValue(server
                .getAttribute(CONF_PREF + "components-thirdpartyloginauthority"));
        mLocalSearch = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "login-thirdparty-searchens"));

        mNoSearch = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "login-thirdparty-allownonens"));

        /* Single Sign On */
        mSSOAuthentication = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "sso-enabled"));

        mSsoUrl = server.getAttribute(CONF_PREF + "sso-url");
        mWebGateInstallation = server.getAttribute(CONF_PREF + "sso-webgateinstall");
        mWebGateInstance = server.getAttribute(CONF_PREF + "sso-webgateinstance");
        mWebGateConf = server.getAttribute(CONF_PREF + "sso-webgateconf");

        mLocalWebGateInstallation = server.getAttribute(CONF_PREF + "sso-server-webgateinstall");
        mLocalWebGateInstance = server.getAttribute(CONF_PREF + "sso-server-webgateinstance");
        mLocalWebGateConf = server.getAttribute(CONF_PREF + "sso-server-webgateconf");

        mClientOverrides = server.getAttribute(CONF_PREF + "applaunch-allowclientoverrides");

        /* LDAP search */
        if (TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "ldap-thirdpartyldapcandidate-useens"))) {
            mLdapSearch = true;
            mLdapSearchProfile = "closestProfile";
        } else {
            if (TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                    + "ldap-thirdpartyldapcandidate-useprofile"))) {
                mLdapSearch = true;
                mLdapSearchProfile = "defaultProfile";
            } else {
                mLdapSearch = false;
                mLdapSearchProfile = "defaultProfile";
            }
        }

        /* Repository */
        mLdapRepository = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF + LDAPLA_CONF));
        mAdRepository = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF + ADLA_CONF));
        // Derived flag; it is not stored as an attribute of its own.
        mLdap = mLdapRepository || mAdRepository;

        /* Unix */
        mUnixUser = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "components-searchensloginauthority"));
        mUnixGroup = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "components-groupeduserloginauthority"));
        mUnixDefault = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "components-userloginauthority"));
        mUnix = mUnixUser || mUnixGroup || mUnixDefault;

        /* SecurID */
        mSecurid = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "components-securidloginauthority"));
        mSecuridDSSearch = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "login-securid-searchds"));
        mSecuridLocalSearch = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "login-securid-searchens"));
        mSecuridNoSearch = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "login-securid-allowprofile"));

        /* Token */
        mToken = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "components-authenticationtokenloginauthority"));

        /* Anonymous */
        mAnonymous = TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "components-anonuserloginauthority"));

        // Built-in authentication counts as on when any one of its authorities is on.
        mSGDAuthentication = mLdap || mUnix || mSecurid || mToken || mAnonymous;

        /* LDAP Service Object configuration */
        String[] services = ServiceObject.getAllServices();

        ServiceObject so = null;

        // A null list leaves so null, so defaults are used; more than one entry also leaves so
        // null but marks the configuration as manual; exactly one entry is read.
        if (services != null) {
            if (services.length > 1) {
                mManualLDAPConfig = true;
            } else {
                so = ServiceObject.getServiceObject(services[0]);
            }
        }
        // Defaults used when no single service object could be read.
        if (so == null) {
            /* Default settings */
            mLdapType = LdapType.ad;
            mLdapUrls = "";
            mAdSecurityMode = AdSecurityMode.kerberos;
            mAdAuthMode = "";
            mAdBaseDomain = "";
            mAdDefaultDomain = "";
            // Empty password array.
            mLdapPassword = (new String()).toCharArray();
        } else {
            try {
                // valueOf throws IllegalArgumentException for a string that names no constant; the
                // catch leaves the field as it was, and the check below supplies a value when it
                // is null.
                mLdapType = LdapType.valueOf(so.getTypeString());
            } catch (IllegalArgumentException e) {
            }
            if (mLdapType == null) {
                /* Fall back to the configured repository */
                if (TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF + LDAPLA_CONF))) {
                    mLdapType = LdapType.ldap;
                } else {
                    mLdapType = LdapType.ad;
                }
            }
            mLdapUrls = so.getUrl();
            if (mLdapUrls == null) {
                mLdapUrls = "";
            }
            // Credentials come from the server object, not from the service object.
            mLdapUsername = server.getLdapUsername();
            mLdapPassword = server.getLdapPassword();
            try {
                // Same pattern as the type: an unknown name is caught and replaced by kerberos
                // below.
                mAdSecurityMode = AdSecurityMode.valueOf(so.getAdSecurityModeString());
            } catch (IllegalArgumentException e) {
            }
            if (mAdSecurityMode == null) {
                /* Default */
                mAdSecurityMode = AdSecurityMode.kerberos;
            }
            // The service object's certificate flag becomes the "clientcerts" auth-mode string,
            // which isAdCertificateEnabled checks.
            mAdAuthMode = (so.isAdCertificateEnabled()) ? "clientcerts" : "";
            mAdBaseDomain = so.getAdBaseDomain();
            if (mAdBaseDomain == null) {
                mAdBaseDomain = "";
            }
            mAdDefaultDomain = so.getAdDefaultDomain();
            if (mAdDefaultDomain == null) {
                mAdDefaultDomain = "";
            }
        }
    }

    /**
     * Writes fields back to server attributes and persists them, then updates the service object.
     * The local restart flag records whether a repository authority changed.
     */
    public void save(Server server) throws RemoteException, NamingException {
        /* Third-party authentication */
        if (mExternalAuthentication != TypeConvertor.getBooleanValue(server
                .getAttribute(CONF_PREF + "components-thirdpartyloginauthority"))) {
            server.setAttribute(CONF_PREF + "components-thirdpartyloginauthority", TypeConvertor
                    .getStringValue(mExternalAuthentication));
        }
        if (mLocalSearch != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "login-thirdparty-searchens"))) {
            server.setAttribute(CONF_PREF + "login-thirdparty-searchens", TypeConvertor
                    .getStringValue(mLocalSearch));
            // The webauth attribute is kept in step with its thirdparty twin whenever it is
            // written.
            server.setAttribute(CONF_PREF + "login-webauth-searchens", TypeConvertor
                    .getStringValue(mLocalSearch));
        }

        /* Single Sign On */
        if (mSSOAuthentication) {
            server.setAttribute(CONF_PREF + "sso-enabled", TypeConvertor
                    .getStringValue(mSSOAuthentication));
            server.setAttribute(CONF_PREF + "components-thirdpartyloginauthority", TypeConvertor
                    .getStringValue(mSSOAuthentication));
            server.setAttribute(CONF_PREF + "sso-url", mSsoUrl);
            server.setAttribute(CONF_PREF + "sso-webgateinstall", mWebGateInstallation);
            server.setAttribute(CONF_PREF + "sso-webgateinstance", mWebGateInstance);
            server.setAttribute(CONF_PREF + "sso-webgateconf", mWebGateConf);
            server.setAttribute(CONF_PREF + "sso-server-webgateinstall", mLocalWebGateInstallation);
            server.setAttribute(CONF_PREF + "sso-server-webgateinstance", mLocalWebGateInstance);
            server.setAttribute(CONF_PREF + "sso-server-webgateconf", mLocalWebGateConf);
            // "" becomes "sso_pw", "a,b" becomes "a,b,sso_pw", and a list that already contains
            // "sso_pw" is left as it is.
            if (mClientOverrides.length() == 0) {
                mClientOverrides = "sso_pw";
            } else if (mClientOverrides.indexOf("sso_pw") < 0) {
                mClientOverrides += ",sso_pw";
            }
            server.setAttribute(CONF_PREF + "applaunch-allowclientoverrides", mClientOverrides);
        } else {
            // The off attributes are written only when mRestartRequired shows that SSO was
            // switched during this edit.
            if (mRestartRequired) {
                server.setAttribute(CONF_PREF + "sso-enabled", TypeConvertor
                        .getStringValue(mSSOAuthentication));
                server.setAttribute(CONF_PREF + "components-thirdpartyloginauthority", TypeConvertor
                        .getStringValue(mSSOAuthentication));
                // Removes the first "sso_pw" and trims one comma at either end: "a,sso_pw" becomes
                // "a," and then "a"; "sso_pw,b" becomes ",b" and then "b".
                mClientOverrides = mClientOverrides.replaceFirst("sso_pw", "");
                if (mClientOverrides.startsWith(",")) {
                    mClientOverrides = mClientOverrides.substring(1);
                }
                if (mClientOverrides.endsWith(",")) {
                    mClientOverrides = mClientOverrides.substring(0, mClientOverrides.length() - 1);
                }
                server.setAttribute(CONF_PREF + "applaunch-allowclientoverrides", mClientOverrides);
            }
        }
        boolean newValue = false;
        boolean restart = false;

        /* LDAP search */
        newValue = mLdapSearch && mLdapSearchProfile.equals("closestProfile");
        if (newValue != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "ldap-thirdpartyldapcandidate-useens"))) {
            server.setAttribute(CONF_PREF + "ldap-thirdpartyldapcandidate-useens", TypeConvertor
                    .getStringValue(newValue));
            server.setAttribute(CONF_PREF + "ldap-webauthldapcandidate-useens", TypeConvertor
                    .getStringValue(newValue));
        }

        newValue = mLdapSearch && mLdapSearchProfile.equals("defaultProfile");
        if (newValue != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "ldap-thirdpartyldapcandidate-useprofile"))) {
            server.setAttribute(CONF_PREF + "ldap-thirdpartyldapcandidate-useprofile", TypeConvertor
                    .getStringValue(newValue));
            server.setAttribute(CONF_PREF + "ldap-webauthldapcandidate-useprofile", TypeConvertor
                    .getStringValue(newValue));
        }
        // Written unmasked: isNoSearch hides it while third-party login is off, but the raw field
        // is saved.
        if (mNoSearch != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "login-thirdparty-allownonens"))) {
            server.setAttribute(CONF_PREF + "login-thirdparty-allownonens", TypeConvertor
                    .getStringValue(mNoSearch));
            server.setAttribute(CONF_PREF + "login-webauth-usewebuserprofile", TypeConvertor
                    .getStringValue(mNoSearch));
        }

        /* Repository */
        newValue = mSGDAuthentication && mLdap && mLdapType.equals(LdapType.ldap);
        if (newValue != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF + LDAPLA_CONF))) {
            server.setAttribute(CONF_PREF + LDAPLA_CONF, TypeConvertor.getStringValue(newValue));
            restart = true;
        }
        newValue = mSGDAuthentication && mLdap && mLdapType.equals(LdapType.ad);
        if (newValue != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF + ADLA_CONF))) {
            server.setAttribute(CONF_PREF + ADLA_CONF, TypeConvertor.getStringValue(newValue));
            restart = true;
        }

        /* Unix */
        newValue = mSGDAuthentication && mUnix && mUnixUser;
        if (newValue != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "components-searchensloginauthority"))) {
            server.setAttribute(CONF_PREF + "components-searchensloginauthority", TypeConvertor
                    .getStringValue(newValue));
        }
        newValue = mSGDAuthentication && mUnix && mUnixGroup;
        if (newValue != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "components-groupeduserloginauthority"))) {
            server.setAttribute(CONF_PREF + "components-groupeduserloginauthority", TypeConvertor
                    .getStringValue(newValue));
        }
        newValue = mSGDAuthentication && mUnix && mUnixDefault;
        if (newValue != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "components-userloginauthority"))) {
            server.setAttribute(CONF_PREF + "components-userloginauthority", TypeConvertor
                    .getStringValue(newValue));
        }

        /* SecurID */
        newValue = mSGDAuthentication && mSecurid;
        if (newValue != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "components-securidloginauthority"))) {
            server.setAttribute(CONF_PREF + "components-securidloginauthority", TypeConvertor
                    .getStringValue(newValue));
        }
        // The securid search options are written as set, not masked by mSGDAuthentication or
        // mSecurid.
        if (mSecuridLocalSearch != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "login-securid-searchens"))) {
            server.setAttribute(CONF_PREF + "login-securid-searchens", TypeConvertor
                    .getStringValue(mSecuridLocalSearch));
        }
        if (mSecuridNoSearch != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "login-securid-allowprofile"))) {
            server.setAttribute(CONF_PREF + "login-securid-allowprofile", TypeConvertor
                    .getStringValue(mSecuridNoSearch));
        }
        if (mSecuridDSSearch != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "login-securid-searchds"))) {
            server.setAttribute(CONF_PREF + "login-securid-searchds", TypeConvertor
                    .getStringValue(mSecuridDSSearch));
            // Turning directory search on also sets mLdapSearch, so updateServiceObject treats
            // LDAP as in use, and enables the securid-enabled attribute for the current mLdapType
            // while disabling the other one.
            if (mSecuridDSSearch == true) {
                mLdapSearch = true;
                System.out.println("LDAP TYPE = " + mLdapType);
                if (mLdapType.equals(LdapType.ad)) {
                    server.setAttribute(CONF_PREF + "ad-" + SI_ENABLED, "1");
                    server.setAttribute(CONF_PREF + "ldap-" + SI_ENABLED, "0");
                } else if (mLdapType.equals(LdapType.ldap)) {
                    server.setAttribute(CONF_PREF + "ad-" + SI_ENABLED, "0");
                    server.setAttribute(CONF_PREF + "ldap-" + SI_ENABLED, "1");
                }
            }
        }
        /* Token */
        newValue = mSGDAuthentication && mToken;
        if (newValue != TypeConvertor.getBooleanValue(server
                .getAttribute(CONF_PREF + "components-authenticationtokenloginauthority"))) {
            server.setAttribute(CONF_PREF + "components-authenticationtokenloginauthority",
                    TypeConvertor.getStringValue(newValue));
        }

        /* Anonymous */
        newValue = mSGDAuthentication && mAnonymous;
        if (newValue != TypeConvertor.getBooleanValue(server.getAttribute(CONF_PREF
                + "components-anonuserloginauthority"))) {
            server.setAttribute(CONF_PREF + "components-anonuserloginauthority", TypeConvertor
                    .getStringValue(newValue));
        }
        // Persists the attributes before updateServiceObject deletes or creates service objects
        // and saves credentials.
        server.save();

        if (!mManualLDAPConfig)
            updateServiceObject(server, restart);
    }

    /**
     * Compares the fields with the default service object, and recreates it when LDAP is in use
     * and something differs. It then saves changed credentials and, on restart, clears session
     * state that depends on the directory.
     */
    protected void updateServiceObject(Server server, boolean restart) throws RemoteException,
            NamingException {
        /* Default service */
        String defSO = ServiceObject.getDefaultService();
        if (defSO == null) {
            defSO = ServiceObject.getDefaultServiceObjectName();
        }

        // Changed credentials count as a restart when LDAP is in use.
        if ((mLdap || mLdapSearch) && mLdapCredentialsToSave)
            restart = true;

        /* Current settings */
        ServiceObject def = ServiceObject.getServiceObject(defSO);
        if (def != null) {
            // A null URL on the service object compares as "", the same convention that load uses.
            if (!getLdapUrls().equals(def.getUrl() == null ? "" : def.getUrl())) {
                restart = true;
            }
            // Types are compared by name, which works because LdapType and ServiceObject types
            // share constant names.
            if (!def.getType().toString().equals(getLdapType().toString())) {
                restart = true;
            }
            if (!def.getAdSecurityModeString().equals(mAdSecurityMode.toString())) {
                restart = true;
            }
            if (def.isAdCertificateEnabled() != "clientcerts".equals(mAdAuthMode)) {
                restart = true;
            }
            // A null domain on the service object counts as equal to an empty field; only a
            // non-empty field then differs.
            if (def.getAdBaseDomain() != null) {
                if (!def.getAdBaseDomain().equals(mAdBaseDomain))
                    restart = true;
            } else if (mAdBaseDomain != null && !mAdBaseDomain.equals("")) {
                restart = true;
            }
            if (def.getAdDefaultDomain() != null) {
                if (!def.getAdDefaultDomain().equals(mAdDefaultDomain))
                    restart = true;
            } else if (mAdDefaultDomain != null && !mAdDefaultDomain.equals("")) {
                restart = true;
            }
        } else if (mLdap) {
            restart = true;
        }
        // The old object is deleted by name through the admin command, and a new one is created
        // under defSO, the same name, holding the current fields.
        if (restart && (mLdap || mLdapSearch)) {
            if (def != null) {
                TTAWebservice.runAdminCmd(ServiceObject.SERVICE_COMMAND,
                        ServiceObject.DELETE_SO_COMMAND, new String[] { ServiceObject.NAME_PARAM,
                                def.getName() });
            }
            /* Create ServiceObject for Ldap or AD */
            ServiceObject.ServiceObjectType type = ServiceObject.ServiceObjectType
                    .valueOf(getLdapType().toString());
            ServiceObject so = new ServiceObject(defSO, type, getLdapUrls(), 1);
            if (def != null) {
                /* Keep the enabled state of the replaced Service Object */
                so.setEnabled(def.isEnabled());
            }
            /* Specific AD part for the Service Object */
            if (mLdapType == LdapType.ad) {
                if (mAdSecurityMode != null) {
                    so.setAdSecurityMode(ServiceObject.AdSecurityMode.valueOf(mAdSecurityMode
                            .toString()));
                }
                if (mAdAuthMode != null && !mAdAuthMode.equals("")) {
                    so.setAdCertificateEnabled(mAdAuthMode.equals("clientcerts"));
                }
                if (mAdBaseDomain != null && !mAdBaseDomain.equals("")) {
                    so.setAdBaseDomain(mAdBaseDomain);
                }
                if (mAdDefaultDomain != null && !mAdDefaultDomain.equals("")) {
                    so.setAdDefaultDomain(mAdDefaultDomain);
                }
            }
            ServiceObject.createServiceObject(so);
        }

        /* Update credentials */
        if ((mLdap || mLdapSearch) && mLdapCredentialsToSave) {
            server.saveLdapCredentials(mLdapUsername, mLdapPassword, defSO);
        }
        /* Rebind Directory Server */
        if (restart) {
            Context.removeSessionAttribute(BrowseBean.class.getName() + ".user");

            String key = AddAssignmentBean.class.getName() + ".addassignment";
            AddAssignmentBean AddAssignmentBean = (AddAssignmentBean) Context
                    .getSessionAttribute(key);
            if (AddAssignmentBean != null) {
                if (AddAssignmentBean.isUserTree()) {
                    Context.removeSessionAttribute(key);
                }
            }
            ConfigManagerBean.getBean().setBackendSelected("local");
            Authentication auth = (Authentication) Context
                    .getSessionAttribute(Authentication.class.getName());
            auth.resetLdap();
        }
    }

    /**
     * Unlike most other getters, the three securid search getters are not masked by a group flag.
     */
    public boolean isLocalSearchSecurID() {
        return mSecuridLocalSearch;
    }

    public void setLocalSearchSecurID(boolean isLocalSearchSecuridEnabled) {
        this.mSecuridLocalSearch = isLocalSearchSecuridEnabled;
    }

    public boolean isDirectorySearchSecurID() {
        return mSecuridDSSearch;
    }

    public void setDirectorySearchSecurID(boolean isDirectorySearchSecuridEnabled) {
        this.mSecuridDSSearch = isDirectorySearchSecuridEnabled;
    }

    public boolean isNoSearchSecurID() {
        return mSecuridNoSearch;
    }

    public void setNoSearchSecurID(boolean isNoSearchSecuridEnabled) {
        this.mSecuridNoSearch = isNoSearchSecuridEnabled;
    }

    public boolean isExternalAuthentication() {
        return mExternalAuthentication;
    }

    public void setExternalAuthentication(boolean externalAuthentication) {
        mExternalAuthentication = externalAuthentication;
    }

    public boolean isSSOAuthentication() {
        return mSSOAuthentication;
    }

    /**
     * Example: after loading false, setting true makes mRestartRequired true, setting false flips
     * it back to false, and setting false again leaves it false.
     */
    public void setSSOAuthentication(boolean SSOAuthentication) {

        if (mSSOAuthentication != SSOAuthentication) {
            if (mRestartRequired) {
                mRestartRequired = false;
            } else {
                mRestartRequired = true;
            }
        } else {
            mRestartRequired = false;
        }
        mSSOAuthentication = SSOAuthentication;

    }

    public String getSsoUrl() {
        return mSsoUrl;
    }

    public void setSsoUrl(String sso_url) {
        mSsoUrl = sso_url;
    }

    public boolean getSsoRestartRequired() {
        return mRestartRequired;
    }

    public void setWebGateInstallationDir(String dir) {
        mWebGateInstallation = dir;
    }

    public String getWebGateInstallationDir() {
        return mWebGateInstallation;
    }

    public void setWebGateInstanceDir(String dir) {
        mWebGateInstance = dir;
    }

    public String getWebGateInstanceDir() {
        return mWebGateInstance;
    }

    public void setWebGateConf(String conf) {
        mWebGateConf = conf;
    }

    public String getWebGateConf() {
        return mWebGateConf;
    }

    public void setLocalWebGateInstallationDir(String dir) {
        mLocalWebGateInstallation = dir;
    }

    public String getLocalWebGateInstallationDir() {
        return mLocalWebGateInstallation;
    }

    public void setLocalWebGateInstanceDir(String dir) {
        mLocalWebGateInstance = dir;
    }

    public String getLocalWebGateInstanceDir() {
        return mLocalWebGateInstance;
    }

    public void setLocalWebGateConf(String conf) {
        mLocalWebGateConf = conf;
    }

    public String getLocalWebGateConf() {
        return mLocalWebGateConf;
    }

    /**
     * Masked by the third-party flag: with mExternalAuthentication false and mLocalSearch true,
     * this returns false, while save still writes true.
     */
    public boolean isLocalSearch() {
        return mExternalAuthentication && mLocalSearch;
    }

    public void setLocalSearch(boolean localSearch) {
        mLocalSearch = localSearch;
    }

    public boolean isLdapSearch() {
        return mExternalAuthentication && mLdapSearch;
    }

    public void setLdapSearch(boolean ldapSearch) {
        mLdapSearch = ldapSearch;
    }

    public boolean isNoSearch() {
        return mExternalAuthentication && mNoSearch;
    }

    public void setNoSearch(boolean noSearch) {
        mNoSearch = noSearch;
    }

    public String getLdapSearchProfile() {
        return mLdapSearchProfile;
    }

    public void setLdapSearchProfile(String ldapSearchProfile) {
        mLdapSearchProfile = ldapSearchProfile;
    }

    /**
     * True only when third-party login and LDAP search are on and the profile is "closestProfile";
     * isDefaultLdapProfile checks "defaultProfile" in the same way.
     */
    public boolean isClosestLdapProfile() {
        return mExternalAuthentication && mLdapSearch && mLdapSearchProfile.equals("closestProfile");
    }

    public boolean isDefaultLdapProfile() {
        return mExternalAuthentication && mLdapSearch && mLdapSearchProfile.equals("defaultProfile");
    }

    public boolean isSGDAuthentication() {
        return mSGDAuthentication;
    }

    public void setSGDAuthentication(boolean SGDAuthentication) {
        mSGDAuthentication = SGDAuthentication;
    }

    /**
     * Masked by mSGDAuthentication, the same as isUnix, isSecurid, isToken and isAnonymous.
     */
    public boolean isLdap() {
        return mSGDAuthentication && mLdap;
    }

    public void setLdap(boolean ldap) {
        mLdap = ldap;
    }

    public boolean isUnix() {
        return mSGDAuthentication && mUnix;
    }

    public void setUnix(boolean unix) {
        mUnix = unix;
    }

    public boolean isSecurid() {
        return mSGDAuthentication && mSecurid;
    }

    public void setSecurid(boolean securid) {
        mSecurid = securid;
    }

    public boolean isToken() {
        return mSGDAuthentication && mToken;
    }

    public void setToken(boolean token) {
        mToken = token;
    }

    public boolean isAnonymous() {
        return mSGDAuthentication && mAnonymous;
    }

    public void setAnonymous(boolean anonymous) {
        mAnonymous = anonymous;
    }

    /**
     * Needs the built-in group flag, the unix flag and the sub-flag all to be true.
     */
    public boolean isUnixUser() {
        return mSGDAuthentication && mUnix && mUnixUser;
    }

    public void setUnixUser(boolean unixUser) {
        mUnixUser = unixUser;
    }

    public boolean isUnixGroup() {
        return mSGDAuthentication && mUnix && mUnixGroup;
    }

    public void setUnixGroup(boolean unixGroup) {
        mUnixGroup = unixGroup;
    }

    public boolean isUnixDefault() {
        return mSGDAuthentication && mUnix && mUnixDefault;
    }

    public void setUnixDefault(boolean unixDefault) {
        mUnixDefault = unixDefault;
    }

    /* Service Object */

    public LdapType getLdapType() {
        return mLdapType;
    }

    /**
     * Calls load first, which overwrites every field with the stored values, and logs a
     * RemoteException without rethrowing. The result comes from
     * ServiceObjectDataProvider.activeType(), with ldap returned when there is no active type.
     */
    public LdapType getRepositoryType(Server server) {
        try {
            load(server);
        } catch (RemoteException remoteException) {
            log.error(" remoteException : " + remoteException);
        }
        ServiceObject.ServiceObjectType type = ServiceObjectDataProvider.activeType();
        if (type == null) {
            return LdapType.ldap;
        }
        return type.getAuthType();
    }

    /**
     * Any value other than "ldap" or "ad" is ignored. Otherwise both flags are set as opposites
     * and written straight to Server.arrayServer(), without going through save, for each mode that
     * ServiceObjectDataProvider reports as active.
     */
    public void setRepositoryType(String repositoryType) {
        if (!repositoryType.equals("ldap") && !repositoryType.equals("ad")) {
            return;
        }

        mAdRepository = repositoryType.equals("ad");
        mLdapRepository = !mAdRepository;

        if (ServiceObjectDataProvider.isLdapAuth() || ServiceObjectDataProvider.isADAuth()) {
            Server.arrayServer().setAttribute(CONF_PREF + LDAPLA_CONF,
                    TypeConvertor.getStringValue(mLdapRepository));
            Server.arrayServer().setAttribute(CONF_PREF + ADLA_CONF,
                    TypeConvertor.getStringValue(mAdRepository));

        }
        if (ServiceObjectDataProvider.isThirdPartyAndDS()) {
            Server.arrayServer().setAttribute(CONF_PREF + "ldap-" + TP_ENABLED,
                    TypeConvertor.getStringValue(mLdapRepository));
            Server.arrayServer().setAttribute(CONF_PREF + "ad-" + TP_ENABLED,
                    TypeConvertor.getStringValue(mAdRepository));
        }
        if (ServiceObjectDataProvider.isSecurIDAndDS()) {
            Server.arrayServer().setAttribute(CONF_PREF + "ldap-" + SI_ENABLED,
                    TypeConvertor.getStringValue(mLdapRepository));
            Server.arrayServer().setAttribute(CONF_PREF + "ad-" + SI_ENABLED,
                    TypeConvertor.getStringValue(mAdRepository));
        }
    }

    /**
     * Switching to ad clears the certificate mode and both domains, so stale values are not
     * carried into the new type.
     */
    public void setLdapType(LdapType type) {
        mLdapType = type;
        if (mLdapType.equals(LdapType.ad)) {
            setAdCertificateEnabled(false);
            setAdBaseDomain("");
            setAdDefaultDomain("");
        }
    }

    public String getLdapUrls() {
        return mLdapUrls;
    }

    public void setLdapUrls(String urls) {
        if (!urls.equals(mLdapUrls)) {
            mLdapUrls = urls;
            mLdapCredentialsToSave = true;
        }
    }

    /* Credentials */
    public String getLdapUsername() {
        return mLdapUsername;
    }

    /**
     * A null username is ignored, and so is an unchanged one.
     */
    public void setLdapUsername(String ldapUsername) {
        if (ldapUsername != null && !ldapUsername.equals(mLdapUsername)) {
            mLdapUsername = ldapUsername;
            mLdapCredentialsToSave = true;
        }
    }

    public char[] getLdapPassword() {
        return mLdapPassword;
    }

    public void setLdapPassword(char[] newLdapPassword) {
        // Arrays.equals compares contents, so an equal new array leaves the flag untouched.
        if (!Arrays.equals(newLdapPassword, mLdapPassword)) {
            mLdapPassword = new char[newLdapPassword.length];
            System.arraycopy(newLdapPassword, 0, mLdapPassword, 0, newLdapPassword.length);
            mLdapCredentialsToSave = true;
        }
    }

    public AdSecurityMode getAdSecurityMode() {
        return mAdSecurityMode;
    }

    public void setAdSecurityMode(AdSecurityMode mode) {
        mAdSecurityMode = mode;
    }

    /**
     * Derived from mAdAuthMode rather than stored as a separate flag.
     */
    public boolean isAdCertificateEnabled() {
        return mAdAuthMode.equals("clientcerts");
    }

    /**
     * Enabling it clears username and password through their setters, which also sets
     * mLdapCredentialsToSave when they were not already empty.
     */
    public void setAdCertificateEnabled(boolean enable) {
        if (enable) {
            mAdAuthMode = "clientcerts";
            setLdapUsername("");
            setLdapPassword(new char[0]);
        } else
            mAdAuthMode = "";
    }

    public String getAdBaseDomain() {
        return mAdBaseDomain;
    }

    /**
     * Stored as given; updateServiceObject treats an empty string the same as no domain.
     */
    public void setAdBaseDomain(String domain) {
        mAdBaseDomain = domain;
    }

    public String getAdDefaultDomain() {
        return mAdDefaultDomain;
    }

    public void setAdDefaultDomain(String domain) {
        mAdDefaultDomain = domain;
    }

}
