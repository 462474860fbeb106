package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineService;
import com.oracle.jamm.RemoteAccessInfo;
import com.jalnotor.tta.common.jndi.provider.applaunch.ILaunchObject;
import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchLogPolicy;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheRead;
import com.jalnotor.tta.common.jndi.provider.passcache.StringPair;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.services.JammService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Takes a group of Host Hypervisors and builds a group of VM Hosts.
 */
@SuppressWarnings("serial")
public class VMLaunchGroupBuilder implements LaunchGroupBuilder {
    /**
     * Maps each hypervisor attribute name to the Jamm search key it feeds. sgdovmtags and
     * sgdvboxgroups both map to jamm.search.groups, so when both are set, whichever the map visits
     * last replaces the other's values.
     */
    private static final HashMap<String, String> JHYPERVISOR_SEARCHATTR_MAP = new HashMap<String, String>() {
        {
            put("sgdovmtags",
                    "jamm.search.groups");
            put("sgdovmpools",
                    "jamm.search.ovm.serverpools");
            put("sgdovmservers",
                    "jamm.search.ovm.servers");
            put("sgdvboxgroups",
                    "jamm.search.groups");
            put("sgdvmnames",
                    "jamm.search.names");
            put("sgdvmostypes",
                    "jamm.search.ostypes");
        }
    };

    private ILaunchObject lo;
    private IServerPolicy policy;

    /**
     * Constructs a new VMLaunchGroupBuilder.
     *
     * @param lo ILaunchObject to get hypervisor credentials from cache
     * @param policy IServerPolicy
     */
    public VMLaunchGroupBuilder(ILaunchObject lo, IServerPolicy policy) {
        this.lo = lo;
        this.policy = policy;
    }

    /**
     * For each hypervisor host in the launch group, replace it with hosts
     * for the VMs under control of that hypervisor.
     *
     * @return the LaunchGroup with hypervisor hosts replaced by hosts for their VMs
     * @throws NamingException if hypervisor hosts were present but no hosts remain
     */
    @Override
    public LaunchGroup createLaunchGroup(LaunchGroup launchGroup) throws NamingException {
        // Collects the hypervisor hosts before the loop, because the loop removes them from and
        // adds VM hosts to the same group.
        List<LaunchHost> hypervisorHosts = ((LaunchGroup<LaunchHost>) launchGroup).stream()
                .filter(lh -> lh.getAttributes() != null
                    && lh.getAttributes().get(AttributeNames.LCOBJECTCLASS) != null
                    && lh.getAttributes().get(AttributeNames.LCOBJECTCLASS).contains("sgdttahypervisorhost"))
                .collect(Collectors.toList());

        // For the candidate hypervisor hosts, add their VMs (if any) to the launch group, else mark for error
        for (LaunchHost hypervisorHost : hypervisorHosts) {
            // Removed even when no VMs are found, so a hypervisor host itself is never returned as
            // a launch target.
            launchGroup.removeLaunchHost(hypervisorHost);

            LaunchGroup vmHosts = getVMHosts(hypervisorHost);

            // A null result means the hypervisor failed or was misconfigured. An empty group means
            // it was reached but has no VMs that are up, and that is merged in as nothing.
            if (vmHosts == null) {
                // Candidate host had no VMs
                LaunchLogPolicy.POLICY.hypervisorHostNoAvailableVMs(hypervisorHost.getTFNName());
                continue;
            }

            // Candidate host had VMs.  We'll add them to the launch group, later
            // checking whether to invoke the error path for possible zero-length launch group
            BuilderUtils.combineLaunchGroups(launchGroup, vmHosts);
        }

        // If there were hypervisor hosts, but we have no remaining hosts,
        // log the error and throw an exception to mark the branch as failed
        if (!hypervisorHosts.isEmpty() && launchGroup.isEmpty()) {
            LaunchLogPolicy.POLICY.hypervisorHostsNoAvailableVMs();
            throw new NamingException("No hosts available");
        }

        return launchGroup;
    }

    /**
     * Always false: this builder only transforms an existing group and never completes a launch
     * group by itself.
     */
    @Override
    public boolean isLaunchGroupComplete() throws NamingException {
        return false;
    }

