/*
 * Creates the REST HTTP server; verifyServer defaults to true, so only types with prerequisites
 * override it.
 */
package com.jalnotor.tta.server.server.rest;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;

public interface RESTServerType
{
    public default boolean verifyServer()
    {
        return true;
    }
    public HttpServer createServer(ResourceConfig rc);
}
