/*
 * Builds a plain HTTP Grizzly server that serves a Jersey resource configuration at a base URI
 * taken from server policy when the object is constructed.
 */
package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.server.config.IServerPolicy;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

public class RESTHttpServer implements RESTServerType 
{
    private static final Logger LOG = Logger.getLogger(RESTHttpServer.class.getName());
    
    private final String baseUri;
    
    public RESTHttpServer(IServerPolicy policy)
    {
        // Passes false where RESTHttpsServer passes true.
        baseUri = RESTUtils.getBaseUri(policy, false);
    }
    
    @Override
    public HttpServer createServer(ResourceConfig rc) 
    {
        LOG.log(Level.FINE, "Creating HTTPServer for {0}", this.baseUri);
        
        // The two-argument factory form binds to the URI's host and port and starts the server.
        return GrizzlyHttpServerFactory.createHttpServer(URI.create(this.baseUri), rc);
    }
}
