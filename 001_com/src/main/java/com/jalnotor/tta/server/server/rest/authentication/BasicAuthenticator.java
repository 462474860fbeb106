/*
 * Authenticates a request from an HTTP Basic Authorization header. The header's Base64 text is
 * decoded as UTF-8 and split into a user name and a password, which go to RESTUtils.authenticate
 * along with the request's language and client id. A new session gets automatic logout and an
 * existing one is linked through associateTCC; in both cases the client entry point is set before
 * the session cookie is returned. A missing or malformed header always ends in the one "Invalid
 * authorization header" exception.
 */
package com.jalnotor.tta.server.server.rest.authentication;

import com.jalnotor.tta.server.server.rest.RESTUtils;
import com.jalnotor.tta.server.server.rest.RESTWebServiceException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonObject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;

public class BasicAuthenticator implements RESTAuthenticator {
    
    private static final Logger LOG = Logger.getLogger(BasicAuthenticator.class.getName());
    
    private static final String DEFAULT_CLIENTID = "REST-basic-auth";
    
    private static final String AUTH_HEADER_BASIC = "Basic ";
    
    @Override
    public String authenticate(ContainerRequestContext requestContext) throws RESTAuthenticationException {
        String[] credentials = null;
        try {
            //Get user name and password from the Authorization header
            String authorizationHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
            if (authorizationHeader != null && authorizationHeader.startsWith(AUTH_HEADER_BASIC)) {
                // Strips only the leading scheme word; replaceFirst takes a regex, and "Basic "
                // holds no special characters.
                String encoded = authorizationHeader.replaceFirst(AUTH_HEADER_BASIC, "");
                byte[] bEncoded = Base64.getDecoder().decode(encoded);
                String credentialString = new String(bEncoded, StandardCharsets.UTF_8.name());
                // The limit of 2 splits at the first colon only, so "bob:a:b" gives user bob and
                // password "a:b"; text with no colon gives one element and fails the length check
                // below.
                credentials = credentialString.split(":", 2);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            LOG.log(Level.FINEST, "Failed to parse Authorization header: {0}", ex);
        }
        
        if (credentials != null && credentials.length == 2) {
            String username = credentials[0];
            String passwd = credentials[1];

            try {
                LOG.log(Level.FINEST, "Attempting login for {0}", username);
                
                String language = RESTUtils.getLanguage(requestContext, "en-us");
                String clientId = RESTUtils.getClientId(requestContext, DEFAULT_CLIENTID);
                JsonObject response = RESTUtils.authenticate(requestContext, username, passwd, language, clientId);

                String sessionCookie = response.getString("scottasessioncookie");

                // Only a new session gets automatic logout; a reused session is linked to this
                // request instead.
                if(RESTUtils.isNewSession(response)) {
                    LOG.fine("Enabling auto logout for new basic auth session");
                    RESTUtils.enableAutomaticLogout(requestContext, sessionCookie);
                } else {
                    RESTUtils.associateTCC(requestContext, sessionCookie);
                }

                LOG.fine("Setting client data for basic auth session");
                RESTUtils.setClientEntryPoint(sessionCookie, requestContext);

                return sessionCookie;
            } catch (RESTWebServiceException ex) {
                LOG.log(Level.FINEST, "Authentication failed: {0}", ex);
                throw new RESTAuthenticationException(AUTH_HEADER_BASIC, ex);
            }
        }
        
        throw new RESTAuthenticationException(AUTH_HEADER_BASIC, "Invalid authorization header");
    }
    
}
