/*
 * Represents one virtual machine as a tier-3 launch host, reached at the connection address taken
 * from its RemoteAccessInfo. getAddrForRAI picks that address, either within a given subnet or as
 * chosen by the JAMM library. It logs and rethrows both a missing address and a JAMMException as a
 * NamingException. The constructor starts from a clone of the hypervisor host's attributes, so
 * each VM host inherits them but gets its own cn and scottadnsname. Equality and hashing add the
 * VM id and the hypervisor TFN name to the base class's checks.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.RemoteAccessInfo;
import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchLogPolicy;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;

import java.net.InetAddress;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class VMLaunchHost extends Tier3LaunchHost {
    private final String vmName;
    private final String vmId;
    private final String remoteAccessAddr;
    private final String hypervisorHostTFN;

    /**
     * When altSearchParam1 is non-null, both params are passed as subnet address and mask (the
     * builder supplies the two halves of a value split on "/"). When it is null, altSearchParam2
     * is ignored and JAMM picks the network.
     */
    public static final String getAddrForRAI(RemoteAccessInfo rai, String altSearchParam1, String altSearchParam2) throws NamingException {
        // Get address from Jamm using alternate search params if any
        try {
            InetAddress vmAddr = (altSearchParam1 != null)
                ? rai.getNetworkAddressBySubnet(altSearchParam1, altSearchParam2)
                : rai.getNetworkAddress();

            // If nothing found, log it and fail
            if (vmAddr == null) {
                LaunchLogPolicy.POLICY.hypervisorHostNoVMConnectionAddress();
                throw new NamingException("No connection address available for virtual machine");
            }

            // Returns the textual IP address, not a host name; this string becomes the host's name
            // suffix and peer name.
            return vmAddr.getHostAddress();
        } catch (JAMMException jmmEx) {
            LaunchLogPolicy.POLICY.hypervisorHostNoVMConnectionSettings();

            NamingException nmEx = new NamingException("No connection settings available");

            // Keeps the JAMM failure as the root cause so callers can still inspect it.
            nmEx.setRootCause(jmmEx);
            throw nmEx;
        }
    }

    public VMLaunchHost(String name, String guid, String remoteAccessAddr, String hypervisorHostTFN, Attributes hypervisorHostAttributes) throws NamingException {
        super(".../_dns/" + remoteAccessAddr, (Attributes) hypervisorHostAttributes.clone());
        this.vmName = name;
        this.vmId = guid;
        this.remoteAccessAddr = remoteAccessAddr;
        this.hypervisorHostTFN = hypervisorHostTFN;

        // cn becomes the VM name, replacing any cn copied from the hypervisor host.
        getAttributes().put("cn", vmName);
        // Use the VM's remote access address as its DNS name
        getAttributes().put("scottadnsname", remoteAccessAddr);
    }

    public String getVMName() {
        return vmName;
    }

    /**
     * The peer is the VM's own connection address.
     */
    @Override
    public String getPeername() {
        return remoteAccessAddr;
    }

    @Override
    public String toString() {
        return "VMLaunchHost "
            + getVMName() + " (" + getPeername() + ")";
    }

    @Override
    public boolean equals(LaunchHost o) {
        try {
            // An argument that is not a VMLaunchHost throws ClassCastException here and is
            // reported as unequal.
            VMLaunchHost other = (VMLaunchHost) o;

            if (!other.vmId.equals(vmId) || !other.hypervisorHostTFN.equals(hypervisorHostTFN)) {
                return false;
            }

            return super.equals(other);
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Adds the same fields that equals compares, so hosts that are equal get the same hash.
        return super.hashCode() + vmId.hashCode() + hypervisorHostTFN.hashCode();
    }
}
