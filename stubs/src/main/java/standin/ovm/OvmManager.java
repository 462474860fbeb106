/*
 * Keeps every object in one id-keyed map and holds references between objects as Obj values,
 * written out as id objects. The handler routes /Type, /Type/id, /Type/{id} and /Type/{id}/action
 * paths, and each change is wrapped in a job whose result it returns.
 */
package standin.ovm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonStructure;
import javax.json.JsonValue;

/**
 * Stand-in for the Oracle VM Manager REST API, a server that commands hypervisors and that this machine does not
 * run. It answers only the calls that jamm's OVM machine service makes, from server pools, servers, VMs, virtual
 * NICs and resource groups (tags) it keeps in memory; no VM runs, so a VM's run state is what the jobs make it.
 * Every job runs when it is requested and is done at once. Listens on loopback:
 * {@code java -cp <stubs classes>:<javax.json jar> standin.ovm.OvmManager [port [pool/server/vm:osType[:tag,...] ...]]}
 * (default port 7002); the base URL is {@code http://127.0.0.1:<port>/}.
 */
public class OvmManager implements HttpHandler {

    private static final String MODEL = "com.oracle.ovm.mgr.ws.model.";
    private static final List<String> TYPES = Arrays.asList("Vm", "Server", "ServerPool", "Repository",
            "ResourceGroup", "VirtualNic", "VmCloneDefinition", "Job");

    /** All objects by id; an object's fields hold strings, booleans, JSON values, objects (as ids) or lists of them. */
    private final Map<String, Obj> objects = new LinkedHashMap<>();
    private int lastId;

    private final class Obj {
        final String type;
        final String id;
        String name;
        final Map<String, Object> fields = new LinkedHashMap<>();

        Obj(String type, String name) {
            this.type = type;
            this.id = String.format("0004fb%026x", ++lastId);
            this.name = name;
            objects.put(id, this);
        }

        @SuppressWarnings("unchecked")
        List<Obj> list(String field) {
            return (List<Obj>) fields.computeIfAbsent(field, f -> new ArrayList<Obj>());
        }

        Obj ref(String field) {
            return (Obj) fields.get(field);
        }

        JsonObject idObject() {
            return Json.createObjectBuilder().add("type", MODEL + type).add("value", id).add("name", name).build();
        }

        JsonObject toJson() {
            JsonObjectBuilder json = Json.createObjectBuilder().add("id", idObject()).add("name", name);
            fields.forEach((key, value) -> json.add(key, toJsonValue(value)));
            return json.build();
        }
    }

    private static JsonValue toJsonValue(Object value) {
        if (value instanceof Obj) {
            return ((Obj) value).idObject();
        } else if (value instanceof List) {
            JsonArrayBuilder array = Json.createArrayBuilder();
            ((List<?>) value).forEach(v -> array.add(toJsonValue(v)));
            return array.build();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? JsonValue.TRUE : JsonValue.FALSE;
        } else if (value instanceof JsonValue) {
            return (JsonValue) value;
        } else {
            return Json.createValue(String.valueOf(value));
        }
    }

    /**
     * Adds a VM, stopped, and the pool, server and tags it names when they are new.
     *
     * @param spec {@code pool/server/vm:osType[:tag,...]}
     */
    public synchronized void addVm(String spec) {
        String[] path = spec.split("/", 3);
        String[] vmSpec = path[2].split(":", 3);
        Obj pool = findByName("ServerPool", path[0]);
        if (pool == null) {
            pool = new Obj("ServerPool", path[0]);
            pool.list("serverIds");
            pool.list("vmIds");
            pool.fields.put("repositoryId", new Obj("Repository", path[0] + "-repository"));
        }
        Obj server = findByName("Server", path[1]);
        if (server == null) {
            server = new Obj("Server", path[1]);
            server.fields.put("serverPoolId", pool);
            server.list("vmIds");
            pool.list("serverIds").add(server);
        }
        Obj vm = newVm(vmSpec[0], "", vmSpec.length > 1 ? vmSpec[1] : "Other", server);
        if (vmSpec.length > 2) {
            for (String tag : vmSpec[2].split(",")) {
                Obj group = findByName("ResourceGroup", tag);
                if (group == null) {
                    group = new Obj("ResourceGroup", tag);
                }
                group.list("resourceIds").add(vm);
            }
        }
    }

