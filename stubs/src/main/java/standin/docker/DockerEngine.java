/*
 * Routes each request, after dropping any leading /vN.NN version segment, to list, create,
 * inspect, control or delete, all working on one map of containers kept in creation order.
 */
package standin.docker;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Stand-in for the Docker Engine REST API, a host program that this machine does not run. It answers only the
 * calls that jamm's Docker machine service makes (list, inspect, create, start, stop, kill, pause, unpause,
 * update, rename and delete of containers), from containers it keeps in memory; no container process is run, so a
 * container's state is what these calls make it. Listens on loopback:
 * {@code java -cp <stubs classes>:<javax.json jar> standin.docker.DockerEngine [port]} (default 2375).
 */
public class DockerEngine implements HttpHandler {

    private static final String RUNNING = "running";
    private static final String PAUSED = "paused";
    private static final String EXITED = "exited";

    /** Containers by id, in creation order. */
    private final Map<String, Container> containers = new LinkedHashMap<>();
    private int created;

    private static class Container {
        String id;
        String name;
        String image;
        JsonObject labels;
        JsonValue env;
        String state = "created";
        String ipAddress = "";
        /**
         * Creation time is kept as Unix seconds and used as is both in the list, as Docker does,
         * and in inspect, where Docker gives an RFC 3339 timestamp string instead.
         */
        long createdAt = System.currentTimeMillis() / 1000;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new DockerEngine());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 2375);
        System.out.println("Docker Engine stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/")
                    .replaceAll("^/+|/+$", "").split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.length < 2 || !path[0].equals("containers")) {
                reply(exchange, 404, message("page not found"));
            } else if (path.length == 2 && path[1].equals("json") && method.equals("GET")) {
                list(exchange, query);
            } else if (path.length == 2 && path[1].equals("create") && method.equals("POST")) {
                create(exchange, query);
            } else {
                Container container = find(path[1]);
                if (container == null) {
                    reply(exchange, 404, message("No such container: " + path[1]));
                } else if (path.length == 2 && method.equals("DELETE")) {
                    delete(exchange, container, query);
                } else if (path.length == 3 && path[2].equals("json") && method.equals("GET")) {
                    reply(exchange, 200, inspect(container));
                } else if (path.length == 3 && method.equals("POST")) {
                    control(exchange, container, path[2], query);
                } else {
                    reply(exchange, 404, message("page not found"));
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, message(String.valueOf(e.getMessage())));
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        boolean all = Boolean.parseBoolean(query.get("all")) || "1".equals(query.get("all"));
        // Only the label and ancestor filters are applied; any other filter Docker knows, such as
        // status, name or id, is ignored here.
        JsonObject filters = query.containsKey("filters")
                ? Json.createReader(new StringReader(query.get("filters"))).readObject()
                : JsonValue.EMPTY_JSON_OBJECT;
        JsonArrayBuilder list = Json.createArrayBuilder();
        for (Container c : containers.values()) {
            if ((all || c.state.equals(RUNNING))
                    && filterValues(filters, "label").stream().allMatch(label -> hasLabel(c, label))
                    && matchesAny(filterValues(filters, "ancestor"), c)) {
                list.add(Json.createObjectBuilder()
                        .add("Id", c.id)
                        .add("Names", Json.createArrayBuilder().add("/" + c.name))
                        .add("Image", c.image)
                        .add("Created", c.createdAt)
                        .add("State", c.state)
                        .add("Status", status(c))
                        .add("Labels", c.labels)
                        .add("NetworkSettings", networkSettings(c)));
            }
        }
        reply(exchange, 200, list.build());
    }

    /** A filter's values, given either as an array of strings or as an object whose keys are the values. */
    private static List<String> filterValues(JsonObject filters, String name) {
        List<String> values = new ArrayList<>();
        JsonValue value = filters.get(name);
        if (value instanceof JsonObject) {
            values.addAll(((JsonObject) value).keySet());
        } else if (value != null && value.getValueType() == JsonValue.ValueType.ARRAY) {
            value.asJsonArray().forEach(v -> values.add(((JsonString) v).getString()));
        }
        return values;
    }

    private static boolean hasLabel(Container c, String label) {
        String[] kv = label.split("=", 2);
        return c.labels.containsKey(kv[0]) && (kv.length == 1 || c.labels.getString(kv[0]).equals(kv[1]));
    }

    private static boolean matchesAny(List<String> ancestors, Container c) {
        return ancestors.isEmpty() || ancestors.stream().anyMatch(a -> withTag(a).equals(withTag(c.image)));
    }

    private static String withTag(String image) {
        return image.substring(image.lastIndexOf('/') + 1).contains(":") ? image : image + ":latest";
    }

    private void create(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, JsonValue> config = new HashMap<>();
        readBody(exchange).forEach((key, value) -> config.put(key.toLowerCase(), value));
        if (!(config.get("image") instanceof JsonString)) {
            reply(exchange, 400, message("Config cannot be empty in order to create a container"));
            return;
        }
        Container c = new Container();
        c.id = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
        c.image = ((JsonString) config.get("image")).getString();
        // The image is never checked, where Docker answers 404 for an image it lacks, and a
        // default name replaces Docker's random one: the counter grows on every create, so a third
        // create of repo/nginx:1.25 without a name gives nginx-3.
        c.name = query.getOrDefault("name", c.image.replaceAll("^.*/|:.*$", "") + "-" + (++created));
        if (containers.values().stream().anyMatch(other -> other.name.equals(c.name))) {
            reply(exchange, 409, message("Conflict. The container name \"/" + c.name + "\" is already in use"));
            return;
        }
        c.labels = config.get("labels") instanceof JsonObject ? (JsonObject) config.get("labels")
                : JsonValue.EMPTY_JSON_OBJECT;
        c.env = config.getOrDefault("env", JsonValue.EMPTY_JSON_ARRAY);
        containers.put(c.id, c);
        reply(exchange, 201, Json.createObjectBuilder().add("Id", c.id).add("Warnings", JsonValue.EMPTY_JSON_ARRAY)
                .build());
    }

    private JsonObject inspect(Container c) {
        return Json.createObjectBuilder()
                .add("Id", c.id)
                .add("Name", "/" + c.name)
                .add("Created", c.createdAt)
                .add("Image", c.image)
                .add("State", Json.createObjectBuilder().add("Status", c.state)
                        .add("Running", c.state.equals(RUNNING) || c.state.equals(PAUSED))
                        .add("Paused", c.state.equals(PAUSED)))
                .add("Config", Json.createObjectBuilder().add("Image", c.image).add("Labels", c.labels)
                        .add("Env", c.env))
                .add("NetworkSettings", networkSettings(c))
                .build();
    }

    private static JsonObjectBuilder networkSettings(Container c) {
        return Json.createObjectBuilder().add("Networks", Json.createObjectBuilder()
                .add("bridge", Json.createObjectBuilder().add("IPAddress", c.ipAddress)));
    }

    private static String status(Container c) {
        switch (c.state) {
            case RUNNING: return "Up";
            case PAUSED: return "Up (Paused)";
            // The status is fixed text with exit code 0, where Docker reports the container's own
            // exit code and the time elapsed, as in Up 5 minutes.
            case EXITED: return "Exited (0)";
            default: return "Created";
        }
    }

    /** start, stop, kill, pause, unpause, update and rename: 204 when done, 304 when already so, 409 when not possible. */
    private void control(HttpExchange exchange, Container c, String op, Map<String, String> query) throws IOException {
        boolean up = c.state.equals(RUNNING) || c.state.equals(PAUSED);
        switch (op) {
            case "start":
                if (up) {
                    reply(exchange, 304, null);
                    return;
                }
                c.state = RUNNING;
                // The address follows from the container's place in creation order, not from
                // Docker's address allocation: the third container created gets 172.17.0.4.
                c.ipAddress = "172.17.0." + (2 + new ArrayList<>(containers.keySet()).indexOf(c.id) % 250);
                break;
            case "stop":
            case "kill":
                if (!up) {
                    if (op.equals("stop")) {
                        reply(exchange, 304, null);
                    } else {
                        reply(exchange, 409, message("Container " + c.id + " is not running"));
                    }
                    return;
                }
                c.state = EXITED;
                c.ipAddress = "";
                break;
            case "pause":
            case "unpause":
                if (!c.state.equals(op.equals("pause") ? RUNNING : PAUSED)) {
                    reply(exchange, 409, message("Container " + c.id + " is not "
                            + (op.equals("pause") ? "running" : "paused")));
                    return;
                }
                c.state = op.equals("pause") ? PAUSED : RUNNING;
                break;
            case "update":
                // The body is read and dropped, so no resource limit changes, whereas Docker
                // applies the limits it is sent.
                readBody(exchange);
                reply(exchange, 200, Json.createObjectBuilder().add("Warnings", JsonValue.EMPTY_JSON_ARRAY).build());
                return;
            case "rename":
                if (containers.values().stream().anyMatch(other -> other.name.equals(query.get("name")))) {
                    reply(exchange, 409, message("Conflict. The container name \"/" + query.get("name") + "\" is already in use"));
                    return;
                }
                c.name = query.get("name");
                break;
            default:
                reply(exchange, 404, message("page not found"));
                return;
        }
        reply(exchange, 204, null);
    }

    private void delete(HttpExchange exchange, Container c, Map<String, String> query) throws IOException {
        if ((c.state.equals(RUNNING) || c.state.equals(PAUSED)) && !Boolean.parseBoolean(query.get("force"))) {
            reply(exchange, 409, message("You cannot remove a " + c.state + " container " + c.id
                    + ". Stop the container before attempting removal or force remove"));
            return;
        }
        containers.remove(c.id);
        reply(exchange, 204, null);
    }

    /** A container by full id, name or unique id prefix. */
    private Container find(String idOrName) {
        Container byId = containers.get(idOrName);
        if (byId != null) {
            return byId;
        }
        List<Container> matches = new ArrayList<>();
        for (Container c : containers.values()) {
            if (c.name.equals(idOrName) || c.name.equals(idOrName.replaceFirst("^/", ""))) {
                return c;
            } else if (c.id.startsWith(idOrName)) {
                matches.add(c);
            }
        }
        return matches.size() == 1 ? matches.get(0) : null;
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

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return body.isBlank() ? JsonValue.EMPTY_JSON_OBJECT : Json.createReader(new StringReader(body)).readObject();
        }
    }

    private static JsonObject message(String message) {
        return Json.createObjectBuilder().add("message", message).build();
    }

    private static void reply(HttpExchange exchange, int status, JsonValue body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
