/*
 * Gives server code typed access to its configuration: most getters read one key from a named
 * section of the inherited config store, usually at this instance's radix, and some setters write
 * keys back. A few hot values are memoised in the per-radix FastConfig entry from sm_FastConfig,
 * so later calls skip the store. Heavier shared collaborators are held in static fields and built
 * on first use, with double-checked locking on a class object. These include load-balancing
 * policies, constraint and logic, registers, the SOAP controller, the log manager, the
 * anonymous-user model and the background work queue. Some are looked up through the internal TFN
 * naming context and fall back to a base implementation when the lookup fails. Because
 * getServerPolicy returns a new instance on every call, all shared state lives in statics, and the
 * constructor installs one shared default config the first time any instance is built.
 */
package com.jalnotor.tta.server.config;

import com.jalnotor.cid.event.EventDispatcherQueue;
import com.jalnotor.cid.event.EventManager;
import com.jalnotor.cid.event.ManagedEventQueue;
import com.jalnotor.cid.event.ManagedPendingWork;
import com.jalnotor.cid.event.PendingWork;
import com.jalnotor.cid.net.services.INetworkService;
import com.jalnotor.cid.net.services.INetworkServicesRegister;
import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.cid.net.services.NoSuchServiceException;
import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.FastConfig;
import com.jalnotor.tta.common.config.IServerConfig;
import com.jalnotor.tta.common.jndi.provider.anonuser.AnonUserModel;
import com.jalnotor.tta.common.jndi.provider.anonuser.IAnonUserModel;
import com.jalnotor.tta.server.common.JServerComponentException;
import com.jalnotor.tta.server.loadbalancing.common.BaseLoadBalancingLogic;
import com.jalnotor.tta.server.loadbalancing.common.ILoadBalancingLogic;
import com.jalnotor.tta.server.loadbalancing.common.SessionLoadTable;
import com.jalnotor.tta.server.loadbalancing.constraints.AIPRoutingConstraint;
import com.jalnotor.tta.server.loadbalancing.constraints.ILoadBalancingConstraint;
import com.jalnotor.tta.server.loadbalancing.tier2.BaseTier2LoadBalancingPolicy;
import com.jalnotor.tta.server.loadbalancing.tier2.ITier2LoadBalancingPolicy;
import com.jalnotor.tta.server.loadbalancing.tier3.BaseTier3LoadBalancingPolicy;
import com.jalnotor.tta.server.loadbalancing.tier3.ITier3LoadBalancingPolicy;
import com.jalnotor.tta.server.log.LogManager;
import com.jalnotor.tta.server.security.ActiveSecurityHandler;
import com.jalnotor.tta.server.security.cfgtools.SecurityEnumeration;
import com.jalnotor.tta.server.security.cfgtools.SecurityMethod;
import com.jalnotor.tta.server.server.JServerError;
import com.jalnotor.tta.server.server.soap.SOAPController;
import com.jalnotor.tta.server.services.ServiceRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Implementation of a <b>IServerPolicy</b> which provides a static routine
 * for loading the concrete class based upon the radix path i.e.
 * ".../_service".
 */
public class ServerPolicy extends com.jalnotor.tta.common.config.BasicServerPolicy implements IServerPolicy, IConfigProperties
{

    /**
     * Key into the map returned by config.getAllProperties(). getWriteableENS and setWriteableENS
     * both expect a one-element boolean array under it, so they share one mutable flag rather than
     * a stored value.
     */
    public static final String WRITEABLE_ENS_PROP = "java.naming.diskens.writeable";
    /**
     * Attribute id for the host's accept-new-connections setting. It is converted once from the
     * dotted property key by PropertyFile.keyToAttributeID, so it can be matched against the
     * attribute ids returned by a directory search in getAcceptNewConnections(String).
     */
    private static final String STANDARD_PROP_NEWCONNECTIONS = PropertyFile.keyToAttributeID("lorranix.config.host.acceptnewconnections");

    /**
    * Lazy initialisation
    */
    private static volatile IServerConfig defaultServerConfig = null;

    /**
     * Background work queue.
     */
    private static ManagedEventQueue backgroundWorkQueue;

    /*
     * Pending work
     */
    private static PendingWork pendingWork;

    /**
     * Synchronization object guarding the background work queue and the pending work.
     */
    private static final Object lock = new Object();

    /**
     * Held per instance, unlike the static caches. Each object from getServerPolicy starts with
     * true, so a setFirstStart(false) on one instance is not seen through any other instance.
     */
    private boolean firstStart = true;

    /**
    * Lazy initialisation of active security
    */
    private static volatile ActiveSecurityHandler activesecuritystatus = null;

    /**
    * Lazy initialisation of Load balancing policies and components
    */
    private static INetworkServicesRegister serviceReg;

    /**
     * Built once on the first call to getTier2LoadBalancingPolicy and never replaced afterwards.
     * Volatile so the unsynchronised first null check in the double-checked pattern sees a fully
     * published object.
     */
    private static volatile ITier2LoadBalancingPolicy t2lbpolicy = null;
    /**
     * Unlike the tier 2 policy, this can be swapped later by getTier3LoadBalancingPolicy() when
     * the configured algorithm key changes.
     */
    private static volatile ITier3LoadBalancingPolicy t3lbpolicy = null;
    /**
     * Key that produced the current tier 3 policy. It is compared case-insensitively with the
     * freshly read key to decide whether a swap is needed.
     */
    private static String strOldt3lbpolicy = null;
    /**
     * Cache from lookup name to tier 3 policy, shared by all instances. Each read and write
     * happens inside a synchronized block on the map itself. Failed lookups are never stored.
     */
    private static Map<String, ITier3LoadBalancingPolicy> m_hashTier3LBPolicy = new HashMap<String, ITier3LoadBalancingPolicy>();

    /**
     * Cleared by resetCachedLicenseKeys, so the next getLoadBalancingConstraint call repeats the
     * naming lookup.
     */
    private static volatile ILoadBalancingConstraint lbconstraint = null;
    private static volatile ILoadBalancingLogic lblogic = null;
    private static volatile SOAPController soapcontroller = null;
    private static volatile SessionLoadTable sessionLoad = null;
    private static volatile ServiceRegister services = null;
    /**
     * Package-private rather than private, so other code in this package can reach it directly.
     * getLogManager creates it under the LogManager class lock.
     */
    static volatile LogManager logmanager = null;

    /**
     * Created on first call to getAnonUserModel and then shared by every instance.
     */
    private static volatile AnonUserModel anonUserModel = null;
    /**
     * Parsed once from the anonusertfnprefix setting. getAnonUserBaseName only ever hands out
     * clones of it.
     */
    private static volatile Name anonUserBaseName = null;
    /**
     * Last component of anonUserBaseName. It stays null until getAnonUserBaseName has run once,
     * and isAnonUser treats null as "skip the quick substring check".
     */
    private static String anonKeyword = null;

    /**
     * Plain static with no synchronisation. It is set through setServerStartTime and read through
     * getServerStartTime.
     */
    private static long startTime;

    /**
     * Each call builds a new instance at the default radix. Callers therefore share state only
     * through the static fields, and the per-instance firstStart flag is not shared.
     */
    public static IServerPolicy getServerPolicy()
    {
        // Note - this implementation simply creates an instance of itself
        // using the default radix.
        return new ServerPolicy(getDefaultRadix());
    }

    /**
    * Creates an instance of ServerPolicy for the given radix.
    */
    protected ServerPolicy(String rdx)
    {
        // The radix is handed to the superclass and also stored in the inherited radix field,
        // which every instance getter below passes to config.
        super(rdx);

        this.radix = rdx;

        // Double-checked on the volatile field: the unlocked test avoids taking the class lock on
        // every construction, and the locked re-test stops two threads both creating a
        // DefaultServerConfig.
        if (defaultServerConfig == null)
        {
            synchronized (ServerPolicy.class)
            {
                if (defaultServerConfig == null)
                {
                    defaultServerConfig = new DefaultServerConfig();
                    // The shared default is copied into the inherited defaultConfig field. If a
                    // config store already exists, it is told about the default too. These steps
                    // run only for the first instance that finds the field null.
                    defaultConfig = defaultServerConfig;
                    if (config != null)
                        config.setDefaultConfig(defaultConfig);
                }
            }
        }
    }

    /**
    * option to specify the interval between runtime audits
    */
    public int getAuditInterval()
    {
        // The pattern used by most int getters: read "auditinterval" from section
        // "lorranix.config.server" at this instance's radix, and pass it to integer with 0 as the
        // default argument.
        return integer(0, config.getIntValue("auditinterval", "lorranix.config.server", radix));
    }


    public String getDataStoreRole()
    {
        return config.getStringValue("datastorerole","lorranix.config.server", radix);
    }

    /**
    * Returns a list of Locales supported by the Server.
    */
    public String[] getSupportedLocales()
    {
        return config.getStringArrayValue("supportedlocales","lorranix.config.array", radix);
    }

    /**
    * Returns the timeout value for getting responses.
    */
    public int getGettingResponseTimeout()
    {
        return integer(0,config.getIntValue("gettingresponsetimeout","lorranix.config.server",radix));
    }

    public String getLoginTheme()
    {
        return config.getStringValue("loginpage", "lorranix.config.array",radix);
    }


    /**
    * the maximum number of pending requests
     */
    public int getMaxPendingRequests()
    {
        return integer(0, config.getIntValue("maxpendingrequests", "lorranix.config.server", radix));
    }

    /**
    * the maximum number of pending responses
    */
    public int getMaxPendingResponses()
    {
        return integer(0, config.getIntValue("maxpendingresponses", "lorranix.config.server", radix));
    }

