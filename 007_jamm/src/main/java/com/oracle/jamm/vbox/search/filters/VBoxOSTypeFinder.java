/*
 * Gives the text a machine's OS type is matched on. This is normally the description of the
 * machine's guest OS type as read from VirtualBox. If connecting or the lookup fails, the raw OS
 * type id is used instead. Each call opens its own manager connection and cleans it up.
 */
package com.oracle.jamm.vbox.search.filters;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.vbox.VBoxMachineService;

import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.virtualbox_6_1.IMachine;
import org.virtualbox_6_1.VBoxException;
import org.virtualbox_6_1.VirtualBoxManager;

public class VBoxOSTypeFinder
        implements Function<IMachine, String> {

    private static final Logger LOG = Logger.getLogger(VBoxOSTypeFinder.class.getName());
    private final VBoxMachineService vbox;

    public VBoxOSTypeFinder(VBoxMachineService vbox) {
        this.vbox = vbox;
    }

    @Override
    public String apply(IMachine vm) {
        if (vm == null) {
            return null;
        }
        // The id is read before connecting, so the fallback value exists even when the connection
        // fails.
        String osTypeId = vm.getOSTypeId();
        // Starting at null lets the finally block skip cleanup when manager() itself throws.
        VirtualBoxManager vboxMgr = null;
        try {
            // Opens a new manager connection for every VM tested and drops it once the description
            // is read.
            vboxMgr = vbox.manager();
            return vboxMgr.getVBox().getGuestOSType(osTypeId)
                    .getDescription();
        } catch (JAMMException | VBoxException e) {
            LOG.log(Level.FINE, "Failed to get OS description for {0} from {1} : {2}",
                    new Object[]{osTypeId, vbox, e});
            LOG.log(Level.FINE, "Filtering using OS type id {0}", osTypeId);
        } finally {
            if (vboxMgr != null) {
                vboxMgr.cleanup();
            }
        }
        // Reached only after a failure was logged, so matching falls back to the id.
        return osTypeId;
    }
}
