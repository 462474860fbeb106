/*
 * DelegatedAuthorityLoginAuthority resolves a username by trying an ENS delegate, then an LDAP
 * delegate, and finally falling back to one candidate named under the webauth prefix. That
 * fallback candidate maps to the profile object the subclass supplies. tryLoginAuthority decides
 * whether a delegate's answer is final: a single match, or several matches resolved by
 * canDoAmbiguous or takeFirstMatch. It returns null only when the delegate found nothing. Each
 * delegate is set from a NamedBean proxy, and a fresh default instance is used when unwrapping the
 * proxy fails.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.jndi.provider.tfn.TFNBeanMachine;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.ens.SearchENSLoginAuthority;
import com.jalnotor.tta.server.login.ldap.LdapLoginAuthority;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public abstract class DelegatedAuthorityLoginAuthority extends BaseLoginAuthority {
    protected final static LoginLogPolicy log = LoginLogPolicy.POLICY;

    protected String candidateAttrib;

    /**
     * With the default true, an ambiguous lookup yields its first candidate instead of an empty
     * result.
     */
    boolean takeFirstMatch = true;
    protected String userTFNPrefix = ".../_service/sco/tta/webauth/";

    ILoginAuthority ensLoginAuthority;
    String ensLAName = ".../_beans/"  +
            "com.jalnotor.tta.server.login.ens.SearchENSLoginAuthority";

    ILoginAuthority ldapLoginAuthority;
    String ldapLAName = ".../_beans/"  +
            "com.jalnotor.tta.server.login.ldap.LdapLoginAuthority";

    public abstract String beanGetProfileObject();

    public abstract boolean canDoAmbiguous();

    /**
     * These are the setter/getter pairs for
     * the BeanFactory adherence
     **/

    public void setTakeFirstMatch(boolean b) {
        takeFirstMatch = b;
    }

    public boolean getTakeFirstMatch() {
        return takeFirstMatch;
    }

    public void setUserTFNPrefix(String s) {
        userTFNPrefix = s;
    }

    public String getUserTFNPrefix() {
        return userTFNPrefix;
    }

    public NamedBean getENSLoginAuthority() {
        return TFNBeanMachine.newInstance(ensLoginAuthority, ensLAName);
    }


    public void setENSLoginAuthority(NamedBean proxy) {
        // The name is read before the bean, so when getBean or the cast fails the proxy's name is
        // kept but a new SearchENSLoginAuthority takes over. If getName itself throws, the old
        // name stays.
        try {
            ensLAName = proxy.getName();
            ensLoginAuthority = (ILoginAuthority) proxy.getBean();
        }
        catch (Exception e) {
            ensLoginAuthority = new SearchENSLoginAuthority();
        }
    }

    public NamedBean getLDAPLoginAuthority() {
        return TFNBeanMachine.newInstance(ldapLoginAuthority, ldapLAName);
    }

    public void setLDAPLoginAuthority(NamedBean proxy) {
        try {
            ldapLAName = proxy.getName();
            ldapLoginAuthority = (ILoginAuthority) proxy.getBean();
        }
        catch (Exception e) {
            ldapLoginAuthority = new LdapLoginAuthority();
        }
    }


    public LoginResult getLoginResult(
            String username,
            IConnectionInformation connectInfo,
            boolean ensAllowed,
            boolean ldapAllowed,
            boolean tfnAllowed,
            IServerPolicy serverCfg
            )
            throws NamingException, ConfigException {

        // The context is fetched before any delegate is tried; its NamingException or
        // ConfigException reaches the caller.
        DirContext ctx = serverCfg.getInitialTFNContext();
        LoginResult ret = null;

        // Any non-null answer ends the search. This includes the empty result returned for a
        // disallowed ambiguous match, so ambiguity in ENS skips LDAP and the fallback entirely.
        if (ensAllowed && ensLoginAuthority != null) {
            log.delegateSearchENS(username);
            if ((ret = tryLoginAuthority(ensLoginAuthority, ctx, username, connectInfo, serverCfg)) != null)
                return ret;

            log.delegateNoENSMatch(username);
        }

        if (ldapLoginAuthority != null && ldapAllowed) {
            if ((ret = tryLoginAuthority(ldapLoginAuthority, ctx, username, connectInfo, serverCfg)) != null)
                return ret;

            log.delegateNoLDAPMatch(username);
        }

        // Reached only when every permitted delegate returned null or was skipped.
        ret = new LoginResult();

        if (tfnAllowed) {
            log.delegateDefaultProfile(username);

            // The prefix is added only when it is missing. With the default prefix, "alice"
            // becomes ".../_service/sco/tta/webauth/alice", and a name that already starts with
            // the prefix is kept unchanged.
            if (username.startsWith(userTFNPrefix))
                ret.add(new Candidate(username, beanGetProfileObject()));
            else {
                ret.add(new Candidate(userTFNPrefix + username, beanGetProfileObject()));
            }
        }

        // When tfnAllowed is false the result is empty here, so this logs no match.
        if (ret.numberOfCandidates() != 1)
            log.delegateNoMatch(username);

        return ret;
    }

    /**
     * returns null if the attempt was inconclusive, which usually means keep
     * trying.
     */
    public LoginResult tryLoginAuthority(ILoginAuthority ilr,
                                         DirContext ctx,
                                         String username,
                                         IConnectionInformation connectInfo,
                                         IServerPolicy serverCfg) {
        LoginResult result = ilr.getAllMatches(ctx, username, null, null, connectInfo, serverCfg);

        if (result.numberOfCandidates() == 1) {
            log.delegateFoundMatch(username);
            return result;
        }

        // A subclass that cannot handle ambiguity gets either the first candidate or an empty,
        // non-null result, never several.
        if ((result.numberOfCandidates() > 1) && !canDoAmbiguous()) {

            //  pick the 1st candidate if allowed

            if (takeFirstMatch) {
                log.delegateTakeFirstMatch(username);

                // The returned result holds only the candidate at index 0, and the other matches
                // are discarded.
                LoginResult first = new LoginResult();
                first.add(result.getCandidate(0));
                return first;
            }

            log.delegateAmbiguousMatch(username);

            //  ambiguous: return an empty result rather than null

            return new LoginResult();
        }

        // Several matches that the subclass can handle are returned as they are.
        if (result.numberOfCandidates() > 1)
            return result;

        // No match is reported as null so the
        // caller moves on to the next authority.
        return null;
    }
}