    /**
    * the maximum number of requests the server will allow to be processed at any given time
    */
    public int getMaxProcessedRequests()
    {
            // Memoised getter: the FastConfig entry for this radix is consulted first. When it
            // reports a stored value, config is not read at all.
            FastConfig cfg = sm_FastConfig.get(radix);

            if (cfg.isMaxProcessedRequests())
                return cfg.getMaxProcessedRequests();

            int maxprocessedval = integer(0, config.getIntValue("maxprocessedrequests", "lorranix.config.server", radix));
            // The first read is stored in the radix's FastConfig entry. After that, this method
            // returns the stored number even if the underlying key changes, unless the entry is
            // reset elsewhere.
            cfg.setMaxProcessedRequests(maxprocessedval);

            return maxprocessedval;
    }


    /**
    * the maximum number of requests that will be retained in the transaction history
    */
    public int getMaxTransactionHistory()
    {
        return integer(0, config.getIntValue("maxtransactionhistory", "lorranix.config.server", radix));
    }

    /**
    * specifies the maximum number of waiting clients
    */
    public int getMaxWaitingClients()
    {
        return integer(0, config.getIntValue("maxwaitingclients", "lorranix.config.server", radix));
    }

    /**
    * the maximum number of free worker threads in the worker pool
    */
    public int getMaxFreeWorkers()
    {
        return integer(0, config.getIntValue("maxfreeworkers", "lorranix.config.server", radix));
    }

    /**
    * the maximum number of worker threads in the worker pool
    */
    public int getMaxWorkers()
    {
        return integer(0, config.getIntValue("maxworkers", "lorranix.config.server", radix));
    }

    /**
    * the minimum number of free worker threads in the worker pool
    */
    public int getMinFreeWorkers()
    {
        return integer(0, config.getIntValue("minfreeworkers", "lorranix.config.server", radix));
    }

    /**
    * the minimum number of worker threads in the worker pool
    */
    public int getMinWorkers()
    {
        return integer(0, config.getIntValue("minworkers", "lorranix.config.server", radix));
    }

    /**
    * the number of worker threads to create and place in the worker pool
    */
    public int getNumWorkersToCreate()
    {
        return integer(0, config.getIntValue("numworkerstocreate", "lorranix.config.server", radix));
    }


    /**
     * Overload that reads at an explicit radix instead of this instance's radix, so one policy
     * object can report worker pool sizes for another radix.
     */
    public int getMaxFreeWorkers(String rdx)
    {
        return integer(0, config.getIntValue("maxfreeworkers", "lorranix.config.server", rdx));
    }

    /**
    * the maximum number of worker threads in the worker pool
    */
    public int getMaxWorkers(String rdx)
    {
        return integer(0, config.getIntValue("maxworkers", "lorranix.config.server", rdx));
    }

    /**
    * the minimum number of free worker threads in the worker pool
    */
    public int getMinFreeWorkers(String rdx)
    {
        return integer(0, config.getIntValue("minfreeworkers", "lorranix.config.server", rdx));
    }

    /**
    * the number of worker threads to create and place in the worker pool
    */
    public int getNumWorkersToCreate(String rdx)
    {
        return integer(0, config.getIntValue("numworkerstocreate", "lorranix.config.server", rdx));
    }

    /**
    * specifies the maximum number of WebtopSessions that can be created
    */
    public int getMaxWebtopSessions()
    {
            // Same FastConfig memoisation as getMaxProcessedRequests. Here 1000 rather than 0 is
            // passed to integer as the default argument.
            FastConfig cfg = sm_FastConfig.get(radix);

            if (cfg.isMaxWebtopSessions())
            	return cfg.getMaxWebtopSessions();

            int maxwebtopsessvalue = integer(1000 ,config.getIntValue("connection.maxwebtopsessions","lorranix.config.server", radix));
            cfg.setMaxWebtopSessions(maxwebtopsessvalue);

            return maxwebtopsessvalue;
    }

    /**
    * specifies the timeout for reading requests from the client
    */
    public int getReadingRequestTimeout()
    {
        return integer(0, config.getIntValue("readingrequesttimeout", "lorranix.config.server", radix));
    }

    /**
    * The prefix of this server's TFN.
    */
    public String getServerTFNPrefix()
    {
        return config.getStringValue("servertfnprefix", "lorranix.config.server",radix);
    }

    /**
    * the timeout for writing responses
    */
    public int getWritingResponseTimeout()
    {
        return integer(0, config.getIntValue("writingresponsetimeout", "lorranix.config.server", radix));
    }

    /**
    * is load balancing enabled at the specified radix.
    */
    public boolean isLoadDistributionEnabled()
    {
        return bool(false, config.getBooleanValue("loaddistributionenabled", "lorranix.config.server", radix));
    }

    /**
    * returns the auxiliary server type
    */
    public String getAuxServerType()
    {
        return config.getStringValue("auxservertype", "lorranix.config.server",radix);
    }

    public String getLogDirectory()
    {
        return config.getStringValue("logdir", "lorranix.config.server",radix);
    }

    public String[] getLogFilter()
    {
        return config.getStringArrayValue("logfilter", "lorranix.config.server",radix);
    }

    /**
    * whether DNS lookups are performed for logging
    */
    public boolean doDNSForLogging()
    {
        return bool(false, config.getBooleanValue("loglookupdns","lorranix.config.server",radix));
    }

    /**
    * the proxied HTTPS URL
    */
    public String getProxyUrl()
    {
        return config.getStringValue("proxiedhttpsurl","lorranix.config.server",radix);
    }

    public String getActiveSecurityStatus()
    {
        String activesecuritystring = null;
        // Returns null until setActiveSecurityStatus has created the handler and the handler
        // reports itself initialised. The value is read at host level without a radix.
        if ((activesecuritystatus != null) && (activesecuritystatus.isInitialised()))
            activesecuritystring = config.getStringValue("security.active", "lorranix.config.host");

        return activesecuritystring;
    }

    public void setActiveSecurityStatus(String activevalue)
    {
        // The handler is created lazily under the ServerPolicy class lock. It is re-tested inside
        // the lock so concurrent callers create only one.
        if (activesecuritystatus == null)
        {
            synchronized (ServerPolicy.class)
            {
                if (activesecuritystatus == null)
                {
                    activesecuritystatus = new ActiveSecurityHandler();
                }
            }
        }
        // The new value is checked against the current status, which may be null if the handler is
        // not yet initialised. The host setting is written only when the check passes, so a
        // rejected value leaves the config unchanged.
        if (activesecuritystatus.checkActiveConfigValue(activevalue, getActiveSecurityStatus()))
               config.setStringValue(activevalue, "security.active", "lorranix.config.host");
    }

	public boolean acceptingSSLConnections()
	{
		// Memoised per radix. A computed false is stored as well, so later calls skip walking the
		// security methods.
		FastConfig cfg = sm_FastConfig.get(radix);

		if (cfg.isAcceptingSSLConnections())
			return cfg.getAcceptingSSLConnections();

        // The enumeration is built from the current active-security string, which can be null
        // before the handler is initialised.
        SecurityEnumeration allsecuritymethods = new SecurityEnumeration(getActiveSecurityStatus());
        SecurityMethod current_method = null;
		boolean retval = false;

		allsecuritymethods.reset();

		// A method counts only if it is valid, its status is enabled and it equals SSLMETHOD. The
		// loop stops at the first such method. If none matches, retval stays false.
		while (allsecuritymethods.hasMoreElements())
		{
			current_method = (SecurityMethod) allsecuritymethods.nextElement();

			if (current_method.getIsValid())
			{
				if (current_method.getSecurityStatus())
				{
					if (current_method.equals(SecurityMethod.SSLMETHOD))
					{
						retval = true;
						break;
					}
				}
			}
		}

		cfg.setAcceptingSSLConnections(retval);
		return retval;
	}

	public boolean getDropConnectionsOnChange()
	{
        return bool(false, (config.getBooleanValue("dropconnectionsonchange", "lorranix.config.ssldaemon", radix)));
	}

    public String[] getSSLCertFiles()
    {
        return (config.getStringArrayValue("certfiles", "lorranix.config.ssldaemon", radix));
    }

    public String[] getSSLCARootFiles()
    {
        return (config.getStringArrayValue("rootfiles", "lorranix.config.ssldaemon", radix));
    }

    public String getSSLDataDirectory()
    {
        return config.getStringValue("datadir","lorranix.config.ssldaemon", radix);
    }

    public String getSSLLogFilter()
    {
        return config.getStringValue("logfilter","lorranix.config.ssldaemon", radix);
    }

    public String getSSLBinaryDirectory()
    {
        return config.getStringValue("binarydir","lorranix.config.ssldaemon", radix);
    }

    public String getSSLBinaryName()
    {
        return config.getStringValue("binary","lorranix.config.ssldaemon", radix);
    }

    public String getSSLFailureMode()
    {
        // Reads without the instance radix, unlike most neighbouring SSL daemon getters. The same
        // holds for the queue length, mupp connection counts and process settings below.
        return config.getStringValue("failmode","lorranix.config.ssldaemon");
    }

    public int getSSLQueueLength()
    {
        // Passes 500 as the default argument to integer, and reads the ssldaemon section without
        // the radix.
        return integer(500, config.getIntValue("queuelength","lorranix.config.ssldaemon"));
    }

    public boolean getSSLKeepAliveEnabled()
    {
        return bool(true, config.getBooleanValue("keepaliveenabled","lorranix.config.ssldaemon",radix));
    }

        public boolean getAcceptSSLPlainText()
        {
            return bool(false, config.getBooleanValue("proxyplain","lorranix.config.ssldaemon",radix));
        }

    public int getSSLMuppMaxCons()
    {
        return integer(100, config.getIntValue("mupp.maxconnections","lorranix.config.ssldaemon"));
    }

    public int getSSLMuppMinCons()
    {
        return integer(10, config.getIntValue("mupp.minconnections","lorranix.config.ssldaemon"));
    }

