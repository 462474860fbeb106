/*
 * Authenticates a request from a signed JWT bearer token, checked against the OpenID Connect
 * configuration. The token must have three dot-separated parts and a signature over its first two
 * parts that verifies with the issuer certificate. Its aud or azp claim must hold the configured
 * client id, and its exp must still lie in the future. The user info endpoint is then queried with
 * the token, and its sub claim becomes the user name. A session cookie kept in OAuthSGDMappings
 * for that name is reused; otherwise setSessionIdentity creates a session and the mapping is
 * stored, and every failure surfaces as a Bearer-type RESTAuthenticationException.
 */
package com.jalnotor.tta.server.server.rest.authentication;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.server.rest.OAuthSGDMappings;
import com.jalnotor.tta.server.server.rest.OpenIdConnectConfigManager;
import com.jalnotor.tta.server.server.rest.OpenIdConnectConfiguration;
import com.jalnotor.tta.server.server.rest.RESTUtils;
import com.jalnotor.tta.server.server.rest.RESTWebServiceException;
import com.jalnotor.tta.server.server.rest.RESTWebserviceInvoker;
import com.jalnotor.tta.server.signing.SignedByCert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;

public class OAuthAuthenticator implements RESTAuthenticator {

    private static final Logger LOG = Logger.getLogger(OAuthAuthenticator.class.getName());

    /**
     * The trailing space means the header must read "Bearer " followed by the token; this string
     * is also the type of every exception thrown here.
     */
    private static final String AUTH_HEADER_BEARER = "Bearer ";

    private static final String EXP = "exp";
    private static final String AUD = "aud";
    private static final String AZP = "azp";
    private static final String SUB = "sub"; 

    private final IServerPolicy policy;

    public OAuthAuthenticator(IServerPolicy policy) {
        this.policy = policy;
    }

    @Override
    public String authenticate(ContainerRequestContext requestContext) throws RESTAuthenticationException {
        try {
            String bearerToken = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
            if (bearerToken == null || !bearerToken.startsWith(AUTH_HEADER_BEARER)) {
                throw new RESTAuthenticationException(AUTH_HEADER_BEARER, "Missing bearer token");
            }

            OpenIdConnectConfiguration openIdConnectConfig = OpenIdConnectConfigManager.getConfig();

            String algorithm = openIdConnectConfig.getMappedAlgorithm();
            String userInfoEndpoint = openIdConnectConfig.getUserInfoEndpoint();
            Certificate tokenIssuerCert = openIdConnectConfig.getJWKSCertificate();

            // All three values are required before any token work begins; a missing one is logged
            // at SEVERE as a server config error, not treated as a bad token.
            if (algorithm == null || algorithm.isEmpty() || userInfoEndpoint == null || userInfoEndpoint.isEmpty() || tokenIssuerCert == null) {
                LOG.log(Level.SEVERE, "OpenId Connect data missing. Cannot verify user.");
                throw new RESTAuthenticationException(AUTH_HEADER_BEARER, "OpenId Connect config error");
            }

            String bearer = bearerToken.replaceFirst(AUTH_HEADER_BEARER, "");
            // The dot is escaped because split takes a regex; split also drops trailing empty
            // parts, so "a.b." yields two parts and is rejected.
            String[] tokenParts = bearer.split("\\.");
            
            if (tokenParts.length != 3) {
                //not in JWS format so whatever it is we aren't interested in it
                throw new RESTAuthenticationException(AUTH_HEADER_BEARER, "Invalid token");
            }

            //2. check signature
            //split signed content and signature parts up
            String base64Sig = tokenParts[2];
            // For example, "aaa.bbb.ccc" has length 11 and a 3-character signature, so
            // substring(0, 7) keeps "aaa.bbb": the header and payload exactly as they were signed.
            String signed = bearer.substring(0, bearer.length() - base64Sig.length() - 1);//the -1 removes the . after the payload
            // Uses URL-safe Base64, as JWS does; bad characters throw IllegalArgumentException,
            // which is reported below as "Invalid token".
            byte[] sig = Base64.getUrlDecoder().decode(base64Sig);

            // The algorithm is the configured mapped name; the token's own header part is never
            // read.
            SignedByCert tester = new SignedByCert(signed.getBytes(), sig, algorithm);

            if (!tester.test(tokenIssuerCert)) {
                LOG.log(Level.FINE, "Invalid signature in JWT");
                throw new RESTAuthenticationException(AUTH_HEADER_BEARER, "Invalid signature");
            }

            // The payload is the second part, and it is decoded only after the signature check, so
            // claims are read only from a verified token.
            byte[] rawToken = Base64.getUrlDecoder().decode(tokenParts[1]);
            String jsonToken = new String(rawToken, StandardCharsets.UTF_8.name());

            JsonReader jr = Json.createReader(new StringReader(jsonToken));
            JsonObject obj = jr.readObject();

            //checking the audience and exp
            if (!isForClient(obj, policy.getOAuthClientId())) {
                //a token of the same provider for another client application is not ours
                LOG.log(Level.FINE, "JWT not issued for the configured client id");
                throw new RESTAuthenticationException(AUTH_HEADER_BEARER, "Invalid audience");
            }

            if (!obj.containsKey(EXP)) {
                //there should be an exp - without one we can't determine if the token is valid
                LOG.log(Level.FINE, "No expiry time in the JWT");
                throw new RESTAuthenticationException(AUTH_HEADER_BEARER, "No expiry time in JWT");
            }

            // exp is in seconds, so for example exp 1000 becomes 1000000 ms; the token passes only
            // while now is strictly below that value.
            long expiryTime = obj.getJsonNumber(EXP).longValue() * 1000; //convert to milliseconds
            long now = System.currentTimeMillis();
            LOG.log(Level.FINEST, "Time to live={0} ms", expiryTime - now);
            if (now < expiryTime) {
                //3. send bearer to endpoint to get JSON object which has user's name in it
                String userInfoResponse = getUserInfo(requestContext, userInfoEndpoint, bearerToken);
                JsonObject userInfo = Json.createReader(new StringReader(userInfoResponse)).readObject();
                if (userInfo.containsKey(SUB)) {
                    //check if we already have a session
                    String userName = userInfo.getString(SUB);

                    // Checked before any session is created, so repeat requests from the same user
                    // share one session cookie.
                    String sgdSessionCookie = findSGDSession(userName);
                    if (sgdSessionCookie == null) {
                        //create the sgd session 
                        String language = RESTUtils.getLanguage(requestContext, "en-us");
                        // When the request gives no client id, the user name serves as the
                        // default.
                        String clientId = RESTUtils.getClientId(requestContext, userName);
                        sgdSessionCookie = setSessionIdentity(requestContext, userName, language, clientId);
                        // Stored only after setSessionIdentity succeeds; a failure there throws
                        // before any mapping is written.
                        OAuthSGDMappings.putSession(userName, sgdSessionCookie);
                    }

                    return sgdSessionCookie;
                } else {
                    throw new RESTAuthenticationException(AUTH_HEADER_BEARER, "Invalid identity claim");
                }
            } else {
                throw new RESTAuthenticationException(AUTH_HEADER_BEARER, "Token expired");
            }
        } catch (IOException ex) {
            LOG.log(Level.FINE, "Failed to get identity claim from the JWT: {0}", ex);
            throw new RESTAuthenticationException(AUTH_HEADER_BEARER, ex.getMessage());
        } catch (IllegalArgumentException ex) {
            // Malformed Base64 in the signature or the payload ends here.
            LOG.log(Level.FINE, "Failed to decode bearer token", ex);
            throw new RESTAuthenticationException(AUTH_HEADER_BEARER, "Invalid token");
        } catch (RESTWebServiceException ex) {
            LOG.log(Level.FINE, "Set session identity failed: {0}", ex);
            throw new RESTAuthenticationException(AUTH_HEADER_BEARER, ex);
        }
    }

