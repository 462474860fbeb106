package org.virtualbox_6_1;

/**
 * Stand-in for the VirtualBox Java bindings' CleanupMode: what unregistering a machine of the stand-in host
 * detaches and hands back for deletion.
 */
public enum CleanupMode {
    UnregisterOnly, DetachAllReturnNone, DetachAllReturnHardDisksOnly, Full
}
