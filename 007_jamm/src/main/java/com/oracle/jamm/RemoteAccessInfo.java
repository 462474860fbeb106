package com.oracle.jamm;

import java.net.InetAddress;

/**
 * Remote access information for a machine.
 * 
 *
 */
public interface RemoteAccessInfo {
    
    /**
     * Get the default network address to access the machine.
     * 
     * @return the network address or pick a random address
     */
    public InetAddress getNetworkAddress() throws JAMMException;

    /**
     * Get the network address for access on specified interface params.
     * 
     * @param iface interface
     * @param point endpoint
     * @return the network address or pick a random address
     * @throws JAMMException on error
     */
    public InetAddress getNetworkAddressBySubnet(String iface, String point) throws JAMMException;

    /**
     * Get the console URL to access the machine.
     * 
     * @return the URL or null if unavailable
     */
    public String getConsoleUrl();

}