    /**
     * For a given Hypervisor LaunchHost, get the attributes to connect to the hypervisor,
     * with the aim of getting a list of all the VMs that can be reached via that hypervisor.
     * These attributes will be used to determine the hypervisor to talk to, the selection
     * criteria within to use to select a group of VMs, and the non-VM-specific attributes to
     * be used for any Launch Hosts created from the VMs.
     *
     * @param hypervisorLaunchHost the hypervisor LaunchHost whose attributes are used for VM selection
     * @return LaunchGroup containing all the VMs accessible via the hypervisor, or null on failure
     */
    @SuppressWarnings("unchecked")
    private LaunchGroup getVMHosts(LaunchHost hypervisorLaunchHost) {
        Attributes attrs = hypervisorLaunchHost.getAttributes();

        if (attrs == null || attrs.size() == 0) {
            LaunchLogPolicy.POLICY.hypervisorInvalidConfiguration(hypervisorLaunchHost.getTFNName());
            return null;
        }

        try {
            // Create map of criteria that was supplied in hypervisor attrs
            Map<String, Object> jammCriteria = getVMSelectionCriteria(attrs);

            // Get list of Machines that match the criteria
            MachineService mService = JammService.getService(policy).getManager(hypervisorLaunchHost.getTFNName(), attrs)
                    .service();
            // An empty criteria map is passed as is when no search attributes are set.
            List<Machine> machines = mService.search(jammCriteria);

            // And reformat machines into list of VMLaunchHosts that the Launch Balancing
            // mechanism can understand.  At the same time, save the VMLaunchHost attributes
            // from the hypervisor attributes.

            // Params for getting the VM's connection address passed using the
            // sgdvmsubnet attribute.  If absent, Jamm will choose the network
            // to be used for the connection.
            String subnetAddrSearchParam = null;
            String subnetMaskSearchParam = null;

            Attribute attr = attrs.get("sgdvmsubnet");

            if (attr != null && attr.size() > 0) {
                // If attribute found, need to split on address - mask delimiter
                String[] addrMaskPair = attr.get().toString().split("/");

                // A value with no "/" or with more than one is logged and ignored, so the address
                // is chosen as if no subnet were given.
                if (addrMaskPair.length == 2) {
                    subnetAddrSearchParam = addrMaskPair[0];
                    subnetMaskSearchParam = addrMaskPair[1];
                } else {
                    // Carry on and let Jamm choose the VM connection address.  Log it, though.
                    LaunchLogPolicy.POLICY.hypervisorHostInvalidVMConnectionAddress(hypervisorLaunchHost.getTFNName());
                }
            }

            // Effectively final copies so the lambda below can capture them.
            String finalSubnetAddrSearchParam = subnetAddrSearchParam;
            String finalSubnetMaskSearchParam = subnetMaskSearchParam;

            // Assemble the list of VMLaunchHost from the machines and the attributes
            LaunchGroup vmLaunchList = new LaunchGroup();

            // Machines that are not up are skipped. A VM whose address cannot be resolved is
            // logged and left out, and the others are still added.
            machines.stream()
                .filter(m -> m.isUp())
                .forEach(m -> {
                    try {
                        RemoteAccessInfo mRAI = mService.getRemoteAccessInfo(m);

                        // Add new VMLaunchHost to return list
                        String mConnectionAddr = VMLaunchHost.getAddrForRAI(mRAI, finalSubnetAddrSearchParam, finalSubnetMaskSearchParam);
    
                        VMLaunchHost vmLH = new VMLaunchHost(m.getName(), m.getId(), mConnectionAddr, hypervisorLaunchHost.getTFNName(), attrs);

                        vmLaunchList.addLaunchHost(vmLH);
                    } catch (NamingException | JAMMException e) {
                        // This VM cannot be connected to with a launch host
                        LaunchLogPolicy.POLICY.hypervisorFailedToAddVMToLaunchGroup(hypervisorLaunchHost.getTFNName(), m.getName(), e.getMessage());
                    }
                });

            return vmLaunchList;
        } catch (Exception e) {
            // Failure to set up the hypervisor.  An error message indicating why will be
            // issued to the Audit Log.
            LaunchLogPolicy.POLICY.hypervisorException(hypervisorLaunchHost.getTFNName(), e);
            return null;
        }
    }

    /**
     * Create a map of Jamm search Criteria that is used to select VMs to go into the
     * Launch Object, from Attributes (usually of an LC Object).
     *
     * @param attrs Attributes passed in URL or from HypervisorHost LC object
     * @return map of search criteria, or empty map if no Jamm criteria attribs exist
     * @throws NamingException
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getVMSelectionCriteria(Attributes attrs)
            throws NamingException {
        // Only attributes that are present and non-empty produce an entry. Values may be
        // multi-valued and are also comma-separated, so "a,b" and "c" give [a, b, c]. Empty
        // strings between commas are kept.
        HashMap<String, Object> jammCriteria = new HashMap<>();

        JHYPERVISOR_SEARCHATTR_MAP.forEach((attr, criteria) -> {
            Attribute criteriaAttr = attrs.get(attr);

            if (criteriaAttr != null && criteriaAttr.size() != 0) {
                try {
                    ArrayList<String> criteriaNames = new ArrayList<>();
                    NamingEnumeration<?> attrValues = criteriaAttr.getAll();

                    while (attrValues.hasMore()) {
                        Object attrValue = attrValues.next();

                        if (attrValue != null && !attrValue.toString().isEmpty()) {
                            Collections.addAll(criteriaNames, attrValue.toString().split(","));
                        }
                    }

                    // An attribute whose values are all null or empty still adds its key with an
                    // empty list.
                    jammCriteria.put(criteria, criteriaNames);
                } catch (NamingException e) {
                    // If one of the search criteria attributes was non-empty but invalid,
                    // log error message to Audit
                    LaunchLogPolicy.POLICY.hypervisorHostInvalidSearchAttributes();
                }
            }
        });

        return jammCriteria;
    }

    /**
     * Returns null when the lookup fails. A null pair is logged with a null user name.
     */
    private StringPair getCachedPassword(String peerName) {
        try {
            Name tmpname = new CompositeName("...");
            tmpname.add("_service").add("sco").add("tta").add("passcache").add(peerName).add(".../_array");

            StringPair pair = PasscacheRead.getCachedPassword(tmpname);

            String userName = (pair == null)
                ? null
                : pair.getThirdTierUserName();

            LaunchLogPolicy.POLICY.hypervisorHostGotCachedPassword(peerName, userName);

            return pair;
        } catch (NamingException e) {
            LaunchLogPolicy.POLICY.hypervisorHostGetCachedPasswordFailed(peerName);
            return null;
        }
    }
}