    public int getSSLMuppMaxVCons()
    {
        return integer(10, config.getIntValue("mupp.maxvirtualconnections","lorranix.config.ssldaemon"));
    }

    public boolean getSSLMuppEnabled()
    {
        return bool(true, config.getBooleanValue("mupp.enabled","lorranix.config.ssldaemon",radix));
    }

    public String getSSLCiphers()
    {
        return config.getStringValue("ciphers","lorranix.config.security",radix);
    }

    public int getSSLMinProcesses()
    {
        return integer(1, config.getIntValue("minprocesses","lorranix.config.ssldaemon"));
    }

    public int getSSLMaxProcesses()
    {
        return integer(1, config.getIntValue("maxprocesses","lorranix.config.ssldaemon"));
    }

    public int getSSLRestartDelay()
    {
        return integer(1, config.getIntValue("restartdelay","lorranix.config.ssldaemon"));
    }

    public int getSSLMaxRestarts()
    {
        return integer(10, config.getIntValue("maxrestarts","lorranix.config.ssldaemon"));
    }

    public int getSSLSpawnLoad()
    {
        return integer(1000, config.getIntValue("spawnload","lorranix.config.ssldaemon"));
    }

    public String getSSLDHParamsFile()
    {
        return config.getStringValue("dhparamsfile","lorranix.config.ssldaemon", radix);
    }

    /**
     * The register is created once from the server config and bootstrap values. Creation is
     * guarded by a class-level lock because the field is static.
     */
    public synchronized INetworkServicesRegister getNetworkServicesRegister()
    {
        // The method is synchronized on the instance, but getServerPolicy hands out a new instance
        // per call, so only this class-object lock serialises creation of the static register
        // across all instances.
        synchronized (INetworkServicesRegister.class)
        {
            if (serviceReg == null)
                serviceReg = new NetworkServicesRegister(getServerConfig(), getBootstrapValues());

            return serviceReg;
        }
    }

    /**
    * Returns the external address for the given host, as reported by the
    * "proxy" network service.
    *
    * @see INetworkServicesRegister
    * @see INetworkService
    */
    public String getExternalDNSName(String host) throws NetworkServiceException
    {
        INetworkService service;
        String retval;

        // Each call goes through the shared register and asks it for the service named "proxy".
        // Either step coming back null is reported as NoSuchServiceException, never as a null
        // result.
        INetworkServicesRegister reg = getNetworkServicesRegister();
        if (null == reg)
            throw new NoSuchServiceException("Could not get NetworkServiceRegister");

        service = reg.getService("proxy");

        if (null == service)
             throw new NoSuchServiceException("Could not get \"proxy\" service.");

        // The proxy service maps the given host to an external address object, and the string
        // address from that object is what this method returns.
        retval = service.getExternalAddress(host).getAddress();

        return retval;
    }

        public ITier2LoadBalancingPolicy getTier2LoadBalancingPolicy() throws ClassNotFoundException, IOException, ConfigException
        {
            // Double-checked on the volatile field, with ITier2LoadBalancingPolicy.class as the
            // lock, so concurrent first callers perform the naming lookup only once.
            if (t2lbpolicy == null)
            {
                synchronized (ITier2LoadBalancingPolicy.class)
                {
                    if (t2lbpolicy == null)
                    {
                        try
                        {
                                @SuppressWarnings("deprecation")
								Context srvCtx = this.getInternalInitialTFNContext();
								// The policy bean is looked up by a fixed name under the internal
								// TFN context. Whatever object the lookup yields is cast to the
								// policy interface.
								t2lbpolicy = (ITier2LoadBalancingPolicy) srvCtx.lookup(".../_service/sco/tta/config/beans/tier2loadbalancingpolicy.properties");
                        }
                        catch (NamingException e)
                        {
                            // Any NamingException, for example a missing bean entry, falls back to
                            // the base policy. That fallback is then kept for the life of the
                            // process.
                            t2lbpolicy = new BaseTier2LoadBalancingPolicy();
                        }
                    }
                }
            }
            return t2lbpolicy;
        }

        /**
        * @return string identifying the tier 3 algorithm which is configured in lorranix.config.array
        */
        public String getTier3LBAlgorithm()
        {
            // Memoised, but only when non-null. If the key is absent and config returns null, null
            // is stored and the next call reads config again.
            FastConfig cfg = sm_FastConfig.get(radix);
            if (cfg.getTier3LBAlgorithm() != null)
                return cfg.getTier3LBAlgorithm();

                // The algorithm key is read from the array section without a radix. It is later
                // used directly as the naming lookup name for the tier 3 policy.
                String tier3lb = config.getStringValue("tier3loadbalancing.algorithm", "lorranix.config.array");
                cfg.setTier3LBAlgorithm(tier3lb);

                return tier3lb;

        }

        /**
        * Algorithm used for tier 3 load balancing.
        */
        protected ITier3LoadBalancingPolicy getTier3LoadBalancingPolicy(String strKey) throws ClassNotFoundException, IOException, ConfigException
        {
            // A null key returns null without caching. Any other key is looked up only once per
            // process once it succeeds. A lookup failure is not cached, so that key is looked up
            // again on the next call.
            if(strKey == null) {
                return null;
            }
            synchronized (m_hashTier3LBPolicy) {
            if(m_hashTier3LBPolicy.containsKey(strKey)) {
                return m_hashTier3LBPolicy.get(strKey);
            }

            ITier3LoadBalancingPolicy ret = null;
            try {
				@SuppressWarnings("deprecation")
				Context srvCtx = this.getInternalInitialTFNContext();
                // The configured key itself is the lookup name. A successful lookup is cast to the
                // tier 3 policy interface and then cached under that same key.
                ret = (ITier3LoadBalancingPolicy) srvCtx.lookup(strKey);
            }
            catch(NamingException e) { }
            if(ret != null)
                m_hashTier3LBPolicy.put(strKey, ret);
            return ret;
            }
        }

        /**
        * Algorithm used for tier 3 load balancing.
        */
        public ITier3LoadBalancingPolicy getTier3LoadBalancingPolicy() throws ClassNotFoundException, IOException, ConfigException
        {
            String strKey = null;
            // First-time path. If the key is null or its lookup fails, the overload returns null
            // without throwing. t3lbpolicy then stays null, the key is still recorded as old, and
            // the next call takes this initialisation path again.
            if(t3lbpolicy == null)
            {
                synchronized (ITier3LoadBalancingPolicy.class)
                {
                    if(t3lbpolicy == null)
                    {
                        try
                        {
                            strKey = getTier3LBAlgorithm();
                            t3lbpolicy = getTier3LoadBalancingPolicy(strKey);
                            strOldt3lbpolicy = strKey;
                        }
                        catch(Exception exception)
                        {
                            // Only an exception thrown out of reading the key or the lookup
                            // overload reaches this fallback. A plain null result does not.
                            t3lbpolicy = new BaseTier3LoadBalancingPolicy();
                        }
                    }
                }
            } else
            {
                // On later calls the policy is swapped only when the configured key changes,
                // compared ignoring case. A null key, or a key whose lookup yields no policy,
                // keeps the current policy. Errors here are
                // wrapped in ConfigException rather than falling back.
                try
                {
                    strKey = getTier3LBAlgorithm();
                    // Worked case: old key "LeastLoaded" and new key "leastloaded" compare equal
                    // ignoring case, so no lookup happens. A key of "RoundRobin" would trigger a
                    // lookup and a swap if the lookup succeeds.
                    if(strKey != null && !strKey.equalsIgnoreCase(strOldt3lbpolicy))
                    {
                        ITier3LoadBalancingPolicy policy = getTier3LoadBalancingPolicy(strKey);
                        if(policy != null)
                        {
                            t3lbpolicy = policy;
                            strOldt3lbpolicy = strKey;
                        }
                    }
                }
                catch(Exception e)
                {
                    throw new ConfigException(e);
                }
            }
            // May return null when the initialisation path obtained no policy, as traced above.
            return t3lbpolicy;
        }

        /**
        * Algorithm used for tier 3 load balancing.
        */
        public ITier3LoadBalancingPolicy getTier3LoadBalancingPolicy(Attribute attr) throws ClassNotFoundException, IOException, ConfigException
        {
            if(attr == null)
            {
                return null;
            } else
            {
                String strKey = null;
                try
                {
                    // Takes the attribute's first value as the lookup key. A NamingException while
                    // reading it gives null rather than propagating.
                    strKey = (String)attr.get();
                }
                catch(NamingException namingexception)
                {
                    return null;
                }
                // Delegates to the caching overload, so attribute-driven lookups share the same
                // per-key cache as the configured algorithm.
                return getTier3LoadBalancingPolicy(strKey);
            }
        }

    public void resetCachedLicenseKeys()
    {
        // After the inherited reset, the cached constraint is dropped under its class lock, so the
        // next getLoadBalancingConstraint call performs a fresh lookup.
        super.resetCachedLicenseKeys();

        synchronized (ILoadBalancingConstraint.class)
        {
            lbconstraint = null;
        }
    }

        public ILoadBalancingConstraint getLoadBalancingConstraint() throws ConfigException
        {
            // Fast path without locking. It relies on the field being volatile, so a constraint
            // assigned inside the lock is seen fully built.
            if (lbconstraint != null)
                return lbconstraint;

            synchronized (ILoadBalancingConstraint.class)
            {
                if (lbconstraint == null)
                {
                    try
                                        {
						@SuppressWarnings("deprecation")
						Context srvCtx = this.getInternalInitialTFNContext();
                                                // The constraint bean is looked up under a fixed
                                                // name. If the lookup throws NamingException, the
                                                // AIP routing constraint is used and cached instead.
                                                lbconstraint = (ILoadBalancingConstraint) srvCtx.lookup(".../_service/sco/tta/config/beans/loadbalancingconstraint.properties");
                                        }
                    catch (NamingException nex)
                    {
                        lbconstraint = new AIPRoutingConstraint();
                    }
                }
            }
            return lbconstraint;
        }