    //true when the client id is in the token's audience (a string or an array) or is its authorized party
    private static boolean isForClient(JsonObject token, String clientId) {
        JsonValue aud = token.get(AUD);
        // A single aud value is wrapped in a one-element list so that one loop covers both forms;
        // a missing aud becomes a list holding null, which matches nothing and leaves only the azp
        // check.
        for (JsonValue value : aud instanceof JsonArray ? (JsonArray) aud : Collections.singletonList(aud)) {
            if (value instanceof JsonString && ((JsonString) value).getString().equals(clientId)) {
                return true;
            }
        }
        // azp counts only when it is a string, so a missing or non-string azp gives false.
        return token.get(AZP) instanceof JsonString && token.getString(AZP).equals(clientId);
    }

    //fetches the user info for the bearer token from the identity provider
    private String getUserInfo(ContainerRequestContext requestContext, String userInfoEndpoint, String bearerToken) throws IOException {
        StringBuilder jsonContent = new StringBuilder();
        HttpURLConnection connection = (HttpURLConnection) new URL(userInfoEndpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", bearerToken);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        connection.connect();

        // Lines are joined without separators, which is harmless for JSON since its strings cannot
        // hold raw line breaks; getInputStream throws IOException when the response has an error
        // status.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                jsonContent.append(line);
            }
        }

        LOG.log(Level.FINEST, "User Info response: {0}", jsonContent);
        return jsonContent.toString();
    }

    /**
     * Creates a session for a user whose token has already passed every check, by calling the
     * webtopsession service's setSessionIdentity with no session cookie. User name, client id and
     * locale are passed in that insertion order. A new session gets automatic logout and a reused
     * one goes through associateTCC; both then get their client entry point set.
     */
    private String setSessionIdentity(ContainerRequestContext requestContext, String user, String language, String clientId) throws RESTWebServiceException {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("username", user);
        params.put("clientid", clientId);
        params.put("locale", language);

        Map<String, String> requestData = RESTUtils.getDataFromClientRequest(requestContext);
        // Overwrites any value the client sent for this key; RESTWebserviceInvoker copies it onto
        // the connection info as permission for third-party login.
        requestData.put("permitthirdpartylogin", Boolean.toString(true));

        String response = RESTWebserviceInvoker.invoke(null, RESTUtils.getServiceName("webtopsession"), "setSessionIdentity", params, requestData);

        JsonObject json = Json.createReader(new StringReader(response)).readObject();
        String sessionCookie = json.getString("scottasessioncookie");
        if (RESTUtils.isNewSession(json)) {
            LOG.fine( () -> "Enabling automatic logout for " + user);
            RESTUtils.enableAutomaticLogout(requestContext, sessionCookie);
        } else {
            RESTUtils.associateTCC(requestContext, sessionCookie);
        }

        LOG.fine( () -> "Setting client data for " + user);
        RESTUtils.setClientEntryPoint(sessionCookie, requestContext);

        return sessionCookie;
    }

    /**
     * Returns whatever OAuthSGDMappings holds for the user name; a null result makes authenticate
     * create a new session.
     */
    private String findSGDSession(String username) {
        return OAuthSGDMappings.getSession(username);
    }

}
