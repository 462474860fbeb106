package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;

import java.io.StringWriter;
import java.util.LinkedHashMap;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * POST -  Start a tta client
 * GET - get information related to a client
 * DELETE - stop the tta client
 */
@Path("v1/client")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
public class Client implements RESTResource {
    private static final String CLIENTMODE = "clientmode";
    private static final String STATUS_TCC_ATTR = "status";
    private static final String STATUS_NOTCC = "unavailable";
    private static final String STATUS_NOCAPS = "initializing";
    private static final String STATUS_READY = "ready";

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    /**
     * Start the client with a specific mode.
     *
     * If the session id is not set,will return an error 401.
     * If the client is available, return 200, if it is not available/installed on the client machine, return an error 400.
     *
     * @param requestContext that contains the session
     * @param clientMode the mode, checked against the installed client when set
     * @return start result is json format
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response post(@Context ContainerRequestContext requestContext, @QueryParam(CLIENTMODE) String clientMode) {
        // The session id is read from a request property rather than a header or query parameter,
        // so it is only present when earlier request handling has stored it under this name.
        String sessionId = (String) requestContext.getProperty("scottasessioncookie");

        // Without a session there is nothing to start a client for, so the request is refused
        // before any client work is done.
        if (sessionId == null) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        // A missing mode skips the check and the client is started anyway; only a mode that is set
        // but not an installed client is rejected.
        if (clientMode != null) {
            // only the installed client is handled
            if (!RESTUtils.isInstalledClient(clientMode)) {
                return Response.status(Status.BAD_REQUEST).build();
            }
        }

        try {
            // The caller's User-Agent header is passed along with the session, and may be null
            // when the request sent none.
            String startResult = RESTUtils.startClient(requestContext, sessionId, requestContext.getHeaderString(HttpHeaders.USER_AGENT));

            // update the automatic logout for this session
            RESTUtils.modifyAutomaticLogout(requestContext, sessionId, "");
            // The automatic logout is updated only after the start call returns, so a failed start
            // leaves the logout setting as it was.
            return Response.status(Response.Status.OK).entity(startResult).build();
        } catch (RESTWebServiceException e) {
            // Failures carry their own HTTP response, which is returned unchanged instead of being
            // mapped to a fixed status here.
            return e.getResponse();
        }
    }

    /**
     * getClientStatus - get the client status
     *
     * If the session is not set, this will return 401.
     * If this session is a global session or using a session that have not a client, it will return a
     * message that the client have not started using that session
     *
     * @param requestContext the session id is provided
     * @return a message. { "status" : "..."} :
     *      -"unavailable": means there is no client attached to this session
     *      -"initializing": the client is attached, but the caps are not received yet
     *      -"ready" the client is available
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getClientStatus(@Context ContainerRequestContext requestContext) {

        String sessionId = (String) requestContext.getProperty("scottasessioncookie");

        if (sessionId == null) {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        try {
            JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();

            // retrieve the session object
            SessionIdentifier sessionIdentifier = new SessionIdentifier(sessionId, true);
            // The second argument of the identifier is true here as well as in the session
            // mappings, so both places parse the cookie the same way.
            WebtopSessionObject webtopSessionObject = SOAPComponentBean.getWebtopSessionObject(WebtopSessionModel.getInstance(), sessionIdentifier);

            // check whether a client is attached to the session
            if (webtopSessionObject.getGlobalSessionObject().haveClientConnection()) {
                // Readiness depends on the view of this request, so two views of one session can
                // report different states.
                if (webtopSessionObject.getClientSessionObject(sessionIdentifier.getViewId()).getClientAttributesAvail()) {
                    jsonBuilder.add(STATUS_TCC_ATTR, STATUS_READY);
                } else {
                    jsonBuilder.add(STATUS_TCC_ATTR, STATUS_NOCAPS);
                }

            } else {
                //it's is not an attached session
                jsonBuilder.add(STATUS_TCC_ATTR, STATUS_NOTCC);
            }

            // build json from object
            StringWriter jsonResult = new StringWriter();
            JsonWriter jsonWriter = Json.createWriter(jsonResult);
            jsonWriter.writeObject(jsonBuilder.build());

            return Response.status(Response.Status.OK).entity(jsonResult.toString()).build();

        } catch (SOAPCallException se) {
            // A failed lookup is turned into a localized message using data from the client
            // request, and the response is always a 500 with that text.
            String errorNLS = RESTWebServiceException.localizeError(se.getType(), se, RESTUtils.getDataFromClientRequest(requestContext));
            String errorString =  RESTUtils.buildErrorString(se.getType(), errorNLS);
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorString).build();
        }
    }

    /**
     * Stop the client by ending the multiview session.
     * @param requestContext with the session info
     * @return OK
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopClient(@Context ContainerRequestContext requestContext) {
        // This method has a @Context annotation on its parameter, like post and
        // getClientStatus.
        String sessionId = (String) requestContext.getProperty("scottasessioncookie");

        if (sessionId == null) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
        try {
            LinkedHashMap<String, Object> params = new LinkedHashMap<>();
            params.put("cookie", sessionId);

            // end the multiview session
            RESTWebserviceInvoker.invoke(sessionId, RESTUtils.getServiceName("webtopsession"), "endMultiViewSession",
                    params, RESTUtils.getDataFromClientRequest(requestContext));

            // Success returns 200 with no body, even though the method declares a JSON response
            // type.
            return Response.status(Status.OK).build();
        } catch (RESTWebServiceException e) {
            return e.getResponse();
        }
    }
}
