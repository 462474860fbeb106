/*
 * Implements the machine service against a Docker REST endpoint. Lookups and searches run
 * synchronously on the caller's thread, while the controller and factory it hands out queue their
 * requests on the executor given at construction. Both helpers reach back through client() and
 * executor(), and the factory reuses lookup to read a freshly created container. Search results
 * come from the container list and lookups from the inspect call, so Machines from the two differ
 * in JSON shape.
 */
package com.oracle.jamm.docker;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineController;
import com.oracle.jamm.MachineFactory;
import com.oracle.jamm.MachineService;
import com.oracle.jamm.MachineServiceConfig;
import com.oracle.jamm.RemoteAccessInfo;
import com.oracle.jamm.util.MachineRemoteAccessInfo;
import com.oracle.jamm.util.RESTClient;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.ws.rs.core.MediaType;

/**
 * A docker machine service backed by a docker REST API.
 * 
 *
 */
public class DockerMachineService implements MachineService {

    public static final String PATH_CONTAINERS = "/containers";
    public static final String PATH_JSON = "/json";

    public static final String PROP_ID = "Id";

    public static final String DOCKER_PARAM_ALL = "all";
    public static final String DOCKER_PARAM_FILTERS = "filters";
    public static final String DOCKER_PARAM_ANCESTOR = "ancestor";
    public static final String DOCKER_PARAM_LABEL = "label";
    
    private static final Logger LOG = Logger.getLogger(DockerMachineService.class.getName());

    private final RESTClient restClient;
    private final ExecutorService executor;

    /**
     * Construct a Docker service from the specified config, using the specified executor
     * for creation, start/stop operations.
     * 
     * @param config docker service config
     * @param exector executor
     */
    public DockerMachineService(MachineServiceConfig config, ExecutorService exector) {
        // The credentials come from config.getPassword, which returns a copy.
        restClient = new RESTClient(config.getUrl().toString(),
            config.getUser(), config.getPassword());
        executor = exector;
    }

    @Override
    public Machine lookup(String id) throws JAMMException {
        try {
            // GET /containers/{id}/json returns the inspect form. An IOException is logged at FINE
            // and rethrown as a JAMMException that keeps the cause.
            JsonObject containerInfo = restClient.getObject(PATH_CONTAINERS + "/" + id + PATH_JSON);
            return new DockerContainerMachine(containerInfo);
        } catch (IOException ioe) {
            LOG.log(Level.FINE, "Unable to lookup docker container {0} : {1}", new Object[] {id, ioe});
            throw new JAMMException("Machine lookup failed", ioe);
        }
    }

    @Override
    public List<Machine> search(Map<String,Object> searchParams) throws JAMMException {

        Map<String, Object> dockerParams = new HashMap<>();
        // Only OS types and groups are translated, into Docker's ancestor and label filters; other
        // keys are ignored.
        if (searchParams.containsKey(MachineService.SEARCH_PARAM_OSTYPES)) {
            dockerParams.put(DOCKER_PARAM_ANCESTOR, searchParams.get(MachineService.SEARCH_PARAM_OSTYPES));
        }
        if (searchParams.containsKey(MachineService.SEARCH_PARAM_GROUPS)) {
            dockerParams.put(DOCKER_PARAM_LABEL, searchParams.get(MachineService.SEARCH_PARAM_GROUPS));
        }
        
        String filterStr;
        try {
            Writer writer = new StringWriter();
            // The filter map is written as JSON and URL-encoded. For example, groups ["env=prod"]
            // give {"label":["env=prod"]}, and empty params give {}.
            Json.createWriter(writer).write(Json.createObjectBuilder(dockerParams).build());
            filterStr = URLEncoder.encode(writer.toString(), StandardCharsets.UTF_8.toString());
        } catch (IOException ioe) {
            LOG.log(Level.FINE, "Failed to create JSON for search params {0} : {1}", new Object[] {searchParams, ioe});
            throw new JAMMException("Could not parse search params", ioe);
        }
        LOG.log(Level.FINE, "Searching docker {0} for {1}", new Object[] {this, filterStr});

        // all=true puts stopped containers in the list as well as running ones.
        JsonArray containers = client().target().path(PATH_CONTAINERS + PATH_JSON)
            .queryParam(DOCKER_PARAM_ALL, "true")
            .queryParam(DOCKER_PARAM_FILTERS, filterStr)
            .request(MediaType.APPLICATION_JSON).get(JsonArray.class);

        return containers.stream()
            .map(data -> (Machine) (new DockerContainerMachine(data.asJsonObject())))
            .collect(Collectors.toList());
    }

    @Override
    public RemoteAccessInfo getRemoteAccessInfo(Machine machine) throws JAMMException {
        String consoleUrl = null;
        List<String> ips = new ArrayList<>();

        Object networkSettings = machine.getProperty(DockerContainerMachine.PROP_NETWORKSETTINGS);
        // getProperty returns a JSON value, and a JSON object is also a Map, so the check passes
        // for an object. The nested Networks map is then walked, adding one address per network
        // entry.
        if (networkSettings != null && networkSettings instanceof Map<?,?>) {
            Map<String,Map> networks = (Map<String,Map>) ((Map<String,Object>)networkSettings).get(DockerContainerMachine.PROP_NETWORKS);
            networks.forEach((key, value) -> {
                String ip = value.get(DockerContainerMachine.PROP_IPADDRESS).toString();
                ips.add(ip);
            });
        }
        // No console URL is known for containers, so it stays null.
        return new MachineRemoteAccessInfo(machine, consoleUrl, ips);
    }

    public RESTClient client() {
        return restClient;
    }
    
    /**
     * Nothing is released here; the executor belongs to the caller that passed it in and keeps
     * running.
     */
    @Override
    public void shutdown() {
    }

    /**
     * A new controller or factory is made on each call; each keeps only a reference to this
     * service.
     */
    @Override
    public MachineController controller() {
        return new DockerMachineController(this);
    }

    @Override
    public MachineFactory factory() {
        return new DockerMachineFactory(this);
    }

    public ExecutorService executor() {
        return executor;
    }
}
