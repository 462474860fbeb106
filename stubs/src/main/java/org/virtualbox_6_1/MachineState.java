package org.virtualbox_6_1;

/**
 * Stand-in for the VirtualBox Java bindings' MachineState: the states a machine of the stand-in host can be in.
 */
public enum MachineState {
    PoweredOff, Saved, Aborted, Running, Paused, Starting, Stopping
}
