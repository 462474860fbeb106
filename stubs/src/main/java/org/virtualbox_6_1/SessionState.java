package org.virtualbox_6_1;

/**
 * Stand-in for the VirtualBox Java bindings' SessionState: whether a session holds a machine of the stand-in
 * host.
 */
public enum SessionState {
    Null, Unlocked, Locked, Spawning, Unlocking
}
