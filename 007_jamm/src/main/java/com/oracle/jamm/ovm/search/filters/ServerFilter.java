/*
 * Expands server objects into the VMs they host. It starts from the given servers, or from all
 * servers when the input is null, keeps those whose names match, and fetches each server's VMs by
 * the ids in its "vmIds" array.
 */
package com.oracle.jamm.ovm.search.filters;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.ovm.OVMMachineService;
import com.oracle.jamm.ovm.OVMUtils;
import com.oracle.jamm.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.ws.rs.ProcessingException;

/**
 * Get the list of VMs on the input list of servers.
 */
public class ServerFilter implements SearchFilter {
    private final static Logger LOG = Logger.getLogger(ServerFilter.class.getName());

    @Override
    public List<JsonObject> evaluate(List<JsonObject> input, List<String> regexs, OVMMachineService ovm)
            throws JAMMException {
        // Only a failure to list all servers stops the search, as a JAMMException.
        if (input == null) {
            try {
                JsonArray servers = ovm.client().getArray(OVMUtils.Types.Server.path());
                input = JsonUtils.toObjectList(servers);
            } catch (IOException ioe) {
                LOG.log(Level.WARNING, "Failed to get all VMs from {0} : {1}", new Object[]{ovm, ioe});
                throw new JAMMException("Failed to get all VMs", ioe);
            }
        }
        List<JsonObject> matchingServers = new ObjectNameFilter().evaluate(input, regexs, ovm);
        List<JsonObject> results = new ArrayList<>();
        matchingServers.forEach(
                (JsonObject server) -> {
                    JsonArray vmIds = server.getJsonArray("vmIds");
                    // A ProcessingException while fetching one server's VMs is logged and that
                    // server is skipped, so the result can be partial instead of failing.
                    try {
                        JsonArray vms = OVMUtils.getAllById(vmIds, OVMUtils.Types.Vm, ovm.client());
                        results.addAll(JsonUtils.toObjectList(vms));
                    } catch (ProcessingException pe) {
                        LOG.log(Level.WARNING, "Failed to get VMs on server {0} : {1}", new Object[] {server, pe});
                    }
                }
        );
        // When nothing matches, the method returns an empty list, not null.
        return results;
    }
}
