/*
 * Expands server pools straight into their VMs, skipping the server level. It takes the given
 * pools, or all pools when the input is null, keeps those whose names match, and fetches the VMs
 * listed in each pool's "vmIds" array. The searcher uses it when pools are requested without
 * servers.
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
 * From input list of  server pools, get the list of VMs in those pools
 * directly.
 */
public class ServerPoolVMFilter implements SearchFilter {

    private final static Logger LOG = Logger.getLogger(ServerPoolVMFilter.class.getName());

    @Override
    public List<JsonObject> evaluate(List<JsonObject> input, List<String> regexs, OVMMachineService ovm)
            throws JAMMException {
        // A failure to list all pools is fatal and is rethrown as JAMMException, unlike a failure
        // for a single pool below.
        if (input == null) {
            try {
                JsonArray serverPools = ovm.client().getArray(OVMUtils.Types.ServerPool.path());
                input = JsonUtils.toObjectList(serverPools);
            } catch (IOException ioe) {
                LOG.log(Level.WARNING, "Failed to get all server pools from {0} : {1}", new Object[]{ovm, ioe});
                throw new JAMMException("Failed to get all server pools", ioe);
            }
        }
        List<JsonObject> matchingPools = new ObjectNameFilter().evaluate(input, regexs, ovm);
        List<JsonObject> results = new ArrayList<>();
        matchingPools.forEach(
                (JsonObject pool) -> {
                    JsonArray vmIds = pool.getJsonArray("vmIds");
                    // A ProcessingException for one pool is logged and that pool is skipped, so
                    // the other pools still contribute VMs.
                    try {
                        JsonArray vms = OVMUtils.getAllById(vmIds, OVMUtils.Types.Vm, ovm.client());
                        results.addAll(JsonUtils.toObjectList(vms));
                    } catch (ProcessingException pe) {
                        LOG.log(Level.WARNING, "Failed to get VMs in pool {0} : {1}", new Object[] {pool, pe});
                    }
                }
        );
        // When no pool matches, the method returns an empty list, not null.
        return results;
    }

}
