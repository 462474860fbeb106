package com.jalnotor.tta.server.loadbalancing.common;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Base for tier 2 and tier 3 hosts; subclasses fill the host, peerdns, tfnName and location fields
 * that equality and hashing read.
 */
public abstract class LaunchHost {

    /**
     * Default constructor.
     * See subclasses for more details (Tier2LaunchHost and Tier3LaunchHost).
     */
    public LaunchHost() {
    }
    
    /**
     * Two hosts are equal when attributes match exactly and peer name, TFN name and location match
     * ignoring case; a null field equals only another null.
     */
    public boolean equals(LaunchHost host) {
        
        // Attributes are compared with their own equals, so attribute-name case and value order
        // follow that implementation.
        boolean sameAttributes = ((getAttributes() == null) && 
                (host.getAttributes() == null)) ||
                (((getAttributes() != null) && (host.getAttributes() != null)) 
                && getAttributes().equals(host.getAttributes()));
        
        boolean sameName = (getPeername() == null && host.getPeername() == null) 
                || (getPeername() != null && host.getPeername() != null 
                && getPeername().equalsIgnoreCase(host.getPeername()));
        
        boolean sameTFNName = (getTFNName() == null && host.getTFNName() == null) 
                || (getTFNName() != null && host.getTFNName() != null 
                && getTFNName().equalsIgnoreCase(host.getTFNName()));
        
        boolean sameLoc = (getLocation() == null && host.getLocation() == null) 
                || (getLocation() != null && host.getLocation() != null 
                && getLocation().equalsIgnoreCase(host.getLocation()));
        
        // Throws NullPointerException if host is null; the Object overload filters null first.
        if (sameName && sameTFNName && sameLoc && sameAttributes) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * An attribute counts as empty when it is null or has no non-empty string value; a read error
     * counts as not empty.
     */
    private boolean isEmpty(Attribute a) {
        if (a == null) {
            return true;
        }
        try {
            for(NamingEnumeration ne = a.getAll(); ne.hasMore(); ) {
                // Assumes string values; any other type throws ClassCastException out of this
                // method.
                String s = (String) ne.next();
                if ((s != null) && (s.length() > 0)) {
                    return false;
                }
            }
        } catch(NamingException e) {
            return false;
        }
        return true;
    }
    
    /**
     * Compare with another object; only launch hosts can be equal.
     *
     * @param o object to compare
     * @return true if objects are the same, false otherwise
     */
    public boolean equals(Object o) {
        try {
            if (o == null) {
                return false;
            } else {
                // A non-LaunchHost argument fails the cast and falls through to false.
                return this.equals((LaunchHost)o);
            }
        } catch (ClassCastException ex) {
            return false;
        }
    }
    
    /**
     * Return a hash based on the attributes of the host.
     * 
     * @return hash code
     */
    public int hashCode() {
        // Sums the hashes of the four fields that equals compares, skipping nulls.
        int hash = 0;
        
        if (getAttributes() != null) {
            hash = hash + getAttributes().hashCode();
        }

        // Name strings are hashed ignoring case, matching equals.
        if (getPeername() != null) {
            hash = hash + caseInsensitiveHash(getPeername());
        }
        
        if (getLocation() != null) {
            hash = hash + caseInsensitiveHash(getLocation());
        }
        
        if (getTFNName() != null) {
            hash = hash + caseInsensitiveHash(getTFNName());
        }
        
        return hash;
    }
    
    /**
     * Hash a string so that strings equal under equalsIgnoreCase hash alike.
     */
    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }
    
    /**
     * Get the attributes of the Launch Host.
     * @return An attribute set
     */
    public Attributes getAttributes() {
        return host;
    }

    // The attribute set containing the host's attributes
    Attributes host;
    
    // Peername is the DNS name of the host
    String peerdns;
    
    // The name of the launch host as known by the TFN tree
    String tfnName;
    
    // The location of the launch host
    String location;
    
    /**
     * Get the peername of this launch host.
     * @return Peername string
     */
    public String getPeername() {
        return peerdns;
    }
    
    /**
     * Get the location of this launch host
     * @return Host location string
     */
    public String getLocation() {
        return location;
    }
    
    /**
     * Get the TFN name in string format.
     * @return TFN name
     */
    public String getTFNName() {
        return tfnName;
    }
    
    /**
     * Convert to String.
     *
     * @return String representation
     */
    public String toString() {
        // May return null when no peer name has been set.
        return this.getPeername();
    }
}
