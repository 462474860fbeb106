/*
 * Authenticates a REST request by exchanging a bearer token for a session cookie. The token is
 * taken from the Authorization header and sent to the webtopsession service's getSessionCookie
 * call along with the client request data. The string field scottasessioncookie of the JSON reply
 * is returned.
 */
package com.jalnotor.tta.server.server.rest.authentication;

import com.jalnotor.tta.server.server.rest.RESTUtils;
import com.jalnotor.tta.server.server.rest.RESTWebServiceException;
import com.jalnotor.tta.server.server.rest.RESTWebserviceInvoker;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;

public class TokenAuthenticator implements RESTAuthenticator {
	private static final Logger LOG = Logger.getLogger(TokenAuthenticator.class.getName());
	private static final String AUTH_HEADER_TOKEN = "Bearer ";

	public TokenAuthenticator() {
	}

	@Override
	public String authenticate(ContainerRequestContext contRequestContext) throws RESTAuthenticationException {

		String osgdToken = contRequestContext.getHeaderString(HttpHeaders.AUTHORIZATION);

		// The prefix check is case-sensitive, so a missing header or any other scheme falls
		// through to the Missing OSGD token failure below.
		if (osgdToken != null && osgdToken.startsWith(AUTH_HEADER_TOKEN)) {
			try {
				// replace removes every occurrence of the prefix, not just the leading one; e.g.
				// "Bearer abc" gives "abc".
				String token = osgdToken.replace(AUTH_HEADER_TOKEN, "");
				LinkedHashMap<String, Object> linkedHashMparams = new LinkedHashMap<String, Object>();
				linkedHashMparams.put("token", token);
				String response = RESTWebserviceInvoker.invoke(null, RESTUtils.getServiceName("webtopsession"),
						"getSessionCookie", linkedHashMparams,
						RESTUtils.getDataFromClientRequest(contRequestContext));
				// Only RESTWebServiceException is caught, so a malformed reply or a missing field
				// raises an unchecked JSON error instead of RESTAuthenticationException.
				return (Json.createReader(new StringReader(response)).readObject()
						.getString("scottasessioncookie"));
			} catch (RESTWebServiceException exp) {
				LOG.log(Level.FINEST, "OSGD token Authentication failed: {0}", exp);
				throw new RESTAuthenticationException(AUTH_HEADER_TOKEN, exp);
			}
		}

		LOG.log(Level.FINEST, "Missing OSGD token");
		throw new RESTAuthenticationException(AUTH_HEADER_TOKEN, "Missing OSGD token");
	}
}
