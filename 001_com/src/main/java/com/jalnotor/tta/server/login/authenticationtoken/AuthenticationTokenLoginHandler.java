package com.jalnotor.tta.server.login.authenticationtoken;

import com.jalnotor.tta.common.jndi.provider.tokencache.TokencacheAccessor;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.ILoginHandler;

import javax.naming.directory.DirContext;

/**
 * Login handler for authentication tokens.
 */
public class AuthenticationTokenLoginHandler extends JServerComponentBean implements ILoginHandler {
    private static final long serialVersionUID = -7111125788307662012L;

    /**
     * Gives the login its authentication token (the user's token in the token cache, made when there is none),
     * which the server sends to the user's client on its connection.
     *
     * @param context        Context authenticated as an administrator
     * @param ctx            Login context bean
     * @param candidate      Possible user name
     * @param policy         Server configuration policy object
     */
    public void login(DirContext context, ILoginCtx ctx, Candidate candidate, IServerPolicy policy) {
	ctx.setAuthenticationToken(getToken(candidate.getFqName(), candidate.getEnsEquivName()));
    }

    /**
     * Returns the existing authentication token for the user, creating one if there is none.
     */
    protected String getToken (String userDn, String profileToLogin) {
        // An existing token for the user is reused, so profileToLogin only takes effect when a new
        // token is created.
        String theToken = TokencacheAccessor.getToken (userDn);
        if (theToken != null) {
            return (theToken);
	}
        else {
            return (TokencacheAccessor.createToken (userDn, profileToLogin));
	}
    }
}
