package com.oracle.jamm.vbox;

import com.oracle.jamm.JAMMConnectException;
import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineController;
import com.oracle.jamm.MachineFactory;
import com.oracle.jamm.MachineService;
import com.oracle.jamm.MachineServiceConfig;
import com.oracle.jamm.RemoteAccessInfo;
import com.oracle.jamm.util.MachineRemoteAccessInfo;
import com.oracle.jamm.vbox.search.VBoxSearchController;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.virtualbox_6_1.IMachine;
import org.virtualbox_6_1.VBoxException;
import org.virtualbox_6_1.VirtualBoxManager;

/**
 * This implements the JAMM MachineService SPI in terms of
 * calls through the VirtualBox manager API.
 */
public class VBoxMachineService
        implements MachineService {

    /**
     * Public so the search classes log under this service's name when they need to.
     */
    public static final Logger LOG = Logger.getLogger(VBoxMachineService.class.getName());

    private final URL url;
    private final String username;
    private final char[] credential;

    public VBoxMachineService(MachineServiceConfig config) {
        url = config.getUrl();
        username = config.getUser();
        credential = config.getPassword();
    }

    @Override
    public Machine lookup(String id) throws JAMMException {
        LOG.log(Level.FINE, "Looking up machine={0}", id);
        // Opens a new manager connection for this call and drops it at the end; the machine has
        // read all its values by then.
        VirtualBoxManager vboxMgr = manager();
        try {
            return vboxMgr
                    .getVBox()
                    .getMachines()
                    .stream()
                    .filter(vm -> vm.getName().equalsIgnoreCase(id))
                    .map(vm -> new VBoxMachine(vm))
                    .findFirst()
                    .orElseThrow(() -> new JAMMException("No VirtualBox machine named " + id, null));
        } finally {
            vboxMgr.cleanup();
        }
    }

    @Override
    public MachineFactory factory() {
        return new VBoxMachineFactory(this);
    }

    @Override
    public MachineController controller() {
        return new VBoxMachineController(this);
    }

    @Override
    /*
     * This will return a list of unique VMs matching the search parameters.
     * If more than one parameter is given, then it returns the intersection
     * of the matches for the individual parameters.
     *
     * Supported SearchParameters:
     *
     * jamm.search.names
     * -- List of VM names
     *
     * jamm.search.groups
     * -- List of vbox group names
     *
     * jamm.search.ostypes
     * -- List of VirtualBox OS type descriptions (the OS type id is used
     *    when the description cannot be obtained)
     *
     */
    public List<Machine> search(Map<String, Object> searchParams) throws JAMMException {
        LOG.log(Level.FINEST, "Finding VMs for params {0}", searchParams);
        List<IMachine> matches;
        long start, time;
        start = System.currentTimeMillis();
        // Any exception from the search, including a connection failure raised as
        // JAMMConnectException, is reported here as invalid search parameters.
        try {
            matches = (new VBoxSearchController(searchParams)).search(this);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "VirtualBox VM Search parameters invalid {0}", searchParams);
            throw new JAMMException("VirtualBox VM Search parameters invalid ", e);
        }
        time = System.currentTimeMillis() - start;
        LOG.log(Level.FINEST, "Took {0}ms to find VMs for params {1} : {2}",
                new Object[]{time, searchParams, matches});
        // Deduplication through a Set relies on IMachine equality; the resulting order is not the
        // order the filters produced.
        return matches.stream().collect(Collectors.toSet()) // get distinct elements
                .stream().map(vm -> new VBoxMachine(vm))
                .collect(Collectors.toList());
    }

    @Override
    public RemoteAccessInfo getRemoteAccessInfo(Machine machine) throws JAMMException {
        // A machine from another provider may return null or a non-list here; null is logged and
        // passed on as is.
        List<String> ipAddresses = (List<String>) machine.getProperty(VBoxMachine.PROP_GUESTIPADDRESSES);
        if (ipAddresses == null || ipAddresses.isEmpty()) {
            LOG.log(Level.FINE, "No IP Addresses available for {0}", machine);
        }

        // Returns access info even when no address is known, so callers must handle an empty or
        // null address list.
        return new MachineRemoteAccessInfo(machine, null, ipAddresses);
    }

    /**
     * Each call creates and connects a fresh VirtualBoxManager; callers receive a new connection
     * every time.
     */
    public VirtualBoxManager manager() throws JAMMConnectException {
        VirtualBoxManager vboxMgr = VirtualBoxManager.createInstance(null);
        LOG.log(Level.FINEST, "Connecting to VirtualBox {0} as {1}", new Object[]{url, username});
        // The password is turned into a String only for the connect call; the char array itself is
        // kept for later connections.
        String passwd = credential != null ? new String(credential) : null;
        try {
            // Any VBoxException here is reported as an authentication failure, even when the cause
            // is the server being unreachable.
            vboxMgr.connect(url.toString(), username, passwd);
        } catch (VBoxException ve) {
            LOG.log(Level.WARNING, "Authentication to VirtualBox as {0} failed", username);
            vboxMgr.cleanup();
            throw new JAMMConnectException("Authenticating connection as " + username + " failed", ve);
        }
        return vboxMgr;
    }

    @Override
    public void shutdown() {

    }

}
