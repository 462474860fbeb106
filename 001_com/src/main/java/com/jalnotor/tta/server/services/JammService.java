package com.jalnotor.tta.server.services;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.MachineServiceConfig;
import com.oracle.jamm.MachineServices;
import com.oracle.jamm.jammyd.JammyDaemon;
import com.oracle.jamm.jammyd.MachineManager;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheRead;
import com.jalnotor.tta.common.jndi.provider.passcache.StringPair;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * JammService 
 * This service watched for changes for connections in the array.
 * It will enable Jamm communication when a OVM or a VBOX hypervisor host
 * is configured.  
 * It uses JammyDaemon internally, so a single connection is kept for each
 * OVM or VBOX host
 * 
 */
public class JammService extends BaseService implements SwitchedComponent
{
    private static final Logger LOG = 
            Logger.getLogger(JammService.class.getName());
    private static final String SEARCH_SPEC = "(objectClass=sgdttahypervisorhost)";

    
    // The Jamm daemon
    private JammyDaemon daemon;
    
    // Used to watch for changes in connection configurations
    private DirContext initialContext;

    /**
     * Given the service policy, returns the jamm service
     * @return the JammService
     * @throws JAMMException if the service is not available
     */
    public static JammService 
           getService(IServerPolicy sp) 
           throws JAMMException
    {
        // Any lookup failure is only logged; callers always see the same JAMMException, so the
        // cause is only in the log.
        try {
            IService srv = sp.getServiceRegister()
                             .getService(JammService.class.getName());
            // A registered service of another class is treated the same as no service at all.
            if (srv instanceof JammService) {
                return (JammService) srv;
            }
        } catch (ServiceException | ConfigException |
                 IOException | ClassNotFoundException e) {
            LOG.log(Level.SEVERE, "Error getting the JammService: {0}", e);
        }
        throw new JAMMException("JammService not available");
    }

