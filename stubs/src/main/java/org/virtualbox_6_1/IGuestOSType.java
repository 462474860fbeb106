package org.virtualbox_6_1;

/**
 * Stand-in for the VirtualBox Java bindings' IGuestOSType: a guest OS type the stand-in host knows.
 */
public class IGuestOSType {

    private final String description;

    IGuestOSType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
