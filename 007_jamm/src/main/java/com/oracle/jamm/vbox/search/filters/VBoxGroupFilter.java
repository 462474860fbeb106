/*
 * Selects machines by VirtualBox group. The filter takes the group names, reading them from
 * VirtualBox when none are passed in, and keeps those that the user patterns match through
 * VBoxGroupNameMatcher. It then asks VirtualBox for the machines in the remaining groups.
 */
package com.oracle.jamm.vbox.search.filters;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.util.ListMatcher;
import com.oracle.jamm.vbox.VBoxMachineService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.virtualbox_6_1.IMachine;
import org.virtualbox_6_1.VBoxException;
import org.virtualbox_6_1.VirtualBoxManager;

public class VBoxGroupFilter
        implements VBoxSearchFilter<String, IMachine> {

    private static final Logger LOG = Logger.getLogger(VBoxGroupFilter.class.getName());

    @Override
    public List<IMachine> evaluate(List<String> input, List<String> regexs, VBoxMachineService vbox) throws JAMMException {
        List<IMachine> machineList = new ArrayList<>();
        // Input here is a list of group names, not machines; VBoxSearchController always passes
        // null, so the names come from VirtualBox.
        if (input == null) {
            // The group names are plain strings, so this connection is dropped once they are read.
            VirtualBoxManager vboxMgr = vbox.manager();
            try {
                input = vboxMgr.getVBox().getMachineGroups();
            } catch (VBoxException ve) {
                LOG.log(Level.WARNING, "Failed to get Machine Groups from {0} : {1}", new Object[]{vbox, ve});
                throw new JAMMException("Failed to get Machine Groups", ve);
            } finally {
                vboxMgr.cleanup();
            }
        }
        ListMatcher<String, String> groupNameMatcher = new ListMatcher<>(new VBoxGroupNameMatcher(), regexs);
        List<String> matchGroupList = input.stream().filter(groupNameMatcher)
                .collect(Collectors.toList());

        // Returning early skips a getMachinesByGroups call with no groups. The empty result then
        // passes through the controller as an empty search result.
        if (matchGroupList.isEmpty()) {
            return machineList;
        }

        try {
            // Duplicates in this list are collapsed later by VBoxMachineService.search, which
            // passes its results through a set.
            machineList = vbox.manager().getVBox().getMachinesByGroups(matchGroupList);
        } catch (VBoxException ve) {
            LOG.log(Level.WARNING, "Failed to get Machines by Groups from {0} : {1}", new Object[]{vbox, ve});
            throw new JAMMException("Failed to get Machines by Groups", ve);
        }
        return machineList;
    }

}
