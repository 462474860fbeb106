/*
 * Jersey request filter that authenticates each non-OPTIONS request to a resource that requires
 * it, using the authenticator chosen by the policy's REST authentication mode. On success the
 * client IP and the returned session cookie are stored as request properties for later stages. On
 * failure the request is aborted with 401 and the authenticator's WWW-Authenticate header value.
 */
package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.rest.authentication.AuthenticatorFactory;
import com.jalnotor.tta.server.server.rest.authentication.RESTAuthenticationException;
import com.jalnotor.tta.server.server.rest.authentication.RESTAuthenticator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;

public class RESTSessionFilter implements ContainerRequestFilter 
{
    private static final Logger LOG = Logger.getLogger(RESTSessionFilter.class.getName());
    /**
     * Read once when the class loads, so the server policy must exist before the filter is first
     * used.
     */
    private static final IServerPolicy policy = ServerPolicy.getServerPolicy();
    
    @Override
    public void filter(ContainerRequestContext requestContext) 
    {
        // OPTIONS requests bypass authentication
        if (requestContext.getMethod().equalsIgnoreCase("OPTIONS"))
        {
            return;
        }
        
        if (!isPublicResource(requestContext))
        {
            try
            {
                // Store the originating IP address on the request
                requestContext.setProperty("scottasessionclientip", RESTUtils.getClientIP(requestContext));
                String authenticationMode = policy.getRESTAuthenticationMode();
                // The mode is read on every request and a new authenticator is built for it.
                RESTAuthenticator authenticator = AuthenticatorFactory.createAuthenticator(policy, authenticationMode);
                LOG.log(Level.FINEST, "Attempting authentication: {0}", authenticationMode);
                String sessionCookie = authenticator.authenticate(requestContext);

                requestContext.setProperty("scottasessioncookie", sessionCookie);
                LOG.log(Level.FINEST, "Authentication successful - session created");
            }
            catch (RESTAuthenticationException ex)
            {
                LOG.log(Level.FINEST, "Authentication failed: {e}", ex);
                // Only RESTAuthenticationException is caught here. The client IP property has
                // already been set even when authentication fails.
                requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                    .header("WWW-Authenticate", ex.getAuthHeader())
                    .build()); 
            }
        }
    }
    
    private boolean isPublicResource(ContainerRequestContext requestContext) 
    {
        // Decides from the first matched resource only. A RESTResource that does not require
        // authentication is public; any other resource, or none, is treated as protected.
        for (Object resource : requestContext.getUriInfo().getMatchedResources()) 
        {
            if (resource instanceof RESTResource) 
            {
                return !((RESTResource)resource).requiresAuthentication();
            }
            // only inspect the first matched resource
            break;
        }
        
        return false;
    }
}
