/*
 * Login authority for third-party logins: authenticate uses the connection type to decide whether
 * a name may be mapped, then either delegates to the inherited logic or builds a candidate
 * directly. Web-services connections must allow third-party login and carry either verified signed
 * data or a superuser the policy lists. Their results go through getLoginResult and are cleared if
 * they name an administrator the policy does not allow. Privileged ASAD connections get a
 * candidate for names under this authority's prefix or, under a policy condition, the LDAP cache
 * prefix. Administrators are read from organizationalRole occupants in the directory.
 */
package com.jalnotor.tta.server.login.thirdparty;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.common.Serialize;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.asad.AsadConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.directoryservices.DSLoginManager;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.DelegatedAuthorityLoginAuthority;
import com.jalnotor.tta.server.login.ILoginAuthority;
import com.jalnotor.tta.server.login.LoginResult;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ThirdPartyLoginAuthority extends DelegatedAuthorityLoginAuthority implements ILoginAuthority {
    private static final long serialVersionUID = 4176684445878071377L;
    private static final String ORG_ROLE = "(objectclass=organizationalRole)"; //$NON-NLS-1$
    private String profileName = ".../_ens/o=Lorranix System Objects/cn=Third Party Profile";

    /**
     * Sets the inherited prefixes and candidate attribute; authenticate uses USER_NAMESPACE_PREFIX
     * to recognise names belonging to this authority.
     */
    public ThirdPartyLoginAuthority() {
        super();
        userTFNPrefix = ".../_service/sco/tta/thirdparty/";
        USER_NAMESPACE_PREFIX = ".../_service/sco/tta/thirdparty/";
        candidateAttrib = "thirdpartyldapcandidate";
    }

    public void setThirdPartyProfile(String profileName) {
        this.profileName = profileName;
    }
    public String getThirdPartyProfile() {
        return profileName;
    }

    public String beanGetProfileObject() {
        return profileName;
    }

    public boolean canDoAmbiguous() {
        return false;
    }

    /**
     * Any exception ends in an empty LoginResult, which is also the answer for every rejected
     * request, so callers see no candidates rather than an error.
     */
    public LoginResult authenticate(DirContext ctx, String tfn, String data, String[] authtypes, IConnectionInformation cinfo, IServerPolicy policy) {
        try {
        LoginResult res = new LoginResult();
        boolean gotone = false;
        String ensname = null;
        if (cinfo instanceof WebservicesConnectionInfo) {
            WebservicesConnectionInfo actualcinfo = (WebservicesConnectionInfo) cinfo;
            if (!actualcinfo.getAllowThirdPartyLogin()) {
                return res;
            }
            String superuser = actualcinfo.getSuperUser();
            // A named superuser may act for another name only if the policy lists it, compared
            // ignoring case; with no superuser the signed data must have been verified. Example:
            // superuser Admin, tfn bob and policy list {admin} give found, so the request goes on;
            // an empty list rejects it.
            if (superuser != null) {
                if (!superuser.equalsIgnoreCase(tfn)) {
                    String[] superusers = policy.getThirdPartyLoginSuperUsers();
                    if (superusers == null || superusers.length == 0) {
                        log.thirdPartyNoSuperUser();
                        return res;
                    }
                    boolean found = false;
                    for (int i = 0; i < superusers.length; i++) {
                        if (superusers[i].equalsIgnoreCase(superuser)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        log.thirdPartyNoSuperUserMatch(superuser);
                        return res;
                    }
                }
            } else if (!actualcinfo.getSignedDataVerified()) {
                return res;
            }
            gotone = true;
        } else if (cinfo instanceof AsadConnectionInformation && cinfo.getWholeConnectionIsPrivileged()) {
            // Only privileged ASAD connections reach here. Other names leave ensname null and
            // gotone false, so the empty result is returned.
            if (tfn.startsWith(USER_NAMESPACE_PREFIX)) {
                ensname = getThirdPartyProfile();
            } else if (tfn.startsWith(".../_service/sco/tta/ldapcache/") &&
                    policy.isThirdPartyAndLdapEnabled() &&
                    !policy.isLdapLoginEnabled()) {
                DSLoginManager dslm = new DSLoginManager();
                // For tfn .../_service/sco/tta/ldapcache/jdoe, namepart is jdoe, and its profile
                // is searched from the base DN the service provider gives for that name.
                String namepart = tfn.substring(".../_service/sco/tta/ldapcache/".length());
                String basedn = ServiceProvider.getServiceProvider().getBaseDN(namepart);
                String profilename = ".../_ens/o=Lorranix System Objects/cn=LDAP Profile";
                ensname = dslm.findUserProfile(ctx, namepart, basedn, profilename);
            }
            if (ensname != null) {
                gotone = true;
                // Empty data yields a fresh candidate; otherwise data must be a Base64 serialized
                // Candidate, and a decode or cast failure returns no candidate. Both branches
                // return at once, so getLoginResult and the administrator check below run only for
                // web-services connections.
                if (data.length() == 0) {
                    res.add(new Candidate(tfn, ensname));
                    return res;
                } else {
                    try {
                        res.add((Candidate)Serialize.deserialize(Base64.decode(data)));
                        return res;
                    } catch (Exception e) {
                        return res;
                    }
                }
            }
        }
        if (gotone) {
            res = getLoginResult(tfn, cinfo,
                    policy.getThirdPartySearchENSUsers(),
                    policy.isThirdPartyAndDSEnabled(),
                    policy.getThirdPartyAllowedNonENSUsers(),
                    policy);
            // The check runs on the mapped result, so a login that was allowed is dropped whole
            // when the policy forbids administrators.
            if (!policy.getThirdPartyAllowedAdministrators() && isAdministrator(res, policy)) {
                    log.thirdPartyNoAdminMessage(this);
                    res = new LoginResult();
            }
            if (res.numberOfCandidates() < 1) {
                log.noUserMapping(tfn);
            }
        }
        return res;
        } catch (Exception e) {
            return new LoginResult();
        }
    }

    public LoginResult getAllMatches(DirContext ctx, String profile, String tfn, String searchstring, IConnectionInformation cinfo, IServerPolicy policy) {
        // not implemented for this type of authority...
        return new LoginResult();
    }

    public Enumeration getRegisteredProfileNames(DirContext ctx) {
        return new Vector(0).elements();
    }

    /**
     * Returns true for more than one candidate and for any exception, so an ambiguous or
     * unverifiable result counts as an administrator. A single candidate's ENS name loses its
     * .../_ens/ prefix (for example, .../_ens/cn=Jo becomes cn=Jo) and must equal an occupant
     * exactly; a name too short for the prefix throws, so it also counts as an administrator.
     */
    private boolean isAdministrator(LoginResult lr, IServerPolicy policy) {
        try {
            if (lr.numberOfCandidates() == 0) {
                return false;
            }
            if (lr.numberOfCandidates() > 1) {
                return true;
            }
            Candidate c = lr.getCandidate(0);
            String candidate = c.getEnsEquivName();
            if (getAdministrators(policy).contains(candidate.substring(".../_ens/".length(), candidate.length()))) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Searches one level below the system objects entry for organizationalRole entries, with no
     * count or time limit, returning only the role occupant attribute. Entries without that
     * attribute are skipped, and every value of a multi-valued occupant is collected as a string.
     */
    private Vector getAdministrators(IServerPolicy policy) throws NamingException, ConfigException {
        DirContext ctx = policy.getInitialTFNContext();
        Vector res = new Vector();
        String base = ".../_ens/o=Lorranix System Objects";
        SearchControls ctrl = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, new String[] { AttributeNames.LCROLEOCCUPANT }, false, false);
        Enumeration answers = ctx.search(base, ORG_ROLE, ctrl);
        while (answers.hasMoreElements()) {
            Attribute at = ((SearchResult)answers.nextElement()).getAttributes().get(AttributeNames.LCROLEOCCUPANT);
            if (at == null) {
                continue;
            }
            for (int i = 0; i < at.size(); i++) {
                res.addElement(at.get(i).toString());
            }
        }
        return res;
    }
}
