/*
 * Answers GET on the versions path with a JSON array holding the single string v1, and reports
 * that it needs no authentication.
 */
package com.jalnotor.tta.server.server.rest;

import java.io.StringWriter;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonWriter;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("versions")
public class Versions implements RESTResource {
    
    public static final String JSON_V1 = "v1";
    
    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response list(@Context ContainerRequestContext ctx) {
        JsonArrayBuilder jab = Json.createArrayBuilder();
        jab.add(JSON_V1);
        
        StringWriter jsonStringWriter = new StringWriter();
        JsonWriter jsonWriter = Json.createWriter(jsonStringWriter);
        jsonWriter.writeArray(jab.build());
        
        // The whole array is written into the StringWriter before that text, ["v1"], becomes the
        // body of the 200 response.
        return Response.status(Status.OK).entity(jsonStringWriter.toString()).build();
    }
    
}