    /**
     * Starts the service.  Loads existing configuration from the namespace
     * @param sp The server policy
     * @param initCtx A directory context for updating configurations
     * @throws ServiceException if the namespace cannot be searched
     */
    @Override
    public void start(IServerPolicy sp, DirContext initCtx) 
                throws ServiceException
    {
        this.initialContext = initCtx;
        try {
            // A new daemon replaces any earlier one on each start, so a repeated start drops
            // configs added to the old daemon.
            this.daemon = new JammyDaemon();
            // Subtree scope with no count or time limit; the search returns every hypervisor host
            // under the appservers tree.
            SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 
                                                   0, 0, null, false, false);
            Enumeration<SearchResult> r = initCtx.search(".../_ens/o=appservers", 
                                                         SEARCH_SPEC, sc);
            while (r.hasMoreElements()) {
                // get the values that we need from the namespace tree
                SearchResult result = r.nextElement();
                Attributes attributes = result.getAttributes();
                // Search result names are relative to the search base, so the base is prefixed to
                // form the full name used for the credential lookup.
                StringBuilder dn = new StringBuilder(".../_ens/o=appservers/");
                dn.append(result.getName());
                try {
                    // A host that cannot be configured (bad URL, unsupported type, no credentials)
                    // is skipped and logged at FINE so the rest still load.
                    MachineServiceConfig c = buildMachineServiceConfig(
                                                     dn.toString(), attributes);
                    daemon.addConfig(c);

                } catch (JAMMException | ServiceException e) {
                    
                    LOG.log(Level.FINE, "Failed to add Jamm config for {0}: {1}", 
                            new Object[]{dn.toString(), e});
                }
            }
        } catch (NamingException namingException) {                
            LOG.log(Level.SEVERE, "Unable to start the JammService: {0}", 
                    namingException);
            // Only the message survives; the NamingException itself is not chained.
            throw new ServiceException(namingException.getMessage());
        }
        // finally add a naming listener so we can update our hypervisor 
        // connection configurations
        addNamingListener();
    }

    /**
     * Called at server shutdown
     */
    @Override
    public void shutdownNow() throws ServiceException {
        // Immediate and orderly shutdown are identical here.
        shutdownNicely();
    }

    /**
     * Called at server shutdown
     */
    @Override
    public void shutdownNicely() throws ServiceException {
        // Going to close all open connections
        try {
            // Null when start never ran; shutdown is then a no-op.
            if (daemon != null)
                daemon.shutdown();
        } catch (JAMMException ex) {
            LOG.log(Level.FINE, "The JammService did not shutdown cleanly. {0}", 
                    ex);
            throw new ServiceException(ex.getMessage());
        }
    }
    
    /**
     * For opening a connection to the hypervisor host objects in the Array.
     * Client code should request the MachineManager, and then keep using it
     * to perform calls against the hypervisor.
     * @param dn The distinguished name of the host object
     * @param attributes The attributes of the host object
     * @return a MachineManager from Jamm
     * @throws JAMMException if no MachineManager is available
     */
    public MachineManager 
           getManager(String dn, Attributes attributes) throws JAMMException
    {
        if (daemon != null) {
            try {
                // A fresh config is built on each call so the daemon can match it against the one
                // it already holds for this host.
                MachineServiceConfig c = buildMachineServiceConfig(dn, 
                                                                   attributes);
                MachineManager m = daemon.manager(c);
                if (m != null) {
                    return m;
                }
            } catch (ServiceException ex) {
                LOG.log(Level.FINE, "No MachineManager for " + dn + " available. {0}", 
                        ex);
            }
        }
        // Reached when there is no daemon, the config cannot be built, or the daemon has no
        // manager for it.
        throw new JAMMException("MachineManager not available");
    }    
    
    /**
     * Returns the cached credentials from the given dn.
     * @param dn - The dn of the entry to read cached credentials from
     * @return a StringPair of the credentials, or null if none found
     * @throws ServiceException if the credentials cannot be read
     */
    public static StringPair 
           getCredentials(String dn) 
           throws ServiceException 
    {
        try {
            String fullDN = null;
            // Short names relative to the appservers tree are made absolute; names already under
            // ".../_ens/" pass through unchanged.
            if (!dn.startsWith(".../_ens/")) {
                fullDN = ".../_ens/o=appservers/" + dn;
            }
            else {
                fullDN = dn;
            }
            // The passcache lookup name holds the host's full name and the array name as separate
            // components.
            Name name = new CompositeName("...");
            name.add("_service")
                .add("sco")
                .add("tta")
                .add("passcache")
                .add(fullDN)
                .add(".../_array");
            return PasscacheRead.getCachedPassword(name);
        } catch (NamingException ex) {
            // A naming failure is reported as missing credentials, whatever its cause.
            throw new ServiceException("No credentials provided");
        }
    }
    
    /**
     * Part of SwitchedComponent
     */
    @Override
    public boolean isEnabled() {
        // Always on; this service cannot be switched off.
        return true;
    }
    
    private MachineServiceConfig 
            buildMachineServiceConfig(Attribute type, Attribute url, 
                                      Attribute t,
                                      StringPair p) 
            throws ServiceException 
    {
        URL u = null;
        try {
            // The URL attribute must hold a String; a missing value or bad syntax gives a
            // ServiceException.
            u = new URL((String) url.get());
        } catch (MalformedURLException |NamingException ex) {
            throw new ServiceException("Invalid URL " + url);
        }   
        MachineServices.TYPES typ = getMachineServiceType(type);
        String ts = null;
        int tim = 0;
        // An absent, unparsable or unreadable timeout leaves tim at 0, which falls through to the
        // constructors without a timeout.
        try { 
            if (t != null && t.get() != null)  {
                ts = t.get().toString();
                tim = Integer.parseInt(ts);
            }
        } catch (NumberFormatException nfe) {
            LOG.log(Level.FINE, "Invalid timeout value: {0}", ts);
        } catch (NamingException ne) {
            LOG.log(Level.FINE, "Unable to get the timeout : {0}", 
                    ne);
        }
        if (p == null) {
            // Only a positive timeout is passed, in seconds; e.g. "30" gives 30 SECONDS, while "0"
            // or "-5" gives the default.
            return (tim > 0) ? 
                   (new MachineServiceConfig(typ, u, null, null, tim, 
                                             TimeUnit.SECONDS)) :
                   (new MachineServiceConfig(typ, u, null, null));
        } else {
            return (tim > 0) ? 
                   (new MachineServiceConfig(typ, u, p.getThirdTierUserName(), 
                                             p.getPassword().toCharArray(),
                                             tim, TimeUnit.SECONDS)) : 
                   (new MachineServiceConfig(typ, u, p.getThirdTierUserName(), 
                                             p.getPassword().toCharArray()));
        }
    }
    
    private MachineServiceConfig 
           buildMachineServiceConfig(String dn, Attributes attributes) 
           throws ServiceException 
    {
        // objectClass and the URL are required; the timeout and credentials may be absent.
        Attribute objectClass = attributes.get("objectClass");
        if (objectClass == null) 
            throw new ServiceException("Missing type info");
        
        Attribute url = attributes.get("scottadnsname");
        if (url == null)
            throw new ServiceException("Missing URL info");
        
        Attribute t = attributes.get("sgdhypervisortimeout");
        StringPair p = getCredentials(dn);
        
        return buildMachineServiceConfig(objectClass, url, t, p);
    }
    
    /**
     *  Gets the MachineType from the objectClass attribute value
     */
    private MachineServices.TYPES 
            getMachineServiceType(Attribute objectClass) 
            throws ServiceException 
    {
        // OVM is checked first, so an entry carrying both classes is treated as OVM.
        if (objectClass.contains("sgdttaovmhost"))
            return MachineServices.TYPES.OVM;
        else if (objectClass.contains("sgdttavboxhost"))
            return MachineServices.TYPES.VBOX;
        else
            throw new ServiceException("No supported type found");
    }
    
    private void addNamingListener() {
        // The listener registers itself with the context in its constructor, so no reference is
        // kept here.
        new JammServiceListener(this, this.initialContext, SEARCH_SPEC);
    }
    
    /**
     * Called by our naming listener when an existing connection is modified,
     * or if an existing connection is removed, or a new connection created
     * @param type - the objectClass attribute
     * @param url - the scottadnsname attribute
     * @param t - the timeout
     * @param p - a StringPair of cached credentials
     * @param remove - true if the configuration should be removed
     */
    public void updateConfig(Attribute type, Attribute url, 
                             Attribute t, StringPair p, boolean remove) 
    {
        // Events arriving before start has created the daemon are dropped.
        if (daemon == null) 
            return;
        
        try {
            MachineServiceConfig c = buildMachineServiceConfig(type, url, t, p);
            // The daemon is expected to match configs by value, since removal passes a newly built
            // config rather than the one added.
            if (remove == false)
                daemon.addConfig(c);
            else 
                daemon.removeConfig(c);
        } catch (JAMMException | ServiceException e) {
            LOG.log(Level.FINE, "Error updating the JammyD config {0}", e);
        }
    }
}
