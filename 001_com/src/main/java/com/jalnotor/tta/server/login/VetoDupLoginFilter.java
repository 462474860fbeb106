package com.jalnotor.tta.server.login;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.asadutils.AsadFeatureListUtils;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.util.Enumeration;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Login filter which vetoes a login if there is already a connected user with the same appserver
 * name. A peer connection is automatically allowed by this filter.
 */
public class VetoDupLoginFilter extends JServerComponentBean implements ILoginFilter {
    private static final long serialVersionUID = 8622078811932975598L;

    /**
     * Location of the user aggregation (recall the use of the "NONE" profile).
     */
    private String sessionLocation = ".../_service/sco/tta/views/_user";
    /**
     * Object class to use to filter entries within user aggregation
     */
    private String sessionSearchFilter = "(objectclass=scottawebtopsession)";

    /*
     * list of users for which we want to disable duplicate login filtering
     */
    private String[] allowedUsers = new String[0];

    /**
     * Filters the list of candidates searching for login name duplicates and vetoing the login
     * depending upon what sessions exist
     *
     * @param context Directory context authenticated as an administrator
     * @param ctx     Login context bean
     * @param result  Login result
     * @param policy  Server configuration policy object
     */
    public void filter(DirContext context, ILoginCtx ctx, LoginResult result, IServerPolicy policy) {
        // Peer connections skip every check below, so the filter has no effect on them and never
        // vetoes them.
        if (!ctx.getConnectionInformation().isPeerConnection()) {
            Candidate candidate = null;
            Enumeration candidates = result.getCandidates();
            String fqName = null;
            LogEvent evt;
            Name compName = null;
            NamingEnumeration enumeration = null;
            SearchControls cons = new SearchControls();
            cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
            cons.setDerefLinkFlag(true);

            // A client that reports the "reconnecting" feature as "true" (case ignored) passes
            // without any session lookup.
            AsadFeatureList tlv = ctx.getNegotiateReqFeatureList();
            if (tlv != null) {
                String reconnecting = AsadFeatureListUtils.findInFeatureList(tlv, "reconnecting");
                if (Boolean.TRUE.toString().equalsIgnoreCase(reconnecting))
                    return; // this is a reconnection so let it through
            }

            // All candidates must share one fully qualified name. A second, different name means
            // the login is ambiguous, and the filter lets it through untouched.
            while (candidates.hasMoreElements()) {
                candidate = (Candidate) candidates.nextElement();

                if (fqName == null)
                    fqName = candidate.getFqName();
                else if (!candidate.getFqName().equals(fqName))
                    return; // login filter only applies if we have unique
            }
            // one match

            // Check if recognized user of which TCC duplicate logins are
            // allowed...
            if (allowedUsers.length > 0) {
                // This dereferences the last candidate seen, so it assumes at least one candidate
                // exists. With no candidates, candidate and fqName stay null.
                String ensName = candidate.getEnsEquivName();
                boolean bypass = false;
                for (int j = 0; j < allowedUsers.length; ++j) {
                    if (ensName.equals(allowedUsers[j])) {
                        bypass = true;
                        break;
                    }
                }
                if (bypass) {
                    evt = LoginLogPolicy.POLICY.dupLoginBypassEvent();
                    if (evt.test())
                        evt.log(LoginLogPolicy.POLICY.dupLoginBypassMessage(ensName));

                    return;
                }
            }

            try {
                try {
                    // An unparseable session location vetoes the login outright, unlike the other
                    // naming failures, which only log.
                    compName = new CompositeName(sessionLocation);
                } catch (InvalidNameException e) {
                    result.vetoLogin();
                    evt = LoginLogPolicy.POLICY.dupBadNameEvent();

                    if (evt.test())
                        evt.log(LoginLogPolicy.POLICY.dupBadNameMessage(sessionLocation, e));

                    return;
                }

                try {
                    // If fqName cannot be appended, the lookup below runs against the bare session
                    // location.
                    compName.add(fqName);
                } catch (InvalidNameException e) {
                    evt = LoginLogPolicy.POLICY.dupBadNameEvent();
                    if (evt.test())
                        evt.log(LoginLogPolicy.POLICY.dupBadNameMessage(fqName, e));
                }

                // This only checks that the user's session subtree exists. NameNotFoundException
                // from here is caught below and means no session exists, so the login is allowed.
                context.lookup(compName);

                try {
                    enumeration = context.search(compName, sessionSearchFilter, cons);

                    IWebtopSessionModel wtsm = WebtopSessionModel.getInstance();

                    boolean vetoLogin = false;

                    while (enumeration.hasMore()) {
                        SearchResult sr = (SearchResult) enumeration.next();
                        Attributes attr = sr.getAttributes();
                        Attribute attribute = attr.get("scottasessionid");
                        // Every matching entry is expected to carry "scottasessionid". A missing
                        // attribute throws NullPointerException, which no handler here catches.
                        String sessionId = attribute.get().toString();

                        try {
                            // Only an existing session flagged with a "tccconnection" value of
                            // "true" counts as a duplicate. Sessions with other values are
                            // ignored. The views give the session id without a view: the
                            // session's view with that flag is checked, else its last view.
                            Object tccObj = new SOAPComponentBean().getClientSessionObject(wtsm, sessionId).getConnectionAttribute("tccconnection");
                            boolean bTccConnection;

                            if (tccObj != null)
                                bTccConnection = Boolean.valueOf(tccObj.toString());
                            else
                                bTccConnection = false;

                            if (bTccConnection) {
                                vetoLogin = true;
                                break;
                            }
                        } catch (Exception e1) {
                            // If it is experiencing any problem, disallow the others from logging in.
                            vetoLogin = true;
                            break;
                        }
                    }
            
                    // The veto here is signalled through the candidate's error code, not through
                    // result.vetoLogin().
                    if (vetoLogin) {
                        // duplicate login error code
                        candidate.setErrorcode(11);
                        evt = LoginLogPolicy.POLICY.dupLoginDisallowEvent();

                        if (evt.test())
                            evt.log(LoginLogPolicy.POLICY.dupLoginDisallowMessage(fqName));
                    }

                    return;
                } catch (NamingException e) {
                    evt = LoginLogPolicy.POLICY.loginFilterErrorEvent();
                    if (evt.test())
                        evt.log(LoginLogPolicy.POLICY.loginFilterErrorMessage(this, e));
                } finally {
                    if (enumeration != null) {
                        try {
                            enumeration.close();
                        } catch (NamingException ignore) {
                            // nothing more to release
                        }
                    }
                }

                return;
            } catch (NameNotFoundException e) {
                evt = LoginLogPolicy.POLICY.dupLoginAllowEvent();
                if (evt.test())
                    evt.log(LoginLogPolicy.POLICY.dupLoginAllowMessage(fqName));

                return;
            } catch (NamingException e) {
                evt = LoginLogPolicy.POLICY.loginFilterErrorEvent();
                if (evt.test())
                    evt.log(LoginLogPolicy.POLICY.loginFilterErrorMessage(this, e));
            }
        }
    }

    public String getSessionLocation() {
        return sessionLocation;
    }

    public void setSessionLocation(String sessionLocation) {
        this.sessionLocation = sessionLocation;
    }

    public String getSessionSearchFilter() {
        return sessionSearchFilter;
    }

    public void setSessionSearchFilter(String sessionSearchFilter) {
        this.sessionSearchFilter = sessionSearchFilter;
    }

    public String[] getAllowedUsers() {
        return allowedUsers;
    }

    public void setAllowedUsers(String[] allowedUsers) {
        this.allowedUsers = allowedUsers;
    }
}
