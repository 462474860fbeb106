package com.jalnotor.tta.server.login.authenticationtoken;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.jndi.provider.tokencache.TokencacheAccessor;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;
import com.jalnotor.tta.server.login.BaseLoginAuthority;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.IExtendedLoginAuthority;
import com.jalnotor.tta.server.login.LoginResult;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * This authority recognises passwords of the form "AT:..." and resolves them to a user and profile
 * through the token cache.
 */
public class AuthenticationTokenLoginAuthority extends BaseLoginAuthority implements IExtendedLoginAuthority {
    private static final long serialVersionUID = 4176684445878071377L;

    /**
     * Authenticates against an authentication token.
     *
     * @param context       Directory context authenticated as an administrator
     * @param name          Name to log in with
     * @param password      User's password or NULL if not known
     * @param profileNames  Allowable profile names - uses all if NULL
     * @param ctx           Login context bean
     * @return Login result
     */
    public LoginResult authenticate(DirContext context, String name, String password, String[] profileNames, ILoginCtx ctx) {
        LoginResult lr = new LoginResult ();

        // Any non-token password yields an empty result, so other authorities can handle it. A
        // null password is not a token either.
        if (! isToken (password)) {
            // Not an authentication token, so we can't handle it.
            return (lr);
        }

        // Username and login profile come from the cache entry. The name argument passed in is
        // ignored for token logins.
        Attributes attrs = TokencacheAccessor.getTokenEntry (password);

        String username = null;
        String loginProfile = null;

        username = TokencacheAccessor.getUsername (attrs);
        loginProfile = TokencacheAccessor.getLoginProfile (attrs);
        if (username == null) {
            // Could not find the username, so we can't handle it.
            return (lr);
        }

        if (loginProfile == null) {
            // Could not find the login profile, so we can't handle it.
            return (lr);
        }

        if (! loginProfileExists (loginProfile)) {
            // Could not find the resource corresponding to the login profile.
            // So we can't handle this case.
            return (lr);
        }

        Candidate cand = new Candidate (username, loginProfile);
        cand.setUsedAuthenticationToken (true);
        // The token stands in for the password, so caching it is turned off for this login.
        ctx.setCachePassword (false);
        ctx.setUsedAuthToken (true);
        lr.add (cand);
        return (lr);
    }

    /**
     * Not implemented, because we require a directory context to do
     * our work.
     *
     * @param context       Directory context authenticated as an administrator
     * @param name          Name to log in with
     * @param password      User's password or NULL if not known
     * @param profileNames  Allowable profile names - uses all if NULL
     * @param connInfo      Connection information structure
     * @param policy        Server configuration policy object
     * @return Login result
     */
    public LoginResult authenticate(DirContext context, String name, String password, String[] profileNames, IConnectionInformation connInfo, IServerPolicy policy) {
	// This method always returns an empty result, so this entry point never authenticates.
	LoginResult result = new LoginResult ();

	return (result);
    }

    /**
     * Not implemented, because it would be strange.  Authentication tokens
     * are only valid for one login, so it's semantically strange to provide
     * a list of all the matches connected with an authentication token, given
     * all tokens are meant to be used one at a time.
     *
     * @param context       Directory context authenticated as an administrator
     * @param name          Name to log in with
     * @param password      User's password or NULL if not known
     * @param profileName   Profile name to log in with
     * @param connInfo      Connection information structure
     * @param policy        Server configuration policy object
     * @return Login result
     */
    public LoginResult getAllMatches(DirContext context, String name, String password, String profileName, IConnectionInformation connInfo, IServerPolicy policy) {
	LoginResult result = new LoginResult ();

	return (result);
    }

    /**
     * Get a list of all the profiles this handler knows about.
     *
     * @param context  Directory context authenticated as an administrator
     * @return Enumeration of names of profiles
     */
    public Enumeration getRegisteredProfileNames(DirContext context) {
	Vector profiles = new Vector (0);

	return (profiles.elements());
    }

    /**
     * Returns TRUE if the possibleToken is indeed an authentication
     * token. Returns FALSE otherwise.
     */
    protected boolean isToken (String possibleToken) {
        // Only the "AT:" prefix is checked, and the match is case sensitive.
        if (possibleToken != null && possibleToken.startsWith ("AT:")) {
            return (true);
        }
        else {
            return (false);
        }
    }

    /**
     * Returns TRUE if loginProfileName represents the name of an actual
     * resource.  Returns FALSE otherwise.
     */
    protected boolean loginProfileExists (String loginProfileName) {
        try {
            DirContext dc = ServerPolicy.getServerPolicy().getInitialTFNContext();
            // The attributes are fetched only to prove the entry exists. Any failure, not only a
            // missing name, counts as not existing.
            Attributes attrs = dc.getAttributes (loginProfileName);
            return (true);
        }
        catch (NameNotFoundException nne) {
            return (false);
        }
        catch (Exception e) {
            return (false);
        }
    }
}
