/*
 * Translates the generic creation and modification parameters into Docker container requests and
 * runs each one asynchronously on the service's executor. create validates the parameters and
 * fills the request builder on the calling thread. Its task then posts to /containers/create and
 * looks the new id up again, so the returned Machine has the inspect form. destroy sends DELETE
 * for the container, and modify posts resource changes to update and, when asked, makes a separate
 * rename call.
 */
package com.oracle.jamm.docker;

import com.oracle.jamm.JAMMConnectException;
import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineFactory;
import com.oracle.jamm.util.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A docker machine factory allowing machine creation using different
 * templates.
 * 
 * The factory tracks the async task, returning information upon completion and to enable overall machine tracking.
 * 
 *
 */
public class DockerMachineFactory implements MachineFactory {
    private static final Logger LOG = Logger.getLogger(DockerMachineFactory.class.getName());

    public static final String PATH_CREATE = "/create";
    public static final String PATH_UPDATE = "/update";
    public static final String PATH_RENAME = "/rename";
    public static final String PROP_NEW_NAME = "newname";

    public static final String DOCKER_PARAM_IMAGE = "image"; 
    public static final String DOCKER_PARAM_LABELS = "labels";
    public static final String DOCKER_PARAM_ENV ="env";

    private final DockerMachineService service;    

    /**
     * Construct with specified machine service.
     * 
     * @param service docker machine service
     */
    public DockerMachineFactory(DockerMachineService service) {
        this.service = service;
    }

    @Override
    public Future<Machine> create(Map<String,Object> params) throws JAMMException {
        JsonObjectBuilder dockerParams = Json.createObjectBuilder();

        // The image is the only required parameter; without it the exception is thrown at once,
        // before any task is queued.
        if (!params.containsKey(MachineFactory.CREATE_PARAM_IMAGE)) {
            throw new JAMMException("Cannot create machine without image param");
        }
        dockerParams.add(DOCKER_PARAM_IMAGE, params.get(MachineFactory.CREATE_PARAM_IMAGE).toString());

        if (params.containsKey(MachineFactory.CREATE_PARAM_GROUPS)) {
            JsonObjectBuilder dockerLabels = Json.createObjectBuilder();
            ((List<String>) params.get(MachineFactory.CREATE_PARAM_GROUPS)).stream().forEach((String group) -> {
                // Each group must be "key=value". Splitting at the first '=' keeps any later ones
                // in the value, so "tier=a=b" becomes label tier with value a=b, and an entry
                // without '=' fails on kv[1].
                String[] kv = group.split("=", 2);
                dockerLabels.add(kv[0], kv[1]);
            });
            dockerParams.add(DOCKER_PARAM_LABELS, dockerLabels.build());
        }

        // The env array is always sent, left empty when neither a user key nor a user id is given,
        // with entries such as "user_id=42".
        JsonArrayBuilder envVars = Json.createArrayBuilder();
        if (params.containsKey(MachineFactory.CREATE_PARAM_USER_KEY)) {
            envVars.add("user_key=" + params.get(MachineFactory.CREATE_PARAM_USER_KEY));
        }
        if (params.containsKey(MachineFactory.CREATE_PARAM_USER_ID)) {
            envVars.add("user_id=" + params.get(MachineFactory.CREATE_PARAM_USER_ID));
        }
        dockerParams.add(DOCKER_PARAM_ENV, envVars.build());

        if (params.containsKey(MachineFactory.CREATE_PARAM_CUSTOM)) {
            Map<String,Object> customParams = (Map<String,Object>) params.get(MachineFactory.CREATE_PARAM_CUSTOM);
            // Custom parameters are merged last, so a custom key named image, labels or env
            // replaces the value built above.
            dockerParams.addAll(JsonUtils.asJsonObjectBuilder(customParams));
        }
        // The builder is only built inside the task, so a creation failure or a missing Id in the
        // response surfaces through the future.
        return service.executor().submit(() -> {
            // create
            JsonObject response = service.client().target().path(DockerMachineService.PATH_CONTAINERS + PATH_CREATE)
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.json(dockerParams.build()), JsonObject.class);
            LOG.log(Level.FINE, "Create response {0}", response);
            String id = response.getString(DockerMachineService.PROP_ID);
            // read back created id
            return service.lookup(id);
        });
    }

    @Override
    public Future<Boolean> destroy(Machine machine) throws JAMMException {
        return service.executor().submit(() -> {
            Response response = service.client().target()
                .path(DockerMachineService.PATH_CONTAINERS + "/" + machine.getId())
                .request(MediaType.APPLICATION_JSON)
                .delete();
            LOG.log(Level.FINE, "Delete response {0}", response.toString());
            // Success means HTTP 204; any other status gives false.
            return (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode());
        });
    }

    @Override
    public Future<Boolean> modify(Machine machine, Map<String,Object> params) throws JAMMConnectException {
        return service.executor().submit(() -> {
            WebTarget container = service.client().target()
                .path(DockerMachineService.PATH_CONTAINERS + "/" + machine.getId());
            // The whole params map, newname included, is sent as the update body.
            Response response = container.path(PATH_UPDATE)
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.json(JsonUtils.asJsonObject(params)));
            LOG.log(Level.FINE, "Modify response {0}", response.toString());
            // Docker renames through its own call (204); update changes only resources.
            boolean renamed = !params.containsKey(PROP_NEW_NAME) || container.path(PATH_RENAME)
                .queryParam("name", params.get(PROP_NEW_NAME)).request().post(null)
                .getStatus() == Response.Status.NO_CONTENT.getStatusCode();
            // Both steps must pass: the update needs 200, and the rename is tried only when
            // newname is present. Without newname, renamed is true and only the update status
            // counts. For example, an update returning 200 with a rename returning 409 gives
            // false.
            return (response.getStatus() == Response.Status.OK.getStatusCode()) && renamed;
        });
    }

}
