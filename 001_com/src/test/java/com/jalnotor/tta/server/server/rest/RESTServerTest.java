/*
 * Starts one REST server for the whole class on a free loopback port, using basic authentication
 * and plain HTTP, then drives it over HTTP: the open versions resource, refusal of a protected
 * resource without or with bad credentials, and a CORS preflight. Other tests call pieces
 * directly: the SOAP convertor behind the basic authenticator, the application id round trip, and
 * the OAuth authenticator against a small OpenID provider served by the JDK's HTTP server. The
 * server policy is static, so every test sees the settings made in startServer.
 */
package com.jalnotor.tta.server.server.rest;

import static org.junit.Assert.assertEquals;

import com.jalnotor.tta.common.config.BaseServerConfig;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.soap.Convertor;
import com.jalnotor.tta.server.server.soap.WebserviceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.json.Json;
import javax.json.JsonArray;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST API as JServer starts it: the server policy reads the lorranix-config-rest-* settings,
 * the invoker is initialised and the RESTServer listens on a loopback port.
 */
public class RESTServerTest
{
    private static RESTServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws IOException
    {
        int port;
        // Binding port 0 finds a free port; the probe is closed so the REST server can bind that
        // port number.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // An install folder without var/tsp keystores, so the server takes plain HTTP.
        String installDir = Files.createTempDirectory("rest-install").toString();
        // INSTALLDIR points the bootstrap values at the empty temporary folder.
        BootstrapValues values = BootstrapValues.instance(new String[] { "INSTALLDIR=" + installDir });

        Hashtable<String, Object> settings = new Hashtable<>();
        // The TFN part of a config is never empty (a table of capacity 0 is refused).
        settings.put("java.naming.asad.timeout", "10000");
        settings.put("lorranix.config.rest.apiport", Integer.toString(port));
        settings.put("lorranix.config.rest.apiaddress", "127.0.0.1");
        settings.put("lorranix.config.rest.maxthreads", "2");
        settings.put("lorranix.config.rest.timeout", "5");
        settings.put("lorranix.config.rest.authentication.mode", "basic");
        settings.put("lorranix.config.sso.oauth.clientid", "tta-rest");
        // The anonymous BaseServerConfig subclass wraps the settings; initialise stores the policy
        // that getServerPolicy then returns.
        ServerPolicy.initialise(values, new BaseServerConfig(settings) { }, "user", null);

        IServerPolicy policy = ServerPolicy.getServerPolicy();
        RESTWebserviceInvoker.initialise(policy);
        server = new RESTServer(policy);
        server.start();
        // Paths given to get are relative to this base, as in versions or v1/applications.
        base = "http://127.0.0.1:" + port + RESTUtils.REST_BASE;
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    /**
     * The connection is only opened, not sent; the request goes out when the response code is
     * asked for, so headers can still be set, as the colon test does.
     */
    private static HttpURLConnection get(String path) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        return conn;
    }

