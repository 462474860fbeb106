/*
 * Logs in requests that carry no credentials, as long as the anonymous login authority is enabled
 * in the server configuration. It authenticates with an empty user name and password, the
 * request's language (default en-us) and its client id (default a fixed constant). It then enables
 * automatic logout and records the client entry point for the returned session cookie. Config
 * errors and webservice errors both become RESTAuthenticationException with the Anonymous header
 * type.
 */
package com.jalnotor.tta.server.server.rest.authentication;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.AnonUserLoginAuthority;
import com.jalnotor.tta.server.server.rest.RESTUtils;
import com.jalnotor.tta.server.server.rest.RESTWebServiceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonObject;
import javax.ws.rs.container.ContainerRequestContext;

public class AnonymousAuthenticator implements RESTAuthenticator {

    private static final Logger LOG = Logger.getLogger(AnonymousAuthenticator.class.getName());
    
    /**
     * Used as the type of every exception thrown here, and getAuthHeader places it at the start of
     * the header value.
     */
    private static final String AUTH_HEADER_ANON = "Anonymous ";
    
    private static final String DEFAULT_CLIENTID = "anon123456789";
    
    private final IServerPolicy policy;

    public AnonymousAuthenticator(IServerPolicy policy) {
        this.policy = policy;
    }
    
    @Override
    public String authenticate(ContainerRequestContext requestContext) throws RESTAuthenticationException {
        try {
            // Checked on every request, so turning the authority off in config stops new anonymous
            // logins at once.
            if (!policy.isComponentEnabledInConfig(new AnonUserLoginAuthority())) {
                throw new RESTAuthenticationException(AUTH_HEADER_ANON, "Anonymous authentication is not permitted");
            }
            
            String language = RESTUtils.getLanguage(requestContext, "en-us");
            String clientId = RESTUtils.getClientId(requestContext, DEFAULT_CLIENTID);
            JsonObject response = RESTUtils.authenticate(requestContext, "", "", language, clientId);

            // The cookie is read from the authentication response under this key;
            // JsonObject.getString throws if the key is absent.
            String sessionCookie = response.getString("scottasessioncookie");
                
            LOG.fine( () -> "Enabling automatic logout for anon user");
            // Automatic logout is enabled on every anonymous login, with no check for whether the
            // session is new.
            RESTUtils.enableAutomaticLogout(requestContext, sessionCookie);

            LOG.fine("Setting client data for anon user");
            RESTUtils.setClientEntryPoint(sessionCookie, requestContext);
            
            return sessionCookie;
        } catch (ConfigException ex) {
            LOG.log(Level.FINE, "Error checking anonymous logins are enabled: {0}", ex);
            throw new RESTAuthenticationException(AUTH_HEADER_ANON, ex.getMessage());
        } catch (RESTWebServiceException ex) {
            LOG.log(Level.FINE, "Anonymous authentication failed: {0}", ex);
            throw new RESTAuthenticationException(AUTH_HEADER_ANON, ex);
        }
    }
    
}
