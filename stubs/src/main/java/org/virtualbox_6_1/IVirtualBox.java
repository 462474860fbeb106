package org.virtualbox_6_1;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Stand-in for the VirtualBox Java bindings' IVirtualBox: the VirtualBox host program is not rebuilt. This host
 * keeps its registered machines and their states in memory; they are read once from the machine list at the
 * URL the manager connects to (a properties file, see machines.properties beside this class):
 * {@code vm.<name>.ostype|state|groups|description|ip} per machine (groups and ip comma-separated, state a
 * {@link MachineState}, default PoweredOff, groups default "/") and {@code ostype.<id>=<description>} for the
 * guest OS types the host knows.
 */
public class IVirtualBox {

    private final List<IMachine> machines = new ArrayList<>();
    private final Map<String, String> osTypes = new TreeMap<>();

    static IVirtualBox load(String url) {
        Properties list = new Properties();
        try (InputStream in = new URL(url).openStream()) {
            list.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            throw new VBoxException("Cannot connect to VirtualBox at " + url + ": " + e, e);
        }
        IVirtualBox vbox = new IVirtualBox();
        Map<String, Map<String, String>> vms = new TreeMap<>();
        for (String key : list.stringPropertyNames()) {
            String value = list.getProperty(key).trim();
            if (key.startsWith("ostype.")) {
                vbox.osTypes.put(key.substring("ostype.".length()), value);
            } else if (key.startsWith("vm.") && key.lastIndexOf('.') > 3) {
                vms.computeIfAbsent(key.substring(3, key.lastIndexOf('.')), n -> new TreeMap<>())
                        .put(key.substring(key.lastIndexOf('.') + 1), value);
            }
        }
        vms.forEach((name, vm) -> vbox.machines.add(new IMachine(
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString(), name,
                vm.getOrDefault("description", ""), vm.getOrDefault("ostype", "Other"),
                split(vm.getOrDefault("groups", "/")), split(vm.getOrDefault("ip", "")),
                MachineState.valueOf(vm.getOrDefault("state", "PoweredOff")))));
        return vbox;
    }

    private static List<String> split(String list) {
        return list.isEmpty() ? Collections.emptyList()
                : Arrays.stream(list.split(",")).map(String::trim).collect(Collectors.toList());
    }

    public List<IMachine> getMachines() {
        return new ArrayList<>(machines);
    }

    public List<String> getMachineGroups() {
        TreeSet<String> groups = new TreeSet<>();
        machines.forEach(vm -> groups.addAll(vm.getGroups()));
        return new ArrayList<>(groups);
    }

    public List<IMachine> getMachinesByGroups(List<String> groups) {
        return machines.stream().filter(vm -> vm.getGroups().stream().anyMatch(groups::contains))
                .collect(Collectors.toList());
    }

    public IGuestOSType getGuestOSType(String id) {
        String description = osTypes.get(id);
        if (description == null) {
            throw new VBoxException("Unknown guest OS type " + id);
        }
        return new IGuestOSType(description);
    }
}