        public ILoadBalancingLogic getLoadBalancingLogic() throws ConfigException
        {
            // Same double-checked, fall-back-on-NamingException scheme as the tier 2 policy. Once
            // set, the logic object is not replaced by any code here.
            if (lblogic == null)
            {
                synchronized (ILoadBalancingLogic.class)
                {
                    if (lblogic == null)
                    {
                        try
                        {
							@SuppressWarnings("deprecation")
							Context srvCtx = this.getInternalInitialTFNContext();
							lblogic = (ILoadBalancingLogic) srvCtx.lookup(".../_service/sco/tta/config/beans/loadbalancinglogic.properties");
                        }
                        catch (NamingException nex)
                        {
                            lblogic = new BaseLoadBalancingLogic();
                        }
                    }
                }
            }
            return lblogic;
        }

        public SOAPController getSOAPController()
        {
            // Lazily built on first use, using the same volatile fast path and class-lock re-test
            // as the other singletons.
            if (soapcontroller != null)
                return soapcontroller;

            synchronized (SOAPController.class)
            {

                if (soapcontroller == null)
                {
                    soapcontroller = new SOAPController();
                }
            }
            return soapcontroller;
        }

        public SessionLoadTable getSessionLoadTable()
        {
            // Single shared session load table, created on first use under the SessionLoadTable
            // class lock.
            if (sessionLoad != null)
                return sessionLoad;

            synchronized (SessionLoadTable.class)
            {

                if (sessionLoad == null)
                {
                    sessionLoad = new SessionLoadTable();
                }
            }
            return sessionLoad;
        }

        public ServiceRegister getServiceRegister() throws ClassNotFoundException, IOException, ConfigException
        {
            // Double-checked under the ServiceRegister class lock. Unlike the load-balancing
            // lookups, a failure here is wrapped in ConfigException rather than replaced by a
            // default object.
            if (services == null)
            {
                synchronized (ServiceRegister.class)
                {
                    if (services == null)
                    {
                        try
                        {
							@SuppressWarnings("deprecation")
							Context srvCtx = this.getInternalInitialTFNContext();
							// The register comes from a fixed bean name under the internal TFN
							// context and must be initialised before it is published.
							ServiceRegister register = (ServiceRegister) srvCtx.lookup(".../_service/sco/tta/config/beans/services.properties");

                            // The register is assigned only after initialiseJServerComponent
                            // completes, so the field stays null if initialisation fails.
                            register.initialiseJServerComponent();
                            services = register;
                        }
                        catch (JServerComponentException jex)
                        {
                            throw new ConfigException(jex);
                        }
                        catch (NamingException nex)
                        {
                            // Because services is still null after either failure, the next caller
                            // repeats the lookup and initialisation.
                            throw new ConfigException(nex);
                        }
                    }
                }
            }
            return services;
        }

    /*
    *
    *   LICENSING CONFIGURATION
    *
    */

    public String getLicenseModeFilename()
    {
        return config.getStringValue("license.mode.filename", "lorranix.config.array", radix);
    }

    public String getLicenseSampleFilename()
    {
        return config.getStringValue("license.sample.filename", "lorranix.config.array", radix);
    }

    public String getLicenseKeysFilename()
    {
        return config.getStringValue("license.keys.filename", "lorranix.config.array", radix);
    }

    public int getLicenseSampleLength()
    {
        return integer(90, config.getIntValue("license.sample.length", "lorranix.config.array", radix));
    }

    public int getLicenseSampleStartHour()
    {
        return integer(0, config.getIntValue("license.sample.starthour", "lorranix.config.array", radix));
    }

    /**
    * @return the license mapping types, taken from the "...-type-apptypes" attribute ids
    * of the array license mapping entries
    */
    public List<String> getLicenseMapTypes()
    {
        List<String> types = new ArrayList<String>();
        try
        {
            // Searches the config store for entries named arraylicensemapping. Every attribute id
            // on every result is scanned for mapping types.
            NamingEnumeration results = config.search("(lorranix-config-name=arraylicensemapping)");
            while (results.hasMore())
            {
                Attributes attrs = ((SearchResult) results.next()).getAttributes();
                if (attrs == null)
                    continue;

                NamingEnumeration<? extends Attribute> all = attrs.getAll();
                while (all.hasMore())
                {
                    String id = all.next().getID();
                    // Worked example: for id "a-b-web-apptypes", end is the index of the last '-'
                    // (7). The previous '-' is at 3, so substring(4, 7) gives "web". Repeated
                    // types across entries are added once.
                    if (id.endsWith("apptypes"))
                    {
                        // the type is the part between the last two '-' separators
                        int end = id.lastIndexOf('-');
                        String type = id.substring(id.lastIndexOf('-', end - 1) + 1, end);
                        if (!types.contains(type))
                            types.add(type);
                    }
                }
            }
            return types;
        }
        catch (NamingException e)
        {
            // A naming failure anywhere in the scan discards any partial list and returns an empty
            // one.
            return new ArrayList<String>();
        }
    }

    public boolean getLicenseMapReusable(String type)
    {
        // The type string is spliced into the key, so type "web" reads
        // "license.mapping.web.reusable". getLicenseMapAppTypes builds its key the same way.
        return bool(true, config.getBooleanValue("license.mapping." + type + ".reusable", "lorranix.config.array", radix));
    }

    public String[] getLicenseMapAppTypes(String type)
    {
        return config.getStringArrayValue("license.mapping." + type + ".apptypes", "lorranix.config.array", radix);
    }

    /*
    *
    *   APPLICATION LAUNCH CONFIGURATION
    *
    */

    public String getLaunchSavePasswordUIInitialState()
    {
        return config.getStringValue("savepassworduiinitialstate", "lorranix.config.applaunch", radix);
    }

    public String getLaunchSavePasswordUIActiveState()
    {
        return config.getStringValue("savepassworduiactivestate", "lorranix.config.applaunch", radix);
    }

    public boolean getLaunchAuthSmartCardAllowed()
    {
        // Reads without the instance radix, unlike the other applaunch getters around it.
        return bool(false, config.getBooleanValue("auth.allowsmartcard", "lorranix.config.applaunch"));
    }

    public String getLaunchAuthSmartCardAlwaysInitialState()
    {
        return config.getStringValue("auth.smartcard.alwaysui.initialstate", "lorranix.config.applaunch", radix);
    }

    public String getLaunchAuthSmartCardAlwaysActiveState()
    {
        return config.getStringValue("auth.smartcard.alwaysui.activestate", "lorranix.config.applaunch", radix);
    }

    public String getLaunchAgedThirdTierPassword()
    {
        return config.getStringValue("agedthirdtierpassword", "lorranix.config.applaunch", radix);
    }

    public String getLaunchAllowThirdTierPasswordDialog()
    {
        return config.getStringValue("allowthirdtierpassworddialog", "lorranix.config.applaunch", radix);
    }

    public String getLaunchDetailsInitialState()
    {
        return config.getStringValue("launchdetailsinitialstate", "lorranix.config.applaunch", radix);
    }

    public String getLaunchDetailsActiveState()
    {
        return config.getStringValue("launchdetailsactivestate", "lorranix.config.applaunch", radix);
    }

    public String getLaunchDetailsShowOnError()
    {
        return config.getStringValue("launchdetailsshowonerror", "lorranix.config.applaunch", radix);
    }

    public int getLaunchShowDialogAfter()
    {
        // Passes 5 as the default argument to integer. The reconnect timeout and session timeouts
        // below follow the same shape with their own defaults.
        return integer(5, config.getIntValue("showlaunchdialogafter", "lorranix.config.applaunch", radix));
    }

    public int getLaunchReconnectTimeout()
    {
        return integer(30, config.getIntValue("reconnecttimeout", "lorranix.config.applaunch", radix));
    }

    public int getSessionLongTimeout()
    {
        return integer(1200, config.getIntValue("sessions.longtimeout", "lorranix.config.applaunch", radix));
    }

    public int getSessionShortTimeout()
    {
        return integer(30, config.getIntValue("sessions.shorttimeout", "lorranix.config.applaunch", radix));
    }

    public int getSessionAIPKeepAlive()
    {
        // Memoised per radix in FastConfig, with 300 passed as the default argument on the first
        // read.
        FastConfig cfg = sm_FastConfig.get(radix);

        if (cfg.isAIPKeepAlive())
            return cfg.getAIPKeepAlive();

        int keepalive = integer(300, config.getIntValue("sessions.aipkeepalive", "lorranix.config.applaunch", radix));
        cfg.setAIPKeepAlive(keepalive);

        return keepalive;
    }

    public String getLaunchAllowClientOverrides()
    {
        return config.getStringValue("allowclientoverrides", "lorranix.config.applaunch", radix);
    }

    public int getAppServerAffinityWeighting()
    {
        return integer(100, config.getIntValue("appserveraffinity", "lorranix.config.applaunch", radix));
    }

    /*
    *
    *   SECURITY CONFIGURATION
    *
    */

    public int getNameMapTimeout()
    {
        // Passes 1800 as the default argument to integer, read from the security section at this
        // radix.
        return integer(1800, config.getIntValue("namemap.timeout", "lorranix.config.security", radix));
    }

    public int getFreshKeyOnRestart()
    {
        return integer(0, config.getIntValue("freshkeyonrestart", "lorranix.config.security", radix));
    }

    public String getCryptKey()
    {
        return config.getStringValue("cryptkey", "lorranix.config.passcache", radix);
    }

    public void setCryptKey(String key)
    {
        // Writes the passcache cryptkey at this radix. getTokenCryptKey reads the key of the same
        // name from the separate tokencache section.
        config.setStringValue(key, "cryptkey", "lorranix.config.passcache", radix);
    }

    public String getTokenCryptKey()
    {
        return config.getStringValue("cryptkey", "lorranix.config.tokencache", radix);
    }

