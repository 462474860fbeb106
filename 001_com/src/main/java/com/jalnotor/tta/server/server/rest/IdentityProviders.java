/*
 * Answers a GET that needs no authentication with a JSON array telling clients how to log in,
 * based on the REST authentication mode in the server policy. The mode is read from the policy on
 * every request, so a policy change shows up on the next call. Each recognised mode adds exactly
 * one object to the array, and any other mode gives an empty array "[]". The public JSON_*
 * constants name the keys and values written here.
 */
package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.StringWriter;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("v1/identityProviders")
public class IdentityProviders implements RESTResource {
    /** The type of the identity provider will be either "oauth" or "basic" */
    public static final String JSON_TYPE = "type";
    public static final String JSON_TYPE_OAUTH = "oauth";
    public static final String JSON_TYPE_BASIC = "basic";
    public static final String JSON_TYPE_TOKEN = "token";

    /** OAuth type OAuth server url */
    public static final String JSON_URL = "url";
    /** OAuth type OAuth client id */
    public static final String JSON_CLIENT_ID = "clientId";
    /** The grant type, either "implicit" or "auth_code" */
    public static final String JSON_GRANT = "grant";
    public static final String JSON_GRANT_IMPLICIT = "implicit";
    public static final String JSON_GRANT_AUTH_CODE = "auth_code";

    private static final IServerPolicy policy = ServerPolicy.getServerPolicy();

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response list(@Context ContainerRequestContext requestContext) {
        String authenticationMode = policy.getRESTAuthenticationMode();
        JsonArrayBuilder items = Json.createArrayBuilder();
        // Matching is exact and case sensitive, so a mode such as "OAuth" falls through every
        // branch and the body is "[]". In this branch the entry carries the server URL, the client
        // id and the authorization code grant, e.g.
        // {"type":"oauth","url":...,"clientId":...,"grant":"auth_code"}.
        if (authenticationMode.equals(JSON_TYPE_OAUTH)) {
            String oAuthServer = policy.getOAuthServerUrl();
            String oAuthClientId = policy.getOAuthClientId();
            JsonObjectBuilder mode = Json.createObjectBuilder();
            mode.add(JSON_TYPE, JSON_TYPE_OAUTH);
            mode.add(JSON_URL, oAuthServer);
            mode.add(JSON_CLIENT_ID, oAuthClientId);
            // Application uses the authorization code grant type
            mode.add(JSON_GRANT, JSON_GRANT_AUTH_CODE);
            items.add(mode);
        } else if (authenticationMode.equals(JSON_TYPE_BASIC)) {
            JsonObjectBuilder mode = Json.createObjectBuilder();
            mode.add(JSON_TYPE, JSON_TYPE_BASIC);
            items.add(mode);
        } else if (authenticationMode.equals(JSON_TYPE_TOKEN)) {
            String oAuthServer = policy.getOAuthServerUrl();
            JsonObjectBuilder mode = Json.createObjectBuilder();
            mode.add(JSON_TYPE, JSON_TYPE_OAUTH);
            mode.add(JSON_URL, oAuthServer);

            // Application uses the implicit grant type
            mode.add(JSON_GRANT, JSON_GRANT_IMPLICIT);
            items.add(mode);
        }

        // The array is written out as a string; in basic mode the body is [{"type":"basic"}].
        StringWriter jsonResult = new StringWriter();
        JsonWriter jsonWriter = Json.createWriter(jsonResult);
        jsonWriter.writeArray(items.build());

        return Response.status(Status.OK).entity(jsonResult.toString()).build();
    }
}
