/*
 * Contract for REST authenticators: derive a session string from the request or throw
 * RESTAuthenticationException.
 */
package com.jalnotor.tta.server.server.rest.authentication;

import javax.ws.rs.container.ContainerRequestContext;

public interface RESTAuthenticator {
	public static final String DEFAULT_LOCALE = "en-us";
	public String authenticate(ContainerRequestContext requestContext) throws RESTAuthenticationException;
}
