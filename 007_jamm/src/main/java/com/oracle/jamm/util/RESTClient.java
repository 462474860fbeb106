/*
 * Wraps a JAX-RS client aimed at one base URL and fetches JSON from paths under it. The
 * constructor optionally adds HTTP Basic credentials. When the system property
 * jamm.rest.allowInsecure is set, it also adds this package's trust manager and host name
 * verifier. It then registers JSON-P support, and the get methods return null on HTTP 404 while
 * other client exceptions propagate.
 */
package com.oracle.jamm.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.jsonp.JsonProcessingFeature;

public class RESTClient {
    private static final Logger LOG = Logger.getLogger(RESTClient.class.getName());
    
    public static final String PROP_ALLOW_INSECURE = "jamm.rest.allowInsecure";
    
    private final Client client;
    private final WebTarget target;

    public RESTClient( String url, String user, char[] password ) {
        ClientBuilder clientBuilder = ClientBuilder.newBuilder();
        
        // Credentials are added only when both user and password are non-null, so an empty but
        // non-null user still gets Basic authentication.
        if ( user != null && password != null ) {
            ClientConfig config = new ClientConfig();
            
            HttpAuthenticationFeature authFeature = HttpAuthenticationFeature.basicBuilder()
                    .credentials(user, new String(password).getBytes()).build();
            config.register(authFeature);
            
            clientBuilder = clientBuilder.withConfig(config);
        }
        
        // Boolean.getBoolean is true only when the property text equals "true", ignoring case.
        if ( Boolean.getBoolean(PROP_ALLOW_INSECURE)) {
            clientBuilder = clientBuilder.sslContext(InsecureTrustManager.getInsecureContext()).
                                          hostnameVerifier(new InsecureHostnameVerifier());
        }
                   
        client = clientBuilder.build();
        // Registering JsonProcessingFeature lets get(JsonObject.class) and get(JsonArray.class)
        // decode response bodies.
        client.register(JsonProcessingFeature.class);
        
        target = client.target(url);
    }
    
    public Client client() {
        return client;
    }
    
    public WebTarget target() {
        return target;
    }
    
    public JsonObject getObject( String path ) throws MalformedURLException, IOException {
        LOG.log(Level.FINE, "Requesting object {0}{1}", new Object[] {target.getUri(), path});
        try {
            // path appends the segment to the base URL. A 404 surfaces as NotFoundException and
            // becomes null, so callers must check for null to detect absence.
            return target.path(path).request(MediaType.APPLICATION_JSON).get(JsonObject.class);
        } catch ( NotFoundException nfe ) {
            LOG.fine(() -> "Not found object " + path);
            return null;
        }
    }

    public JsonArray getArray( String path ) throws MalformedURLException, IOException {
        LOG.log(Level.FINE, "Requesting object {0}{1}", new Object[] {target.getUri(), path});
        try {
            return target.path(path).request(MediaType.APPLICATION_JSON).get(JsonArray.class);
        } catch ( NotFoundException nfe ) {
            LOG.fine(() -> "Not found array " + path);
            return null;
        }
    }
    
    public String get( String path ) {
        LOG.log(Level.FINE, "Requesting {0}{1}", new Object[] {target.getUri(), path});
        try {
            return target.path(path).request(MediaType.APPLICATION_JSON).get(String.class);
        } catch ( NotFoundException nfe ) {
            LOG.fine(() -> "Not found string " + path);
            return null;
        }
    }
    
    public static void main(String[] args) throws MalformedURLException, IOException {
        String user = System.getProperty("jamm.rest.user");
        char[] pwd = null;
        if ( user != null && !user.isEmpty() ) {
            System.out.print("Enter password for '" + user + "': ");
            // System.console() returns null when no console is attached, and in that case this
            // line throws NullPointerException.
            pwd = System.console().readPassword();
        }
        RESTClient client = new RESTClient(args[0], user, pwd);
        System.out.println(client.get(""));
    }
}
