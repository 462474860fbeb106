package org.virtualbox_6_1;

/**
 * Stand-in for the VirtualBox Java bindings' ISession: a client's session with a machine of the stand-in host,
 * locked by IMachine.lockMachine or IMachine.launchVMProcess and released by unlockMachine.
 */
public class ISession {

    private IMachine machine;
    private IConsole console;

    ISession() {
    }

    synchronized void lock(IMachine machine, IConsole console) {
        if (this.machine != null) {
            throw new VBoxException("The session is already locked");
        }
        this.machine = machine;
        this.console = console;
    }

    public synchronized SessionState getState() {
        return machine == null ? SessionState.Unlocked : SessionState.Locked;
    }

    public synchronized IMachine getMachine() {
        return machine;
    }

    /**
     * The console of the machine's running VM; null when the VM is not running.
     */
    public synchronized IConsole getConsole() {
        return console;
    }

    public void unlockMachine() {
        IMachine locked;
        synchronized (this) {
            if (machine == null) {
                throw new VBoxException("The session is not locked");
            }
            locked = machine;
            machine = null;
            console = null;
        }
        locked.unlock(this);
    }
}