    private Obj newVm(String name, String description, String osType, Obj server) {
        Obj pool = server.ref("serverPoolId");
        Obj vm = new Obj("Vm", name);
        Obj vnic = new Obj("VirtualNic", name + "-nic0");
        vnic.fields.put("vmId", vm);
        vnic.fields.put("ipAddresses", Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("address", "192.0.2." + (1 + lastId % 254))).build());
        vm.fields.put("description", description);
        vm.fields.put("osType", osType);
        vm.fields.put("vmRunState", "STOPPED");
        vm.fields.put("serverPoolId", pool);
        vm.fields.put("serverId", server);
        vm.fields.put("repositoryId", pool.ref("repositoryId"));
        vm.list("virtualNicIds").add(vnic);
        server.list("vmIds").add(vm);
        pool.list("vmIds").add(vm);
        return vm;
    }

    private Obj findByName(String type, String name) {
        return objects.values().stream().filter(o -> o.type.equals(type) && o.name.equals(name)).findFirst()
                .orElse(null);
    }

    private Obj find(String type, String id) {
        Obj obj = objects.get(id);
        return obj != null && obj.type.equals(type) ? obj : null;
    }

    public static HttpServer start(int port, OvmManager manager) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", manager);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        OvmManager manager = new OvmManager();
        for (int i = 1; i < args.length; i++) {
            manager.addVm(args[i]);
        }
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 7002, manager);
        System.out.println("OVM Manager stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String method = exchange.getRequestMethod();
            if (!TYPES.contains(path[0]) || path.length > 3) {
                reply(exchange, 404, error("No such resource " + exchange.getRequestURI().getPath()));
            } else if (path.length == 1) {
                collection(exchange, path[0], method);
            } else if (path.length == 2 && path[1].equals("id") && method.equals("GET")) {
                JsonArrayBuilder ids = Json.createArrayBuilder();
                objects.values().stream().filter(o -> o.type.equals(path[0])).forEach(o -> ids.add(o.idObject()));
                reply(exchange, 200, ids.build());
            } else {
                Obj obj = find(path[0], path[1]);
                if (obj == null) {
                    reply(exchange, 404, error("No such " + path[0] + " with id " + path[1]));
                } else if (path.length == 2) {
                    object(exchange, obj, method);
                } else {
                    vmAction(exchange, obj, path[2], method);
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error(String.valueOf(e)));
        }
    }

    /** GET lists every object of the type; PUT with an array of ids gives the objects of those ids. */
    private void collection(HttpExchange exchange, String type, String method) throws IOException {
        JsonArrayBuilder array = Json.createArrayBuilder();
        if (method.equals("GET")) {
            objects.values().stream().filter(o -> o.type.equals(type)).forEach(o -> array.add(o.toJson()));
        } else if (method.equals("PUT")) {
            readBody(exchange).asJsonArray().forEach(id -> {
                Obj obj = find(type, id.asJsonObject().getString("value"));
                if (obj != null) {
                    array.add(obj.toJson());
                }
            });
        } else {
            reply(exchange, 405, error(method + " not allowed"));
            return;
        }
        reply(exchange, 200, array.build());
    }

    private void object(HttpExchange exchange, Obj obj, String method) throws IOException {
        switch (method) {
            case "GET":
                reply(exchange, 200, obj.toJson());
                break;
            case "PUT":
                if (!obj.type.equals("Vm")) {
                    reply(exchange, 405, error(method + " not allowed"));
                    return;
                }
                // Only name and description are taken from the body, and a body without
                // description clears it; any other VM attribute the real manager would update is
                // ignored.
                JsonObject changed = readBody(exchange).asJsonObject();
                reply(exchange, 200, job("Modify Vm " + obj.name, null, () -> {
                    obj.name = changed.getString("name", obj.name);
                    obj.fields.put("description", changed.getString("description", ""));
                    return null;
                }));
                break;
            case "DELETE":
                reply(exchange, 200, job("Delete " + obj.type + " " + obj.name, null, () -> delete(obj)));
                break;
            default:
                reply(exchange, 405, error(method + " not allowed"));
        }
    }

    private String delete(Obj obj) {
        if (obj.type.equals("Vm")) {
            if (!"STOPPED".equals(obj.fields.get("vmRunState"))) {
                return "Vm " + obj.name + " is " + obj.fields.get("vmRunState") + ", it must be stopped to be deleted";
            }
            obj.list("virtualNicIds").forEach(vnic -> objects.remove(vnic.id));
            objects.values().forEach(o -> o.fields.values().forEach(v -> {
                if (v instanceof List) {
                    ((List<?>) v).remove(obj);
                }
            }));
        } else if (obj.type.equals("Job")) {
            return "Job " + obj.name + " is done";
        } else if (!obj.type.equals("VmCloneDefinition")) {
            return obj.type + " " + obj.name + " cannot be deleted";
        }
        objects.remove(obj.id);
        return null;
    }

    private void vmAction(HttpExchange exchange, Obj vm, String action, String method) throws IOException {
        if (!vm.type.equals("Vm")) {
            reply(exchange, 404, error("No such resource " + exchange.getRequestURI().getPath()));
        } else if (action.equals("vmConsoleUrl") && method.equals("GET")) {
            Obj server = vm.ref("serverId");
            byte[] url = ("vnc://" + server.name + ":" + (5900 + server.list("vmIds").indexOf(vm)))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, url.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(url);
            }
        } else if (action.equals("VmCloneDefinition") && method.equals("POST")) {
            Obj definition = new Obj("VmCloneDefinition", vm.name + "-clone-definition");
            definition.fields.put("vmId", vm);
            reply(exchange, 200, job("Create VmCloneDefinition for " + vm.name, definition, () -> null));
        } else if (action.equals("clone") && method.equals("PUT")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Obj definition = find("VmCloneDefinition", query.getOrDefault("vmCloneDefinitionId", ""));
            Obj pool = find("ServerPool", query.getOrDefault("serverPoolId", ""));
            if (definition == null || pool == null || find("Repository", query.getOrDefault("repositoryId", "")) == null) {
                reply(exchange, 200, job("Clone Vm " + vm.name, null,
                        () -> "Clone needs an existing serverPoolId, repositoryId and vmCloneDefinitionId"));
                return;
            }
            // The clone is placed on the source VM's server and pool; the requested pool and
            // repository are only checked to exist, whereas the real manager puts the clone where
            // the request names.
            Obj clone = newVm(vm.name + "-" + (1 + objects.values().stream()
                    .filter(o -> o.type.equals("Vm") && o.name.startsWith(vm.name + "-")).count()),
                    (String) vm.fields.get("description"), (String) vm.fields.get("osType"), vm.ref("serverId"));
            reply(exchange, 200, job("Clone Vm " + vm.name, clone, () -> null));
        } else if (method.equals("PUT") && Arrays.asList("start", "stop", "suspend", "resume", "kill").contains(action)) {
            reply(exchange, 200, job(action + " Vm " + vm.name, null, () -> runStateChange(vm, action)));
        } else {
            reply(exchange, 404, error("No such resource " + exchange.getRequestURI().getPath()));
        }
    }

    /** Changes the VM's run state, or says why it cannot. */
    private static String runStateChange(Obj vm, String action) {
        String state = (String) vm.fields.get("vmRunState");
        Map<String, List<String>> from = new HashMap<>();
        from.put("start", Arrays.asList("STOPPED"));
        from.put("stop", Arrays.asList("RUNNING", "SUSPENDED"));
        from.put("kill", Arrays.asList("RUNNING", "SUSPENDED"));
        from.put("suspend", Arrays.asList("RUNNING"));
        from.put("resume", Arrays.asList("SUSPENDED"));
        if (!from.get(action).contains(state)) {
            return "Vm " + vm.name + " is " + state + ", cannot " + action + " it";
        }
        vm.fields.put("vmRunState", action.equals("suspend") ? "SUSPENDED"
                : action.equals("start") || action.equals("resume") ? "RUNNING" : "STOPPED");
        return null;
    }

    /** Runs the work of a job, which gives an error message or null on success, and returns the done job. */
    private JsonObject job(String name, Obj result, java.util.function.Supplier<String> work) {
        Obj job = new Obj("Job", name);
        String failure = work.get();
        String state = failure == null ? "SUCCESS" : "FAILURE";
        job.fields.put("done", true);
        job.fields.put("jobRunState", state);
        job.fields.put("jobSummaryState", state);
        if (failure != null) {
            job.fields.put("error", Json.createObjectBuilder().add("message", failure).build());
        } else if (result != null) {
            job.fields.put("resultId", result);
        }
        return job.toJson();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String param : rawQuery.split("&")) {
                String[] kv = param.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static JsonStructure readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return Json.createReader(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8))).read();
        }
    }

    private static JsonObject error(String message) {
        return Json.createObjectBuilder().add("message", message).build();
    }

    private static void reply(HttpExchange exchange, int status, JsonValue body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
