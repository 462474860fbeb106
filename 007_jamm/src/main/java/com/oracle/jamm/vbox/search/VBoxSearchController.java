/*
 * Turns an optional map of search criteria into a list of VirtualBox machines. The group, name and
 * OS type filters run in that fixed order, and each one narrows the list produced by the one
 * before it. When no criterion is given, every machine is returned.
 */
package com.oracle.jamm.vbox.search;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.vbox.VBoxMachineService;
import com.oracle.jamm.vbox.search.filters.VBoxGroupFilter;
import com.oracle.jamm.vbox.search.filters.VBoxNameFilter;
import com.oracle.jamm.vbox.search.filters.VBoxOsTypeFilter;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.virtualbox_6_1.IMachine;
import org.virtualbox_6_1.VBoxException;

public class VBoxSearchController {

    private static final Logger LOG = Logger.getLogger(VBoxSearchController.class.getName());
    private final List<String> groups;
    private final List<String> vms;
    private final List<String> oses;

    /**
     * A missing key gives null, which skips that criterion. A value that is not a List fails the
     * cast here, and VBoxMachineService.search reports that failure as invalid parameters.
     */
    public VBoxSearchController(Map<String, Object> params) {
        groups = (List<String>) params.get("jamm.search.groups");
        vms = (List<String>) params.get("jamm.search.names");
        oses = (List<String>) params.get("jamm.search.ostypes");
    }

    public List<IMachine> search(VBoxMachineService vbox) throws JAMMException {
        // Null means no filter has run yet; each filter treats null input as a request to start
        // from everything.
        List<IMachine> vmList = null;

        if (isSearchByParamRequired(groups)) {
            vmList = (new VBoxGroupFilter()).evaluate(null, groups, vbox);
        }

        if (isSearchByParamRequired(vms)) {
            vmList = (new VBoxNameFilter()).evaluate(vmList, vms, vbox);
        }

        if (isSearchByParamRequired(oses)) {
            vmList = (new VBoxOsTypeFilter()).evaluate(vmList, oses, vbox);
        }

        // This stays null only when all three lists are null or empty. An empty list from a filter
        // is returned unchanged, so a group pattern that matches nothing yields no machines, not
        // all of them.
        if (vmList == null) {
            try {
                return vbox.manager().getVBox().getMachines();
            } catch (VBoxException ve) {
                LOG.log(Level.WARNING, "Failed to find all VMs from {0} : {1}", new Object[]{vbox, ve});
                throw new JAMMException("Failed to find all VMs", ve);
            }
        } else {
            return vmList;
        }
    }

    private boolean isSearchByParamRequired(List<String> param) {
        // An empty list is treated the same as an absent one.
        return param != null && !param.isEmpty();
    }
}
