package com.oracle.jamm.ovm.search.filters;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.ovm.OVMMachineService;
import com.oracle.jamm.ovm.OVMUtils;
import com.oracle.jamm.util.JsonUtils;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonArray;
import javax.json.JsonObject;

/**
 * Get the set of all VMs filtered on their names. If an input
 * set is provided then the name filtering is applied to the
 * input set, otherwise the set of all VMs is used.
 */
public class VMNameFilter implements SearchFilter {
    private final static Logger LOG = Logger.getLogger(VMNameFilter.class.getName());

    /**
     * Applies name matching to VMs, fetching all VMs when there is no input list.
     */
    @Override
    public List<JsonObject> evaluate(List<JsonObject> input, List<String> regexs, OVMMachineService ovm)
            throws JAMMException {
        // A failure to list all VMs ends the search with an exception.
        if (input == null) {
            try {
                JsonArray vms = ovm.client().getArray(OVMUtils.Types.Vm.path());
                input = JsonUtils.toObjectList(vms);
            } catch (IOException ioe) {
                LOG.log(Level.WARNING, "Failed to get all VMs from {0} : {1}", new Object[]{ovm, ioe});
                throw new JAMMException("Failed to get all VMs", ioe);
            }
        }
        return new ObjectNameFilter().evaluate(input, regexs, ovm);
    }
}
