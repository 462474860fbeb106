/*
 * Builds an HTTPS Grizzly server for the REST resources, using a Java keystore and a password read
 * from a text file, both under the installation directory given in bootstrap values. verifyServer
 * lets RESTServer check both prerequisites up front and fall back to HTTP. createServer repeats
 * the checks, logs a warning and returns null when either is missing.
 */
package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.server.config.IServerPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

public class RESTHttpsServer implements RESTServerType
{
    private static final Logger LOG = Logger.getLogger(RESTHttpsServer.class.getName());
    /**
     * These suffixes are appended to the install directory as they are, so with an install
     * directory of /opt/app the keystore path becomes /opt/app/var/tsp/keystore.jks.
     */
    private static final String KEYSTORE_FILE = "/var/tsp/keystore.jks";
    private static final String PASSWORD_FILE = "/var/tsp/password.jks";
    
    private final String baseUri;
    private final String keyStoreFile;
    private final String passwordFile;
    
    public RESTHttpsServer(IServerPolicy policy)
    {
        baseUri = RESTUtils.getBaseUri(policy, true);
        String srfRoot = policy.getBootstrapValues().getInstallDir();
        StringBuilder buf = new StringBuilder(srfRoot);
        buf.append(KEYSTORE_FILE);
        keyStoreFile = buf.toString();
        
        buf = new StringBuilder(srfRoot);
        buf.append(PASSWORD_FILE);
        passwordFile = buf.toString();
    }
    
    @Override
    public boolean verifyServer()
    {
        // Both checks must pass: the keystore file must exist and the password file must yield a
        // first line. An empty password file makes readLine return null, so it fails.
        return verifyKeystore() && getPassword() != null;
    }
    
    @Override
    public HttpServer createServer(ResourceConfig rc) 
    { 
        LOG.log(Level.FINE, "Creating HTTPServer for {0} with keystore {1}", new Object[] { this.baseUri, this.keyStoreFile });
        
        if (!verifyKeystore())
        {
            LOG.log(Level.WARNING, "Required REST keystore not found: {0}", keyStoreFile);
            return null;
        }
        
        String password = getPassword();
        if (password == null)
        {
            LOG.log(Level.WARNING, "Missing REST keystore password");
            return null;
        }
        
        SSLContextConfigurator sslContext = new SSLContextConfigurator();
        sslContext.setKeyStoreFile(keyStoreFile);
        sslContext.setKeyStorePass(password.toCharArray());
        // The three false flags put the engine in server mode and neither require nor request
        // client certificates.
        SSLEngineConfigurator sslEngineConfig = new SSLEngineConfigurator(sslContext, false, false, false);
        
        // The true argument turns on SSL for the listener, using this engine configuration.
        return GrizzlyHttpServerFactory.createHttpServer(URI.create(this.baseUri), rc, true, sslEngineConfig);
    }
    
    private boolean verifyKeystore()
    {
        return new File(this.keyStoreFile).exists();
    }
    
    private String getPassword()
    {
        String password = null;
        
        try (BufferedReader buf = new BufferedReader(new FileReader(this.passwordFile)))
        {
            // Only the first line is used and its line terminator is dropped, so a trailing
            // newline does not become part of the password. A missing file or a read error leaves
            // password null.
            password = buf.readLine();
        }
        catch (FileNotFoundException ex) 
        {
            LOG.log(Level.WARNING, "REST keystore password not found: {0}", this.passwordFile);
        }
        catch (IOException ex) 
        {
            LOG.log(Level.WARNING, "Unable to read REST keystore password file: {0}", ex);
        }
        
        return password;
    }
}
