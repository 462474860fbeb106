/*
 * Holds a machine's console URL and its IP address strings, and answers address lookups by
 * delegating to NetworkUtils. getNetworkAddress returns the first entry that resolves.
 * getNetworkAddressBySubnet returns the first entry that resolves and falls inside the given
 * subnet. Both return null when the list is null or nothing qualifies, and toString renders the
 * name, URL and addresses for logging.
 */
package com.oracle.jamm.util;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.RemoteAccessInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MachineRemoteAccessInfo implements RemoteAccessInfo {
    private static final Logger LOG = Logger.getLogger(MachineRemoteAccessInfo.class.getName());
    private final Machine machine;
    private final String consoleUrl;
    /**
     * May be null; both lookups and toString check for that instead of failing.
     */
    private final List<String> ipAddrs;

    public MachineRemoteAccessInfo(Machine machine, String consoleUrl, List<String> ipAddrs) {
        this.machine = machine;
        this.consoleUrl = consoleUrl;
        this.ipAddrs = ipAddrs;
    }

    @Override
    public InetAddress getNetworkAddress() throws JAMMException {        
        InetAddress inetAddress = null;
        if ( this.ipAddrs != null ) {
            // Entries are tried in list order, and host names may trigger a DNS lookup because
            // NetworkUtils resolves each one with InetAddress.getByName.
            inetAddress = NetworkUtils.getFirstValidAddress(this.ipAddrs);
            if ( inetAddress != null ) {
                LOG.log(Level.FINEST, "Found IP {0} for machine {1}", new Object[]{inetAddress, this.machine});
                return inetAddress;
            }
        }
        LOG.log(Level.FINE, "No IP address for machine {0}", new Object[]{this.machine});

        // Reaching this line means no address was found, so null is returned; this body never
        // throws the declared JAMMException.
        return inetAddress;
    }

    @Override
    public InetAddress getNetworkAddressBySubnet(String subnet, String mask) {
        InetAddress inetAddress = null;
        if ( this.ipAddrs != null ) {
            inetAddress = NetworkUtils.findAddressBySubnet(this.ipAddrs,subnet,mask);
            if ( inetAddress != null ) {
                LOG.log(Level.FINEST, "Found IP {0} for machine {1}", new Object[]{inetAddress, this.machine});
                return inetAddress;
            }
        }
        LOG.log(Level.FINE, "No IP address for machine {0}", new Object[]{this.machine});

        return inetAddress;
    }

    @Override
    public String getConsoleUrl() {
        return this.consoleUrl;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.machine.getName());
        builder.append(" consoleurl=");
        builder.append(this.consoleUrl);
        builder.append(" ipaddrs=[");
        if ( this.ipAddrs != null ) {
            this.ipAddrs.forEach((ip) -> {
                builder.append(ip);
                builder.append(",");
            });
        }
        builder.append("]");
        return builder.toString();
    }
}
