/*
 * Takes a snapshot of a VirtualBox machine when constructed and serves it through the Machine
 * interface. Name, id, description, OS type id, state, groups and guest IPv4 addresses are all
 * copied into final fields, so later changes to the running VM are not seen. getProperty maps a
 * fixed set of string keys to these values, and getStatus and isUp both read the one captured
 * state.
 */
package com.oracle.jamm.vbox;

import com.oracle.jamm.Machine;

import java.util.ArrayList;
import java.util.List;

import org.virtualbox_6_1.Holder;
import org.virtualbox_6_1.IMachine;
import org.virtualbox_6_1.MachineState;

public class VBoxMachine
        implements Machine {
    public static final String PROP_ID = "ID";
    public static final String PROP_GUESTIPADDRESSES = "GUESTIPADDRESSES";
    public static final String PROP_DESCRIPTION = "DESCRIPTION";
    public static final String PROP_OSTYPE = "OSTYPE";
    public static final String PROP_GROUPS = "GROUPS";
    /**
     * Used only as the pattern for enumerateGuestProperties in the constructor; it is not a
     * getProperty key, so passing it to getProperty returns null.
     */
    public static final String PROP_ENUMGUESTPROPERTIES = "/VirtualBox/GuestInfo/Net/*/V4/IP";
    private final String name;
    private final String description;
    private final String id;
    private final String os;
    private final MachineState state;
    // list of all IP addresses associated with the VM
    // this list is created while instantiating the class
    // The IPv4 address is obtained through virtual box guest additional properties
    private final List<String> ipAddrList;
    // list of virtual box groups this VM is part of
    private final List<String> groupsList;

    /**
     * Everything is read up front so the object stays usable after the manager connection that
     * supplied vm is cleaned up, as lookup does right after building it.
     */
    VBoxMachine(IMachine vm) {
        name = vm.getName();
        description = vm.getDescription();
        id = vm.getId();
        os = vm.getOSTypeId();
        state = vm.getState();
        groupsList = vm.getGroups();
        ipAddrList = new ArrayList<>();
        Holder<List<String>> keysList = new Holder<>();
        Holder<List<String>> valuesList = new Holder<>();
        Holder<List<Long>> timestampsList = new Holder<>();
        Holder<List<String>> flagsList = new Holder<>();
        // The four holders are out parameters filled by this call; only the values are kept, while
        // keys, timestamps and flags are dropped.
        vm.enumerateGuestProperties(PROP_ENUMGUESTPROPERTIES, keysList, valuesList, timestampsList, flagsList);
        // add all IP addresses to the ipAddrList
        for (String value : valuesList.value) {
            ipAddrList.add(value);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isUp() {
        // Only Running counts as up, so a Starting VM gives false here while getStatus reports
        // STARTING.
        return state == MachineState.Running;
    }

    private String getDescription() {
        return description;
    }

    private String getOSTypeId() {
        return os;
    }

    private List<String> getGroups() {
        return groupsList;
    }

    private List<String> getIPAddresses() {
        return ipAddrList;
    }

    @Override
    public Object getProperty(String name) {
        // Keys are matched case-sensitively, an unknown key returns null, and a null name throws
        // NullPointerException, as any switch on a null String does.
        switch (name) {
            case PROP_ID:
                return getId();
            case PROP_GUESTIPADDRESSES:
                return getIPAddresses();
            case PROP_DESCRIPTION:
                return getDescription();
            case PROP_OSTYPE:
                return getOSTypeId();
            case PROP_GROUPS:
                return getGroups();
            default:
                return null;
        }
    }

    @Override
    public com.oracle.jamm.Machine.Status getStatus() {
        // Any state other than these three, for example Paused, is reported as UNKNOWN.
        switch (state) {
            case Running:
                return Machine.Status.READY;
            case Starting:
                return Machine.Status.STARTING;
            case PoweredOff:
                return Machine.Status.STOPPED;
            default:
                return Machine.Status.UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return "VBox VM " + getName() + " [id=" + getId() + " status=" + getStatus() + "]";
    }

}
