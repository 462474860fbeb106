/*
 * Connects the machine service contract to an Oracle VM manager over REST. One RESTClient, built
 * from the config at construction, is shared through client() by this class and by the controller,
 * factory and pending jobs it creates. lookup tries the argument as an object id first and then as
 * a name. search hands off to OVMMachineSearcher and then filters its result. getRemoteAccessInfo
 * chains three steps (console URL, VNIC objects, their IP addresses), and a step with nothing to
 * work on leaves its later parts null.
 */
package com.oracle.jamm.ovm;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineController;
import com.oracle.jamm.MachineFactory;
import com.oracle.jamm.MachineService;
import com.oracle.jamm.MachineServiceConfig;
import com.oracle.jamm.RemoteAccessInfo;
import com.oracle.jamm.ovm.search.OVMMachineSearcher;
import com.oracle.jamm.util.MachineRemoteAccessInfo;
import com.oracle.jamm.util.RESTClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

/**
 * Provides a {@link MachineService} backed by the Oracle VM Server for X86 manager.
 *
 */
public class OVMMachineService implements MachineService {
    private static final Logger LOG = Logger.getLogger(OVMMachineService.class.getName());

    /** Search parameter for targeting particular ServerPools **/
    public static final String SEARCH_PARAM_SERVERPOOLS = "jamm.search.ovm.serverpools";

    /** Searh parameter for targeting particular Host servers **/
    public static final String SEARCH_PARAM_SERVERS = "jamm.search.ovm.servers";

    /**
     * Held here only to be handed out through scheduler(); OVMPendingJob polls and runs its
     * completion callbacks on it.
     */
    private final ScheduledExecutorService scheduler;
    private final MachineServiceConfig config;
    private final RESTClient client;


