package com.jalnotor.tta.server.loadbalancing.common;

import java.util.NoSuchElementException;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/*
 * Tier2LaunchHost
 *
 * Represents the attributes of a single candidate T2.
 *
 */
public class Tier2LaunchHost extends LaunchHost {
    
    private static final String HOSTPEERDNS = "lorranix-config-host-dns-peer";
    private static final String LOCATION = "lorranix-config-host-locality";
    private static final String WEIGHTING = "lorranix-config-host-tier2loadbalancing-weighting";
    
    /**
     * A missing peer attribute gives an empty peer name, and the TFN name then becomes just the
     * DNS prefix.
     */
    public Tier2LaunchHost(Attributes t2) throws javax.naming.NamingException {
        
        // Get all attributes of the host
        this.host = t2;

        // Try to set peername from initialized lorranix-config-host-dns-peer
        // attribute
        Attribute peername = t2.get(HOSTPEERDNS);
        if (peername != null) {
            // Lowercased because DNS names are case-insensitive; a non-string value throws
            // ClassCastException.
            this.peerdns = ((String)peername.get()).toLowerCase(); // DNS names are case-insensitive
        } else {
            this.peerdns = "";
        }
        
        // The TFN name
        this.tfnName = ".../_dns/" + this.peerdns;
        
        // Get the host locality (name)
        Attribute locality = t2.get(LOCATION);
        if (locality != null) {
            try {
                this.location = (String)locality.get();
            } catch (NoSuchElementException e) {
                this.location = "";
            }
        } else {
            this.location = "";
        }

        // We need to look for our t2 weighting
        Attribute weightingToSet = t2.get(WEIGHTING);
        if (weightingToSet != null) {
            try {
                // Any value is taken through its string form; a bad or unreadable value falls back
                // to 100, meaning no weighting.
                this.weighting = Integer.valueOf(weightingToSet.get().toString());
            } catch (NamingException e) {
                // Weighting attribute could not be read -
                // default to no weighting
                this.weighting = 100;
            } catch (java.lang.NumberFormatException nfe) {
                // Weighting attribute is not a number -
                // default to no weighting
                this.weighting = 100;
            }
        } else {
            // Weighting attribute probably does not exist yet -
            // default to no weighting
            this.weighting = 100;
        }
    }
    
    // 100 means no weighting
    private int weighting = 100;

    public int getWeighting() {
        return weighting;
    }
}
