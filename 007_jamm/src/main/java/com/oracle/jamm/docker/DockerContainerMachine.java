/*
 * Wraps one Docker container JSON object and reads name, id and state from it on each call. The
 * object is either an entry from the container list or a single container inspect result. The two
 * shapes differ: a list entry has a "Names" array and a string "State", while an inspect result
 * has a "Name" string and a "State" object, so getName and getStatus accept both.
 */
package com.oracle.jamm.docker;

import com.oracle.jamm.Machine;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

/**
 * A docker container machine. 
 *
 */
public class DockerContainerMachine implements Machine {

    public static final String PROP_NAME = "Name";
    public static final String PROP_NAMES = "Names";
    public static final String PROP_ID = "Id";
    public static final String PROP_STATE = "State";
    public static final String PROP_STATUS = "Status";
    public static final String PROP_NETWORKSETTINGS = "NetworkSettings";
    public static final String PROP_NETWORKS = "Networks";
    public static final String PROP_IPADDRESS = "IPAddress";

    public static final String STATE_RUNNING = "running";
    public static final String STATE_EXITED = "exited";

    private final JsonObject containerInfo;

    /**
     * Construct using specified container JSON response.
     * 
     * @param containerInfo container JSON
     */
    public DockerContainerMachine(JsonObject containerInfo) {
        this.containerInfo = containerInfo;
    }

    @Override
    public String getName() {
        String name = containerInfo.getString(PROP_NAME, "");
        if (name != null && !name.isEmpty()) {
            // Docker reports names with a leading slash, so the first character is dropped: "/web"
            // becomes "web".
            return name.substring(1);
        } else {
            JsonArray names = containerInfo.getJsonArray(PROP_NAMES);
            if (names != null && !names.isEmpty()) {
                return names.getJsonString(0).getString().substring(1);
            } else {
                return null;
            }
        }
    }

    @Override
    public String getId() {
        // getString without a default throws if "Id" is absent, so the wrapped JSON must carry an
        // id.
        return containerInfo.getString(PROP_ID);
    }

    @Override
    public boolean isUp() {
        return getStatus() == Machine.Status.READY;
    }

    @Override
    public Object getProperty(String name) {
        return containerInfo.get(name);
    }

    @Override
    public String toString() {
        return "Docker container " + getName() + " [id="+ getId() + " status=" + getStatus() + "]";
    }

    @Override
    public Status getStatus() {
        JsonValue state = containerInfo.get(PROP_STATE);
        if (state != null) {
            String statusString = "";
            if (state.getValueType() == JsonValue.ValueType.STRING) {
                // toString of a JSON string keeps its quotes, so they are stripped before
                // matching.
                statusString = state.toString().replace("\"", "");
            } else if (state.getValueType() == JsonValue.ValueType.OBJECT) {
               statusString = state.asJsonObject().getString(PROP_STATUS);
            }
            // Only running and exited are mapped. Any other state, such as paused, or a State that
            // is neither a string nor an object, falls through to UNKNOWN.
            switch (statusString) {
                case STATE_RUNNING: return Machine.Status.READY;
                case STATE_EXITED: return Machine.Status.STOPPED;
            }
        }
        return Status.UNKNOWN;
    }

}
