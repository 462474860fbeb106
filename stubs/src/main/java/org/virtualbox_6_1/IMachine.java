package org.virtualbox_6_1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the VirtualBox Java bindings' IMachine: one machine registered with the stand-in host, kept in
 * memory. Its guest properties are the ones its guest reported, here the IPv4 address of each network adapter.
 */
public class IMachine {

    private final String id;
    private final String name;
    private final String description;
    private final String osTypeId;
    private final List<String> groups;
    private final Map<String, String> guestProperties = new TreeMap<>();
    private volatile MachineState state;

    IMachine(String id, String name, String description, String osTypeId, List<String> groups,
            List<String> ipAddresses, MachineState state) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.osTypeId = osTypeId;
        this.groups = groups;
        this.state = state;
        for (int i = 0; i < ipAddresses.size(); i++) {
            guestProperties.put("/VirtualBox/GuestInfo/Net/" + i + "/V4/IP", ipAddresses.get(i));
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getOSTypeId() {
        return osTypeId;
    }

    public List<String> getGroups() {
        return new ArrayList<>(groups);
    }

    public MachineState getState() {
        return state;
    }

    /**
     * Fills the four holders with the guest properties whose names match the patterns: '*' and '?' are
     * wildcards and '|' separates alternatives; an empty pattern matches every property.
     */
    public void enumerateGuestProperties(String patterns, Holder<List<String>> names, Holder<List<String>> values,
            Holder<List<Long>> timestamps, Holder<List<String>> flags) {
        StringBuilder regex = new StringBuilder();
        for (String pattern : patterns.split("\\|")) {
            regex.append(regex.length() == 0 ? "" : "|");
            for (String part : pattern.split("((?<=[*?])|(?=[*?]))")) {
                regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
            }
        }
        Pattern matcher = Pattern.compile(regex.toString());
        names.value = new ArrayList<>();
        values.value = new ArrayList<>();
        timestamps.value = new ArrayList<>();
        flags.value = new ArrayList<>();
        guestProperties.forEach((key, value) -> {
            if (patterns.isEmpty() || matcher.matcher(key).matches()) {
                names.value.add(key);
                values.value.add(value);
                timestamps.value.add(0L);
                flags.value.add("");
            }
        });
    }
}
