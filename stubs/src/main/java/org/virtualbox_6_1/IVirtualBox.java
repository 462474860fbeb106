package org.virtualbox_6_1;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Stand-in for the VirtualBox Java bindings' IVirtualBox: the VirtualBox host program is not rebuilt. This host
 * keeps its registered machines and their states in memory; they are read once per process from the machine list
 * at the URL the manager connects to (a properties file, see machines.properties beside this class):
 * {@code vm.<name>.id|ostype|state|groups|description|ip} per machine (groups and ip comma-separated, state a
 * {@link MachineState}, default PoweredOff, groups default "/", id default derived from the name) and
 * {@code ostype.<id>=<description>} for the guest OS types the host knows. Machines created and registered through
 * it join them, unregistered ones leave. Like a real host it keeps its machines: after each change (a machine
 * registered or unregistered, its state changed or its settings saved) it writes the list back to its URL, which
 * must then be a file: URL, so the next process connecting to it finds them.
 */
public class IVirtualBox {

    private final List<IMachine> machines = new CopyOnWriteArrayList<>();
    private final Map<String, String> osTypes = new TreeMap<>();
    private String url;

    static IVirtualBox load(String url) {
        Properties list = new Properties();
        try (InputStream in = new URL(url).openStream()) {
            list.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            throw new VBoxException("Cannot connect to VirtualBox at " + url + ": " + e, e);
        }
        IVirtualBox vbox = new IVirtualBox();
        vbox.url = url;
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
        vms.forEach((name, vm) -> vbox.machines.add(new IMachine(vm.getOrDefault("id",
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString()), name,
                vm.getOrDefault("description", ""), vm.getOrDefault("ostype", "Other"),
                split(vm.getOrDefault("groups", "/")), split(vm.getOrDefault("ip", "")),
                MachineState.valueOf(vm.getOrDefault("state", "PoweredOff")), vbox)));
        return vbox;
    }

    /**
     * Writes the machine list back to the URL in the form load reads.
     */
    void save() {
        synchronized (osTypes) {
            Properties list = new Properties();
            osTypes.forEach((id, description) -> list.setProperty("ostype." + id, description));
            for (IMachine vm : machines) {
                String prefix = "vm." + vm.getName() + ".";
                list.setProperty(prefix + "id", vm.getId());
                list.setProperty(prefix + "ostype", vm.getOSTypeId());
                list.setProperty(prefix + "state", vm.getState().name());
                list.setProperty(prefix + "groups", String.join(",", vm.getGroups()));
                list.setProperty(prefix + "description", vm.getDescription());
                list.setProperty(prefix + "ip", String.join(",", vm.ipAddresses()));
            }
            try (Writer out = Files.newBufferedWriter(Paths.get(new URL(url).toURI()), StandardCharsets.UTF_8)) {
                list.store(out, "Machine list of the VirtualBox stand-in host (org.virtualbox_6_1.IVirtualBox)");
            } catch (IOException | URISyntaxException | IllegalArgumentException | FileSystemNotFoundException e) {
                throw new VBoxException("Cannot save the machine list at " + url + ": " + e, e);
            }
        }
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

    /**
     * A new, unregistered machine of a known guest OS type (any, if empty) in the groups given (default "/"); the
     * stand-in keeps no settings files, so settingsFile and flags are not used.
     */
    public synchronized IMachine createMachine(String settingsFile, String name, List<String> groups,
            String osTypeId, String flags) {
        if (name == null || name.isEmpty()) {
            throw new VBoxException("Machine name is empty");
        }
        if (osTypeId != null && !osTypeId.isEmpty()) {
            getGuestOSType(osTypeId);
        }
        List<String> vmGroups = groups == null || groups.isEmpty() ? Collections.singletonList("/") : groups;
        vmGroups.stream().filter(group -> !group.startsWith("/")).findFirst().ifPresent(group -> {
            throw new VBoxException("Invalid machine group '" + group + "'");
        });
        if (machines.stream().anyMatch(vm -> vm.getName().equals(name))) {
            throw new VBoxException("Machine settings file of '" + name + "' already exists");
        }
        return new IMachine(UUID.randomUUID().toString(), name, "",
                osTypeId == null || osTypeId.isEmpty() ? "Other" : osTypeId, new ArrayList<>(vmGroups),
                Collections.emptyList(), MachineState.PoweredOff, null);
    }

    public synchronized void registerMachine(IMachine machine) {
        if (machines.stream().anyMatch(vm -> vm.getId().equals(machine.getId()))) {
            throw new VBoxException("A machine with UUID {" + machine.getId() + "} is already registered");
        }
        machine.register(this);
        machines.add(machine);
        save();
    }

    /**
     * The registered machine with this UUID or name.
     */
    public IMachine findMachine(String nameOrId) {
        return machines.stream().filter(vm -> vm.getId().equals(nameOrId) || vm.getName().equals(nameOrId))
                .findFirst()
                .orElseThrow(() -> new VBoxException("Could not find a registered machine named '" + nameOrId + "'"));
    }

    void remove(IMachine machine) {
        machines.remove(machine);
        save();
    }
}
