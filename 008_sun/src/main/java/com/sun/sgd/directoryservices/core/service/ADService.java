package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.SiteAgent;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Abstract class representing an Active Directory.
 */
public abstract class ADService extends GenericDirectoryService {
    
    /**
     * Control in the controls collection referring to whether or not the port given in the DNS SRV records is used for each server
     */
    public static final String USE_PORT_FROM_DNS = "service.ad.USE_DNS_PORT";


    /**
     * Control in the controls collection referring to whether or not to use site awareness
     * - when set, the client's site is used for a DNS site lookup when connect is called
     * - when not set, only the default DNS lookup is performed
     */
    public static final String IS_SITE_AWARE = "service.ad.IS_SITE_AWARE";

    /**
     * Control in the controls collection that provides a site name
     * If the control is set, then the controls value is used as client's site,
     * otherwise the client's site is discovered.
     */
    public static final String LOCAL_SITE_NAME = "service.ad.LOCAL_SITE_NAME";
    
    /** Default port for this service */
    protected int port;
    
    /** LDAP scheme to use. Either "ldap" or "ldaps" */
    protected String scheme;

    /** Additional config information for the hosted services */
    protected HashMap<String,HostedServiceConfig> hostedServiceConfig;

    /** List of servers for this domain */
    protected ArrayList<String> serverList;

    /** Agent for detecting client site and building site aware servers list*/
    protected SiteAgent siteAgent;

    /**
     * Construct a new ActiveDirectoryService instance, using the service URI as its identifier.
     *
     * @param globalControls the controls collection for this instance.
     * @param serviceUri URI representing one or more Active Directories for this domain.
     * @throws DirectoryServiceException the base class for API exceptions
     */
    public ADService(DirectoryControls globalControls, ServiceURI serviceUri) throws DirectoryServiceException {
        // The service URI string doubles as the service id, so two instances built from equal URIs
        // share one entry in the service map.
        this(serviceUri.toString(), globalControls, serviceUri);
    }

    /**
     * Construct a new ActiveDirectoryService instance.
     *
     * @param id unique identifier for this service.  This allows other classes to reference this service without having the service URI
     * @param globalControls the controls collection for this instance.
     * @param serviceUri URI representing one or more Active Directories for this domain.
     * @throws DirectoryServiceException the base class for API exceptions
     */
    public ADService(String id, DirectoryControls globalControls, ServiceURI serviceUri) throws DirectoryServiceException {
        // The superclass must run first because initADService reads serviceUri and the controls it
        // sets up.
        super(id, globalControls, serviceUri);
        
        try {
            this.hostedServiceConfig = new HashMap <String,HostedServiceConfig>();
            this.serverList = new ArrayList<String>();
            // Both collections must exist before initialisation, since later population appends to
            // them rather than replacing them.
            this.initADService();
        } catch (NamingException ne) {
            Logger.throwing(ADService.class, "AD Service creation failed for {0} : {1}", new Object[]{serviceUri,ne});
            throw DirectoryServiceUtils.getAPIException(ne);
        }
    }
    
    /** Set up the service */
    private void initADService() throws DirectoryServiceException {
        try {
            // Set the default port. Use default LDAP ports if not already set
            this.port = this.serviceUri.getPort();
            // A port of zero or less means the URI carried none, so the scheme's default LDAP port
            // is used instead.
            if (this.port <= 0)
                this.port = getDefaultPort(this.serviceUri.getScheme());
            
            // We'll set the default auth domain as the serviceUri hostname (if one's not already set)
            if (!getControls().contains("auth.USER_DEFAULT_DOMAIN"))
                this.controls.add("auth.USER_DEFAULT_DOMAIN", this.serviceUri.getHostname());
            
            // The site agent is given this service, so it is created last, once port and default
            // domain are set.
            this.siteAgent = new SiteAgent(this);
        }          
        catch (NamingException ne){
            Logger.throwing(this, "Failed to init AD service {0} : {1}", new Object[]{this.serviceUri,ne});
            throw DirectoryServiceUtils.getAPIException(ne);
        }
    }