    public String getServiceHelperPath()
    {
        return config.getStringValue("servicehelper", "lorranix.config.server", radix);
    }

    public String getPidDirLocation()
    {
        return config.getStringValue("piddirlocation", "lorranix.config.server", radix);
    }

    public int getMaxBlockOnReadTime()
    {
        // Passes 5000 as the default argument to integer for the tier 2 maximum block-on-read
        // setting.
        return integer(5000, config.getIntValue("tier2loadbalancing.maxblockonread", "lorranix.config.server", radix));
    }

    public String getLoadProbeDaemonPath()
    {
        return config.getStringValue("tier2loadbalancing.daemon", "lorranix.config.server", radix);
    }

    public String getLoadProbeDaemonLogDir()
    {
        return config.getStringValue("tier2loadbalancing.logdir", "lorranix.config.server", radix);
    }

    public String getAcceptNewConnections()
    {
        // Memoised only when non-null. A null setting is stored as null and re-read on the next
        // call.
        FastConfig cfg = sm_FastConfig.get(radix);

        if (cfg.getAcceptNewConnections() != null)
            return cfg.getAcceptNewConnections();

        String accept = config.getStringValue("acceptnewconnections", "lorranix.config.host", radix);
        cfg.setAcceptNewConnections(accept);

        return accept;
    }

