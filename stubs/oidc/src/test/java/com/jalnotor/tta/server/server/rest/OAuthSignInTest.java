package com.jalnotor.tta.server.server.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.jalnotor.tta.common.config.BaseServerConfig;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import no.nav.security.mock.oauth2.MockOAuth2Server;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.oidc.OpenIdProvider;

/**
 * The REST API in oauth mode against the OpenID provider stand-in: the server reads the provider's
 * discovery document and signing certificate (OpenIdConnectConfiguration), checks a bearer token's
 * signature with it (OAuthAuthenticator) and asks the user-info endpoint who it is.
 */
public class OAuthSignInTest
{
    private static MockOAuth2Server provider;
    private static RESTServer server;
    private static String base;

    private static int freePort() throws IOException
    {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        int port = freePort();
        provider = OpenIdProvider.start(freePort());
        BootstrapValues values = BootstrapValues.instance(new String[] {
            "INSTALLDIR=" + Files.createTempDirectory("oauth-install") });
        Hashtable<String, Object> settings = new Hashtable<>();
        settings.put("java.naming.asad.timeout", "10000");
        settings.put("lorranix.config.rest.apiport", Integer.toString(port));
        settings.put("lorranix.config.rest.apiaddress", "127.0.0.1");
        settings.put("lorranix.config.rest.maxthreads", "2");
        settings.put("lorranix.config.rest.timeout", "5");
        settings.put("lorranix.config.rest.authentication.mode", "oauth");
        settings.put("lorranix.config.sso.oauth.serverurl", provider.issuerUrl(OpenIdProvider.ISSUER).toString());
        ServerPolicy.initialise(values, new BaseServerConfig(settings) { }, "user", null);
        OpenIdConnectConfigManager.setConfig(ServerPolicy.getServerPolicy().getOAuthServerUrl(), null, 0);
        RESTWebserviceInvoker.initialise(ServerPolicy.getServerPolicy());
        server = new RESTServer(ServerPolicy.getServerPolicy());
        server.start();
        base = "http://127.0.0.1:" + port + RESTUtils.REST_BASE;
    }

    @AfterClass
    public static void stop()
    {
        server.stop();
        provider.shutdown();
    }

    private static String refusal(String token) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "v1/applications").openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setReadTimeout(20000);
        assertEquals(401, conn.getResponseCode());
        return conn.getHeaderField("WWW-Authenticate");
    }

    @Test
    public void aProviderTokenPassesTheChecksAndAChangedOneIsRefused() throws Exception
    {
        OpenIdConnectConfiguration config = OpenIdConnectConfigManager.getConfig();
        assertNotNull(config.getJWKSCertificate());
        assertEquals("SHA256withRSA", config.getMappedAlgorithm());

        HttpURLConnection post = (HttpURLConnection) provider.tokenEndpointUrl(OpenIdProvider.ISSUER).url().openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("grant_type=client_credentials&client_id=root&client_secret=x".getBytes(StandardCharsets.UTF_8));
        String answer = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String token = answer.replaceAll("(?s).*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");

        assertEquals("Bearer error=\"Invalid signature\"", refusal(token.substring(0, token.length() - 4) + "AAAA"));
        // The provider's own token gets past the signature, expiry and user-info checks to the session step,
        // which needs a running server.
        String error = refusal(token);
        assertNotEquals("Bearer error=\"Invalid signature\"", error);
        assertNotEquals("Bearer error=\"Invalid identity claim\"", error);
    }
}
