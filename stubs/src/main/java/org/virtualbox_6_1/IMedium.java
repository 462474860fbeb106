package org.virtualbox_6_1;

/**
 * Stand-in for the VirtualBox Java bindings' IMedium: a disk image attached to a machine. The stand-in host's
 * machines have no disks, so unregistering one hands back none.
 */
public class IMedium {

    private IMedium() {
    }
}
