package org.virtualbox_6_1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the VirtualBox Java bindings' IMachine: one machine registered with the stand-in host, kept in
 * memory; the host writes its machine list back when a registered machine's state changes or its settings are
 * saved. Its guest properties are the ones its guest reported, here the IPv4 address of each network adapter.
 * A machine made by IVirtualBox.createMachine is changeable until it is registered; a registered one while a
 * session holds its write lock. Launching it starts no guest: it just runs (Running) until its console powers
 * it down, and while it runs it can't be locked for writing or unregistered.
 */
public class IMachine {

    private final String id;
    private volatile String name;
    private final String description;
    private final String osTypeId;
    private final List<String> groups;
    private final Map<String, String> guestProperties = new TreeMap<>();
    private volatile MachineState state;
    private IVirtualBox host;
    private boolean saved;
    private ISession writeLock;

    IMachine(String id, String name, String description, String osTypeId, List<String> groups,
            List<String> ipAddresses, MachineState state, IVirtualBox host) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.osTypeId = osTypeId;
        this.groups = groups;
        this.state = state;
        this.host = host;
        this.saved = host != null;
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

    Collection<String> ipAddresses() {
        return guestProperties.values();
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

    public synchronized void setName(String name) {
        changeable();
        if (name == null || name.isEmpty()) {
            throw new VBoxException("Machine name is empty");
        }
        this.name = name;
    }

    public synchronized void saveSettings() {
        changeable();
        saved = true;
        if (host != null) {
            host.save();
        }
    }

    public synchronized void lockMachine(ISession session, LockType lockType) {
        if (lockType == LockType.Shared) {
            // A shared lock reaches the running VM's console; a machine that is not running has none.
            session.lock(this, running() ? new IConsole(this) : null);
            return;
        }
        if (host == null || writeLock != null || running()) {
            throw new VBoxException("The machine '" + name + "' is not registered or already locked by a session");
        }
        session.lock(this, null);
        writeLock = session;
    }

    /**
     * Starts the machine's VM process; the session is locked to it, and unlocking it leaves the VM running.
     */
    public synchronized IProgress launchVMProcess(ISession session, String name, List<String> environmentChanges) {
        if (host == null || writeLock != null || running()) {
            throw new VBoxException("The machine '" + this.name + "' is not registered or already locked by a session");
        }
        session.lock(this, new IConsole(this));
        changeState(MachineState.Running, MachineState.PoweredOff, MachineState.Saved, MachineState.Aborted);
        return new IProgress(0);
    }

    /**
     * Removes the machine from its host; its settings stay until deleteConfig.
     */
    public synchronized List<IMedium> unregister(CleanupMode cleanupMode) {
        if (host == null || writeLock != null || running()) {
            throw new VBoxException("Cannot unregister the machine '" + name + "': not registered or locked");
        }
        host.remove(this);
        host = null;
        return new ArrayList<>();
    }

    public synchronized IProgress deleteConfig(List<IMedium> media) {
        if (host != null) {
            throw new VBoxException("Cannot delete the settings of the registered machine '" + name + "'");
        }
        saved = false;
        return new IProgress(0);
    }

    synchronized void register(IVirtualBox host) {
        if (!saved) {
            throw new VBoxException("The settings of the machine '" + name + "' were never saved");
        }
        this.host = host;
    }

    synchronized void unlock(ISession session) {
        if (writeLock == session) {
            writeLock = null;
        }
    }

    synchronized void changeState(MachineState to, MachineState... from) {
        if (!Arrays.asList(from).contains(state)) {
            throw new VBoxException("Invalid machine state: " + state);
        }
        state = to;
        if (host != null) {
            host.save();
        }
    }

    private boolean running() {
        return state == MachineState.Running || state == MachineState.Paused || state == MachineState.Starting
                || state == MachineState.Stopping;
    }

    private void changeable() {
        if (host != null && writeLock == null) {
            throw new VBoxException("The machine '" + name + "' is not locked for changes");
        }
    }
}
