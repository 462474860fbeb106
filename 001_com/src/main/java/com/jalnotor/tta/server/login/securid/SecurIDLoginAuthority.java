/*
 * Runs a multi-round token login in which each call to authenticate reads the label/value pairs
 * the client sent back and then does one of three things: it returns mapped profile candidates, it
 * vetoes the login, or it returns two prompt candidates whose features tell the client which
 * dialog to show next. The rounds are tied together by a provider session. Its UUID travels to the
 * client in a hidden auth_sid feature and comes back in the labels. Provider status codes pick the
 * branch: 0 grants, 1 denies, 2 asks for the next tokencode, and 5 starts the new-PIN flow in
 * handleNewPIN. The provider and policy are transient and are rebuilt by init in both the
 * constructor and readObject.
 */
package com.jalnotor.tta.server.login.securid;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.DelegatedAuthorityLoginAuthority;
import com.jalnotor.tta.server.login.LoginResult;
import com.jalnotor.tta.server.login.SimpleLoginFeature;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.directory.DirContext;

/**
 * Lorranix server login authority that uses SecurID for authentication.
 */
public class SecurIDLoginAuthority extends DelegatedAuthorityLoginAuthority
                                           implements SwitchedComponent {
    /**
     * init must run before any other method, because authenticate and isEnabled read the fields it
     * sets.
     */
    public SecurIDLoginAuthority() {
        init();
    }

    @Override
    public boolean isEnabled() {
        // The enabled state comes from the basic policy loaded in init, not from the IServerPolicy
        // passed to authenticate.
        return m_policy.isSecurIDLoginEnabled();
    }

    /**
     * Attempts to validate the user against the SecurID service.
     * @param ldapContext A DirContext that may reference an LDAP store
     * @param username    A user name supplied by the user
     * @param password    A password supplied by the user
     * @param labels      Label/value pairs supplied with the login
     * @param ci          Connection information such as host and port
     * @param policy      Server policy to support component decision
     * @return The matching candidates, or a vetoed or empty result
     */
    @Override
    public LoginResult authenticate(DirContext ldapContext,
                                    String username,
                                    String password,
                                    String labels[],
                                    IConnectionInformation ci,
                                    IServerPolicy policy) {
        // The early exits return this object untouched, so those paths give a result with no
        // candidates and no veto.
        LoginResult candidates = new LoginResult();
        for (int i=0 ; i<labels.length ; i+=1) {
        }
        // m_provider stays null when init is not running as a server or could not obtain a
        // provider, so every call takes this exit.
        if (m_provider == null) {
            SecurIDLogPolicy.POLICY.noSecurIDService();
            return candidates;
        }
        ResourceBundle userFacingStrings = ResourceBundle.getBundle(RESOURCE_BUNDLE);
        try {
            // The service node has five name components. For example,
            // ".../_service/sco/tta/securid/user1" has six components, passes the size check
            // below, and leaves username as "user1".
            Name serviceNode = new CompositeName(".../_service/sco/tta/securid");
            if(username.startsWith(".../_service/sco/tta/securid")) {
                /* Privileged connections get the proxied user directly; others go on to SecurID authentication */
                String origUsername = username;
                Name name = new CompositeName(username);
                // Only names exactly one component deeper than the service node are accepted; a
                // bare or deeper service name gets the empty result.
                if(name.size() != serviceNode.size()+1) {
                    return candidates;
                } 
                username = name.get(name.size()-1);
                // On a privileged connection the full service-prefixed name becomes the only
                // candidate, flagged not to cache credentials, and the provider is never
                // contacted.
                if(ci.getWholeConnectionIsPrivileged()) {
                    Candidate doSetup = new Candidate(origUsername, SECURIDPROFILE);
                    doSetup.getFeatureList().add(ASAD_DONTCACHE, "true");
                    doSetup.getFeatureList().add(ASAD_DIAG, 
                                                 userFacingStrings.getString("dialog_title"));
                    candidates.add(doSetup);
                    return candidates;
                }
            } else {
                // Any other name starting with ".../" gets the empty result.
                if(username.startsWith(".../")) {
                    /* Ignore other ENS proxied logins */
                    return candidates;
                }
            }

            /* Two candidates are used for the prompts below */
            serviceNode.add(username);
            Candidate trySPIUser0 = new Candidate(serviceNode.toString(), SECURIDPROFILE);
            Candidate trySPIUser1 = new Candidate(serviceNode.toString() + "_2", SECURIDPROFILE);
            Candidate[] trySPIUsers = new Candidate[] {
                trySPIUser0,
                trySPIUser1
            };
            /* Generate the session UUID, or get the one we're currently using if available */
            String sessionUUID = getUUID(labels);
            /* Hidden feature carrying the session UUID */
            StringBuilder passwordFeature = new StringBuilder("encoded");
            passwordFeature.append("=").append(true).append(";");
            passwordFeature.append("type");
            passwordFeature.append("=").append("hidden").append(";");
            passwordFeature.append("value");
            passwordFeature.append("=").append(sessionUUID).append(";");
            passwordFeature.append("label");
            passwordFeature.append("=").append("Auth UUID");

            // One feature instance is shared by both candidates.
            SimpleLoginFeature sessionFeature = new SimpleLoginFeature(KEY_AUTH_SID, passwordFeature);
            for(Candidate c : trySPIUsers) {
                c.getFeatureList().add(ASAD_DONTCACHE, "true");
                c.getFeatureList().add(ASAD_DIAG, 
                                       userFacingStrings.getString("dialog_title"));
                c.getFeatureList().add(sessionFeature);
            }
            // This holds a provider status code: first the setPIN outcome in the PIN branch, then
            // the authenticate result.
            int SecurID;
                try {
                // Pairs are read from the end of the array toward the start, with labels at even
                // indexes. A wait or PIN label returns as soon as it is reached. A next_token
                // label only replaces the password, and scanning then goes on.
                for(int featureIDX=labels.length-2 ; featureIDX>=0 ; featureIDX-=2) {
                    String label = labels[featureIDX];
                    String value = labels[featureIDX+1];
                    // This label comes from the system-PIN message built in handleNewPIN. The
                    // session is dropped and this round is vetoed, so the user starts a fresh
                    // login once the tokencode changes.
                    if(label.equals(KEY_WAIT_NEXT_TOKENCODE)) {
                        SecurIDLogPolicy.POLICY.securIDAuthSessionWaitNextToken(username, m_provider.getUUIDLogString(sessionUUID));
                        m_provider.expireSession(sessionUUID);
                        candidates.vetoLogin();
                        return candidates;
                    } else
                    if(label.equals(KEY_NEXT_TOKENCODE)) {
                        SecurIDLogPolicy.POLICY.securIDAuthSessionNextToken(username, m_provider.getUUIDLogString(sessionUUID));
                        // The next tokencode replaces the typed password for the provider call
                        // below, and the same session UUID is used.
                        password = value;
                    } else
                    if(label.equals("scottapassword")) {                        
                        // This value is the new PIN typed into the form that handleNewPIN mode 2
                        // builds.
                        String newPIN = value;
                        int maxPIN = m_provider.getMaxPIN(sessionUUID);
                        int minPIN = m_provider.getMinPIN(sessionUUID);
                        boolean alphaNumeric = m_provider.isAlphaNumericPIN(sessionUUID);
                        m_provider.getPINMode(sessionUUID);
                        // The status is preset to the rejected code, so an expired session or an
                        // invalid PIN takes the rejection branch. Only a PIN that passes
                        // isValidPIN reaches setPIN.
                        SecurID = 7;
    
                        // A value of -1 for either bound is treated as an expired session.
                        if((maxPIN == -1) || (minPIN == -1)) {
                            SecurIDLogPolicy.POLICY.securIDSessionExpiredBeforeCompletion(m_provider.getUUIDLogString(sessionUUID));
                        } else {
                            if(isValidPIN(newPIN, maxPIN, minPIN, alphaNumeric)) {
                                SecurID = m_provider.setPIN(newPIN, sessionUUID);
                            } else {
                                SecurIDLogPolicy.POLICY.securIDAuthenticationBadPIN(username, m_provider.getUUIDLogString(sessionUUID));
                            }
                        }
                        switch(SecurID) {
                            // Both candidates become an OK-only message with no text field. The
                            // wait_for_new_token feature has type=none, and the clarification
                            // carries the success text.
                            case 6: {
                                /* PIN accepted */
                                SecurIDLogPolicy.POLICY.securIDAuthenticationAcceptPIN(username, m_provider.getUUIDLogString(sessionUUID));
                                for(Candidate c : trySPIUsers) {
                                    c.getFeatureList().add(ASAD_PROMPT, 
                                                           "<dontshow>");
                                    c.getFeatureList().add(ASAD_NOTEXT, "true");
                                    c.getFeatureList().add(ASAD_BUTTONLAB, 
                                                           userFacingStrings.getString("okonly_labels"));
                                    c.getFeatureList().add(getNoPromptFeature(KEY_WAIT_FOR_NEW_TOKEN));
                                    candidates.add(c);
                                }
                                candidates.setClarification(new String[] {
                                        KEY_WAIT_FOR_NEW_TOKEN, 
                                        (userFacingStrings.getString("after_user_pin_change"))
                                    });
                                return candidates;
                            }
                            // The session is expired here, so the next attempt starts a new
                            // session.
                            case 7: {
                                /* PIN rejected */
                                SecurIDLogPolicy.POLICY.securIDAuthenticationRejectPIN(username, m_provider.getUUIDLogString(sessionUUID));
                                candidates.vetoLogin();
                                candidates.setExtendedError(userFacingStrings.getString("pin_rejected"));
                                m_provider.expireSession(sessionUUID);
                                return candidates;
                            }
                            // Any other setPIN status also vetoes and expires the session, but
                            // without extended error text.
                            default:
                                candidates.vetoLogin();
                                m_provider.expireSession(sessionUUID);
                                return candidates;
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                /* Label/value pairs should be complete, so ignore the error and keep going. */
            }

            // This is reached only when no label pair returned early. The password is either the
            // typed passcode or a next tokencode taken from the labels.
            SecurID = m_provider.authenticate(username, password, sessionUUID);
            switch(SecurID) {
            case 0: {
                /* Access granted: map the user to profiles */
                SecurIDLogPolicy.POLICY.securIDAuthenticationAccessOK(username, m_provider.getUUIDLogString(sessionUUID));
                // The summary is only logged. For example, with ENS search on, DS search off and
                // the default profile off, it reads "Search ENS: Enabled, Search DS: Disabled, Use
                // Default Profile: Disabled".
                StringBuilder currentConfig = new StringBuilder();
                currentConfig.append("Search ENS: ").append(policy.isSecurIDENSSearchEnabled()?"Enabled":"Disabled").
                                                append(", ");
                currentConfig.append("Search DS: ").append(policy.isSecurIDDSSearchEnabled()?"Enabled":"Disabled").
                                                    append(", ");
                if(policy.isSecurIDDSSearchEnabled()) {
                    currentConfig.append((policy.isSecurIDAndADEnabled() ? "Using AD Service Object.":""));
                    currentConfig.append((policy.isSecurIDAndLDAPEnabled() ? "Using LDAP Service Object":""));
                    currentConfig.append(", ");
                }
                currentConfig.append("Use Default Profile: ").
                                        append(policy.isSecurIDProfileEnabled()?"Enabled ":"Disabled");
                SecurIDLogPolicy.POLICY.securIDUserMapping(username, currentConfig.toString());
                // The inherited getLoginResult maps the user to profiles. Its candidates are
                // returned, not the two prompt candidates.
                LoginResult retCandidates = getLoginResult(username,
                                                           ci, 
                                                           policy.isSecurIDENSSearchEnabled(),
                                                           policy.isSecurIDDSSearchEnabled(),
                                                           policy.isSecurIDProfileEnabled(),
                                                           policy);
                if(retCandidates.numberOfCandidates() == 0) {
                    SecurIDLogPolicy.POLICY.securIDFailedToMapUserProfile(username);
                } else {
                    SecurIDLogPolicy.POLICY.securIDSuccessfullyMappedUserProfile(username,
                                                                                 retCandidates.getCandidate(0).getFqName());
                }
                // Authentication is complete, so the session is released before returning, whether
                // or not mapping found a profile.
                m_provider.expireSession(sessionUUID);
                Enumeration trybreakout = retCandidates.getCandidates();
                while (trybreakout.hasMoreElements()) {
                    /* Tag each mapped candidate with scottapasswordtype=5 */
                    Candidate next = (Candidate)trybreakout.nextElement();
                    // Every mapped candidate gets scottapasswordtype=5.
                    next.getFeatureList().add(new SimpleLoginFeature("scottapasswordtype", 5));
                }
                return retCandidates;
            }
            case 1: {
                /* Access denied */
                SecurIDLogPolicy.POLICY.securIDAuthenticationAccessDenied(username, m_provider.getUUIDLogString(sessionUUID));
                candidates.vetoLogin();
                return candidates;
            }
            // The session is kept open so that the next round's next_token pair continues it.
            case 2: {
                /* Next tokencode required */
                return handleNextTokenRequest(candidates, trySPIUsers);
            }
            case 5:
                /* New PIN required */
                return handleNewPIN(candidates, trySPIUsers, username, sessionUUID);
            // Unknown codes veto without expiring the session.
            default:
                candidates.vetoLogin();
                return candidates;
            }
        } catch(Exception unexpectedServerError) {
            SecurIDLogPolicy.POLICY.securIDException(unexpectedServerError);
            return new LoginResult();
        }
    }

    private LoginResult handleNewPIN(LoginResult candidates, Candidate[] trySPIUsers, String username, String sessionUUID) {
        // The result depends on the provider's PIN mode. Mode 0 shows a system PIN and sets it at
        // once, mode 1 is refused, and mode 2 builds a form whose answer returns as the
        // "scottapassword" pair handled in authenticate.
        ResourceBundle userFacingStrings = ResourceBundle.getBundle(RESOURCE_BUNDLE);
        String newPIN;
        switch(m_provider.getPINMode(sessionUUID)) {
        case 0:
            /* System generated PIN */
            SecurIDLogPolicy.POLICY.securIDNewSystemPINRequest(username, m_provider.getUUIDLogString(sessionUUID));
            newPIN = m_provider.getSysPIN(sessionUUID);
            // A null system PIN means an error or an expired session, so the session is expired
            // and an empty result is returned.
            if(newPIN == null) {
                /* Error or expired session: treat as an error */
                m_provider.expireSession(sessionUUID);
                return new LoginResult();
            } else {
                // Each candidate becomes a message-only dialog. Its wait_for_next_token feature
                // has type=none, and authenticate handles that label by expiring the session and
                // vetoing.
                for(Candidate c : trySPIUsers) {
                    c.getFeatureList().add(ASAD_NOTEXT, "true");
                    c.getFeatureList().add(ASAD_PROMPT, 
                                           "<dontshow>");
                    c.getFeatureList().add(ASAD_DIAG, 
                                           userFacingStrings.getString("dialog_title"));
                    c.getFeatureList().add(ASAD_BUTTONLAB, 
                                           userFacingStrings.getString("okonly_labels"));
                    c.getFeatureList().add(getNoPromptFeature(KEY_WAIT_NEXT_TOKENCODE));
                    candidates.add(c);
                }
                candidates.setClarification(new String[] {
                        KEY_WAIT_NEXT_TOKENCODE, 
                        MessageFormat.format((userFacingStrings.getString("after_forced_pin_change")), 
                                             newPIN)
                    });

                // The PIN is set only after the message is built. A rejection (7) discards the
                // prompt and returns an empty result; any other status returns the message showing
                // newPIN.
                int systemPINAccept = m_provider.setPIN(newPIN, sessionUUID);
                if(systemPINAccept == 7) {
                    /* System PIN rejected */
                    return new LoginResult();
                }
                return candidates;
            }
        case 1:
            // User-selectable mode is not supported, so the session ends and an empty result is
            // returned.
            SecurIDLogPolicy.POLICY.securIDUserSelectablePINUnsupported();
            m_provider.expireSession(sessionUUID);
            return new LoginResult();
        case 2:
            /* User supplied PIN */
            SecurIDLogPolicy.POLICY.securIDNewPINRequest(username, m_provider.getUUIDLogString(sessionUUID));
            Candidate[] users1 = trySPIUsers;
            // Only the first candidate gets the PIN form. The second is added with just the
            // features set in authenticate.
            Candidate useForPINChecks = users1[0];
            useForPINChecks.getFeatureList().add("labellist", userFacingStrings.getString("pinlabels"));
            useForPINChecks.getFeatureList().add("showoldpassword", "true");
            useForPINChecks.getFeatureList().add("mpriismatchmessage", userFacingStrings.getString("mismatched_pins"));
            useForPINChecks.getFeatureList().add("diagtitle", userFacingStrings.getString("dialog_title"));

            // The built value is "encoded=true;type=password;confirm=true;label=New PIN".
            StringBuilder passwordFeature = new StringBuilder("encoded");
            passwordFeature.append("=").append(true).append(";");
            passwordFeature.append("type");
            passwordFeature.append("=").append("password").append(";");
            passwordFeature.append("confirm");
            passwordFeature.append("=").append(true).append(";");
            passwordFeature.append("label");
            passwordFeature.append("=").append("New PIN");
    
            SimpleLoginFeature newPINFeature = new SimpleLoginFeature("scottapassword", passwordFeature);
            useForPINChecks.getFeatureList().add(newPINFeature);
            String promptKey = "user_alphanumeric_pin_prompt";
            // For numeric-only PINs this adds the bad-PIN message and switches to the numeric
            // prompt text.
            if(!m_provider.isAlphaNumericPIN(sessionUUID)) {
                useForPINChecks.getFeatureList().add(ASAD_BAD_PIN, userFacingStrings.getString("badpinvalue"));
                promptKey = "user_numeric_pin_prompt";
            }
            // The minimum and maximum fill {0} and {1}. For example, with bounds 4 and 8 and a
            // numeric PIN, the prompt reads "between 4 and 8 digits".
            Object[] formatPINs = new Object[] {
                m_provider.getMinPIN(sessionUUID),
                m_provider.getMaxPIN(sessionUUID)
                    };
            useForPINChecks.setPasswordPrompt(MessageFormat.format((userFacingStrings.getString(promptKey)), formatPINs));
            // The clarification is a flat list of key/text pairs: scottapassword with the prompt,
            // and auth_sid with empty text.
            candidates.setClarification(new String[] {
                "scottapassword", useForPINChecks.getPasswordPrompt(),
                KEY_AUTH_SID, ""
            });
            candidates.add(useForPINChecks);
            candidates.add(users1[1]);

            return candidates;
        default:
            // Any other mode ends the session and returns an empty result.
            m_provider.expireSession(sessionUUID);
            return new LoginResult();
        }
    }

    /*
     * Asks the user for the next tokencode.
     */    
    private LoginResult handleNextTokenRequest(LoginResult candidates, Candidate[] trySPIUsers) {
        // Both candidates get the tokencode prompt, the title and OK-only buttons on top of the
        // features from authenticate. A next_token field then asks for the next code. The session
        // stays open for the next round.
        ResourceBundle userFacingStrings = ResourceBundle.getBundle(RESOURCE_BUNDLE);

        for(int i=0 ; i<trySPIUsers.length ; i++) {
            Candidate c = trySPIUsers[i];
            c.getFeatureList().add(ASAD_PROMPT, 
                                   userFacingStrings.getString("before_next_tokencode_prompt"));
            c.getFeatureList().add(ASAD_DIAG, 
                                   userFacingStrings.getString("dialog_title"));
            c.getFeatureList().add(ASAD_BUTTONLAB, 
                                   userFacingStrings.getString("okonly_labels"));
            trySPIUsers[i] = c;
        }
        // The built value is "type=password;label=Next Tokencode:;prompt=" followed by the wait
        // instruction from the bundle.
        StringBuilder featureString = new StringBuilder();
        featureString.append("type");
        featureString.append("=").append("password").append(";");
        featureString.append("label");
        featureString.append("=").append(userFacingStrings.getString("before_next_tokencode"));
        featureString.append(";");
        featureString.append("prompt");
        featureString.append("=").append(userFacingStrings.getString("before_next_tokencode_prompt"));

        for(Candidate c : trySPIUsers) {
            // Each candidate gets its own feature instance, but they share the same spec string.
            SimpleLoginFeature feature = new SimpleLoginFeature(KEY_NEXT_TOKENCODE, featureString.toString());
            c.getFeatureList().add(feature);
            candidates.add(c);
        }
        candidates.setClarification(new String[] {
                KEY_NEXT_TOKENCODE, 
                (userFacingStrings.getString("before_next_tokencode")),
                KEY_AUTH_SID, ""
            });
        return candidates;
    }    
    
    /**
     * The value is always "type=none" under the given key, which attaches the label to a candidate
     * without an input of its own.
     */
    private SimpleLoginFeature getNoPromptFeature(String key) {
        StringBuilder defValue = new StringBuilder("type");
        defValue.append("=").append("none");
        return new SimpleLoginFeature(key, defValue.toString());
    }
    
    /**
     * Queries all possible matches for the name supplied.
     * @param ldapContext A DirContext that may reference an LDAP store
     * @param username    A user name supplied by the user
     * @param password    A password supplied by the user
     * @param labels      Expected labels to interpret the attributes
     * @return An empty result
     */
    @Override
    public LoginResult getAllMatches(DirContext ldapContext,
                               String username,
                               String password,
                               String labels,
                               IConnectionInformation ci,
                               IServerPolicy policy) {
        // No lookup is done by name; the result is always empty.
        return new LoginResult();
    }    
    
    /**
     * Get the names of SPI profiles supported by this authority.
     * @param dirCtx Not used.
     * @return The SecurID user profile name.
     */
    @Override
    public Enumeration getRegisteredProfileNames(DirContext dirCtx) {
        // The enumeration holds the single SecurID profile name.
        Vector absurd = new Vector();
        absurd.addElement(SECURIDPROFILE);
        return absurd.elements();
    }

    @Override
    public String beanGetProfileObject() {
        return SECURIDPROFILE;
    }

    @Override
    public boolean canDoAmbiguous() {
        // This returns true unconditionally; authenticate can put both prompt candidates in one
        // result.
        return true;
    }    
    
    /*
     * labels interval is a pair: label, value. Retrieve whatever UUID is set.
     */
    private String getUUID(String[] labels) {
        // Each match overwrites latest while the pairs are walked from the end, so the pair
        // nearest the start wins. For example, ["auth_sid","A","x","y","AUTH_SID","B"] gives "A".
        // Matching ignores case.
        String latest = null;
        for(int i=labels.length-2 ; i>=0 ; i-=2) {
            String label = labels[i];
            String value = labels[i+1];
            if(label.equalsIgnoreCase(KEY_AUTH_SID)) {
                latest = value;
            }
        }
        return latest != null ? latest:UUID.randomUUID().toString();
    }
    
    /**
     * A PIN is valid only if its length is within both bounds inclusive and every character is a
     * digit, or a letter or digit when alphanumeric is allowed. For example, with bounds 4 and 8
     * and numeric mode, "12a4" fails on 'a' and "123" fails on length.
     */
    private boolean isValidPIN(String PIN, int maxPinLength, int minPinLength, boolean isAlphaNumeric) {
        boolean validPin = true;
        int pinLength = PIN.length();
        
        if(pinLength<minPinLength || pinLength>maxPinLength) {
            validPin = false;
        } else
        for(int i=0; i<pinLength && validPin==true; i++) {
            if(isAlphaNumeric) {
                if(!Character.isLetterOrDigit(PIN.charAt(i))) {
                    validPin = false;
                }
            } else {
                if(!Character.isDigit(PIN.charAt(i))) {
                    validPin = false;
                }
            }
        }
        return validPin;
    }

    private void init() {
        // The policy is always loaded, but a provider is requested only on a server. When none is
        // obtained, m_provider stays null.
        m_policy = BasicServerPolicy.getBasicServerPolicy();
        if(m_policy.isServer()) {
            try {
               m_provider = SecurIDServiceProviderFactory.getSecurIDServiceProvider();
            } catch(SecurIDUnavailableException sidUnavailable) {
                    // An unavailable provider is logged only when the component setting
                    // securidloginauthority is 1. Other provider errors are always logged.
                    if(m_policy.getServerConfig().getIntValue("securidloginauthority", 
                            "lorranix.config.components").intValue() == 1) {
                        SecurIDLogPolicy.POLICY.noSecurIDService();
                    }
            } catch(SecurIDServiceProviderException sidException) {
                SecurIDLogPolicy.POLICY.securIDOperationFailed(sidException);
            }
        }
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Both working fields are transient, so they are rebuilt after the default fields are
        // read.
        in.defaultReadObject();
        init();
    }

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as this value is
     * unchanged.
     */
    private static final long serialVersionUID = -2569348141921202320L;
    private static final String RESOURCE_BUNDLE = "com.jalnotor.tta.server.login.securid.SecurIDLoginAuthorityResourceBundle";
    /* Login feature labels */
    private static final String KEY_WAIT_FOR_NEW_TOKEN          = "wait_for_new_token";
    private static final String KEY_NEXT_TOKENCODE              = "next_token";
    private static final String KEY_WAIT_NEXT_TOKENCODE         = "wait_for_next_token";
    private static final String KEY_AUTH_SID                    = "auth_sid";
    /* Login feature names understood by the client */
    private static final String ASAD_DONTCACHE                  = "dontcachecred";
    private static final String ASAD_PROMPT                     = "defaultprompt";
    private static final String ASAD_NOTEXT                     = "notextfield";
    private static final String ASAD_LABELLIST                  = "labellist";
    private static final String ASAD_SHOWPASS                   = "showoldpassword";
    private static final String ASAD_BUTTONLAB                  = "buttonlabels";
    private static final String ASAD_MMMSG                      = "mpriismatchmessage";
    private static final String ASAD_DIAG                       = "diagtitle";
    private static final String ASAD_BAD_PIN                    = "badpinvalue";
    /* Profile object used for SecurID users */
    private final String SECURIDPROFILE=".../_ens/o=Lorranix System Objects/cn=SecurID User Profile";
    /**
     * When this is null, authenticate returns an empty result without contacting any service.
     */
    private transient ISecurIDServiceProvider m_provider = null;
    private transient IBasicServerPolicy m_policy = null;
}
