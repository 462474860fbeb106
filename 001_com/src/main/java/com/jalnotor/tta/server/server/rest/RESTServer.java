/*
 * Chooses HTTP or HTTPS for the REST endpoint from server policy when constructed. On start it
 * builds a Jersey configuration from this package plus the session and CORS filters, then creates
 * and starts the Grizzly server. stop shuts that server down at once.
 */
package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;

public class RESTServer
{
    private static final Logger LOG = Logger.getLogger(RESTServer.class.getName());
    
    private RESTServerType type;
    private HttpServer server;
    
    public RESTServer(IServerPolicy policy)
    {
        if (!policy.acceptingSSLConnections())
        {
            this.type = new RESTHttpServer(policy);
        }
        else
        {
            this.type = new RESTHttpsServer(policy);
            // If the keystore or its password is missing, HTTPS is dropped with only a FINEST log
            // message, and plain HTTP is served instead.
            if (!this.type.verifyServer())
            {
                LOG.log(Level.FINEST, "Unable to start RESTHttpsServer - defaulting to HTTP.");
                this.type = new RESTHttpServer(policy);
            }
        }
    }
    
    public void start()
    {
        ResourceConfig rc = new ResourceConfig().packages("com.jalnotor.tta.server.server.rest");
        rc.register(RESTSessionFilter.class);
        rc.register(CORSFilter.class);

        try
        {
            this.server = this.type.createServer(rc);
            // A null server, as returned when HTTPS prerequisites vanish, is not started. Any
            // exception from creating or starting the server is logged and swallowed, which leaves
            // the REST endpoint down.
            if (this.server != null)
            {
                // Accepts encoded slashes (%2F) in request paths, which the handler disallows by
                // default.
                this.server.getHttpHandler().setAllowEncodedSlash(true);
                this.server.start();
            }
        }
        catch (Exception ex)
        {
            LOG.log(Level.WARNING, "Failed to start the Grizzly server: {0}", ex);
        }
    }
    
    public void stop()
    {
        // Does nothing if start never created a server.
        if (this.server != null)
        {
            this.server.shutdownNow();
        }
    }
}