    @Test
    public void versionsAnswersWithoutCredentials() throws IOException
    {
        HttpURLConnection conn = get("versions");
        // No Authorization header is sent, and the body must be exactly a JSON array holding v1.
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            assertEquals("[\"v1\"]", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void protectedResourceWithoutCredentialsIsRefused() throws IOException
    {
        HttpURLConnection conn = get("v1/applications");
        // With no Authorization header at all, the challenge reports an invalid header.
        assertEquals(401, conn.getResponseCode());
        assertEquals("Basic error=\"Invalid authorization header\"", conn.getHeaderField("WWW-Authenticate"));
    }

    /** The call the basic authenticator makes must map onto the SOAP bean's method. */
    @Test
    public void serviceNameMapsToTheSoapBean() throws Exception
    {
        WebserviceRequest request = new WebserviceRequest();
        // The namespace is the one RESTUtils builds for webtopsession, and the four parameters,
        // each valued as its own name, must convert to four strings in the order added.
        request.setNamespace(RESTUtils.getServiceName("webtopsession"));
        request.setFunction("authenticate");
        for (String name : new String[] { "username", "password", "clientid", "locale" }) {
            request.addParam(name, name);
        }
        ArrayList<Class> types = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        new Convertor(true).convert(request, types, values);

        assertEquals("webtopsession", request.getShortNamespace());
        assertEquals(Arrays.asList(String.class, String.class, String.class, String.class), types);
        assertEquals(Arrays.asList("username", "password", "clientid", "locale"), values);
    }

    /** The id the application list gives (from the webtop's long_name) names the application for a launch. */
    @Test
    public void anApplicationsIdNamesItForALaunch()
    {
        // The entry has only a long_name and no instances are given, yet the merged list must
        // still give it an id.
        JsonArray apps = Json.createReader(new StringReader(
                "[{\"long_name\":\"o=applications/cn=xterm\"}]")).readArray();
        String list = Applications.mergeApplicationsAndInstances(apps, null);
        String id = Json.createReader(new StringReader(list)).readArray()
                .getJsonObject(0).getString("id");
        assertEquals(".../_ens/o=applications/cn=xterm", RESTAppId.getAppname(id));
    }

    /** A preflight from the server's own origin is answered with the CORS headers it needs. */
    @Test
    public void aPreflightGetsTheCorsHeaders() throws Exception
    {
        URL url = new URL(base + "v1/applications");
        // The origin is the server's own scheme, host and port, taken from the same URL the
        // preflight goes to.
        String origin = url.getProtocol() + "://" + url.getAuthority();
        java.net.http.HttpResponse<String> response = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(url.toURI())
                        .method("OPTIONS", java.net.http.HttpRequest.BodyPublishers.noBody())
                        .header("Origin", origin)
                        .build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        // The origin must come back exactly in Access-Control-Allow-Origin; orElse(null) makes a
        // missing header fail the comparison.
        assertEquals(origin, response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    }

    /** A password holding a colon is still read as one password, not as a malformed header. */
    @Test
    public void aPasswordWithAColonIsNotAMalformedHeader() throws IOException
    {
        HttpURLConnection conn = get("v1/applications");
        // user:pass:word is Base64-encoded as basic authentication sends it; only the first colon
        // separates the user from the password.
        conn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString("user:pass:word".getBytes(StandardCharsets.UTF_8)));
        // The user is still refused, but with a challenge other than the invalid-header one.
        assertEquals(401, conn.getResponseCode());
        org.junit.Assert.assertNotEquals("Basic error=\"Invalid authorization header\"", conn.getHeaderField("WWW-Authenticate"));
    }

    /** A provider's signed token is taken for the configured client id only, not for another client. */
    @Test
    public void anOAuthTokenForAnotherClientIsRefused() throws Exception
    {
        // The provider: its discovery document, signing certificate and user info, over a key made by keytool.
        java.io.File keys = new java.io.File(Files.createTempDirectory("oidc").toFile(), "keys.p12");
        // keytool from the running JDK makes an RSA key pair with a self-signed certificate in a
        // PKCS12 store; any exit code but zero fails the test.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k",
                "-keyalg", "RSA", "-dname", "CN=provider", "-keystore", keys.getPath(), "-storepass", "password")
                .inheritIO().start().waitFor());
        java.security.KeyStore store = java.security.KeyStore.getInstance(keys, "password".toCharArray());
        String cert = java.util.Base64.getEncoder().encodeToString(store.getCertificate("k").getEncoded());
        com.sun.net.httpserver.HttpServer provider = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + provider.getAddress().getPort();
        // The discovery document names this provider as issuer along with its key set and user
        // info addresses; the key set holds one RS256 verify key carried in x5c, and user info
        // gives subject ann.
        String[][] answers = { { "/.well-known/openid-configuration", "{\"issuer\":\"" + url + "\",\"jwks_uri\":\"" + url
                + "/jwks\",\"userinfo_endpoint\":\"" + url + "/userinfo\"}" }, { "/jwks", "{\"keys\":[{\"kid\":\"SIGNING_KEY\","
                + "\"x5c\":[\"" + cert + "\"],\"key_ops\":[\"verify\"],\"alg\":\"RS256\"}]}" }, { "/userinfo", "{\"sub\":\"ann\"}" } };
        for (String[] answer : answers) {
            // A response length of 0 makes the exchange send its fixed body chunked, whatever its
            // size.
            provider.createContext(answer[0], exchange -> {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(answer[1].getBytes(StandardCharsets.UTF_8));
                exchange.close();
            });
        }
        provider.start();
        try {
            OpenIdConnectConfigManager.setConfig(url, null, 0);
            // The session mapped to ann is what the authenticator should return for the token's
            // subject.
            OAuthSGDMappings.putSession("ann", "c:peer:1:ann:0");
            // Builds a JWT for subject ann with the given audience and a ten-minute expiry, signs
            // header.claims with the store's private key, and hands the bearer token to the
            // authenticator through a request proxy whose getHeaderString always returns it.
            java.util.function.Function<String, String> signIn = audience -> {
                java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
                String signed = b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(
                        ("{\"sub\":\"ann\",\"aud\":\"" + audience + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 600) + "}")
                        .getBytes(StandardCharsets.UTF_8));
                try {
                    java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
                    rsa.initSign((java.security.PrivateKey) store.getKey("k", "password".toCharArray()));
                    rsa.update(signed.getBytes(StandardCharsets.UTF_8));
                    String bearer = "Bearer " + signed + "." + b64.encodeToString(rsa.sign());
                    return new com.jalnotor.tta.server.server.rest.authentication.OAuthAuthenticator(ServerPolicy.getServerPolicy())
                            .authenticate((javax.ws.rs.container.ContainerRequestContext) java.lang.reflect.Proxy.newProxyInstance(
                                    getClass().getClassLoader(), new Class<?>[] { javax.ws.rs.container.ContainerRequestContext.class },
                                    (proxy, method, args) -> "getHeaderString".equals(method.getName()) ? bearer : null));
                } catch (com.jalnotor.tta.server.server.rest.authentication.RESTAuthenticationException e) {
                    // A refused token gives back its WWW-Authenticate challenge, so both outcomes
                    // come back as strings to compare.
                    return e.getAuthHeader();
                } catch (java.security.GeneralSecurityException e) {
                    throw new AssertionError(e);
                }
            };
            // A token for the configured client id maps to the stored session.
            assertEquals("c:peer:1:ann:0", signIn.apply("tta-rest"));
            // The same token with another audience gets the invalid-audience challenge.
            assertEquals("Bearer error=\"Invalid audience\"", signIn.apply("another-client"));
        } finally {
            // The provider stops without delay whether the assertions pass or fail.
            provider.stop(0);
        }
    }
}
