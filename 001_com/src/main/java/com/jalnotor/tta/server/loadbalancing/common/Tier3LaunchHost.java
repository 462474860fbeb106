package com.jalnotor.tta.server.loadbalancing.common;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/*
 * Tier3LaunchHost
 *
 * Represents the attributes of a single candidate T3.
 *
 */
public class Tier3LaunchHost extends LaunchHost {
    
    private static final String LOCATION = "l";
    
    /**
     * Constructor for Tier3LaunchHost, a wrapper for all attributes associated with
     * a T3 server.
     *
     * @param tfnName String representation of the TFN name of the T3
     * @param policy Policy object that contains configuration information
     * @param initialCtx Context to use, or null to use the policy's initial context
     * @throws javax.naming.NamingException if the name is badly formatted or the lookup fails
     * @throws com.jalnotor.tta.common.config.ConfigException if the policy context cannot be obtained
     */
    public Tier3LaunchHost(String tfnName, IServerPolicy policy, DirContext initialCtx)
        throws javax.naming.NamingException, com.jalnotor.tta.common.config.ConfigException {
        this.tfnName = tfnName;
        this.host = new BasicAttributes();
        
        // Only ENS names are read from the directory; DNS names keep just the peer name and an
        // empty attribute set.
        if (tfnName.startsWith(".../_ens")) {
            // We have a scottaauxhost name
            DirContext ctx = (initialCtx == null ? policy.getInitialTFNContext() : initialCtx);
            // Looks up the root first so tfnName is resolved from the root, not relative to the
            // supplied context.
            ctx = (DirContext)ctx.lookup("");
            ctx = (DirContext)ctx.lookup(tfnName);
            setState(ctx.getAttributes(""));
        } else if (tfnName.startsWith(".../_dns")){
            // We have a dns name - use the getLaunchHost static method
            // in this class to get an object with all attributes
            this.peerdns = tfnName.substring(9);
        } else {
            // Any other prefix is rejected.
            throw new javax.naming.NamingException("Badly formatted TFN name: "+tfnName);
        }
    }

    /**
     * Constructor for Tier3LaunchHost, a wrapper for all attributes associated with
     * a T3 server.
     *
     * @param tfnName String representation of the TFN name of the T3
     * @param initState Initial host attributes
     * @throws javax.naming.NamingException if an attribute cannot be read
     */
    public Tier3LaunchHost(String tfnName, Attributes initState)
        throws javax.naming.NamingException {
        this.tfnName = tfnName;
        // Initialize this launch host's state
        this.setState(initState);
    }

    /**
     * Replaces the attribute set and reads peer name and location from it; a null set throws
     * NullPointerException.
     */
    private void setState(Attributes initState) throws javax.naming.NamingException {
        
        // We have a scottaauxhost entry
        // Get all attributes of the host
        this.host = initState;

        // Try to set peername from initialized scottadnsname
        Attribute peername = this.host.get("scottadnsname");
        // Unlike tier 2, the peer name keeps its case here.
        if (peername != null) {
            this.peerdns = (String)peername.get();
        } else {
            this.peerdns = "";
        }

        // Get the host locality (name)
        Attribute locality = this.host.get(LOCATION);
        if (locality != null) {
            try {
                this.location = (String)locality.get();
            } catch (NoSuchElementException e) {
                this.location = "";
            }
        } else {
            this.location = "";
        }
    }
    
    public String toString() {
        return this.getTFNName()+": "+this.getPeername();
    }

    /**
     * Adds a host for every auxiliary host entry under ENS whose DNS name equals dns; returns true
     * if at least one entry was found.
     */
    public static boolean getLaunchHost(String dns,
        LaunchGroup launchHosts, IServerPolicy policy, DirContext initialCtx) {
        
        boolean foundHosts = false;
        boolean foundATemplate = false;
        // Get *all* scottaauxhost entries representing this launch host
        // from .../_ens
        NamingEnumeration t3Results = null;
        String query = "(&({0}={1})({2}={3}))";
        String[] qargs = { "objectClass", "scottaauxhost", "scottadnsname", dns };
        try {
            DirContext ctx = (initialCtx == null ? policy.getInitialTFNContext() : initialCtx);
            // Search from the enumeration node
            ctx = (DirContext)ctx.lookup(".../_ens");
            
            // Perform a subtree search...
            SearchControls c = new SearchControls();
            c.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // The DNS name is passed as a filter argument, so special filter characters in it are
            // escaped rather than read as filter syntax.
            t3Results = ctx.search("", query, qargs, c);
        } catch (javax.naming.NamingException nex) {
            // Lookup or configuration failures return false and add nothing.
            return foundHosts; // T3 not found!
        } catch (com.jalnotor.tta.common.config.ConfigException cex) {
            return foundHosts; // T3 not found!
        }
        
        try {
            // Go through each template and add the launch host
            while (t3Results != null && t3Results.hasMore()) {
                SearchResult t3Result = (SearchResult)t3Results.next();
                if (t3Result != null) {
                    launchHosts.addLaunchHost(new Tier3LaunchHost(t3Result.getName(),
                        t3Result.getAttributes()));
                    // Set after the add, so a later failure still returns true; a failure
                    // midway keeps the hosts already added.
                    foundATemplate = true;
                }
            }
            if (foundATemplate) {
                foundHosts = true;
            }
        } catch (javax.naming.NamingException nex) {
            return foundATemplate;
        }
        return foundHosts;
    }    
}
