/*
 * Narrows VMs by OS type. It takes the given VMs, or all VMs when the input is null, and keeps in
 * input order those whose top-level "osType" string is accepted by the matcher built from the
 * regular expressions.
 */
package com.oracle.jamm.ovm.search.filters;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.ovm.OVMMachineService;
import com.oracle.jamm.ovm.OVMUtils;
import com.oracle.jamm.util.JsonUtils;
import com.oracle.jamm.util.ListMatcher;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;

/**
 * Find the list of VMs by their OS Type. If there is
 * an input list of VMs, then that list is filtered
 * else all VMs.
 */
public class VMOsTypeFilter implements SearchFilter {
    private final static Logger LOG = Logger.getLogger(VMOsTypeFilter.class.getName());
    /**
     * Unlike the name filter, this reads a top-level field, and a VM without a string "osType"
     * makes getString throw.
     */
    private final static Function<JsonObject, String> GET_OSTYPE = (obj) -> obj.getString("osType");

    @Override
    public List<JsonObject> evaluate(List<JsonObject> input, List<String> regexs, OVMMachineService ovm)
        throws JAMMException {
        // An empty non-null input is filtered as it is and yields an empty list, without fetching
        // all VMs.
        if (input == null) {
            try {
                JsonArray vms = ovm.client().getArray(OVMUtils.Types.Vm.path());
                input = JsonUtils.toObjectList(vms);
            } catch (IOException ioe) {
                LOG.log(Level.WARNING, "Failed to get all VMs from {0} : {1}", new Object[]{ovm, ioe});
                throw new JAMMException("Failed to find all VMs", ioe);
            }
        }
        ListMatcher<JsonObject,String> osTypeMatcher = ListMatcher.getStringListMatcher(GET_OSTYPE, regexs);
        return input.stream().filter(osTypeMatcher).collect(Collectors.toList());   
    }
}
