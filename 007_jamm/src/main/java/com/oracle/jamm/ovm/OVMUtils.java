package com.oracle.jamm.ovm;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.util.RESTClient;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

/**
 * Common utilities for working with the OVM REST API
 */
public class OVMUtils {
    private static final Logger LOG = Logger.getLogger(OVMUtils.class.getName());

    public static final String OVM_MODEL = "com.oracle.ovm.mgr.ws.model";

    /** Types of objects that the API can work with **/
    public static enum Types {
        /**
         * Constant names are used verbatim as REST path segments and as the suffix of the model
         * type string, so renaming one changes the API it addresses.
         */
        Vm, Server, ServerPool, ResourceGroup, VirtualNic, VmCloneDefinition, Job;

        public String path() {
            return "/" + name();
        }

        public String path(String id) {
            // For example, Vm.path("abc") gives "/Vm/abc".
            return "/" + name() + "/" + id;
        }

        public String path(JsonObject idObj) {
            String id = idObj.getString("value");
            return path(id);
        }


        public String type() {
            // For example, Vm.type() gives "com.oracle.ovm.mgr.ws.model.Vm".
            return OVM_MODEL +"." + name();
        }

        public boolean isType(JsonObject idObject) {
            return idObject.getString("type").equalsIgnoreCase(this.type());
        }

        /**
         * Types.valueOf throws IllegalArgumentException for a type outside this enum, so this
         * method never returns null.
         */
        public static final Types getById(JsonObject idObject) {
            // The model prefix is stripped and the remainder must match a constant name exactly,
            // including case.
            String type = idObject.getString("type").replace(OVM_MODEL+".", "");
            return Types.valueOf(type);
        }


    }

    /**
     * Get a full JSON Object from an ID Object
     * @param ovm The service connection
     * @param idObject   The id building block
     * @return The JSON representation of the object
     * @throws JAMMException If the underlying REST API call fails.
     */
    public static JsonObject getObjectFromId(OVMMachineService ovm, JsonObject idObject) throws JAMMException {
        // getString throws if value is missing, so the null check below is not where a missing id
        // is caught.
        String id = idObject.getString("value");

        Types type = null;
        try {
            type = Types.getById(idObject);
        } catch (IllegalArgumentException iae) {
            // Unknown type, handled by the null check below
        }
        if (type == null || id == null) {
            LOG.log(Level.FINE, "Unexpected OVM Id type {0}", idObject);
            throw new JAMMException("Unexpected OVM object id " + idObject);
        }
        try {
            return ovm.client().getObject(type.path(id));
        } catch (IOException ioe) {
            LOG.fine(() -> "Failed to get object for " + id);
            throw new JAMMException("Failed to get object for " + id, ioe);
        }
    }

    /**
     * Filter the list down to the objects of one type
     * @param all  The list of all
     * @param type The type to keep
     * @return The list of objects of the given type
     */
    public static List<JsonObject> getTypesFromLists(List<JsonObject> all, Types type) {
        // Every object must carry an id object with a type field, otherwise the filter throws.
        return all.stream().filter(obj -> type.isType(obj.getJsonObject("id"))).collect(Collectors.toList());

    }

    /**
     * For the given identifiers and the given object type, get the objects.
     * @param ids  The JSON Array of identifiers
     * @param type The type of object to get
     * @param client The REST client to use
     * @return The array of JSON objects.
     */
    public static JsonArray getAllById(JsonArray ids, Types type, RESTClient client) {
        // The whole id array is sent in one PUT to the type's collection path and the matching
        // objects come back as an array.
        return client.target().path(type.path()).request(MediaType.APPLICATION_JSON).put(Entity.json(ids), JsonArray.class);
    }

    /**
     * Gets just the string from the id field.
     * @param idObject The id we are interested in
     * @return Just the string.
     */
    public static String idAsString(JsonObject idObject) {
        return idObject.getString("value");
    }

    /**
     * Only a summary state of SUCCESS, in any case, counts as success; getString throws if the
     * field is absent.
     */
    public static final boolean jobSucceeded(JsonObject job) {
        String summary = job.getString("jobSummaryState");
        return "SUCCESS".equalsIgnoreCase(summary);

    }

    public static final Future<Boolean> getSuccessFuture(OVMPendingJob job, Executor executor) {
        // The executor thread blocks in job.get() with no time limit until the job is done, so it
        // is tied up for the job's whole run.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return OVMUtils.jobSucceeded(job.get());
            } catch (InterruptedException | ExecutionException e) {
                LOG.fine(() -> "Failed to wait for job to succeed: "  + e);
                return false;
            }
        }, executor);
    }
}
