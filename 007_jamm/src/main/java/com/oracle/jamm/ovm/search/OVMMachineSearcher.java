/*
 * Builds a list of OVMMachine objects from optional search criteria by chaining the search filters
 * against the OVM service. The constructor reads the criteria once, and search applies them in a
 * fixed order. Tags seed the pool, server and VM lists, pools and servers add VMs to a running
 * list, and names and OS types narrow that list.
 */
package com.oracle.jamm.ovm.search;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.ovm.OVMMachine;
import com.oracle.jamm.ovm.OVMMachineService;
import com.oracle.jamm.ovm.OVMUtils;
import com.oracle.jamm.ovm.search.filters.ServerFilter;
import com.oracle.jamm.ovm.search.filters.ServerPoolFilter;
import com.oracle.jamm.ovm.search.filters.ServerPoolVMFilter;
import com.oracle.jamm.ovm.search.filters.TagFilter;
import com.oracle.jamm.ovm.search.filters.VMNameFilter;
import com.oracle.jamm.ovm.search.filters.VMOsTypeFilter;
import com.oracle.jamm.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;

public class OVMMachineSearcher {
    private static final Logger LOG = Logger.getLogger(OVMMachineSearcher.class.getName());

    /**
     * Each list is null when its parameter was missing or was not a List, and search treats null
     * and empty the same way: the criterion is not applied.
     */
    private final List<String> tags;
    private final List<String> pools;
    private final List<String> servers;
    private final List<String> vms;
    private final List<String> oses;

    public OVMMachineSearcher(Map<String, Object> params) {
        tags =    toParamsList(params.get("jamm.search.groups"));
        pools =   toParamsList(params.get("jamm.search.ovm.serverpools"));
        servers = toParamsList(params.get("jamm.search.ovm.servers"));
        vms =     toParamsList(params.get("jamm.search.names"));
        oses =    toParamsList(params.get("jamm.search.ostypes"));
    }

    /**
     * Each element is converted with toString and loses one leading and one trailing double quote,
     * so a quoted "web01" becomes web01 while a"b stays as it is.
     */
    private static final List<String> toParamsList(Object param) {
        if (param instanceof List) {
            return ((List<?>) param).stream()
                                    .map(v -> v.toString())
                                    .map(s -> s.replaceAll("^\"|\"$", ""))
                                    .collect(Collectors.toList());
        } else {
            return null;
        }
    }

    public List<OVMMachine> search(OVMMachineService ovm) 
        throws JAMMException {
        List<JsonObject> poolList = null;
        List<JsonObject> serverList = null;
        List<JsonObject> vmList = null;
        // Tagged objects can be of any type, so they are split by type to seed the later steps.
        if (isSearchByParamRequired(tags)) {
            List<JsonObject> tagged = new TagFilter().evaluate(null, tags, ovm);
            poolList =      OVMUtils.getTypesFromLists(tagged, OVMUtils.Types.ServerPool);
            serverList =    OVMUtils.getTypesFromLists(tagged, OVMUtils.Types.Server);
            vmList =        OVMUtils.getTypesFromLists(tagged, OVMUtils.Types.Vm);
        }
        if (isSearchByParamRequired(pools)) {
            // When servers are also requested, pools expand to their servers so that server names
            // are matched within those pools; otherwise pools expand straight to VMs. A null
            // poolList makes the filter start from all pools.
            if (isSearchByParamRequired(servers)) {
                if (serverList == null) {
                    serverList = new ArrayList<>();
                }
                serverList.addAll(new ServerPoolFilter().evaluate(poolList, pools, ovm));
            } else {
                if (vmList == null) {
                    vmList = new ArrayList<>();
                }    
                 vmList.addAll(new ServerPoolVMFilter().evaluate(poolList, pools, ovm));
            }
        } 
        if (isSearchByParamRequired(servers)) {
            if (vmList == null) {
                vmList = new ArrayList<>();                
            }
            vmList.addAll(new ServerFilter().evaluate(serverList, servers, ovm));
        }
        if (isSearchByParamRequired(vms)) {
                // The name and OS-type steps replace the list rather than add to it. They narrow
                // what earlier steps collected, or start from all VMs when nothing was collected
                // yet.
                vmList = new VMNameFilter().evaluate(vmList, vms, ovm);                
        }
        if (isSearchByParamRequired(oses)) {
                vmList = new VMOsTypeFilter().evaluate(vmList, oses, ovm);                
        }
        // The list is still null only when no step produced VMs, for example when no criteria were
        // given, so every VM is returned.
        if (vmList == null) {
            try {
                JsonArray allVms = ovm.client().getArray(OVMUtils.Types.Vm.path());
                vmList = JsonUtils.toObjectList(allVms);
            } catch (IOException ioe) {
                LOG.warning(() -> "Unable to get all VMs: " + ioe );
                throw new JAMMException("Unable to get all VMs", ioe);
            }
        }

        return vmList.stream().map(vm -> new OVMMachine(vm)).collect(Collectors.toList());
    }

    private boolean isSearchByParamRequired(List<String> param) {
        return (param != null && !param.isEmpty());
    }

}
