/*
 * Narrows a machine list to machines whose OS type text matches the user patterns. The text comes
 * from VBoxOSTypeFinder and is either a description or an id. When no list is given, the filter
 * starts from all machines.
 */
package com.oracle.jamm.vbox.search.filters;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.util.ListMatcher;
import com.oracle.jamm.vbox.VBoxMachineService;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.virtualbox_6_1.IMachine;
import org.virtualbox_6_1.VBoxException;

public class VBoxOsTypeFilter
        implements VBoxSearchFilter<IMachine, IMachine> {

    private static final Logger LOG = Logger.getLogger(VBoxOsTypeFilter.class.getName());

    @Override
    public List<IMachine> evaluate(
            List<IMachine> input, List<String> regexs, VBoxMachineService vbox)
            throws JAMMException {
        if (input == null) {
            try {
                input = vbox.manager().getVBox().getMachines();
            } catch (VBoxException ve) {
                LOG.log(Level.WARNING, "Failed to get all VMs from {0} : {1}", new Object[]{vbox, ve});
                throw new JAMMException("Failed to find all VMs", ve);
            }
        }

        // The finder connects once for each machine tested, so the cost grows with the size of
        // input.
        VBoxOSTypeFinder osTypeFinder = new VBoxOSTypeFinder(vbox);
        ListMatcher<IMachine, String> osTypeMatcher = ListMatcher
                .getStringListMatcher(osTypeFinder, regexs);

        return input.stream().filter(osTypeMatcher)
                .collect(Collectors.toList());
    }

}
