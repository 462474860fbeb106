/*
 * Holds the OpenID Connect data for one server URL and proxy, looked up once in the constructor
 * and never changed afterwards. It fetches the discovery document at the server URL plus
 * ".well-known/openid-configuration", takes issuer, jwks_uri and userinfo_endpoint from it, then
 * fetches the JWKS, picks the key whose kid is "SIGNING_KEY", parses its first x5c entry as an
 * X.509 certificate and maps its alg to a Java signature name. Network, JSON and certificate
 * failures are logged and caught, so the constructor completes and the affected getters return
 * null.
 */
package com.jalnotor.tta.server.server.rest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

public class OpenIdConnectConfiguration {
    private static final Logger LOG = Logger.getLogger(OpenIdConnectConfiguration.class.getName());

    private static final String WELL_KNOWN_CONFIG_URI = ".well-known/openid-configuration";
    private static final String ISSUER = "issuer";
    private static final String JWKS_ALGORITHM = "alg";
    private static final String JWKS_KEYS = "keys";
    private static final String JWKS_KEY_ID = "kid";
    private static final String JWKS_KEY_OP_VERIFY = "verify";
    private static final String JWKS_KEY_OPS = "key_ops";
    private static final String JWKS_SIGNING_KEY = "SIGNING_KEY";
    private static final String JWKS_URI = "jwks_uri";
    private static final String JWKS_X5C = "x5c";
    private static final String USERINFO_ENDPOINT = "userinfo_endpoint";

    // entries every JWKS key must contain
    private static final String[] EXPECTED_JKEY_DATA = new String[] {
        JWKS_KEY_ID, JWKS_X5C, JWKS_KEY_OPS, JWKS_ALGORITHM
    };

    /**
     * The header ends in a newline and the footer does not, so the base64 x5c text is wrapped into
     * a PEM block that CertificateFactory can parse.
     */
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----\n";
    private static final String END_CERT = "-----END CERTIFICATE-----";
    private static final String ALG_RS256 = "RS256";
    private static final String SHA256WITHRSA = "SHA256withRSA";

    /** The url of the OpenId server */
    private String serverUrl;
    private String proxyHost;
    private int proxyPort;

    private String issuer;
    private Certificate jwksCertificate;
    private String jwksUri;
    private String mappedAlgorithm;
    private String userInfoEndpoint;

    /**
     * Blocking: this may make two HTTP requests of up to one minute each before it returns.
     */
    public OpenIdConnectConfiguration(String oauthServer, String proxyHost, int proxyPort) {
        populateConfig(oauthServer, proxyHost, proxyPort);
    }

    private void populateConfig(String oauthServer, String proxyHost, int proxyPort) {
        this.serverUrl = oauthServer;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        // A null or empty URL, or one starting with "/", skips every lookup, so only the server
        // URL and proxy getters have values.
        if (serverUrl == null || serverUrl.isEmpty()) {
            LOG.log(Level.FINEST, "No OpenId Server configured");
        } else if (serverUrl.startsWith("/")) {
            LOG.log(Level.FINEST, "Server URL is local");
        } else {
            // append the .well-known path
            StringBuilder oauthUrl = new StringBuilder(serverUrl);
            // The slash is added only when missing, e.g. "x/realm" and "x/realm/" both become
            // "x/realm/.well-known/openid-configuration".
            if (!serverUrl.endsWith("/")) {
                oauthUrl.append("/");
            }
            oauthUrl.append(WELL_KNOWN_CONFIG_URI);
            boolean valid = lookupWellKnownConfiguration(oauthUrl.toString());
            // The JWKS lookup needs jwksUri, so it runs only when the discovery document was read
            // in full.
            if (valid) {
                lookupJWKSData();
            }
        }
    }

    private boolean lookupWellKnownConfiguration(String oauthUrl) {
        try {
            String responseData = loadUrl(oauthUrl, proxyHost, proxyPort);
            LOG.log(Level.FINEST, "Received data: {0}", responseData);
            // verifyJsonObject only checks that the three keys exist; getString then throws
            // ClassCastException if a value is not a JSON string, caught below. Because the fields
            // are set one at a time, such a failure can leave issuer set and the later fields
            // null.
            JsonObject jsonResponseData = verifyJsonObject(responseData, new String[] {ISSUER, JWKS_URI, USERINFO_ENDPOINT});
            issuer = jsonResponseData.getString(ISSUER);
            jwksUri = jsonResponseData.getString(JWKS_URI);
            userInfoEndpoint = jsonResponseData.getString(USERINFO_ENDPOINT);

            return true;
        } catch (IOException ex) {
            LOG.log(Level.FINEST, "Unable to retrieve OpenId Connect data: {0}", ex);
        } catch (JsonException | ClassCastException je) {
            LOG.log(Level.FINEST, "OpenId Connect data is incomplete: {0}", je);
        }
        return false;
    }

