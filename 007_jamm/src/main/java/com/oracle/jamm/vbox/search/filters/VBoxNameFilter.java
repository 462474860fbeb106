/*
 * Narrows a machine list to the machines whose names match the user patterns. When no list is
 * given, it starts from all machines in VirtualBox. Matching is done by a ListMatcher built over
 * each machine's name.
 */
package com.oracle.jamm.vbox.search.filters;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.util.ListMatcher;
import com.oracle.jamm.vbox.VBoxMachineService;

import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.virtualbox_6_1.IMachine;
import org.virtualbox_6_1.VBoxException;

public class VBoxNameFilter
        implements VBoxSearchFilter<IMachine, IMachine> {

    private static final Logger LOG = Logger.getLogger(VBoxNameFilter.class.getName());
    /**
     * Supplies the string that getStringListMatcher matches for each machine.
     */
    private static final Function<IMachine, String> GET_VMNAME = vm -> vm.getName();

    @Override
    public List<IMachine> evaluate(List<IMachine> input, List<String> regexs,
            VBoxMachineService vbox) throws JAMMException {
        // Null means no earlier filter ran, so the search starts from every registered machine.
        if (input == null) {
            try {
                input = vbox.manager().getVBox().getMachines();
            } catch (VBoxException ve) {
                LOG.log(Level.WARNING, "Failed to get all VMs from {0} : {1}", new Object[]{vbox, ve});
                throw new JAMMException("Failed to get all VMs", ve);
            }
        }

        ListMatcher<IMachine, String> vmNameMatcher = ListMatcher.getStringListMatcher(GET_VMNAME, regexs);

        return input.stream()
                .filter(vmNameMatcher)
                .collect(Collectors.toList());
    }
}