    /** Initialises and connects to this service */
    @Override
    public DirectoryResponse connect(DirectoryControls controls) throws DirectoryServiceException {
        ServiceMap serviceMap = ServiceMap.getInstance();
        
        // Get admin credential from injected controls. Will be used to prepare user credential below.
        Credential adminCredential = (Credential) getControls().getValue("service.AUTHENTICATION_CREDENTIALS", 0);
        // A null admin credential skips preparation here and the flush in the finally block, so
        // connect proceeds without one.
        if (adminCredential !=null){
            this.getUserManager().prepareCredential(adminCredential,controls);
        }
        
        // The finally block flushes the admin credential's system attributes on every exit,
        // including exceptions thrown while connecting.
        try{
            // 1. Retrieve server data from either a) White list b) DNS discovery.
            if (hasWhitelist()) {
                // A whitelist takes precedence over DNS, so site awareness is ignored whenever one
                // is configured.
                populateWhitelistServerData();
            }
            else if (isSiteAware())
            {
                //client is supposed to be site aware
                boolean initedServiceData = false; //does the service know about its server(s)?
                String clientSiteName;
                clientSiteName = getControls().getStringValue(LOCAL_SITE_NAME,0);
                try{
                    // With no configured site name the site must be discovered, which needs a live
                    // connection to the default servers first.
                    if (clientSiteName == null)
                    {
                        //site name is not specified, but the client is known to be site aware
                        //so the service should discover the client's site name to determine
                        //the closest server
                        NamingEnumeration srvRecords = getServiceRecords(null);//get all default servers
                        populateDNSServerData(srvRecords);
                        initedServiceData = true;//we were able to find the server(s) for the default service
                        // This temporary connection exists only for site detection and is always
                        // closed in the finally block below.
                        super.connect(controls); //we have to connect for site discovery to work
                        try
                        {
                            clientSiteName = siteAgent.detectClientSiteName(getControls(controls));
                        }
                        finally{
                            super.disconnect(); //no more connects with the default set of servers
                        }
                    }
                    else
                    {
                        siteAgent.setClientSiteName(clientSiteName);
                    }
                    // An empty or null site name falls through to the default server list loaded
                    // above or below.
                    if (clientSiteName != null && clientSiteName.length() > 0 )
                    {   
                        //found site. We will try the service with the server list from this site only
                        //unique ServiceId for the case the same service is accessed for another site
                        String siteAwareServiceId=serviceUri.toString()+"-"+clientSiteName;
                        if (serviceMap.containsKey(siteAwareServiceId))
                        {
                            //site aware service is already initialized with proper data
                            //-use its service Id from now on
                            serverList.clear();
                            // Local lists are cleared because the cached state for the site id
                            // already holds its servers.
                            hostedServiceConfig.clear();
                            this.serviceId=siteAwareServiceId;
                            this.initGenericService();
                            initedServiceData = true;
                        }
                        else
                        {
                            //populate the data from host records of this site
                            NamingEnumeration srvRecords = getServiceRecords(clientSiteName);
                            // Local data is only replaced when the site has records; otherwise the
                            // default servers stay in place.
                            if (srvRecords.hasMore())
                            {
                                //just can populate server data, if there are records to populate its data with
                                serverList.clear();
                                hostedServiceConfig.clear();
                                this.serviceId = siteAwareServiceId;
                                populateDNSServerData(srvRecords);
                                // The generic service is re-initialised after the id changes so it
                                // picks up the state stored under the new id.
                                this.initGenericService(); //re-init the GenericDirectoryService with this service id
                                initedServiceData = true;
                            }
                            else
                            {
                                Logger.FINE.log(this, "No DNS records for site {0}. Site awareness disabled.", clientSiteName);
                            }
                        }
                    }
                    else
                    {
                        Logger.FINE.log(this, "No site found. Site awareness disabled.");
                    }
                }
                catch(NamingException ne)                            {
                    // Site discovery failures are logged and swallowed so the connection can still
                    // fall back to the default servers.
                    Logger.throwing(this, "Failed site discovery. Site awareness disabled : {0}", new Object[]{ne});
                }
                // This fallback runs only if no server data was loaded, avoiding a second copy of
                // the default servers in the list.
                if (! initedServiceData)
                {
                    //if site related operations failed and we are not ready with the ldap operations
                    //initialize with default service
                    populateDNSServerData(getServiceRecords(null)); //get all default servers
                    //no need to re-init the GenericDirectoryService here
                }
            }
            else if (!serviceMap.containsKey(serviceId)) {
                // no service state yet. client not site aware. Initialise with whole list of servers
                populateDNSServerData(getServiceRecords(null)); //get all default servers
            }

           // Reached for all branches; when the service map already holds state for this id, no
           // server data is repopulated here.
           return super.connect(controls);
        } finally{
            if (adminCredential!=null){
                adminCredential.flushSystemAttributes();
            }
        }
    }
    