    private void lookupJWKSData() {
        try {
            // look up the JWKS data
            String response = loadUrl(jwksUri, proxyHost, proxyPort);
            JsonObject keyList = verifyJsonObject(response, new String[] {JWKS_KEYS});
            JsonArray keys = keyList.getJsonArray(JWKS_KEYS);
            // asJsonObject throws ClassCastException for an entry that is not an object, and
            // checkKeys throws JsonException for any key lacking kid, x5c, key_ops or alg, even
            // one that is not the signing key; either one ends the whole lookup in the catch
            // below.
            List<JsonObject> validKeys = keys.stream().map(key -> key.asJsonObject())
                    // Make sure each key has the necessary keys
                    .map(key -> checkKeys(key, EXPECTED_JKEY_DATA))
                    // sift out for the SIGNING_KEY
                    .filter(key -> key.getString(JWKS_KEY_ID).equals(JWKS_SIGNING_KEY))
                    .collect(Collectors.toList());
            // Zero or several keys with kid "SIGNING_KEY" both leave the certificate and algorithm
            // unset.
            if (validKeys.size() != 1) {
                LOG.log(Level.WARNING, "SIGNING_KEY not found. List has {0} entries", validKeys.size());
                return;
            }

            // take the SIGNING_KEY because we found earlier that the list only had one entry
            JsonObject signingKey = validKeys.get(0);

            if (signingKey.getString(JWKS_ALGORITHM) != null) {
                // The algorithm is mapped before x5c is checked, so mappedAlgorithm can be set
                // even when no certificate gets loaded.
                mappedAlgorithm = mapAlgorithm(signingKey.getString(JWKS_ALGORITHM));
            }
            JsonArray x5cArray = signingKey.getJsonArray(JWKS_X5C);
            if (x5cArray.size() == 0) {
                LOG.log(Level.WARNING, "Unable to find verification certificate");
                return;
            }
            // Only the first certificate of the x5c chain is used.
            String certificate = x5cArray.getString(0);
            StringBuilder pemCert = new StringBuilder();
            pemCert.append(BEGIN_CERT);
            pemCert.append(certificate);
            pemCert.append(END_CERT);

            // convert string to stream
            InputStream inputStream = new ByteArrayInputStream(pemCert.toString().getBytes(Charset.forName(StandardCharsets.UTF_8.name())));
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // reinitialize certificate
            jwksCertificate = certFactory.generateCertificate(inputStream);
        } catch (IOException | CertificateException | JsonException | ClassCastException ex) {
            // Any failure here leaves jwksCertificate null in this new object; the previous object
            // held by the manager is not affected.
            LOG.log(Level.WARNING, "Failed to load certificate from the JWKS data: {0}", ex);
        }
    }

    public Certificate getJWKSCertificate() {
        return jwksCertificate;
    }

    public String getMappedAlgorithm() {
        return mappedAlgorithm;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getUserInfoEndpoint() {
        return this.userInfoEndpoint;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    public String getProxyHost() {
        return this.proxyHost;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    /**
     * Builds a new HttpClient on each call and returns the body only for status 200. Any other
     * status, e.g. 404, becomes an IOException; clients built this way do not follow redirects, so
     * a 301 fails too.
     */
    protected static String loadUrl(String url, String proxyHost, int proxyPort) throws IOException {
        LOG.log(Level.FINEST, "Querying {0} for OpenId Connect info", url);
        HttpClient client = null;
        HttpResponse<String> response = null;
        try {
            // The proxy port is used only together with a non-empty proxy host.
            if ((proxyHost != null) && !proxyHost.isEmpty()) {
                LOG.log(Level.FINEST, "OpenId proxy host {0}", proxyHost);
                LOG.log(Level.FINEST, "OpenId proxy port {0}", proxyPort);
                client = HttpClient.newBuilder()
                        .proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)))
                        .build();
            } else { 
                LOG.log(Level.FINEST, "OpenId no proxy");
                client = HttpClient.newHttpClient();
            }
            response = client.send(HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofMinutes(1))
                    .header(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON)
                    .build(), 
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                LOG.log(Level.FINEST, "Error Response code {0}", response.statusCode());
                throw new IOException("Error Response code: " + response.statusCode());
            }
        } catch (IOException | InterruptedException | RuntimeException ex) {
            LOG.log(Level.FINEST, "HttpClient failed to send request : {0}", ex);
            // Every failure, including the IOException thrown just above and an
            // IllegalArgumentException from URI.create for a malformed URL, leaves as one
            // IOException whose cause is the original.
            throw new IOException(ex);
        }
        return response.body();
    }

    /**
     * readObject throws a JsonException, or a subclass of it, when the text is not a JSON object,
     * so callers only need to catch JsonException for bad JSON.
     */
    protected static JsonObject verifyJsonObject(String jsonData, String[] expectedData) throws JsonException {
        StringReader sr = new StringReader(jsonData);
        JsonReader jsonReader = Json.createReader(sr);
        JsonObject jsonObject = jsonReader.readObject();

        return checkKeys(jsonObject, expectedData);
    }

    /**
     * Checks only that each key is present, not the type of its value, and returns the same object
     * so calls can be chained.
     */
    protected static JsonObject checkKeys(JsonObject jsonObject, String[] expectedData) throws JsonException {
        for (String key: expectedData) {
            if (!jsonObject.containsKey(key)) {
                throw new JsonException("Missing data: " + key);
            }
        }
        return jsonObject;
    }

    /**
     * RS256 becomes the Java Signature name "SHA256withRSA"; any other value, e.g. "ES256", is
     * logged and returned unchanged.
     */
    private static String mapAlgorithm(String jwksAlg) {
        switch (jwksAlg) {
        case ALG_RS256:
            return SHA256WITHRSA;
        default:
            LOG.log(Level.WARNING, "Failed to map JWS algorithm {0}", jwksAlg);
            return jwksAlg;
        }
    }
}