    /**
     * Creates the service and its REST client.
     *
     * @param config    Config for the service provider
     * @param scheduler Scheduler for polling job status
     */
    public OVMMachineService(MachineServiceConfig config, ScheduledExecutorService scheduler) {
        LOG.log(Level.FINE, "Creating new OVM machine service for {0}", config);
        this.config = config;
        this.scheduler = scheduler;
        // Built once from the config's URL, user and password, so every request made through this
        // service uses the same connection settings.
        this.client = new RESTClient(config.getUrl().toString(), config.getUser(), config.getPassword());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.jamm.MachineService#lookup(java.lang.String)
     */
    @Override
    public Machine lookup(String id) throws JAMMException {
        LOG.log(Level.FINEST, "Looking up machine={0}", id);
        try {

            // First try to get by object id
            JsonObject vm = client().getObject(OVMUtils.Types.Vm.path(id));

            // Otherwise find by name
            if (vm == null) {
                // Reads the "/Vm/id" listing of id objects and keeps the first whose name matches
                // ignoring case, so "web01" finds a VM named "WEB01". getObjectFromId then fetches
                // the full object and throws JAMMException for an id type it does not know.
                JsonObject vmId = client().getArray(OVMUtils.Types.Vm.path() + "/id").stream().map(i -> i.asJsonObject()).filter(o -> o.getString("name").equalsIgnoreCase(id)).findFirst().orElseGet(() -> null);
                if (vmId != null) {
                    vm = OVMUtils.getObjectFromId(this, vmId);
                }
            }

            // Null means neither the id nor the name matched; only an IOException is turned into a
            // JAMMException.
            if (vm == null) {
                return null;
            } else {
                return new OVMMachine(vm);
            }

        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to lookup machine={0} : {1}", new Object[]{id, e});
            throw new JAMMException("Machine lookup failed", e);
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see com.oracle.jamm.MachineService#search(java.util.Map)
     */
    @Override
    public List<Machine> search(Map<String, Object> searchParams) throws JAMMException {
        LOG.log(Level.FINEST, "Finding Machines for params={0}", searchParams);
        long start = System.currentTimeMillis();

        List<OVMMachine> matches = new OVMMachineSearcher(searchParams).search(this);

        long time = System.currentTimeMillis() - start;
        LOG.log(Level.FINEST, "Took {0}ms to find VMs for params {1} : {2}", new Object[]{time, searchParams, matches});

        // Passing through a Set drops duplicates as judged by OVMMachine's equals and hashCode, so
        // the searcher's order is not kept. Machines whose status is UNKNOWN are then left out.
        return matches.stream().collect(Collectors.toSet()).stream().filter((m) -> m.getStatus() != Machine.Status.UNKNOWN).collect(Collectors.toList());
    }


    @Override
    public RemoteAccessInfo getRemoteAccessInfo(Machine machine) throws JAMMException {
        String consoleURL = null;

        // Get the console URL
        try {
            // A REST failure here aborts the whole call, while a missing VNIC or IP only leaves
            // those parts empty.
            consoleURL = client().get(OVMUtils.Types.Vm.path(machine.getId()) + "/vmConsoleUrl");
            LOG.log(Level.FINEST, "Console URL for {0} is {1}", new Object[]{machine, consoleURL});
        } catch (ProcessingException pe) {
            LOG.log(Level.WARNING, "Failed to get Console URL for {0} : {1}", new Object[]{machine, pe});
            throw new JAMMException("Failed to get Console URL for " + machine.getName() + " failed", pe);
        }

        // Get the VNICS
        JsonArray vnics = null;
        // Expects the machine's "VIRTUALNICIDS" property to hold a JSON array of id objects; if it
        // is absent or empty, vnics stays null and the IP step is skipped.
        JsonArray vnicIds = (JsonArray) machine.getProperty("VIRTUALNICIDS");
        if (vnicIds == null || vnicIds.isEmpty()) {
            LOG.log(Level.FINE, "No VNIC Ids available for {0}", machine);
        } else {
            try {
                // PUTs the whole id array to the VirtualNic collection and gets back the matching
                // objects in one request, the same call shape as OVMUtils.getAllById.
                vnics = client().target().path(OVMUtils.Types.VirtualNic.path()).request(MediaType.APPLICATION_JSON).put(Entity.json(vnicIds), JsonArray.class);
            } catch (ProcessingException pe) {
                LOG.log(Level.WARNING, "Failed to get VNICS for {0} : {1}", new Object[]{machine, pe});
                throw new JAMMException("Failed to get VNICS for " + machine.getName(), pe);
            }
        }


        // Get the IPs
        List<String> ips = null;
        if (vnics == null || vnics.isEmpty()) {
            LOG.log(Level.FINE, "No VNICs found for {0}", machine);
        } else {
            ips = getIPAddressesForVNICs(vnics);
        }

        // ips is null rather than an empty list when no VNICs were found.
        return new MachineRemoteAccessInfo(machine, consoleURL, ips);
    }

    public RESTClient client() {
        return client;
    }

    /*
     * Find all the IP addresses for the given VNICs
     */
    private static List<String> getIPAddressesForVNICs(JsonArray vnics) {
        // Flattens the "address" of every entry in each VNIC's "ipAddresses" into one list, in
        // VNIC order; for example, VNICs holding 2 and 0 addresses give a list of 2.
        List<String> ipAddresses = new ArrayList<>();

        vnics.forEach((vnic) -> {
            JsonArray ips = vnic.asJsonObject().getJsonArray("ipAddresses");
            if (ips == null || ips.isEmpty()) {
                LOG.log(Level.FINE, "No IP addresses for VNIC {0}", vnic);
            } else {
                LOG.log(Level.FINE, "Found {0} IPs for nic {1}", new Object[]{ips.size(), vnic});
                ips.stream().map((ip) -> ip.asJsonObject())
                        .map((ip) -> ip.getString("address"))
                        .forEach((ip) -> ipAddresses.add(ip));
            }
        });

        return ipAddresses;
    }

    /*
         * (non-Javadoc)
         *
         * @see com.oracle.jamm.MachineService#controller()
         */
    @Override
    public MachineController controller() {
        // Each call builds a new controller bound to this service, so no controller state is
        // shared between calls.
        return new OVMMachineController(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.jamm.MachineService#factory()
     */
    @Override
    public MachineFactory factory() {
        return new OVMMachineFactory(this);
    }

    public ScheduledExecutorService scheduler() {
        return scheduler;
    }


    public MachineServiceConfig config() {
        return config;
    }

    @Override
    public void shutdown() {

    }

}
