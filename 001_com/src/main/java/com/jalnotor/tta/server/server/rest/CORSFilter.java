/*
 * Applies cross-origin rules to REST requests in two steps that share state through request
 * properties. The request filter sorts a request carrying an Origin header into one of three
 * cases: same-origin (from Sec-Fetch-Site or a SameOrigin host comparison), allowed by the
 * policy's origin list, or forbidden with 403. It answers an accepted OPTIONS preflight at once
 * with 200. The response filter then adds the Access-Control headers only when one of those
 * properties was set. Requests without an Origin header pass both filters untouched.
 */
package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class CORSFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final Logger LOG = Logger.getLogger(CORSFilter.class.getName());

    private static final String ACCESS_CONTROL_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
    private static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
    private static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
    private static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    private static final String ORIGIN_HEADER = "Origin";
    private static final String SEC_FETCH_SITE_HEADER = "Sec-Fetch-Site";

// Sec-Fetch-Site value for same-origin requests, also the request property marking them
   private static final String SAME_ORIGIN = "same-origin";
    /**
     * Advertised in every CORS response the response filter grants, whatever methods the target
     * resource supports.
     */
    private static final String ALLOWED_METHODS = "GET, POST, PUT, PATCH, DELETE, OPTIONS";
    private static final String ALLOWED_HEADERS = "Authorization, Content-Type,Accept";

    private static final String ORIGINS_ALL = "*";
    /**
     * Request property holding the accepted origin, or the wildcard constant itself when the
     * policy lists "*".
     */
    private static final String ALLOWED_ORIGIN = "allowed-origin";
    
    /**
     * Obtained once when the class loads; the allowed origin list is read from it on each
     * cross-origin request that is not same-origin.
     */
    private static final IServerPolicy policy = ServerPolicy.getServerPolicy();

    @Override
    public void filter(ContainerRequestContext requestContext) {
        String origin = requestContext.getHeaderString(ORIGIN_HEADER);
        if (origin != null) {
// Trust the browser's own same-origin report before comparing hosts
   String secFetchHeader = requestContext.getHeaderString(SEC_FETCH_SITE_HEADER);
            // The property value is the header that decided the match, Sec-Fetch-Site here and
            // Origin below; the response filter sends that value back in the Vary header.
            if ((secFetchHeader != null) && secFetchHeader.equals(SAME_ORIGIN)) {
                requestContext.setProperty(SAME_ORIGIN, SEC_FETCH_SITE_HEADER);
                abortPreflight(requestContext);
                return;
            } else {
                // Compares the Origin against Host and the Forwarded and X-Forwarded-* headers, so
                // a request relayed by a proxy can still count as same-origin.
                SameOrigin sameOrigin = new SameOrigin(origin,
                        requestContext.getHeaderString("Host"),
                        requestContext.getHeaderString("Forwarded"),
                        requestContext.getHeaderString("X-Forwarded-Host"),
                        requestContext.getHeaderString("X-Forwarded-Port"),
                        requestContext.getHeaderString("X-Forwarded-Proto"));
                if (sameOrigin.isSameOrigin()) {
                    requestContext.setProperty(SAME_ORIGIN, ORIGIN_HEADER);
                    abortPreflight(requestContext);
                    return;
                } else {
                    LOG.log(Level.FINEST, "Verifying CORS whitelist with {0}", origin);
                    List<String> origins = Arrays.asList(policy.getRESTOriginAllowedList());
                    // A "*" entry accepts every origin and takes precedence over an exact match of
                    // this origin.
                    boolean allOrigins = origins.contains(ORIGINS_ALL);
                    boolean isOriginOk = false;
                    if (!allOrigins) {
                        isOriginOk = origins.contains(origin);
                    }
                    
                    if (allOrigins) {
                        requestContext.setProperty(ALLOWED_ORIGIN, ORIGINS_ALL);
                    } else if (isOriginOk) {
                        requestContext.setProperty(ALLOWED_ORIGIN, origin);
                    }
                    if (allOrigins || isOriginOk) {
                        abortPreflight(requestContext);
                    }
                    
                    // This is the only branch that aborts with 403; it sets no property, so the
                    // response filter adds no CORS headers.
                    if (!allOrigins && !isOriginOk) {
                        LOG.log(Level.FINEST, "Rejecting request from {0} - no allowed origin\nPermitted origins: {1}", 
                                new Object[]{origin, origins});
                        requestContext.abortWith(Response.status(Status.FORBIDDEN).build());
                    } 
                }
            }
        }
    }

    /**
     * Adds the CORS headers only when the request filter accepted the request. A wildcard grant
     * echoes "*" with no Vary header. Otherwise the request's own Origin is echoed and Vary names
     * the header that decided the match; for example, a same-origin request matched through the
     * proxy headers gets Vary: Origin.
     */
    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        String origin = requestContext.getHeaderString(ORIGIN_HEADER);
        if (origin != null) {
            String sameOrigin = (String) requestContext.getProperty(SAME_ORIGIN);
            String allowedOrigin = (String) requestContext.getProperty(ALLOWED_ORIGIN);
            if (sameOrigin != null || allowedOrigin != null) {
                responseContext.getHeaders().add(ACCESS_CONTROL_ALLOW_HEADERS, ALLOWED_HEADERS);
                responseContext.getHeaders().add(ACCESS_CONTROL_ALLOW_METHODS, ALLOWED_METHODS);
                responseContext.getHeaders().add(ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
                // The reference comparison matches because the request filter stores this same
                // constant as the property value.
                if (allowedOrigin == ORIGINS_ALL) {
                    responseContext.getHeaders().add(ACCESS_CONTROL_ALLOW_ORIGIN, ORIGINS_ALL);
                    LOG.log(Level.FINEST, "Access permitted for all origin");
                } else {
                    responseContext.getHeaders().add(ACCESS_CONTROL_ALLOW_ORIGIN, origin);
                    if (sameOrigin != null) {
                        responseContext.getHeaders().add(HttpHeaders.VARY, sameOrigin);
                    } else {
                        responseContext.getHeaders().add(HttpHeaders.VARY, ORIGIN_HEADER);
                    }
                    LOG.log(Level.FINEST, "Access permitted for {0}", origin);
                }
            }
        }
    }

    /**
     * Ends an accepted OPTIONS request with an empty 200 so it never reaches a resource method;
     * requests with any other method continue.
     */
    private void abortPreflight(ContainerRequestContext request) {
        if (isPreflightRequest(request)) {
            request.abortWith(Response.ok().build());
        }
    }

    private boolean isPreflightRequest(ContainerRequestContext request) {
        return request.getMethod().equalsIgnoreCase("OPTIONS");
    }
}
