/*
 * Exposes the v1/applications REST resource, which lists applications and their servers and
 * starts, suspends, resumes and ends application instances by passing each request on to a web
 * service. Every public handler except post first reads the session cookie from the request
 * property "scottasessioncookie" and answers 401 when it is absent. Otherwise the handler builds
 * an ordered parameter map, hands it with the client request data to RESTWebserviceInvoker.invoke,
 * and returns the reply string as the entity, or an empty 200 for suspend and delete. A
 * RESTWebServiceException from any call becomes the response it carries. The protected static
 * merge helpers reshape the JSON replies into the documents this resource returns.
 */
package com.jalnotor.tta.server.server.rest;

import com.lorranix.tta.webservices.Item;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Accepts JSON or form-encoded bodies; loadOptions reads whichever of the two the request's media
 * type names, and ignores a body of any other type.
 */
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
@Path("v1/applications")
public class Applications implements RESTResource {

    // Query and path parameter names bound by the handlers; the DYNAMIC_* and INSTANCE_NAME values
    // are request-body keys that mapName translates into the option names sent to the web service.
    private static final String CLIENTMODE = "clientmode";
    private static final String ID = "id";
    private static final String INSTANCEID = "instanceid";
    private static final String INSTANCES = "instances";
    private static final String STATUS = "status";
    private static final String DYNAMIC_SERVER = "dynamicserverip";
    private static final String DYNAMIC_PORT = "dynamicserverport";
    private static final String DYNAMIC_PERMANENT = "dynamicpermanent";
    private static final String DYNAMIC_PERM_NAME = "dynamicpermanentname";
    private static final String DYNAMIC_TYPE = "dynamicapplicationtype";
    private static final String INSTANCE_NAME = "instancename";

    // Keys written into the JSON documents built by the merge helpers; JSON_INSTANCES holds the
    // array of running instances attached to an application.
    public static final String JSON_INSTANCES = "instances";
    public static final String JSON_NAME = "name";
    public static final String JSON_SERVERS = "servers";

    private static final Logger LOG = Logger.getLogger(Applications.class.getName());

