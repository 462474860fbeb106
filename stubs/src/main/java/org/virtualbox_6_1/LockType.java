package org.virtualbox_6_1;

/**
 * Stand-in for the VirtualBox Java bindings' LockType: how a session locks a machine of the stand-in host.
 */
public enum LockType {
    Null, Shared, Write, VM
}
