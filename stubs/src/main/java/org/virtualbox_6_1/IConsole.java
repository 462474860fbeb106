package org.virtualbox_6_1;

/**
 * Stand-in for the VirtualBox Java bindings' IConsole: controls the running VM of a machine of the stand-in
 * host, which runs no guest: powering down, pausing and resuming change the machine's state.
 */
public class IConsole {

    private final IMachine machine;

    IConsole(IMachine machine) {
        this.machine = machine;
    }

    public IProgress powerDown() {
        machine.changeState(MachineState.PoweredOff, MachineState.Running, MachineState.Paused);
        return new IProgress(0);
    }

    public void pause() {
        machine.changeState(MachineState.Paused, MachineState.Running);
    }

    public void resume() {
        machine.changeState(MachineState.Running, MachineState.Paused);
    }
}
