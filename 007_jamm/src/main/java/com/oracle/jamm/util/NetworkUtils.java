/*
 * Resolves textual IP addresses and tests IPv4 subnet membership. isInSubnet turns the mask (a
 * prefix length or a dotted mask) and the subnet address into 32-bit ints and compares the masked
 * bits. getFirstValidAddress returns the first list entry that resolves, and findAddressBySubnet
 * the first that also lies in the subnet; both return null otherwise.
 */
package com.oracle.jamm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkUtils {
    private static final Logger LOG = Logger.getLogger(NetworkUtils.class.getName());
    
    public static boolean isInSubnet( InetAddress ip, String subnet, String mask ) {
        // Maps the subnet mask "/24", "/32", etc., to an int     
        int sMask;
        try {
            int bits = Integer.parseInt(mask);
            if ( bits < 0 || bits > 32 ) {
                return false;
            }
            if ( bits == 0 ) {
                // Any
                return true;
            }
            // For bits = 24, all ones shifted left by 8 gives 0xFFFFFF00, that is 255.255.255.0.
            // Zero is handled above because Java shifts an int by 32 as a shift by 0, which would
            // give an all-ones mask.
            sMask = 0xFFFFFFFF << (32 - bits);
        } catch (java.lang.NumberFormatException nfe) {
            // Not an integer. Try again
            try {
                InetAddress subnetmask = InetAddress.getByName(mask);
                sMask = ipAddressToInt(subnetmask);
            } catch (java.net.UnknownHostException uhe) {
                LOG.log(Level.FINE, "Invalid subnet netmask {0}", mask);
                return false;
            }
        }
        
        int sAddr;
        try {
            InetAddress subnetaddr = InetAddress.getByName(subnet);
            sAddr = ipAddressToInt(subnetaddr);
        } catch ( java.net.UnknownHostException uhe ) {
            LOG.log(Level.FINE, "Invalid subnet address {0}", subnet);
            return false;
        }
        
        // Get the bytes of the IP address as an integer      
        int iAddr = ipAddressToInt(ip);

        // Binary AND to determine whether the packet is in the subnet
        return ((sAddr & sMask) == (iAddr & sMask));
    }

    private static int ipAddressToInt(InetAddress ip) {
        // ip.getAddress gets its IP in a byte array
        byte ba[] = ip.getAddress();

        // BIG-endian represenation at the 32-bit int level
        int iaddr =
                (ba[0] << 24 & 0xFF000000)
                | (ba[1] << 16 & 0x00FF0000)
                | (ba[2] << 8 & 0x0000FF00)
                | (ba[3] & 0x000000FF);
        return iaddr;
    }
    
    public static InetAddress getFirstValidAddress(List<String> addresses) {
        for ( String ip : addresses ) {
            InetAddress addr;
            try {
                // An entry that fails to resolve is logged and skipped, and the loop moves on to
                // the next one.
                addr = InetAddress.getByName(ip);
            } catch (java.net.UnknownHostException uhe) {
                LOG.log(Level.FINE, "Unable to get address for {0} : {1}", new Object[]{ip, uhe});
                continue;
            }
            LOG.log(Level.FINE, "Found IP address {0}", new Object[]{addr});
            return addr;
        }
        return null;
    }
    
    public static InetAddress findAddressBySubnet(List<String> addresses, String subnet, String mask) {
        for ( String ip : addresses ) {
            InetAddress addr;
            try {
                addr = InetAddress.getByName(ip);
            } catch (java.net.UnknownHostException uhe) {
                LOG.log(Level.FINE, "Unknown host for address {0} : {1}", new Object[]{ip, uhe});
                continue;
            }
            if ( NetworkUtils.isInSubnet(addr, subnet, mask)) {
                LOG.log(Level.FINEST, "IP address {0} is in subnet {1}/{2}", new Object[]{addr, subnet, mask});
                return addr;
            }
            LOG.log(Level.FINEST, "IP address {0} is not in subnet {1}/{2}, ignoring", new Object[]{addr, subnet, mask});
        }
        LOG.log(Level.FINE, "No matching address found");
        return null;
    }
}