    /** Return a list of servers for this service */
    @Override
    protected ArrayList<String> getServerList() throws DirectoryServiceException {
        return this.serverList;
    }
    
    /** Populate the service state with the white list server data */
    protected void populateWhitelistServerData() throws DirectoryServiceException {
        try {
            Logger.FINER.log(this, "Populating service {0} with white list server data", serviceId);
            String[] whitelist = getWhitelist();
            for (String server : whitelist){
                // Whitelisted servers get priority and weight zero and port -1, so every one uses
                // the service's default port.
                HostedServiceConfig conf = new HostedServiceConfig(server, 0, 0, -1);
                Logger.FINER.log(this, "Adding server {0} to server list", server);
                this.hostedServiceConfig.put(server, conf);
                this.serverList.add(server);
            }
            ServiceState state = new ServiceState(serviceId, port, getServerList(), hostedServiceConfig);
            // putIfAbsent keeps any existing state for this id, so a second population does not
            // overwrite the first.
            ServiceMap.getInstance().putIfAbsent(serviceId, state);
        }
        catch (NamingException ne){
            Logger.throwing(this, "Failed to populate service whitelist for {0} : {1}", new Object[]{serviceId, ne});
            throw DirectoryServiceUtils.getAPIException(ne);
        }
    }
    
    /**
     * Populate the service state with the server data from the passed DNS lookup
     * @param srvRecords contains the list of DNS SRV records
     */
    protected void populateDNSServerData(NamingEnumeration srvRecords) throws DirectoryServiceException {
        try {
            Logger.FINER.log(this, "Populating service {0} with DNS server data", serviceId);
            
            while (srvRecords.hasMore()){
                String srvRecord = (String) srvRecords.next();
                // Ignore last characters in SRV record as it's a dot (demarcing end of SRV record)
                srvRecord = srvRecord.substring(0, srvRecord.lastIndexOf("."));
                String[] recordTokens = srvRecord.split(" ");
                
                // Tokens are priority, weight, port, host in that order; a malformed record throws
                // a parse or index exception, not a NamingException.
                int priority = Integer.parseInt(recordTokens[0]);
                int weight = Integer.parseInt(recordTokens[1]);
                int serverSpecificPort;
                if (getControls().isSet(USE_PORT_FROM_DNS)){
                    // When USE_PORT_FROM_DNS is not set, -1 marks the server as using the
                    // service's default port.
                    serverSpecificPort = Integer.parseInt(recordTokens[2]);
                }
                else{
                    serverSpecificPort = -1;
                }
                String host = recordTokens[3];
                Logger.FINER.log(this, "Adding server {0} to server list", host);
                HostedServiceConfig config = new HostedServiceConfig(host, priority, weight, serverSpecificPort);
                // A host listed twice overwrites its config entry but is still added to the server
                // list twice.
                this.hostedServiceConfig.put(host, config);
                this.serverList.add(host);
            }
            
            ServiceState state = new ServiceState(serviceId, port, getServerList(), hostedServiceConfig);
            // As with the whitelist, existing state for this id is kept rather than replaced.
            ServiceMap.getInstance().putIfAbsent(serviceId, state);
        }
        catch (NamingException ne){
            Logger.throwing(this, "Failed to populate server data from DNS for {0} : {1}", new Object[]{serviceId,ne});
            throw DirectoryServiceUtils.getAPIException(ne);
        }
    }
    
    /**
     * Requests DNS service records for this domain.
     * Returns the servers for this domain, or for the given site when a site name is passed.
     */
    protected abstract NamingEnumeration getServiceRecords(String siteName) throws DirectoryServiceException;

    /**
     * Returns whether the site awareness control is set for this service.
     */
    protected boolean isSiteAware() throws DirectoryServiceException {
        return getControls().isSet(IS_SITE_AWARE);
    }

    /**
     * Sets the agent used for detecting the client site.
     * @param siteAgent the site agent to use
     */
    protected void setSiteAgent(SiteAgent siteAgent) {
        this.siteAgent = siteAgent;
    }
}
