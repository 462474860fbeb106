/*
 * Resolves tags to managed objects. Resource groups whose names match the regular expressions are
 * looked up, and each entry of their "resourceIds" array is fetched as an object of whatever type
 * it names, so the results can mix pools, servers and VMs.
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
import javax.json.JsonValue;

/**
 * Get the list of  OVM Managed Objects that are tagged
 * with the supplied strings.
 */
public class TagFilter implements SearchFilter {
    private final static Logger LOG = Logger.getLogger(TagFilter.class.getName());

    @Override
    public List<JsonObject> evaluate(List<JsonObject> input, List<String> regexs, OVMMachineService ovm)
            throws JAMMException {
        // Unlike the other filters, a failure to list resource groups returns an empty list
        // instead of throwing, so the search goes on with no tagged objects.
        if (input == null) {
            try {
                JsonArray groups = ovm.client().getArray(OVMUtils.Types.ResourceGroup.path());
                input = JsonUtils.toObjectList(groups);
            } catch (IOException ioe) {
                LOG.warning(() -> "Failed to get all resource groups: " + ioe);
                return new ArrayList<>();
            }
        }
        List<JsonObject> matchingGroups = new ObjectNameFilter().evaluate(input, regexs, ovm);
        List<JsonObject> results = new ArrayList<>();
        matchingGroups.forEach(
            (JsonObject resourceGroup) -> 
              resourceGroup.getJsonArray("resourceIds").forEach(
                (JsonValue id) -> {
                    // An id that is not a JSON object makes asJsonObject throw ClassCastException.
                    // That exception and any lookup failure are logged at FINE and the id is
                    // skipped.
                    try {
                        JsonObject idObject = id.asJsonObject();
                        results.add(OVMUtils.getObjectFromId(ovm, idObject));
                    } catch (JAMMException | ClassCastException je) {
                        LOG.log(Level.FINE, "Ignoring unexpected tagged object id {0} : {1}", new Object[] {id, je});
                    }
                }
              ));
        return results;
    }
}
