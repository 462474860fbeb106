/*
 * Backs a JSF wizard that edits webtop authentication settings. Almost every property reads or
 * writes straight through to the parameter object returned by
 * Server.arrayServer().getWebtopAuthParams(), so edits live there and not in this bean. The bean
 * itself keeps only the option lists and a few flags for wizard state. handleEvent drives the
 * flow: START reloads the parameters, NEXT runs the check picked by the id of the step being left,
 * and FINISH saves. Each check records a failure in mbIsAlert, and some also set mAlertDetails;
 * the page reads both through isAlert and getAlertDetails.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Server;
import com.sun.tta.confmgr.model.object.ServiceObject;
import com.sun.tta.confmgr.model.object.WebtopAuthentication;
import com.sun.web.ui.component.Wizard;
import com.sun.web.ui.event.WizardEvent;
import com.sun.web.ui.event.WizardEventListener;
import com.sun.web.ui.model.Option;
import com.lorranix.tta.webservices.TTAException;

import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.faces.context.FacesContext;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingException;

public class WebtopAuthWizardBean implements WizardEventListener {

    /**
     * Built once by initList and returned by the getters as the same array instances. The Option
     * values are the strings that the matching setters later receive.
     */
    private Option[] ldapSearchProfiles = null;
    private Option[] ldapTypes = null;
    private Option[] adConnectionTypes = null;
    /**
     * Recomputed by handleEvent on START, PREVIOUS, GOTOSTEP and NEXT, and read by the page
     * through isStep2Passed. FINISH and COMPLETE leave it unchanged.
     */
    private boolean mIsStep2Passed;
    /**
     * Set to true as a side effect of rendering getManualLdapConfig. checkLdapConnection uses it
     * once and resets it, so only the next LDAP step check is skipped.
     */
    private boolean mManualLdapConfig = false;
    /**
     * Written only by checkSSOAuth and checkLdapConnection. handleEvent does not clear it, so it
     * keeps its last message until one of them overwrites it.
     */
    private String mAlertDetails = null;
    /**
     * Reset to false at the start of every handleEvent call and set by whichever check runs during
     * a NEXT event.
     */
    private boolean mbIsAlert = false;

    /**
     * Builds the option arrays up front, with labels resolved through Context at construction
     * time.
     */
    public WebtopAuthWizardBean() {
        initList();
    }
    
    /**
     * A getter used for its side effect: when the page evaluates this property, the parameters are
     * reloaded from the array server. It returns an empty string so nothing is rendered.
     */
    public String getLoadParams() throws RemoteException {
        Server.arrayServer().loadWebtopAuthParams();
        return "";
    }
    
    // ----------------- SGD Authentication Overview --------------
    
    public boolean getIsSgdAuth() {
        // Reads the parameter object anew on every call, so the value reflects whatever the last
        // load or setter left there.
        return Server.arrayServer().getWebtopAuthParams().isSGDAuthentication();
    }

    public void setIsSgdAuth(boolean isAuth) {
        Server.arrayServer().getWebtopAuthParams().setSGDAuthentication(isAuth);
    }

    public boolean getIsExtAuth() {
        return Server.arrayServer().getWebtopAuthParams().isExternalAuthentication();
    }

    public void setIsExtAuth(boolean isExternal) {
        Server.arrayServer().getWebtopAuthParams().setExternalAuthentication(isExternal);
    }

    public boolean getIsSSOAuth() {
        return Server.arrayServer().getWebtopAuthParams().isSSOAuthentication();
    }

    public void setIsSSOAuth(boolean isSSO) {
        // Turning SSO on also forces the no-search user-id mapping. Turning it off leaves the
        // mapping as it was.
        Server.arrayServer().getWebtopAuthParams().setSSOAuthentication(isSSO);
        if (isSSO)
            setIsNoSearch(true);
    }
    
    // ----------------- External Authentication details --------------------

    public String getSsoUrl() {
        return Server.arrayServer().getWebtopAuthParams().getSsoUrl();
    }

    public void setSsoUrl(String ssoUrl) {
        Server.arrayServer().getWebtopAuthParams().setSsoUrl(ssoUrl);
    }

    public boolean getSsoRestartRequired() {
        return Server.arrayServer().getWebtopAuthParams().getSsoRestartRequired();
    }

    public void setWebGateInstallationDir(String wgInstallDir) {
        Server.arrayServer().getWebtopAuthParams().setWebGateInstallationDir(wgInstallDir);
    }

    public String getWebGateInstallationDir() {
        return Server.arrayServer().getWebtopAuthParams().getWebGateInstallationDir();
    }

    public void setWebGateInstanceDir(String wgInstanceDir) {
        Server.arrayServer().getWebtopAuthParams().setWebGateInstanceDir(wgInstanceDir);
    }

    public String getWebGateInstanceDir() {
        return Server.arrayServer().getWebtopAuthParams().getWebGateInstanceDir();
    }

    public void setWebGateConf(String webGateConf) {
        Server.arrayServer().getWebtopAuthParams().setWebGateConf(webGateConf);
    }

    public String getWebGateConf() {
        return Server.arrayServer().getWebtopAuthParams().getWebGateConf();
    }

    public void setLocalWebGateInstallationDir(String wgInstallDir) {
        Server.arrayServer().getWebtopAuthParams().setLocalWebGateInstallationDir(wgInstallDir);
    }

    public String getLocalWebGateInstallationDir() {
        return Server.arrayServer().getWebtopAuthParams().getLocalWebGateInstallationDir();
    }

    public void setLocalWebGateInstanceDir(String wgInstanceDir) {
        Server.arrayServer().getWebtopAuthParams().setLocalWebGateInstanceDir(wgInstanceDir);
    }

    public String getLocalWebGateInstanceDir() {
        return Server.arrayServer().getWebtopAuthParams().getLocalWebGateInstanceDir();
    }

    public void setLocalWebGateConf(String localWebGateConf) {
        Server.arrayServer().getWebtopAuthParams().setLocalWebGateConf(localWebGateConf);
    }

    public String getLocalWebGateConf() {
        return Server.arrayServer().getWebtopAuthParams().getLocalWebGateConf();
    }

    public void setUseLocalWebGate(boolean localWebGate) {
        // useLocalWebGate is used in JSP page, but its value is not used in JavaBean
    }

    public boolean getUseLocalWebGate() {
        // True when any one of the three local WebGate fields is non-null and non-empty. For
        // example, if only the instance directory holds text, the result is true; if all three are
        // null or "", it is false.
        if ((getLocalWebGateConf() != null && getLocalWebGateConf().length() > 0)
                || (getLocalWebGateInstanceDir() != null && getLocalWebGateInstanceDir().length() > 0)
                || (getLocalWebGateInstallationDir() != null && getLocalWebGateInstallationDir().length()>0))
        {
            return true;
        }
        return false;
    }

    /**
     * Check for the extSgdAuthStep step. It alerts when neither SGD nor external authentication is
     * chosen, and returns the negation of the alert flag as handleEvent's result. No detail text
     * is set.
     */
    private boolean checkExtSgdAuth()  {
        mbIsAlert = (!getIsSgdAuth() && !getIsExtAuth());
        return !mbIsAlert;
    }

    // ---------------- Authentication Mechanism Setting ------------
    
    public boolean getIsLocalSearchSecurID() {
        return Server.arrayServer().getWebtopAuthParams().isLocalSearchSecurID();
    }

    public void setIsLocalSearchSecurID(boolean isLocal) {
        Server.arrayServer().getWebtopAuthParams().setLocalSearchSecurID(isLocal);
    }

    public boolean getIsDirectorySearchSecurID() {
        return Server.arrayServer().getWebtopAuthParams().isDirectorySearchSecurID();
    }

    public void setIsDirectorySearchSecurID(boolean isDS) {
        Server.arrayServer().getWebtopAuthParams().setDirectorySearchSecurID(isDS);
    }

    public boolean getIsNoSearchSecurID() {
        return Server.arrayServer().getWebtopAuthParams().isNoSearchSecurID();
    }

    public void setIsNoSearchSecurID(boolean isNone) {
        Server.arrayServer().getWebtopAuthParams().setNoSearchSecurID(isNone);
    }


    /**
     * Check for the securidMapStep step. It alerts when none of the three SecurID search modes is
     * selected, and sets no detail text. Unlike the other checks, it is public.
     */
    public boolean checkSecurIDMap() {
        mbIsAlert = (!getIsLocalSearchSecurID() && 
                     !getIsDirectorySearchSecurID() && 
                     !getIsNoSearchSecurID());
        return !mbIsAlert;
    }

    private boolean checkSSOAuth()  {
        String ssoUrl = Server.arrayServer().getWebtopAuthParams().getSsoUrl();
        if (((ssoUrl.startsWith("http://")) || (ssoUrl.startsWith("https://"))) && (ssoUrl.split(":").length == 3)) {
            try {
                // The parsed port is thrown away; parsing only validates it. A
                // NumberFormatException falls through to the alert below.
                Integer.parseInt(ssoUrl.split(":")[2]);
                return true;
            } catch (NumberFormatException ignore) {
            }
        }
        // The failure path is the only one that sets detail text; success leaves mAlertDetails
        // untouched.
        mbIsAlert = true;
        mAlertDetails = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                               "webtopAuthWiz_ssoMapError_details");
        return false;
    }
    // ----------------- userid mapping ---------------------
    
    public boolean getIsLocalSearch() {
        return Server.arrayServer().getWebtopAuthParams().isLocalSearch();
    }

    public void setIsLocalSearch(boolean isLocalSearch) {
        Server.arrayServer().getWebtopAuthParams().setLocalSearch(isLocalSearch);
    }

    public boolean getIsLdapSearch() {
        return Server.arrayServer().getWebtopAuthParams().isLdapSearch();
    }

    public void setIsLdapSearch(boolean isLdapSearch) {
        Server.arrayServer().getWebtopAuthParams().setLdapSearch(isLdapSearch);
    }

    public boolean getIsNoSearch() {
        return Server.arrayServer().getWebtopAuthParams().isNoSearch();
    }

    public void setIsNoSearch(boolean isNoSearch) {
        Server.arrayServer().getWebtopAuthParams().setNoSearch(isNoSearch);
    }

    public String getLdapSearchProfile() {
        return Server.arrayServer().getWebtopAuthParams().getLdapSearchProfile();
    }

    public void setLdapSearchProfile(String ldapSearch) {
        Server.arrayServer().getWebtopAuthParams().setLdapSearchProfile(ldapSearch);
    }

    public Option[] getLdapSearchProfiles() {
        return ldapSearchProfiles;
    }
    
    public boolean isClosestLdapProfile() {
        return  Server.arrayServer().getWebtopAuthParams().isClosestLdapProfile();
    }
    
    public boolean isDefaultLdapProfile() {
        return  Server.arrayServer().getWebtopAuthParams().isDefaultLdapProfile();
    }

    /**
     * Check for the userIdMapStep step. It alerts when none of local search, LDAP search or no
     * search is chosen.
     */
    private boolean checkUserIdMap() {
        mbIsAlert = (!getIsLocalSearch() && !getIsLdapSearch() && !getIsNoSearch());
        return !mbIsAlert;
    }

    // ------------------- Authentication Form -------------------------

    public boolean getIsLdapAuth() {
        return Server.arrayServer().getWebtopAuthParams().isLdap();
    }

    public void setIsLdapAuth(boolean isLdapAuth) {
        Server.arrayServer().getWebtopAuthParams().setLdap(isLdapAuth);
    }

    public boolean getIsUnixAuth() {
        return Server.arrayServer().getWebtopAuthParams().isUnix();
    }

    public void setIsUnixAuth(boolean isUnixAuth) {
        Server.arrayServer().getWebtopAuthParams().setUnix(isUnixAuth);
    }

    public boolean getIsSecuridAuth() {
        return Server.arrayServer().getWebtopAuthParams().isSecurid();
    }

    public void setIsSecuridAuth(boolean isSecuridAuth) {
        Server.arrayServer().getWebtopAuthParams().setSecurid(isSecuridAuth);
    }

    public boolean getIsTokenAuth() {
        return Server.arrayServer().getWebtopAuthParams().isToken();
    }

    public void setIsTokenAuth(boolean isTokenAuth) {
        Server.arrayServer().getWebtopAuthParams().setToken(isTokenAuth);
    }

    public boolean getIsAnonymAuth() {
        return Server.arrayServer().getWebtopAuthParams().isAnonymous();
    }

    public void setIsAnonymAuth(boolean isAnonymAuth) {
        Server.arrayServer().getWebtopAuthParams().setAnonymous(isAnonymAuth);
    }

    /**
     * Check for the loginAuthStep step. It alerts when none of the five login mechanisms (LDAP,
     * Unix, SecurID, token, anonymous) is enabled.
     */
    private boolean checkLoginAuth()  {
        mbIsAlert = (!getIsLdapAuth() && !getIsUnixAuth() && !getIsSecuridAuth() &&
                     !getIsTokenAuth() && !getIsAnonymAuth());
        return !mbIsAlert;
    }

    // --------------- Unix Local User Mapping ----------------
    
    public boolean getIsUnixUser() {
        return Server.arrayServer().getWebtopAuthParams().isUnixUser();
    }

    public void setIsUnixUser(boolean isUnixUser) {
        Server.arrayServer().getWebtopAuthParams().setUnixUser(isUnixUser);
    }

    public boolean getIsUnixGroup() {
        return Server.arrayServer().getWebtopAuthParams().isUnixGroup();
    }

    public void setIsUnixGroup(boolean isUnixGroup) {
        Server.arrayServer().getWebtopAuthParams().setUnixGroup(isUnixGroup);
    }

    public boolean getIsUnixDefault() {
        return Server.arrayServer().getWebtopAuthParams().isUnixDefault();
    }

    public void setIsUnixDefault(boolean isUnixDafault) {
        Server.arrayServer().getWebtopAuthParams().setUnixDefault(isUnixDafault);
    }

    /**
     * Check for the unixStep step. It alerts when none of the user, group or default Unix mappings
     * is chosen.
     */
    private boolean checkUnixUserMap() {
        mbIsAlert = (!getIsUnixUser() && !getIsUnixGroup() && !getIsUnixDefault());
        return !mbIsAlert;
    }
    
    // -------------------- LDAP settings --------------------
    
    public String getLdapType() {
        // Exposes the enum constant's name. setLdapType turns it back with valueOf, so it accepts
        // only exact constant names such as the "ad" and "ldap" values offered by ldapTypes. Any
        // other string makes valueOf throw IllegalArgumentException.
        return Server.arrayServer().getWebtopAuthParams().getLdapType().toString();
    }
    
    public void setLdapType(String type) {
        Server.arrayServer().getWebtopAuthParams().setLdapType(WebtopAuthentication.LdapType.valueOf(type));
    }
    
    public Option[] getLdapTypes() {
        return ldapTypes;
    }
    
    public boolean isLdapEnabled(){
        // True only when LDAP authentication is on and the directory type is ldap. isAdEnabled
        // applies the same rule for ad.
        return getIsLdapAuth() && Server.arrayServer().getWebtopAuthParams().getLdapType().equals(WebtopAuthentication.LdapType.ldap);
    } 
    
    public boolean isAdEnabled(){
        return getIsLdapAuth() && Server.arrayServer().getWebtopAuthParams().getLdapType().equals(WebtopAuthentication.LdapType.ad);
    }

    public String getLocalizedLdapType() {
        // Builds the resource key from the type name. For example, type "ad" gives the key
        // "array_ldapType_ad_value".
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                      "array_ldapType_"+getLdapType()+"_value");
    }

    
    public String getLdapUrls() {
        // The URLs are stored separated by ';' and shown one per line. For example, "a;b" becomes
        // "a\r\nb". setLdapUrls reverses this, but it converts only "\r\n" pairs, so a lone "\n"
        // would be stored as is.
        return Server.arrayServer().getWebtopAuthParams().getLdapUrls().replace(";", "\r\n");
    }
    
    public void setLdapUrls(String urls) {
        Server.arrayServer().getWebtopAuthParams().setLdapUrls(urls.replace("\r\n", ";"));
    }

    public String getLdapUrlsReadOnly() {
        // Read-only form of the same list, with each ';' replaced by an HTML line break.
        return Server.arrayServer().getWebtopAuthParams().getLdapUrls().replace(";", "<BR/>");
    }

    public String getLdapUsername() {
        return Server.arrayServer().getWebtopAuthParams().getLdapUsername();
    }
    
    public void setLdapUsername(String username) {
        Server.arrayServer().getWebtopAuthParams().setLdapUsername(username);
    }
    
    public String getLdapPassword() {
        // The password is held as a char array and turned into a String here. The setter below
        // converts it back with toCharArray.
        return String.valueOf(Server.arrayServer().getWebtopAuthParams().getLdapPassword());
    }
    
    public void setLdapPassword(String password) {
        Server.arrayServer().getWebtopAuthParams().setLdapPassword(password.toCharArray());
    }
    
    public boolean getIsAdCertificateEnabled() {
        return Server.arrayServer().getWebtopAuthParams().isAdCertificateEnabled();
    }
    
    public void setIsAdCertificateEnabled(boolean val) {
        Server.arrayServer().getWebtopAuthParams().setAdCertificateEnabled(val);
    }
    

    public Option[] getAdConnectionTypes() {
        return adConnectionTypes;
    }

    public String getAdConnectionType() {
        return Server.arrayServer().getWebtopAuthParams().getAdSecurityMode().toString();
    }

    public void setAdConnectionType(String type) {
        Server.arrayServer().getWebtopAuthParams().setAdSecurityMode(WebtopAuthentication.AdSecurityMode.valueOf(type));
    }

    public boolean getIsKerberos() {
        // Compares the AD security mode with kerberos. getIsSsl below decides whether
        // checkLdapConnection passes "--security-mode ssl".
        return Server.arrayServer().getWebtopAuthParams().getAdSecurityMode().equals(WebtopAuthentication.AdSecurityMode.kerberos);
    }

    public boolean getIsSsl() {
        return Server.arrayServer().getWebtopAuthParams().getAdSecurityMode().equals(WebtopAuthentication.AdSecurityMode.ssl);
    }

    public String getAdBaseDomain() {
        return Server.arrayServer().getWebtopAuthParams().getAdBaseDomain();
    }

    public void setAdBaseDomain(String basedomain) {
        Server.arrayServer().getWebtopAuthParams().setAdBaseDomain(basedomain);
    }

    public String getAdDefaultDomain() {
        return Server.arrayServer().getWebtopAuthParams().getAdDefaultDomain();
    }

    public void setAdDefaultDomain(String defaultdomain) {
        Server.arrayServer().getWebtopAuthParams().setAdDefaultDomain(defaultdomain);
    }
    
    public String getManualLdapConfig() {
        // Rendering this label arms the skip flag, so the next LDAP step check moves on without
        // contacting the directory.
        mManualLdapConfig = true;
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                      "webtopAuthWiz_ldapDetails_manualConfig");
    }

    /**
     * Verifies the directory settings by running the service verify command through
     * TTAWebservice.runAdminCmd. Every failure becomes an alert with detail text and a false
     * result. Only a RemoteException raised outside the try block escapes to handleEvent.
     */
    private boolean checkLdapConnection() throws RemoteException {
        if (mManualLdapConfig) {
            // don't check LDAP connections just proceed to next page
            mManualLdapConfig = false;
            return true;
        }
        // The arguments are built in a fixed order: --url; then --security-mode ssl if set; then
        // either --auth-mode clientcerts or --user and --passwd; then --base-domain and
        // --default-domain if non-empty. For example, SSL with certificates and only base domain d
        // gives [--url, urls, --security-mode, ssl, --auth-mode, clientcerts, --base-domain, d].
        ArrayList argList = new ArrayList();
        // Uses the raw ';'-separated form, not the form shown on the page. The same string is
        // compared against the fault detail below.
        String urls = Server.arrayServer().getWebtopAuthParams().getLdapUrls();
        argList.add("--url");
        argList.add(urls);
        if (getIsSsl()) {
            argList.add("--security-mode");
            argList.add("ssl");  
        }
        if (getIsAdCertificateEnabled()) {
            argList.add("--auth-mode");
            argList.add("clientcerts");
        } else {
            argList.add("--user");
            argList.add(getLdapUsername());
            argList.add("--passwd");
            argList.add(getLdapPassword());
        }
                
        if ((getAdBaseDomain() != null) && 
            (getAdBaseDomain().length() > 0)) {
            argList.add("--base-domain");
            argList.add(getAdBaseDomain());            
        }
        if ((getAdDefaultDomain() != null) && 
            (getAdDefaultDomain().length() > 0)) {
            argList.add("--default-domain");
            argList.add(getAdDefaultDomain());
        }
        // The array is sized to the list so that toArray fills it in place.
        String[] args = new String[argList.size()];
        try {
            TTAWebservice.runAdminCmd(ServiceObject.SERVICE_COMMAND,
                                      ServiceObject.VERIFY_COMMAND,
                                      (String[])argList.toArray(args));
        } catch (TTAException e) {
            mbIsAlert = true;
            // Uses the first fault detail. If it equals the URL string that was sent, a localized
            // invalid-URL message is shown; otherwise the service's own text is shown as it is.
            String message = (String)e.getFaultDetails().firstElement();
            if (message.equals(urls)) {
                mAlertDetails = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                       "webtopAuthWiz_ldapConnection_invalidurl");
            } else {
                mAlertDetails = message;
            }
            return false;
        } catch (Exception e) {
            // Any other exception first gets the generic message, which is then replaced for an
            // AuthenticationException, or for a CommunicationException caused by an
            // UnknownHostException.
            mbIsAlert = true;
            mAlertDetails = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                   "webtopAuthWiz_ldapConnection_detail");
            // further analyse Exception type in order to have details that make more sense
            if (e instanceof AuthenticationException) {
                mAlertDetails = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                       "webtopAuthWiz_ldapConnection_authError");
            } else if ((e instanceof CommunicationException) &&
                       (e.getCause() instanceof UnknownHostException)) {
                mAlertDetails =Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                      "webtopAuthWiz_ldapConnection_unknownHostError");
            } 
            return false;
        }
        return true;
    }

    
    //---------------- check whether to show alert or not --------------
    
    public boolean isAlert() {
        return mbIsAlert;
    }
    
    public String getAlertDetails() {
        return mAlertDetails;
    }
    
    //-----------------------------------------------------------
    private void initList() {
        // The profile option values are "defaultProfile" and "closestProfile". The type and
        // connection options use the enum constant names, so the values posted back round-trip
        // through valueOf in setLdapType and setAdConnectionType.
        ldapSearchProfiles = new Option[] { new Option("defaultProfile", 
                                                       Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                                                                              "webtopAuthWiz_ldapProfile_defaultProfile_value")),
                                            new Option("closestProfile",  
                                                       Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                                                                              "webtopAuthWiz_ldapProfile_closestProfile_value"))};
        
        ldapTypes = new Option[] { 
            new Option(WebtopAuthentication.LdapType.ad.toString(), 
                       Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                                              "webtopAuthWiz_ldapType_ad_value")),
            new Option(WebtopAuthentication.LdapType.ldap.toString(), 
                       Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                                              "webtopAuthWiz_ldapType_ldap_value")),
        };

        adConnectionTypes = new Option[] { new Option(WebtopAuthentication.AdSecurityMode.kerberos.toString(), 
                                                      Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                                                                             "webtopAuthWiz_adConnType_kerberos_value")),
                                           new Option(WebtopAuthentication.AdSecurityMode.ssl.toString(), 
                                                      Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                                                                             "webtopAuthWiz_adConnType_ssl_value"))
        }; 
    }

    public boolean isStep2Passed() {
        return mIsStep2Passed;
    }

    /**
     * The JSF wizard calls this for every navigation event. The boolean it returns is true unless
     * a NEXT check fails.
     */
    public boolean handleEvent(WizardEvent event) {

        boolean retval = true;
        Wizard wizard = event.getWizard();
        // Clears the alert first, so an alert from an earlier failed check is not shown after an
        // unrelated event.
        mbIsAlert = false;
        try {
            switch (event.getEvent()) {
                case WizardEvent.FINISH:
                    Server.arrayServer().saveWebtopAuthParams();
                    break;
                case WizardEvent.START:
                    // START clears the flag and reloads the parameters from the array server,
                    // which replaces any unsaved edits in the parameter object.
                    mIsStep2Passed = false;
                    Server.arrayServer().loadWebtopAuthParams();
                    break;
                case WizardEvent.COMPLETE:
                    // COMPLETE removes the wizard's child components.
                    wizard.getChildren().clear();
                    break;
                case WizardEvent.PREVIOUS:
                    // This is the step being left, before the move back. The flag becomes false
                    // when leaving step "2" or "3" and true otherwise; for example, going back
                    // from step "4" gives true.
                    String currentStepNo = wizard.getCurrentStepNumberString();
                    mIsStep2Passed = true;
                    if (currentStepNo.equals("2") || currentStepNo.equals("3")){
                        mIsStep2Passed = false;
                    }
                    break;
                case WizardEvent.GOTOSTEP:
                    String gotoStepId = event.getGotoStepId();
                    // The flag is false when jumping to extSgdAuthStep or overviewStep, and true
                    // for any other target.
                    mIsStep2Passed = true;
                    if (gotoStepId.equals("extSgdAuthStep") ||
                        gotoStepId.equals("overviewStep")) {
                        mIsStep2Passed = false;
                    } 
                    break;
                case WizardEvent.NEXT:
                    // The flag is false only when leaving step "1".
                    mIsStep2Passed = true;
                    if (wizard.getCurrentStepNumberString().equals("1")) {
                        mIsStep2Passed = false;
                    }
                    // Picks the check by the id of the current step. Step ids not listed here keep
                    // retval true.
                    String stepId = event.getStep().getId();
                    if (stepId.equals("extSgdAuthStep")) {
                        retval = checkExtSgdAuth();
                    } else if (stepId.equals("loginAuthStep")) {
                        retval = checkLoginAuth();
                    } else if (stepId.equals("unixStep")) {
                        retval = checkUnixUserMap();
                    } else if (stepId.equals("securidMapStep")) {
                        retval = checkSecurIDMap();
                    } else if (stepId.equals("userIdMapStep")) {
                        retval = checkUserIdMap();
                    } else if (stepId.equals("ldapStep")) {
                        retval = checkLdapConnection();
                    } else if (stepId.equals("ssoMapStep")) {
                        retval = checkSSOAuth();
                    }
                    break;
            }
        } catch (RemoteException remEx) {
            throw new RuntimeException(remEx);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return retval;
    }

    /**
     * The state-holder methods are stubs: nothing is saved or restored, and isTransient reports
     * false.
     */
    public void setTransient(boolean value) {
    }

    public Object saveState(FacesContext context) {
        return null;
    }

    public void restoreState(FacesContext context, Object state) {
    }

    public boolean isTransient() {
        return false;
    }

    /**
     * Action method that saves the parameters to the array server and returns an empty outcome
     * string.
     */
    public String saveWebtopAuth() throws RemoteException, NamingException {
        Server.arrayServer().saveWebtopAuthParams();
        return "";
    }
}
