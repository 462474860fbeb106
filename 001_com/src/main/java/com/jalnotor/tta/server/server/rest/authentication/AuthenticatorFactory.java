/*
 * Picks the authenticator for a configured mode string: basic, none (anonymous), oauth or token,
 * matched case-sensitively. Any other value throws RESTAuthenticationException with type
 * "Undefined ", and a null type throws NullPointerException from the string switch. Only the
 * anonymous and OAuth authenticators receive the policy.
 */
package com.jalnotor.tta.server.server.rest.authentication;

import com.jalnotor.tta.server.config.IServerPolicy;

public class AuthenticatorFactory {
    
    private static final String AUTH_MODE_NONE = "none";
    private static final String AUTH_MODE_BASIC = "basic";
    private static final String AUTH_MODE_TOKEN = "token";
    private static final String AUTH_MODE_OAUTH = "oauth";

    public static RESTAuthenticator createAuthenticator(IServerPolicy policy, String type) throws RESTAuthenticationException {
        switch(type) {
            case AUTH_MODE_BASIC:
                return new BasicAuthenticator();
            case AUTH_MODE_NONE:
                return new AnonymousAuthenticator(policy);
            case AUTH_MODE_OAUTH:
                return new OAuthAuthenticator(policy);
            case AUTH_MODE_TOKEN:
                return new TokenAuthenticator();
            default:
                throw new RESTAuthenticationException("Undefined ", "Invalid authentication mode");
        }
    }
    
}
