/*
 * DSLoginFilter is a login filter that vetoes directory-cache candidates whose external username
 * belongs to none of the configured login groups. It does nothing when the directory service is
 * not connected or no groups are set. Only candidates under the ldapcache prefix that have an
 * external username are checked, and each is tested against the groups in order until the first
 * match. A miss or a NamingException marks the candidate as failed on the result and logs why. The
 * loop stops once the result has been vetoed.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;
import com.jalnotor.tta.server.glue.ILoginCtx;

import java.util.Enumeration;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class DSLoginFilter extends JServerComponentBean implements ILoginFilter
{
    /**
     * Empty by default, so filtering is off until groups are set; the setter stores the caller's
     * array as given.
     */
    private String [] loginGroups = new String [0];

    public String [] getLoginGroups()
    {
        return loginGroups;
    }

    public void setLoginGroups (String groups [])
    {
        loginGroups = groups;
    }

    @Override
    public void filter (DirContext ctx, ILoginCtx loginCtx,
                        LoginResult result, IServerPolicy policy)
    {
        ServiceProvider provider = null;
        Candidate candidate = null;
        String dsUsername = null;
        boolean matched = false;
        Enumeration enm = result.getCandidates ();

        if ( !ServiceProvider.isConnectedToService ())
            return;

        if ((loginGroups == null) || (loginGroups.length == 0))
        {
            return;
        }

        while (enm.hasMoreElements() && !result.beenVetoed())
        {
            candidate = (Candidate) enm.nextElement();

            // only users cached from the directory service are checked
            if ( !candidate.getFqName().startsWith (".../_service/sco/tta/ldapcache/"))
                continue;

            provider = ServiceProvider.getServiceProvider();

            try
            {
                dsUsername = candidate.getExternalUsername();

                // A cached candidate with no external username is skipped and therefore passes the
                // filter.
                if (dsUsername == null)
                    continue;

                matched = false;

                for (String loginGroup : loginGroups)
                {
                    if (provider.groupMatch (dsUsername, loginGroup))
                    {
                        matched = true;
                        break;
                    }
                }

                if ( !matched)
                {
                    result.failedFilter (this, candidate);
                    LoginLogPolicy.POLICY.userNotInDSLoginGroup (candidate.toString ());
                }

            } catch (NamingException e)
            {
                result.failedFilter (this, candidate);
                LoginLogPolicy.POLICY.failedDSLoginGroupCheck (candidate.toString (), e);
            }
        }
    }
}