    /**
    * @return the accept new connections setting of the given host, or "enabled"
    * if no matching host entry is found
    */
    public String getAcceptNewConnections(String host) throws NamingException
    {
        // Starts at "enabled", which is returned when no host entry matches or a ConfigException
        // is raised.
        String accept = "enabled";
        try
        {
            Name root = getTFNGlobalServiceRoot("config");
            // The filter is built from a "{0}={1}" template, with the host attribute id and the
            // host name as the arguments, then simplified and rendered as an RFC 2254 search
            // string.
            String filter = new Filter("({0}={1})", new Object[] { STANDARD_PROP_HOST, host }).simplify()
                    .formatAsRFC2254Search(null);
            // One-level scope directly under the config root, with no count limit, no time limit
            // and all attributes returned. Result objects are not returned, and links are
            // dereferenced.
            SearchControls controls = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0L, 0, null, false, true);
            NamingEnumeration results = getInternalInitialTFNContext().search(root, filter, controls);
            // Every matching entry overwrites accept, so if several entries share the host, the
            // last one enumerated decides the result.
            while (results.hasMore())
                accept = (String) ((SearchResult) results.nextElement()).getAttributes()
                        .get(STANDARD_PROP_NEWCONNECTIONS).get();
            // The enumeration is closed only after a full loop. A NamingException propagates to
            // the caller, as the method signature allows.
            results.close();
        }
        catch (ConfigException e) { }
        return accept;
    }

    public String getRedirectionUrl()
    {
        return config.getStringValue("redirectionurl", "lorranix.config.server", radix);
    }

    public String[] getLoadProbe()
    {
        return config.getStringArrayValue("tier2loadbalancing.probe", "lorranix.config.server", radix);
    }

    public String[] getLoadSampleRate()
    {
        return config.getStringArrayValue("tier2loadbalancing.samplerate", "lorranix.config.server", radix);
    }

    public int getCpuload()
    {
        return integer(0, config.getIntValue("load.cpuload", "lorranix.config.host", radix));
    }

    public int getTier2Weighting()
    {
        return integer(100, config.getIntValue("tier2loadbalancing.weighting", "lorranix.config.host"));
    }

    public void setTier2Weighting(int weighting)
    {
        // Written at host level without a radix. getTier2Weighting reads the same key the same
        // way, with 100 passed as the default argument.
        config.setIntValue(Integer.valueOf(weighting), "tier2loadbalancing.weighting", "lorranix.config.host");
    }

    public void setCpuload(int cpuload, long cpuloadref)
    {
        // The two arrays are paired by index: the cpu load string goes to "load.cpuload" and the
        // reference value goes to "load.cpuloadref", in one host-level call.
        config.setValues(new String[] { Integer.toString(cpuload), String.valueOf(cpuloadref) },
                new String[] { "load.cpuload", "load.cpuloadref" }, "lorranix.config.host", null);
    }

    public int getPower()
    {
        return integer(0, config.getIntValue("load.power", "lorranix.config.host", radix));
    }

    public void setPower(int power)
    {
        // Writes the host power with an explicit null radix, while getPower reads it at this
        // instance's radix.
        config.setIntValue(Integer.valueOf(power), "load.power", "lorranix.config.host", null);
    }

    public int getArrayLeastLoadedTolerance()
    {
        return integer(0, config.getIntValue("leastloaded.tolerance", "lorranix.config.array", radix));
    }

    public LogManager getLogManager() throws NamingException, ConfigException, IOException
    {
        // The log manager is created once, under the LogManager class lock, and receives this
        // policy instance. Later callers share that object regardless of which instance they call
        // through.
        if (logmanager == null)
        {
            synchronized (LogManager.class)
            {
                if (logmanager == null)
                    logmanager = new LogManager(this);
            }
        }
        return logmanager;
    }

    public IAnonUserModel getAnonUserModel()
    {
        // Unlocked fast path on the volatile field, then a locked re-test so only one
        // AnonUserModel is ever created.
        if (anonUserModel != null)
            return anonUserModel;

        synchronized (AnonUserModel.class)
        {
            if (anonUserModel == null)
                anonUserModel = new AnonUserModel();
        }
        return anonUserModel;
    }

    @Override
    public Name getAnonUserBaseName() throws NamingException
    {
        if(anonUserBaseName == null){
            synchronized(ServerPolicy.class)
            {
                if(anonUserBaseName == null)
                {
                    // Parsed as a composite name from the anonusertfnprefix setting. Its last
                    // component becomes anonKeyword, so a prefix of "a/b/anon" gives keyword
                    // "anon".
                    anonUserBaseName = new CompositeName(config.getStringValue("anonusertfnprefix","lorranix.config.server", radix));
                    anonKeyword = anonUserBaseName.get(anonUserBaseName.size() - 1);
                }
            }
        }
        // A clone is returned because JNDI Name objects are mutable. A caller adding or removing
        // components would otherwise corrupt the shared cached base name.
        return (Name)anonUserBaseName.clone();
    }

    @Override
    public boolean isAnonUser(String s)
    {
        boolean flag = false;
        try
        {
            // The substring test is a cheap pre-filter. While anonKeyword is still null it is
            // skipped, and getAnonUserBaseName below sets the keyword.
            if(s != null && (anonKeyword == null || s.indexOf(anonKeyword) != -1))
            {
                Name name = getAnonUserBaseName();
                Name name1 = new CompositeName(s);
                // Worked example: with base "a/b/anon", the name "a/b/anon/u1" has four
                // components. Its first two match the base and its second-to-last is "anon", so it
                // is anonymous. Names of two or fewer components never match.
                if(name1.size() > 2 && name.size() > 2)
                    if(name1.get(0).equals(name.get(0)) && name1.get(1).equals(name.get(1)))
                        if(name1.get(name1.size() - 2).equals(anonKeyword))
                            flag = true;
            }
        }
        catch(NamingException e)
        {
            // A NamingException while parsing returns false, because flag is set only after both
            // names parse.
            return flag;
        }
        return flag;
    }

        /**
         * Controls whether the ENS is writeable.
         * @param writeable sets to true makes the ENS file writeable
        **/
         public void setWriteableENS(boolean writeable)
         throws ConfigException
        {
                Map<?, ?> mp = config.getAllProperties();
                boolean[] writable = (boolean[])mp.get(WRITEABLE_ENS_PROP);
                // The flag is written into the array held in the shared properties map. Any other
                // holder of that map sees the change with no further call.
                writable[0] = writeable;
        }

    /**
    * @return true if the ens file is writeable
    */
        public boolean getWriteableENS()
        throws ConfigException
        {
            Map<?, ?> mp = config.getAllProperties();

            boolean[] writable = (boolean[]) mp.get(WRITEABLE_ENS_PROP);

            // Reads element 0 of the same shared array that setWriteableENS writes.
            return writable[0];
        }

        public Attributes getClientFeatureList()
        {

            // Six applaunch settings at this radix are gathered into one attribute set for
            // clients. The dialog delay is converted to a string because every attribute here
            // carries a string value.
            String showLaunchDialogAfter = String.valueOf(getLaunchShowDialogAfter());
            String showDetailsActive = getLaunchDetailsActiveState();
            String showDetailsInitialState = getLaunchDetailsInitialState();
            String showOnError = getLaunchDetailsShowOnError();
            String showPasswordInitialState = getLaunchSavePasswordUIInitialState();
            String showPasswordActiveState = getLaunchSavePasswordUIActiveState();

          BasicAttribute ShowLaunchDialog = new BasicAttribute("scottashowlaunchdialogafter",showLaunchDialogAfter);
          BasicAttribute DetailsActiveState = new BasicAttribute("scottalaunchdetailsactivestate",showDetailsActive);
          BasicAttribute DetailsInitialState = new BasicAttribute("scottalaunchdetailsinitialstate",showDetailsInitialState);
          BasicAttribute showOnErrorAttr = new BasicAttribute("scottalaunchdetailsshowonerror",showOnError);
          BasicAttribute showPasswordInitialStateAttr = new BasicAttribute("savepassworduiinitialstate",showPasswordInitialState);
          BasicAttribute showPasswordActiveStateAttr = new BasicAttribute("savepassworduiactivestate",showPasswordActiveState);
          // The no-argument BasicAttributes constructor keeps attribute ids case-sensitive, so
          // clients must use these ids exactly as spelled.
          BasicAttributes ossAttrList = new BasicAttributes();
          ossAttrList.put(ShowLaunchDialog);
          ossAttrList.put(DetailsActiveState);
          ossAttrList.put(DetailsInitialState);
          ossAttrList.put(showOnErrorAttr);
          ossAttrList.put(showPasswordInitialStateAttr);
          ossAttrList.put(showPasswordActiveStateAttr);

          return ossAttrList;
        }

        /**
         * Returns the shared background work queue, creating it on first use.
         */
        public EventDispatcherQueue getBackgroundWorkQueue()
        {
            // The queue and the pending work share one lock, so creating the queue cannot
            // interleave with building pending work on top of it.
            synchronized (lock)
            {
                if (backgroundWorkQueue == null)
                {
                    ThreadGroup threadGroup = EventManager.getDefaultThreadGroup();
                    // The queue runs in the event manager's default thread group and is created
                    // once per process.
                    backgroundWorkQueue = new ManagedEventQueue("Background Work", threadGroup);
                }
                return backgroundWorkQueue;
            }
        }

        /**
         * Returns the shared pending work, creating and starting it on first use.
         */
        public PendingWork getPendingWork()
        {
        	synchronized (lock)
        	{
        		if (pendingWork == null)
        		{
        			// getBackgroundWorkQueue re-enters the same lock. Java monitors are reentrant,
        			// so this nested call does not block.
        			ManagedPendingWork aPendingWork = new ManagedPendingWork(getBackgroundWorkQueue());

        			// Start the pending work object.
        			pendingWork = aPendingWork;
                    ThreadGroup threadGroup = EventManager.getDefaultThreadGroup();
                    Thread thread = new Thread(threadGroup, aPendingWork, "Pending Work");
                    // Runs as a daemon thread, so the pending work thread does not keep the JVM
                    // alive on its own. Because the lock guards the null test, only one such
                    // thread is started.
                    thread.setDaemon(true);
                    thread.start();
                }
                return pendingWork;
            }
        }


        /**
         * Returns the values of the IP address, and/or hostnames acceptable
         * for peer-to-peer traffic between servers.
         * A null value returned indicates wildcard or default adapter.
         */
    public InetAddress[] getPeerBindAddresses()
    throws ConfigException
    {
            // Peer bindings pass true, so a loopback address is added unless a wildcard entry is
            // already present.
            return getBindAddresses("bindaddresses.peer", true);
    }

    /**
     * Returns the values of the IP address, and/or hostnames acceptable
     * for external traffic between servers and other processes.
     * A null value returned indicates wildcard or default adapter.
     */
    public InetAddress[] getExternalBindAddresses()
    throws ConfigException
    {
        // External bindings pass false, so the list contains only what is configured.
        return getBindAddresses("bindaddresses.external", false);
    }

    InetAddress[] getBindAddresses(String tag, boolean gaurenteeLoopback)
    throws ConfigException
    {
        // Read from the server section without a radix. A missing or empty list yields a single
        // null element, meaning the wildcard or default adapter.
        String[] addresses = config.getStringArrayValue(tag, "lorranix.config.server");
        if ((addresses == null) || (addresses.length == 0))
            return new InetAddress[] { null };
        try
        {
            // An unordered BasicAttribute ignores a value it already holds. A host that resolves
            // to an address already added, or a second "*", therefore adds nothing.
            Attribute inetAddresses = new BasicAttribute("addresses");
            for (int i=0; i<addresses.length; i++)
            {
                if (addresses[i].equals("*"))
                    inetAddresses.add(null);
                else
                {
                    try
                    {
                        // A name can resolve to several addresses, and all of them are kept. An
                        // unresolvable entry stops the whole method with a ConfigException naming
                        // that entry.
                        InetAddress[] inetAddress = InetAddress.getAllByName(addresses[i]);
                        for (int j=0; j<inetAddress.length; j++)
                            inetAddresses.add(inetAddress[j]);
                    }
                    catch (UnknownHostException iex)
                    {
                        throw new ConfigException("Invalid bind address \"" + addresses[i] + "\".", iex);
                    }
                }
            }
            if (gaurenteeLoopback && !inetAddresses.contains(null))
            {
                inetAddresses.add(getLoopbackAddress());
            }
            InetAddress[] retval = new InetAddress[inetAddresses.size()];
            for (int i=0; i<retval.length; i++)
                retval[i] = (InetAddress)inetAddresses.get(i);
            // Ensure that the wildcard bind address ("null" address) appears first.
            for (int i=0; i<retval.length; i++)
            {
                if (retval[i] == null)
                {
                    InetAddress tmp = retval[0];
                    retval[0] = retval[i];
                    retval[i] = tmp;
                    break;
                }
            }
            return retval;
        }
        catch (NamingException nex)
        {
            // Only Attribute.get can raise NamingException here, and it is escalated to
            // JServerError rather than ConfigException.
            throw new JServerError(nex, true, true);
        }
    }

    public String getDocumentViewer() {
        return (config.getStringValue("documentviewer","lorranix.config.server",radix));
    }

    public void setFirstStart(boolean firststart) {
        // Affects only this instance, as noted at the field.
        this.firstStart = firststart;
    }

    public boolean getFirstStart() {
        return this.firstStart;
    }

        public boolean isSearchBasedSynchronisationEnabled()
        {
                return bool(true, config.getBooleanValue("synchronisation.search.enabled", "lorranix.config.array", radix));
        }

        public int getSearchBasedSynchronisationStartTime()
        {
                String time = config.getStringValue("synchronisation.search.start", "lorranix.config.server", radix);
                // A missing setting falls back to "4:00", which parses to 240 minutes after
                // midnight.
                if (time == null)
                        time = "4:00";

                try
                {
                        // The value is parsed as hour:minute. A string that does not fit that
                        // pattern throws ParseException,
                        // and the method then falls back to 240.
                        Date date = new SimpleDateFormat("H:mm").parse(time);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // Returns minutes after midnight: "13:30" gives 13*60+30 = 810.
                        // SimpleDateFormat is lenient by default, so "25:00" rolls into the next
                        // day and yields 60.
                        return (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
                }
                catch (ParseException e)
                {
                        //Ignore
                }

                // Reached only when parsing fails. It matches the "4:00" default of 240 minutes.
                return 240;
        }

        /*
        *
        *   APPLICATION SERVER TIER 2 LOAD BALANCING CONFIGURATION
        *
        */

    /**
    * @return Tier2 load balancing algorithm
    */
    public String getTier2LBAlgorithm()
    {
        // Read and written in the array section without a radix, so setTier2LBAlgorithm affects
        // every radix that reads this key.
        return config.getStringValue("tier2loadbalancing.algorithm","lorranix.config.array");
    }

    /**
    * Set tier2 load balancing algorithm
    */
    public void setTier2LBAlgorithm(String al)
    {
        config.setStringValue(al, "tier2loadbalancing.algorithm","lorranix.config.array");
    }

    /**
    * @return the active tier 2 load balancing algorithm
    */
    public String getTier2LBAlgorithmActive()
    {
        // The active and accepted algorithm keys live in the server section and are both read and
        // written without a radix.
        String t2lbact = config.getStringValue("tier2loadbalancing.algorithm.active", "lorranix.config.server");
        return t2lbact;
    }
    public void setTier2LBAlgorithmActive(String activealgorithm)
    {
        config.setStringValue(activealgorithm, "tier2loadbalancing.algorithm.active", "lorranix.config.server");
    }

    public String getTier2LBAlgorithmAccepted()
    {
        String t2lbaccepted = config.getStringValue("tier2loadbalancing.algorithm.accepted", "lorranix.config.server");
        return t2lbaccepted;
    }
    public void setTier2LBAlgorithmAccepted(String acceptedalgorithm)
    {
        config.setStringValue(acceptedalgorithm, "tier2loadbalancing.algorithm.accepted", "lorranix.config.server");
    }

    /*
    *
    *   CLIENT DEVICE MAPPING CONFIGURATION
    *
    */

    public String getDeviceMappingEmergencyDrive()
    {
        FastConfig cfg = sm_FastConfig.get(radix);

        // Memoised only when non-null, so an unset drive letter is read from the cdm section again
        // on each call.
        if (cfg.getDeviceMappingEmergencyDrive() != null)
            return cfg.getDeviceMappingEmergencyDrive();

        String drive = config.getStringValue("emergencydriveletter", "lorranix.config.cdm");
        cfg.setDeviceMappingEmergencyDrive(drive);

        return drive;
    }

    public boolean isWindowsDeviceMappingEnabled()
    {
        return bool(false, config.getBooleanValue("windowsenabled", "lorranix.config.cdm"));
    }

    public boolean isUnixDeviceMappingEnabled()
    {
        return bool(false, config.getBooleanValue("unixenabled", "lorranix.config.cdm"));
    }

    public boolean isDeviceMappingEnabled()
    {
        // True when either the Windows or the Unix cdm flag is on. Each flag has false passed as
        // its default argument.
        return isWindowsDeviceMappingEnabled() || isUnixDeviceMappingEnabled();
    }

    /*
    *
    *   CLIENT DYNAMIC DEVICE MAPPING CONFIGUARATION
    *
    */

    public boolean isDynamicDeviceEnabled()
    {
        return bool(false, config.getBooleanValue("enabled", "lorranix.config.dyndevice"));
    }

    /*
    *
    *   CLIENT AUDIO (WINDOWS) CONFIGUARATION
    *
    */

    public boolean isAudioEnabled()
    {
        return bool(false, config.getBooleanValue("enabled", "lorranix.config.audio"));
    }

    /*
    *
    *   CLIENT AUDIO (UNIX) CONFIGURATION
    *
    */

    public boolean isUnixAudioEnabled()
    {
        return bool(false, config.getBooleanValue("enabled", "lorranix.config.unixaudio"));
    }

    public boolean isAudioInEnabled()
    {
        return bool(false, config.getBooleanValue("enabled", "lorranix.config.audioin"));
    }

    public boolean isUnixAudioInEnabled()
    {
        return bool(false, config.getBooleanValue("enabled", "lorranix.config.unixaudioin"));
    }

    /*
    *
    *   SMARTCARD CONFIGURATION
    *
    */

    public boolean isSCardEnabled()
    {
        return bool(false, config.getBooleanValue("enabled", "lorranix.config.scard"));
    }

    /*
    *
    *   SERIAL PORT CONFIGURATION
    *
    */

    public boolean isSerialPortEnabled()
    {
        return bool(false, config.getBooleanValue("enabled", "lorranix.config.serialport"));
    }

    /*
    *
    *   NETLET PROXY DAEMON CONFIGUARATION
    *
    */

    public int getNetletProxyListenPort()
    {
        // Passes 0 as the default argument to integer for the listen port, read from the array
        // section without a radix.
        return integer(0, config.getIntValue("netletproxy.listenport", "lorranix.config.array"));
    }

    public String getNetletProxyDataDirectory()
    {
        return config.getStringValue("datadir", "lorranix.config.netletproxy", radix);
    }

    public String getNetletProxyBinaryDirectory()
    {
        return config.getStringValue("binarydir", "lorranix.config.netletproxy", radix);
    }

    public String getNetletProxyBinaryName()
    {
        return config.getStringValue("binary", "lorranix.config.netletproxy", radix);
    }

    public int getDebugHttpd()
    {
        Integer debug = config.getIntValue("debug.httpd", "lorranix.config.server");
        // Collapses the setting to 0 or 1: null or 0 gives 0, and any other value, negative
        // included, gives 1.
        return ( (debug == null) || (debug.intValue() == 0)) ? 0 : 1;
    }

    /**
    * @return whether license samples are written at every peak
    */
    public boolean getLicenseWriteSamplesEveryPeak()
    {
            return bool(true, config.getBooleanValue("license.writesamplesat.everypeak", "lorranix.config.server", radix));
    }

    /**
    * @return maximum heap size in bytes, from the configured size in megabytes,
    * or the current total memory if none is configured
    */
    public long getMaximumHeapSize()
    {
            Integer heapsize = config.getIntValue("heapsize.max", "lorranix.config.tuning");
            if (heapsize == null)
            {
                // With no configured maximum, this falls back to the JVM's current total memory,
                // which can be smaller than the eventual maximum heap.
                return Runtime.getRuntime().totalMemory();
            }
            else
            {
                // Megabytes are converted in long arithmetic, so 4096 gives 4294967296 bytes
                // without int overflow.
                return (1024 * 1024L) * heapsize.longValue();
            }
    }

    public int getLocalPrintingStatus()
    {
        return integer(0, config.getIntValue("localprinting.status", "lorranix.config.host", radix));
    }

    /**
    * @return the time the server was started
    */
    public static long getServerStartTime()
    {
        // Static and process-wide, not tied to a radix or to an instance.
        return startTime;
    }

    /**
    * set the server startup time
    */
    public static void setServerStartTime(long starttime)
    {
        startTime = starttime;
    }


    public int getT3LBScanInterval()
    {
        // The tier 3 load balancing getters below read the tier3lb section at this radix, each
        // passing its own default argument to integer, for example 20 here and 3579 for the
        // listening ports.
        return integer(20, config.getIntValue("scaninterval", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBProbeListeningPort()
    {
        return integer(3579, config.getIntValue("probe.listeningport", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBProbeWindowSize()
    {
        return integer(5, config.getIntValue("probe.windowsize", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBProbeSampleRate()
    {
        return integer(5, config.getIntValue("probe.samplerate", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBProbeReplyFrequency()
    {
        return integer(30, config.getIntValue("probe.replyfrequency", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBProbePercentChange()
    {
        return integer(10, config.getIntValue("probe.percentchange", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBWeighting()
    {
        return integer(100, config.getIntValue("weighting", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBWinSessionCost()
    {
        return integer(1000, config.getIntValue("winsessioncost", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBWinSessionLifeTime()
    {
        return integer(30, config.getIntValue("winsessionlifetime", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBXSessionCost()
    {
        return integer(0, config.getIntValue("xsessioncost", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBXSessionLifeTime()
    {
        return integer(0, config.getIntValue("xsessionlifetime", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBCharSessionCost()
    {
        return integer(0, config.getIntValue("charsessioncost", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBCharSessionLifeTime()
    {
        return integer(0, config.getIntValue("charsessionlifetime", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBConnectRetries()
    {
        return integer(5, config.getIntValue("connectretries", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBShortTimeout()
    {
        return integer(20, config.getIntValue("shorttimeout", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBLongTimeout()
    {
        return integer(600, config.getIntValue("longtimeout", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBListeningPort()
    {
        return integer(3579, config.getIntValue("listeningport", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBSocketTimeout()
    {
        return integer(5, config.getIntValue("sockettimeout", "lorranix.config.tier3lb", radix));
    }

    public int getT3LBUpdateLimit()
    {
        return integer(5, config.getIntValue("updatelimit", "lorranix.config.tier3lb", radix));
    }

    public String getT3LBPeerName()
    {
        return config.getStringValue("loadbalancing.tier3.peername", "lorranix.config.server", radix);
    }

    public int getT3LBMaxMissedSamples()
    {
        return integer(20, config.getIntValue("maxmissedsamples", "lorranix.config.tier3lb", radix));
    }

    public int getMaxCSHEvents()
    {
        return integer(20, config.getIntValue("maxeventsregistered", "lorranix.config.array", radix));
    }

    public void setMaxCSHEvents(int maxevents)
    {
        // Written without a radix, while getMaxCSHEvents reads at this radix with 20 passed as the
        // default argument.
        config.setIntValue(Integer.valueOf(maxevents), "maxeventsregistered", "lorranix.config.array");
    }

    public int getSOReconnectionTimer()
    {
        FastConfig cfg = sm_FastConfig.get(radix);

        // Memoised per radix. The first read passes 1200 as the default argument and is stored in
        // FastConfig. setSOReconnectionTimer writes the store but does not touch the stored copy.
        if (cfg.isSOReconnectTimeout())
            return cfg.getSOReconnectTimeout();

        int soreconnecttime = integer(1200, config.getIntValue("restartconnectiontimeout", "lorranix.config.array", radix));
        cfg.setSOReconnectTimeout(soreconnecttime);

        return soreconnecttime;
    }

    public void setSOReconnectionTimer(int timervalue)
    {
        config.setIntValue(Integer.valueOf(timervalue), "restartconnectiontimeout", "lorranix.config.array");
    }

    public boolean useSkid()
    {
        FastConfig cfg = sm_FastConfig.get(radix);

        // Memoised per radix with true passed as the default argument. Once the stored flag is
        // set, later changes to useskidauth are not seen here.
        if (cfg.isUseSkidAvailable())
            return cfg.getUseSkid();

        boolean skidsetting = bool(true, config.getBooleanValue("useskidauth","lorranix.config.array", radix));
        cfg.setUseSkid(skidsetting);

        return skidsetting;
    }

    public void setSkid(int skidsetting)
    {
        config.setIntValue(Integer.valueOf(skidsetting), "useskidauth", "lorranix.config.array");
    }

    public boolean allowSessionJoining()
    {
        FastConfig cfg = sm_FastConfig.get(radix);

        // Memoised per radix with false passed as the default argument, following the same pattern
        // as useSkid.
        if (cfg.isAllowSessionJoining())
            return cfg.getAllowSessionJoining();

        boolean allowsessionjoin = bool(false, config.getBooleanValue("allowsessionjoin","lorranix.config.array", radix));
        cfg.setAllowSessionJoining(allowsessionjoin);

        return allowsessionjoin;
    }

    public void setAllowSessionJoining(int value)
    {
        config.setIntValue(Integer.valueOf(value), "allowsessionjoin", "lorranix.config.array");
    }

    public boolean limitToWebtopLaunch()
    {
        // Not memoised: every call reads limittowebtoplaunches at this radix with true passed as
        // the default argument.
        return bool(true, config.getBooleanValue("limittowebtoplaunches","lorranix.config.array", radix));
    }

    public void setLimitToWebtopLaunch(int value)
    {
        config.setIntValue(Integer.valueOf(value), "limittowebtoplaunches", "lorranix.config.array");
    }

    public int getSessionCookieTimeout()
    {
        return integer(1, config.getIntValue("sessionjoincookietimeout","lorranix.config.array", radix));
    }

    public void setSessionCookieTimeout(int value)
    {
        config.setIntValue(Integer.valueOf(value), "sessionjoincookietimeout", "lorranix.config.array");
    }

    public int getServerSidePermanentConnection()
    {
        return integer(0, config.getIntValue("serversidepermanentconnection","lorranix.config.server", radix));
    }

    public void setServerSidePermanentConnection(int value)
    {
        config.setIntValue(Integer.valueOf(value), "serversidepermanentconnection", "lorranix.config.server");
    }

    public long getFailBeforeClientIdTimestamp()
    {
		String longAsString = config.getStringValue("failclientidbeforetimestamp", "lorranix.config.server", radix);
		// The timestamp is stored as a decimal string and converted to a long here. The setter
		// writes it back with Long.toString.
		return new Long(longAsString).longValue();
    }

    public void setFailBeforeClientIdTimestamp(long value)
    {
        config.setStringValue(Long.toString(value), "failclientidbeforetimestamp", "lorranix.config.server");
    }

    public String[] getSoapWorkerPoolConfig()
    {
        return config.getStringArrayValue("soapworkerpoolconfig","lorranix.config.server", radix);
    }

    public String[] getThirdPartyLoginSuperUsers()
    {
        return config.getStringArrayValue("thirdparty.superusers", "lorranix.config.login", radix);
    }

    public boolean getThirdPartyAllowedNonENSUsers()
    {
        return bool(true, config.getBooleanValue("thirdparty.allownonens","lorranix.config.login", radix));
    }

    public boolean getThirdPartySearchENSUsers()
    {
        return bool(true, config.getBooleanValue("thirdparty.searchens","lorranix.config.login", radix));
    }

    public boolean getThirdPartyAllowedAdministrators()
    {
        return bool(false, config.getBooleanValue("thirdparty.allowadmins","lorranix.config.login", radix));
    }

    public int getSOAPFaultDetails()
    {
        return integer(0, config.getIntValue("soapfaultdetails","lorranix.config.server", radix));
    }

    public boolean getEnhancedLogging()
    {
        FastConfig cfg = sm_FastConfig.get(radix);

        // Memoised per radix with false passed as the default argument, read from the applaunch
        // section.
        if (cfg.isEnhancedLogging())
            return cfg.getEnhancedLogging();

        boolean enhancedlogging = bool(false, config.getBooleanValue("enhancedlogging","lorranix.config.applaunch", radix));
        cfg.setEnhancedLogging(enhancedlogging);

        return enhancedlogging;
    }

    public boolean getAudioEnabled()
    {
        return bool(false, config.getBooleanValue("enabled","lorranix.config.audio", radix));
    }

    public boolean getUnixAudioEnabled()
    {
        return bool(false, config.getBooleanValue("enabled","lorranix.config.unixaudio", radix));
    }

    public String getUnixAudioQuality()
    {
        return config.getStringValue("quality","lorranix.config.unixaudio", radix);
    }

    public boolean getAudioInEnabled()
    {
        return bool(false, config.getBooleanValue("enabled","lorranix.config.audioin", radix));
    }

    public boolean getUnixAudioInEnabled()
    {
        return bool(false, config.getBooleanValue("enabled","lorranix.config.unixaudioin", radix));
    }

    public boolean getEditProfile()
    {
        return bool(false, config.getBooleanValue("editprofile","lorranix.config.array", radix));
    }

    public boolean getClipboardEnabled()
    {
        return bool(false, config.getBooleanValue("clipboard.enabled","lorranix.config.array", radix));
    }

    public int getClipboardClientLevel()
    {
        return integer(0, config.getIntValue("clipboard.clientlevel","lorranix.config.array", radix));
    }

    public boolean getRandrEnabled()
    {
        return bool(false, config.getBooleanValue("xrandr.enabled","lorranix.config.array", radix));
    }

    public boolean getSerialPortEnabled()
    {
        return bool(false, config.getBooleanValue("enabled","lorranix.config.serialport", radix));
    }

    public boolean getAutoLoginEnabled()
    {
        return bool(false, config.getBooleanValue("authenticationtokenloginauthority","lorranix.config.components", radix));
    }

    public boolean getAutoLoginTokenGenerationEnabled()
    {
        return bool(false, config.getBooleanValue("authenticationtokenloginhandler","lorranix.config.components", radix));
    }

    public String[] getRootCerts()
    {
        return config.getStringArrayValue("rootcerts","lorranix.config.host", radix);
    }

    public String getClipboardKey()
    {
        return config.getStringValue("clipboard.key","lorranix.config.array", radix);
    }

    public String getClipboardKeyFilename()
    {
        // The path is built by appending a fixed relative location to the bootstrap install
        // directory, not read from config.
        return getBootstrapValues().getInstallDir() + "/var/info/clipboard.key";
    }

    public String getRoamingAttributes()
    {
        return config.getStringValue("roamingattributes","lorranix.config.profile", radix);
    }

    public int getWebtopSessionIdleTimeout()
    {
        FastConfig cfg = sm_FastConfig.get(radix);

        // Memoised per radix, with 0 passed as the default argument for the idle timeout.
        if (cfg.isWebtopSessionIdleTimeout())
            return cfg.getWebtopSessionIdleTimeout();

        int timeout = integer(0, config.getIntValue("webtopsessionidletimeout", "lorranix.config.array", radix));
        cfg.setWebtopSessionIdleTimeout(timeout);

        return timeout;
    }

    public int getPeerMonitorTime()
    {
        return integer(60, config.getIntValue("peermonitortime", "lorranix.config.array", radix));
    }

    public int getMaxPeerMonitorsMissed()
    {
        return integer(10, config.getIntValue("maxpeermonitorsmissed", "lorranix.config.array", radix));
    }

    public String getSecureGatewayConfig()
    {
        return config.getStringValue("security.gateway","lorranix.config.array", radix);
    }

    public void setSecureGatewayConfig(String value)
    {
        config.setStringValue(value, "security.gateway", "lorranix.config.array");
    }

    public boolean getArrayFailoverEnabled()
    {
        return bool(false, config.getBooleanValue("failoverenabled","lorranix.config.array", radix));
    }

    public int getMaxFindPrimaryRetries()
    {
        // Passes 3 as the default argument for the maximum number of primary-finding retries, and
        // 60 for the wait between them in the getter below.
        return integer(3, config.getIntValue("resubmit.findprimary.max","lorranix.config.array", radix));
    }

    public int getFailoverRetryTime()
    {
        return integer(60, config.getIntValue("resubmit.findprimary.wait","lorranix.config.array", radix));
    }

    public String getPrivilegedUser()
    {
        return config.getStringValue("privilegeduser", "lorranix.config.array", radix);
    }

    public String getPrivilegedGroup()
    {
        return config.getStringValue("privilegedgroup", "lorranix.config.array", radix);
    }

    public String getWebserverUser()
    {
        return config.getStringValue("webserveruser", "lorranix.config.array", radix);
    }

    public String getWebsocketCompression()
    {
        return config.getStringValue("websocketcompression", "lorranix.config.array", radix);
    }

    public String getSSOUrl()
    {
        return config.getStringValue("url", "lorranix.config.sso", radix);
    }

    public boolean isSSOEnabled()
    {
        // Reads the SSO flag and unwraps it directly with booleanValue instead of passing it
        // through bool.
        return config.getBooleanValue("enabled", "lorranix.config.sso", radix).booleanValue();
    }

    public int getPasscacheSaltLength()
    {
        return integer(0, config.getIntValue("salt.length", "lorranix.config.passcache", radix));
    }

    public long getPasscacheUpgradeTimeout()
    {
        // The int result from integer is widened to long for the return type.
        return integer(0, config.getIntValue("upgrade.timeout", "lorranix.config.passcache", radix));
    }

    public int getDefaultPasscacheScope()
    {
        return integer(0, config.getIntValue("default.scope", "lorranix.config.passcache", radix));
    }

    public boolean isAuditPasscacheOnDisconnect()
    {
        return config.getBooleanValue("audit.on.disconnect", "lorranix.config.passcache", radix).booleanValue();
    }

    public boolean allowSharedLoginAdmins()
    {
            return config.getBooleanValue("allowsharedloginadmins", "lorranix.config.array", radix).booleanValue();
    }

    public String[] getFeatureList()
    {
            return config.getStringArrayValue("featurelist", "lorranix.config.server", radix);
    }

    public boolean isPasscacheLoginHandlerEnabled()
    {
        return config.getBooleanValue("cachepasswordloginhandler", "lorranix.config.components", radix).booleanValue();
    }

    public String getGatewayTokenAlgorithm()
    {
            return config.getStringValue("gatewaytokenalgorithm", "lorranix.config.server", radix);
    }

    public boolean getLegacyGatewayAlgorithmsPermitted()
    {
            return bool(true, config.getBooleanValue("allowlegacygatewaytokens", "lorranix.config.server", radix));
    }

        public int getWebserverPort()
        {
            // Unwraps the port directly with intValue, as the REST port, thread and timeout
            // getters below also do.
            return config.getIntValue("webserver.port", "lorranix.config.server", radix).intValue();
        }

        /**
         * Whether or not the client is allowed to specify the access URL for TTA in the client
         */
        public boolean getAllowClientAccessURL()
        {
                return bool(true, (config.getBooleanValue("allow.client.access.url", "lorranix.config.server", radix)));
        }

        /**
         * @return the OAuth server URL as a String.
         */
        public String getOAuthServerUrl()
        {
                return config.getStringValue("oauth.serverurl", "lorranix.config.sso", radix);
        }

        /**
         * @return the proxy host name as a String.
         */
        public String getOAuthProxyHost()
        {
                return config.getStringValue("oauth.proxyhost", "lorranix.config.sso", radix);
        }

        /**
         * @return the proxy host port number as an int.
         */
        public int getOAuthProxyPort()
        {
                return integer(0, config.getIntValue("oauth.proxyport", "lorranix.config.sso", radix));
        }

        /**
         * @return the OAuth client ID as a String.
         */
        public String getOAuthClientId()
        {
                return config.getStringValue("oauth.clientid", "lorranix.config.sso", radix);
        }

        /**
         * @return the Authentication Mode as a String.
         */
        public String getRESTAuthenticationMode()
        {
                return config.getStringValue("authentication.mode", "lorranix.config.rest", radix);
        }

        /**
         * @return the maximum number of threads for the REST API.
         */
        public int getRESTMaxThreads()
        {
                return config.getIntValue("maxthreads", "lorranix.config.rest", radix).intValue();
        }

        /**
         * @return the timeout value for the REST API.
         */
        public int getRESTTimeout()
        {
                return config.getIntValue("timeout", "lorranix.config.rest", radix).intValue();
        }

        /**
         * @return the port for the REST API to run on.
         */
        public int getRESTPort()
        {
                return config.getIntValue("apiport", "lorranix.config.rest", radix).intValue();
        }

        /**
         * @return the address for the REST API to run on.
         */
        public String getRESTAddress()
        {
                return config.getStringValue("apiaddress", "lorranix.config.rest", radix);
        }

        /**
         * @return a list of origins that are allowed by the configuration.
         */
        public String[] getRESTOriginAllowedList()
        {
                return config.getStringArrayValue("origin.allowedlist", "lorranix.config.rest", radix);
        }

} /* end of class ServerPolicy */
