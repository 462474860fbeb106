package com.oracle.jamm.vbox;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineController;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.virtualbox_6_1.IConsole;
import org.virtualbox_6_1.IMachine;
import org.virtualbox_6_1.IProgress;
import org.virtualbox_6_1.ISession;
import org.virtualbox_6_1.LockType;
import org.virtualbox_6_1.SessionState;
import org.virtualbox_6_1.VBoxException;
import org.virtualbox_6_1.VirtualBoxManager;

/**
 * VirtualBox machine controller.
 *
 * Each operation runs asynchronously in its own VirtualBox session: start launches the VM process, the others
 * reach the running VM's console through a shared lock. The future is true once VirtualBox reports the
 * operation done, false when VirtualBox refuses it (for instance starting a running machine).
 */
public class VBoxMachineController implements MachineController {
    private static final Logger LOG = Logger.getLogger(VBoxMachineController.class.getName());

    /** The VM process type launched by start: no window on the VirtualBox host. */
    public static final String SESSION_TYPE = "headless";

    private final VBoxMachineService service;

    /**
     * Construct using specified service.
     *
     * @param service VirtualBox machine service
     */
    public VBoxMachineController(VBoxMachineService service) {
        this.service = service;
    }

    @Override
    public Future<Boolean> start(Machine machine) throws JAMMException {
        return submitOp(machine, "start",
                (vm, session) -> completed(vm.launchVMProcess(session, SESSION_TYPE, Collections.emptyList())));
    }

    @Override
    public Future<Boolean> stop(Machine machine) throws JAMMException {
        return submitOp(machine, "stop", (vm, session) -> {
            IConsole console = console(vm, session);
            return console != null && completed(console.powerDown());
        });
    }

    @Override
    public Future<Boolean> suspend(Machine machine) throws JAMMException {
        return submitOp(machine, "suspend", (vm, session) -> onConsole(vm, session, IConsole::pause));
    }

    @Override
    public Future<Boolean> resume(Machine machine) throws JAMMException {
        return submitOp(machine, "resume", (vm, session) -> onConsole(vm, session, IConsole::resume));
    }

    /**
     * VirtualBox's power down is already immediate, so kill is the same as stop.
     */
    @Override
    public Future<Boolean> kill(Machine machine) throws JAMMException {
        return stop(machine);
    }

    /**
     * Connects in the caller's thread, then finds the machine by its id and runs the operation with a new
     * session on the common pool; the session is unlocked afterwards whatever the outcome.
     */
    private Future<Boolean> submitOp(Machine machine, String action, BiFunction<IMachine, ISession, Boolean> op)
            throws JAMMException {
        VirtualBoxManager manager = service.manager();
        return CompletableFuture.supplyAsync(() -> {
            ISession session = manager.getSessionObject();
            try {
                boolean done = op.apply(manager.getVBox().findMachine(machine.getId()), session);
                LOG.log(Level.FINE, "Control {0} of {1} : {2}", new Object[]{action, machine, done});
                return done;
            } catch (VBoxException e) {
                LOG.log(Level.WARNING, "Failed to {0} machine {1} : {2}", new Object[]{action, machine, e});
                return false;
            } finally {
                if (session.getState() == SessionState.Locked) {
                    session.unlockMachine();
                }
            }
        });
    }

    /**
     * The running VM's console through a shared lock; null when the machine is not running.
     */
    private static IConsole console(IMachine vm, ISession session) {
        vm.lockMachine(session, LockType.Shared);
        return session.getConsole();
    }

    /**
     * Runs a console call on the running VM; false when the machine is not running.
     */
    private static boolean onConsole(IMachine vm, ISession session, Consumer<IConsole> call) {
        IConsole console = console(vm, session);
        if (console != null) {
            call.accept(console);
        }
        return console != null;
    }

    /**
     * Waits for a VirtualBox operation; true when it succeeded.
     */
    static boolean completed(IProgress progress) {
        progress.waitForCompletion(-1);
        return progress.getResultCode() == 0;
    }
}