    /**
     *
     * Every request to this resource must be authenticated.
     *
     * @return true
     */
    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    // Returns a JSON array of the applications on the caller's webtop. A second call for running
    // instances is made only when the instances query parameter parses as true, and
    // mergeApplicationsAndInstances then attaches those instances to their applications.
    // Boolean.valueOf gives false for null or for any text other than "true" in any case, so
    // ?instances=yes lists applications alone.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response list(@Context ContainerRequestContext requestContext,
            @QueryParam(INSTANCES) String instances) {
        LOG.log(Level.FINER, "Request: list applications. Instances={0}", instances);

        String cookie = (String) requestContext.getProperty("scottasessioncookie");
        Response response = null;

        if (cookie == null) {
            response = Response.status(Status.UNAUTHORIZED).build();
        } else {
            try {
                String applications = listAvailableApplications(requestContext, cookie);
                // an empty webtop's reply has no webtopitem
                JsonObject webtop = RESTUtils.convertStringToJsonObject(applications);
                // Falling back to the empty array lets the merge return [] for such a reply
                // instead of failing on the missing key.
                JsonArray applicationArray = webtop.containsKey("webtopitem") ? webtop.getJsonArray("webtopitem")
                        : JsonValue.EMPTY_JSON_ARRAY;
                // Stays null when instances were not requested; the merge then adds no instances
                // key to any application.
                JsonObject instanceArray = null;
                if (Boolean.valueOf(instances)) {
                    String emulatorSessions = listRunningInstances(requestContext, cookie);
                    LOG.log(Level.FINEST, "Running instances: {0}", emulatorSessions);
                    instanceArray = RESTUtils.convertStringToJsonObject(emulatorSessions);
                }
                String appsInstances = mergeApplicationsAndInstances(applicationArray, instanceArray);
                LOG.log(Level.FINEST, "Merged application/instances: {0}", appsInstances);
                response = Response.status(Status.OK).entity(appsInstances).build();
            } catch (RESTWebServiceException rwe) {
                LOG.log(Level.FINEST, "Failed to list applications: {0}", rwe);
                response = rwe.getResponse();
            }
        }
        return response;
    }

    // POST on the collection itself is refused with 405; instances are started through
    // {id}/instances.
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response post() {
        return Response.status(Status.METHOD_NOT_ALLOWED).build();
    }

    // Returns {"servers":[...]} for one application, each entry naming a host and, where known,
    // its DNS name, built by mergeServerListAndDetails from the webtopcontent lookup.
    @GET
    @Path("{id}/servers")
    @Produces({MediaType.APPLICATION_JSON})
    public Response listServers(@Context ContainerRequestContext requestContext,
            @PathParam(ID) String id) {
        LOG.log(Level.FINER, "Request: list servers for {0}", id);

        Response response = null;
        String cookie = (String) requestContext.getProperty("scottasessioncookie");
        if (cookie == null) {
            response = Response.status(Status.UNAUTHORIZED).build();
        } else {
            try {
                String servers = listApplicationServers(requestContext, cookie, id);
                // readObject requires the reply to be a JSON object; mergeServerListAndDetails
                // then reads its appserverdetails and webtopitem members.
                JsonObject serversObject = Json.createReader(new StringReader(servers)).readObject();
                String serversArray = mergeServerListAndDetails(serversObject);
                LOG.log(Level.FINEST, "Available servers : {0}", serversArray);
                response = Response.status(Status.OK).entity(serversArray).build();
            } catch (RESTWebServiceException rwe) {
                LOG.log(Level.FINEST, "Failed to list available servers: {0}", rwe);
                response = rwe.getResponse();
            }
        }
        return response;
    }

    // Starts a new instance of application id with options taken from the request body. An
    // installed-client mode needs an initialized TCC connection for the cookie and launches
    // through startSession; any other mode launches through openPE. Both paths receive the
    // application name that RESTAppId.getAppname derives from the path id.
    @POST
    @Path("{id}/instances")
    @Produces({MediaType.APPLICATION_JSON})
    public Response start(@Context ContainerRequestContext requestContext,
            @PathParam(ID) String id,
            @QueryParam(CLIENTMODE) String mode,
            String requestBody) {
        LOG.log(Level.FINER, "Request: Start instance\nappId={0}\nmode={1}", new Object[]{id, mode});
        LOG.log(Level.FINER, "Request body: {0}", requestBody);

        Response response = null;
        String cookie = (String) requestContext.getProperty("scottasessioncookie");
        if (cookie == null) {
            response = Response.status(Status.UNAUTHORIZED).build();
        } else {
            // Parsed once, before the launch path is chosen, so startSession and openPE receive
            // the same caller-supplied options.
            ArrayList<Item> options = loadOptions(requestContext, requestBody);
            String applicationName = RESTAppId.getAppname(id);

            String result = null;
            try {
                if (RESTUtils.isInstalledClient(mode)) {
                    LOG.log(Level.FINEST, "Installed client required");
                    if (!RESTUtils.hasInitializedTccConnection(cookie)) {
                        // Returns early with a 500 carrying a localized error, so startSession is
                        // never attempted without a TCC connection.
                        return noTCCAvailable(requestContext);
                    }
                    result = startApplicationWithStartSession(requestContext, cookie, applicationName, options);
                    LOG.log(Level.FINEST, "Started application: {0}", result);
                } else {
                    result = startApplicationWithOpenPE(requestContext, cookie, applicationName, options);
                }
                LOG.log(Level.FINEST, "Application launch: {0}", result);

                response = Response.status(Status.OK).entity(result).build();
            } catch (RESTWebServiceException rwe) {
                LOG.log(Level.FINER, "Failed to start instance: {0}", rwe);
                response = rwe.getResponse();
            }
        }
        return response;
    }

    // Changes the state of one instance according to the status query parameter. A missing status
    // gives a 400 with Client.MandatoryArgsMissing, "suspended" in any case suspends the instance,
    // and every other value resumes it. The application id is only logged; the web service calls
    // use instanceid alone.
    @POST
    @Path("{id}/instances/{instanceid}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response changeInstanceState(@Context ContainerRequestContext requestContext,
            @PathParam(ID) String id,
            @PathParam(INSTANCEID) String instanceid,
            @QueryParam(CLIENTMODE) String mode,
            @QueryParam(STATUS) String status) {
        LOG.log(Level.FINER, "Request: change instance state\nappId={0}\ninstanceId={1}\nstatus={2}\nclientMode={3}",
                new Object[]{id, instanceid, status, mode});

        Response response = null;

        String cookie = (String) requestContext.getProperty("scottasessioncookie");
        if (cookie == null) {
            response = Response.status(Status.UNAUTHORIZED).build();
        } else if (status == null) {
            String errorString = RESTUtils.buildErrorString("Client.MandatoryArgsMissing", "The status parameter is missing");
            response = Response.status(Status.BAD_REQUEST).entity(errorString).build();
        } else if (status.equalsIgnoreCase("suspended")) {
            LOG.log(Level.FINEST, "Attempting to suspend an application");
            try {
                suspendApplication(requestContext, cookie, instanceid);
                response = Response.status(Status.OK).build();
            } catch (RESTWebServiceException rwe) {
                LOG.log(Level.FINER, "Failed to suspend application: {0}", rwe);
                response = rwe.getResponse();
            }
        } else {
            try {
                LOG.log(Level.FINEST, "Attempting to resume an application");
                String resume = null;
                // Resume follows the same client-mode split as start: resumeSession for an
                // installed client with a TCC connection, otherwise openPE with the instance id
                // passed as the name and an empty option list, to which the openPE helper adds its
                // own entry.
                if (RESTUtils.isInstalledClient(mode)) {
                    LOG.log(Level.FINEST, "Resumption requires an installed client");
                    if (!RESTUtils.hasInitializedTccConnection(cookie)) {
                        return noTCCAvailable(requestContext);
                    }
                    resume = resumeApplication(requestContext, cookie, instanceid);
                } else {
                    resume = startApplicationWithOpenPE(requestContext, cookie, instanceid, new ArrayList<Item>());
                }
                LOG.log(Level.FINEST, "Resumed : {0}", resume);
                response = Response.status(Status.OK).entity(resume).build();
            } catch (RESTWebServiceException rwe) {
                LOG.log(Level.FINEST, "Failed to change application state: {0}", rwe);
                response = rwe.getResponse();
            }
        }
        return response;
    }

    // Ends the instance through endSession and answers 200 with no body; the web service reply is
    // discarded.
    @DELETE
    @Path("{id}/instances/{instanceid}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteInstance(@Context ContainerRequestContext requestContext,
            @PathParam(ID) String id,
            @PathParam(INSTANCEID) String instanceid) {
        LOG.log(Level.FINER, "Request: delete emulator instance appId={0}\ninstanceId={1}\n", new Object[]{id, instanceid});

        Response response = null;
        String cookie = (String) requestContext.getProperty("scottasessioncookie");
        if (cookie == null) {
            response = Response.status(Status.UNAUTHORIZED).build();
        } else {
            try {
                LOG.log(Level.FINEST, "Attempting to end an application");
                endApplication(requestContext, cookie, instanceid);
                response = Response.status(Status.OK).build();
            } catch (RESTWebServiceException rwe) {
                LOG.log(Level.FINEST, "Failed to end application session: {0}", rwe);
                response = rwe.getResponse();
            }
        }
        return response;
    }

    // Searches the webtop content for every object and asks only for the listed attributes; the
    // LinkedHashMap keeps the parameters in insertion order.
    private static String listAvailableApplications(ContainerRequestContext requestContext, String cookie) throws RESTWebServiceException {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();

        parameters.put("cookie", cookie);
        parameters.put("spec", "(objectclass=*)");

        ArrayList<String> desiredArrts = new ArrayList<>();
        desiredArrts.add("cn");
        desiredArrts.add("scottamaxinstances");
        desiredArrts.add("scottaapplicationplacement");
        desiredArrts.add("scottasuspend");
        desiredArrts.add("scottawebtopobjectname");
        parameters.put("desiredAttrs", desiredArrts);

        IRestClientData restData = RESTUtils.getDataFromClientRequest(requestContext);
        String applications = RESTWebserviceInvoker.invoke(cookie, RESTUtils.getServiceName("webtopcontent"), "searchWebtopContent", parameters, restData);

        return applications;
    }

    // Searches all emulator sessions for the given attributes; mergeApplicationsAndInstances later
    // reads the emulatorsession array from this reply and groups its entries by application_name.
    private static String listRunningInstances(ContainerRequestContext requestContext, String cookie) throws RESTWebServiceException {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("cookie", cookie);
        parameters.put("spec", "(objectclass=*)");

        ArrayList<String> requestedAttributes = new ArrayList<>();
        requestedAttributes.add("scottasessionid");
        requestedAttributes.add("scottasessionappname");
        requestedAttributes.add("scottasessionname");
        requestedAttributes.add("scottasessionlaunchhostname");
        requestedAttributes.add("scottasessionlaunchtime");
        requestedAttributes.add("scottasessionowner");
        requestedAttributes.add("scottasessionstate");
        parameters.put("desiredAttrs", requestedAttributes);

        IRestClientData restData = RESTUtils.getDataFromClientRequest(requestContext);
        String instances = RESTWebserviceInvoker.invoke(cookie, RESTUtils.getServiceName("emulatorsession"), "search", parameters, restData);

        return instances;
    }

    // Launches through openPE after appending a tcchelpertype option of H5C to the caller's list,
    // so the list passed in is modified and still holds that entry afterwards.
    private static String startApplicationWithOpenPE(ContainerRequestContext requestContext, String cookie, String applicationName,
            ArrayList<Item> options) throws RESTWebServiceException {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("cookie", cookie);
        parameters.put("name", applicationName);
        Item browser = new Item("tcchelpertype", "H5C");
        options.add(browser);
        parameters.put("options", options);

        IRestClientData restData = RESTUtils.getDataFromClientRequest(requestContext);
        return RESTWebserviceInvoker.invoke(cookie, RESTUtils.getServiceName("emulatorsession"), "openPE", parameters, restData);
    }

    // Launches through startSession with the options exactly as given, with no added entry.
    private static String startApplicationWithStartSession(ContainerRequestContext requestContext, String cookie,
            String applicationName, ArrayList<Item> options) throws RESTWebServiceException {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("cookie", cookie);
        parameters.put("name", applicationName);
        parameters.put("options", options);

        IRestClientData restData = RESTUtils.getDataFromClientRequest(requestContext);
        return RESTWebserviceInvoker.invoke(cookie, RESTUtils.getServiceName("emulatorsession"), "startSession", parameters, restData);
    }

    // endApplication, resumeApplication and suspendApplication share one shape: the cookie plus
    // the instance id, sent to the emulatorsession service under a different operation name.
    private static String endApplication(ContainerRequestContext requestContext, String cookie, String id)
            throws RESTWebServiceException {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("cookie", cookie);
        parameters.put("id", id);

        IRestClientData restData = RESTUtils.getDataFromClientRequest(requestContext);
        return RESTWebserviceInvoker.invoke(cookie, RESTUtils.getServiceName("emulatorsession"), "endSession", parameters, restData);
    }

    // Reached only for installed clients after the TCC connection check; its reply becomes the
    // body of the 200.
    private static String resumeApplication(ContainerRequestContext requestContext, String cookie, String id)
            throws RESTWebServiceException {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("cookie", cookie);
        parameters.put("id", id);

        IRestClientData restData = RESTUtils.getDataFromClientRequest(requestContext);
        return RESTWebserviceInvoker.invoke(cookie, RESTUtils.getServiceName("emulatorsession"), "resumeSession", parameters, restData);
    }

    // The reply is returned, but changeInstanceState ignores it and answers 200 with no body.
    private static String suspendApplication(ContainerRequestContext requestContext, String cookie, String id)
            throws RESTWebServiceException {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("cookie", cookie);
        parameters.put("id", id);

        IRestClientData restData = RESTUtils.getDataFromClientRequest(requestContext);
        return RESTWebserviceInvoker.invoke(cookie, RESTUtils.getServiceName("emulatorsession"), "suspendSession", parameters, restData);
    }

   // Looks up a single webtop item by wrapping id in a one-element list under application, and
   // asks for its scottahosts and realhosts attributes; mergeServerListAndDetails reads webtopitem
   // and appserverdetails from the reply.
   private static String listApplicationServers(ContainerRequestContext requestContext, String cookie, String id)
            throws RESTWebServiceException {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("cookie", cookie);

        ArrayList<String> applications = new ArrayList<>();
        applications.add(id);

        params.put("application", applications);

        ArrayList<String> serverAttributes = new ArrayList<>();
        serverAttributes.add("scottahosts");
        serverAttributes.add("realhosts");
        params.put("attrs", serverAttributes);

        IRestClientData restData = RESTUtils.getDataFromClientRequest(requestContext);
        return RESTWebserviceInvoker.invoke(cookie, RESTUtils.getServiceName("webtopcontent"), "lookupWebtopItems", params, restData);
    }
   
    // Builds the array returned by list. It first groups the instances by application_name. Then
    // each application, matched by its long_name, becomes one object: an instances array when any
    // instance matched, every key of the application copied over, and an id derived from long_name
    // by RESTAppId.getId. For example, two sessions with application_name "A" and an app with
    // long_name "A" give one object whose instances array holds both sessions; an app with no
    // sessions gets no instances key.
    protected static String mergeApplicationsAndInstances(JsonArray apps, JsonObject instances) {
        Map<String, ArrayList<JsonObject>> instanceMap = new HashMap<>();

        // A null or empty instances object leaves the map empty, so no application receives
        // instances.
        if (instances != null && !instances.isEmpty()) {
            instances.getJsonArray("emulatorsession")
                    .forEach((value) -> {
                        JsonObject instance = value.asJsonObject();
                        String appName = instance.getString("application_name");
                        // Get-or-create for the per-application list; the put after add stores a
                        // newly created list and re-stores an existing one.
                        ArrayList<JsonObject> appInstances = instanceMap.get(appName);
                        if (appInstances == null) {
                            appInstances = new ArrayList<>();
                        }
                        appInstances.add(instance);
                        instanceMap.put(appName, appInstances);
                    });
        }
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        apps.forEach((value) -> {
            JsonObject currentApp = value.asJsonObject();
            String longName = currentApp.getString("long_name");
            String id = RESTAppId.getId(longName);
            ArrayList<JsonObject> appInstances = instanceMap.get(longName);
            JsonObjectBuilder builder = Json.createObjectBuilder();
            if (appInstances != null) {
                JsonArrayBuilder instancesBuilder = Json.createArrayBuilder();
                appInstances.stream().forEach((inst) -> {
                    instancesBuilder.add(inst);
                });
                builder.add(JSON_INSTANCES, instancesBuilder);
            }
            currentApp.keySet().stream()
                    .forEach((key) -> builder.add(key, currentApp.get(key)));
            // Added after the copied keys; JsonObjectBuilder.add replaces an existing mapping, so
            // any id already present in the application is overwritten by the derived one.
            builder.add(ID, id);
            arrayBuilder.add(builder);
        });

        StringWriter writer = new StringWriter();
        Json.createWriter(writer).writeArray(arrayBuilder.build());
        return writer.toString();
    }

    // Produces {"servers":[...]} from the lookup reply. DNS names are collected first from
    // appserverdetails, then each webtopitem's scottahosts becomes one server entry per host,
    // whether scottahosts holds a single string or an array of strings.
    protected static String mergeServerListAndDetails(JsonObject details) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        HashMap<String, String> dns = addDNSNames(details.getJsonObject("appserverdetails"));
        // Without webtopitem the result is {"servers":[]}.
        if (details.containsKey("webtopitem")) {
            JsonArray serverList = details.getJsonArray("webtopitem");
            serverList.stream()
                    .map((t) -> t.asJsonObject())
                    .forEach((t) -> {
                        // getString throws ClassCastException when scottahosts is an array, so the
                        // catch handles the multi-host form; for example ["h1","h2"] yields two
                        // entries.
                        try {
                            String server = t.getString("scottahosts");
                            addServerInfo(server, dns, builder);
                        } catch (java.lang.ClassCastException cce) {
                            t.getJsonArray("scottahosts").getValuesAs(JsonString.class)
                            .forEach(hostString -> addServerInfo(hostString.getString(), dns, builder));
                        }
                    });
        }
        JsonObjectBuilder result = Json.createObjectBuilder();
        result.add(JSON_SERVERS, builder);

        StringWriter writer = new StringWriter();
        Json.createWriter(writer).writeObject(result.build());
        return writer.toString();
    }

    // Adds {"name":server} and, when the DNS map has an entry for exactly that server name, a
    // dns_name as well.
    protected static void addServerInfo(String server, HashMap<String, String> dns, JsonArrayBuilder builder) {
        JsonObjectBuilder serverBuilder = Json.createObjectBuilder();
        serverBuilder.add(JSON_NAME, server);
        String dnsName = dns.get(server);
        if (dnsName != null) {
            serverBuilder.add("dns_name", dnsName);
        }
        builder.add(serverBuilder);
    }

    // Maps server names to DNS names from appserverdetails, whose appserver member may be one
    // object or an array of objects. A null argument or a missing appserver gives an empty map.
    // getJsonObject throws ClassCastException for the array form, and the catch then reads the
    // member as an array.
    protected static HashMap<String, String> addDNSNames(JsonObject appServerDetails) {
        HashMap<String, String> dnsNames = new HashMap<>();
        if (appServerDetails != null) {
            try {
                JsonObject appServerObject = appServerDetails.getJsonObject("appserver");
                if (appServerObject != null) {
                    addEntry(appServerObject, dnsNames);
                }
            } catch (java.lang.ClassCastException cast) {
                JsonArray appServerDefs = appServerDetails.getJsonArray("appserver");
                if (appServerDefs != null) {
                    appServerDefs.stream()
                            .map((t) -> t.asJsonObject())
                            .forEach((t) -> addEntry(t, dnsNames));
                }
            }
        }
        return dnsNames;
    }

    // Records only definitions that have a dns_name. A leading ".../_ens/" is removed from
    // appservername so the key can be compared with the host names passed to addServerInfo; for
    // example ".../_ens/hostA" is stored as hostA.
    private static void addEntry(JsonObject defn, HashMap<String, String> dnsNames) {
        if (defn.containsKey("dns_name")) {
            String dns = defn.getString("dns_name");
            String serverName = defn.getString("appservername");

            if (serverName.startsWith(".../_ens/")) {
                serverName = serverName.substring(".../_ens/".length(), serverName.length());
            }
            dnsNames.put(serverName, dns);
        }
    }

    // Renames the known body keys to the option names the web service uses; for example
    // dynamicserverport becomes dynamic.server.port and instancename becomes scottasessionname.
    // Any other key passes through unchanged.
    private static String mapName(String key) {
        switch (key) {
            case DYNAMIC_PERMANENT:
                key = "dynamic.permanent";
                break;
            case DYNAMIC_PORT:
                key = "dynamic.server.port";
                break;
            case DYNAMIC_SERVER:
                key = "dynamic.server.ip";
                break;
            case DYNAMIC_PERM_NAME:
                key = "dynamic.permanent.name";
                break;
            case DYNAMIC_TYPE:
                key = "dynamic.application.type";
                break;
            case INSTANCE_NAME:
                key = "scottasessionname";
        }
        return key;
    }

    // Builds the 500 returned when an installed client is required but no TCC connection is
    // initialized; the Server.NoInitializedTCC message is localized with the client request data.
    private Response noTCCAvailable(ContainerRequestContext requestContext) {
        Response response;
        LOG.log(Level.FINEST, "No TCC connection available");
        String messageKey = "Server.NoInitializedTCC";
        String bundle = RESTWebServiceException.localizeError(messageKey, null, RESTUtils.getDataFromClientRequest(requestContext));
        String errorString = RESTUtils.buildErrorString(messageKey, bundle);
        response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorString).build();
        return response;
    }

    // Turns the request body into launch options, one Item per top-level key after mapName. Form
    // bodies use the first value of each key. JSON string values are unwrapped and other values
    // use their JSON text, so {"dynamicserverport":23} gives dynamic.server.port = "23". A null or
    // empty body, or a media type that is neither form nor JSON, gives an empty list.
    private ArrayList<Item> loadOptions(ContainerRequestContext requestContext, String requestBody) {
        ArrayList<Item> options = new ArrayList<>();
        if (requestBody != null && !requestBody.isEmpty()) {
            if (requestContext.getMediaType().isCompatible(MediaType.APPLICATION_FORM_URLENCODED_TYPE)) {
                MultivaluedMap<String, String> formData = RESTUtils.parseFormBody(requestBody);
                formData.keySet().stream()
                        .forEach((key) -> options.add(new Item(mapName(key), formData.getFirst(key))));
            } else if (requestContext.getMediaType().isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
                JsonObject data = RESTUtils.convertStringToJsonObject(requestBody);
                data.keySet().stream()
                        .forEach((key) -> options.add(new Item(mapName(key),
                                data.get(key) instanceof JsonString ? data.getString(key) : data.get(key).toString())));
            } 
        }
        return options;
    }
}
