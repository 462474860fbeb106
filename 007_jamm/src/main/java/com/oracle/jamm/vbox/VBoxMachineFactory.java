package com.oracle.jamm.vbox;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.virtualbox_6_1.CleanupMode;
import org.virtualbox_6_1.IMachine;
import org.virtualbox_6_1.ISession;
import org.virtualbox_6_1.IVirtualBox;
import org.virtualbox_6_1.LockType;
import org.virtualbox_6_1.VBoxException;
import org.virtualbox_6_1.VirtualBoxManager;

/**
 * A VirtualBox machine factory: creates and registers machines of a guest OS type, renames and destroys them.
 *
 * Parameters are checked and the connection made in the caller's thread; the VirtualBox calls run
 * asynchronously.
 */
public class VBoxMachineFactory implements MachineFactory {
    private static final Logger LOG = Logger.getLogger(VBoxMachineFactory.class.getName());

    /** Custom create parameter naming the new machine; without it the machine is named image-N. */
    public static final String VBOX_PARAM_NAME = "name";
    /** Modify parameter holding the machine's new name. */
    public static final String PROP_NEW_NAME = "newname";

    private final VBoxMachineService service;

    /**
     * Construct with specified machine service.
     *
     * @param service VirtualBox machine service
     */
    public VBoxMachineFactory(VBoxMachineService service) {
        this.service = service;
    }

    /**
     * The image parameter is the VirtualBox guest OS type id of the new machine; groups become VirtualBox groups,
     * with a leading '/' added where missing.
     */
    @Override
    public Future<Machine> create(Map<String, Object> params) throws JAMMException {
        if (!params.containsKey(MachineFactory.CREATE_PARAM_IMAGE)) {
            throw new JAMMException("Cannot create machine without image param");
        }
        String osTypeId = params.get(MachineFactory.CREATE_PARAM_IMAGE).toString();
        List<String> groups = params.containsKey(MachineFactory.CREATE_PARAM_GROUPS)
                ? ((List<String>) params.get(MachineFactory.CREATE_PARAM_GROUPS)).stream()
                        .map(group -> group.startsWith("/") ? group : "/" + group)
                        .collect(Collectors.toList())
                : null;
        Map<String, Object> customParams = params.containsKey(MachineFactory.CREATE_PARAM_CUSTOM)
                ? (Map<String, Object>) params.get(MachineFactory.CREATE_PARAM_CUSTOM)
                : Collections.emptyMap();
        IVirtualBox vbox = service.manager().getVBox();
        return CompletableFuture.supplyAsync(() -> {
            String name = customParams.containsKey(VBOX_PARAM_NAME) ? customParams.get(VBOX_PARAM_NAME).toString()
                    : freeName(vbox, osTypeId);
            try {
                IMachine vm = vbox.createMachine(null, name, groups, osTypeId, null);
                vm.saveSettings();
                vbox.registerMachine(vm);
                LOG.log(Level.FINE, "Created {0}", name);
                return new VBoxMachine(vm);
            } catch (VBoxException e) {
                LOG.log(Level.WARNING, "Unable to create VM {0} : {1}", new Object[]{name, e});
                throw e;
            }
        });
    }

    /**
     * Unregisters the machine and deletes its settings with its hard disks; false when VirtualBox refuses, for
     * instance while the machine runs.
     */
    @Override
    public Future<Boolean> destroy(Machine machine) throws JAMMException {
        IVirtualBox vbox = service.manager().getVBox();
        return CompletableFuture.supplyAsync(() -> {
            try {
                IMachine vm = vbox.findMachine(machine.getId());
                boolean done = VBoxMachineController.completed(
                        vm.deleteConfig(vm.unregister(CleanupMode.DetachAllReturnHardDisksOnly)));
                LOG.log(Level.FINE, "Destroyed {0} : {1}", new Object[]{machine, done});
                return done;
            } catch (VBoxException e) {
                LOG.log(Level.WARNING, "Unable to delete VM {0} : {1}", new Object[]{machine, e});
                return false;
            }
        });
    }

    /**
     * Renames the machine to the newname parameter under a write lock; false when VirtualBox refuses, for
     * instance while the machine runs.
     */
    @Override
    public Future<Boolean> modify(Machine machine, Map<String, Object> params) throws JAMMException {
        String newName = (String) params.get(PROP_NEW_NAME);
        VirtualBoxManager manager = service.manager();
        return CompletableFuture.supplyAsync(() -> {
            ISession session = manager.getSessionObject();
            try {
                manager.getVBox().findMachine(machine.getId()).lockMachine(session, LockType.Write);
                try {
                    session.getMachine().setName(newName);
                    session.getMachine().saveSettings();
                } finally {
                    session.unlockMachine();
                }
                LOG.log(Level.FINE, "Renamed {0} to {1}", new Object[]{machine, newName});
                return true;
            } catch (VBoxException e) {
                LOG.log(Level.WARNING, "Unable to modify VM {0} : {1}", new Object[]{machine, e});
                return false;
            }
        });
    }

    /**
     * The first name image-1, image-2, ... that no registered machine has.
     */
    private static String freeName(IVirtualBox vbox, String image) {
        Set<String> names = vbox.getMachines().stream().map(IMachine::getName).collect(Collectors.toSet());
        int n = 1;
        while (names.contains(image + "-" + n)) {
            n++;
        }
        return image + "-" + n;
    }
}
