package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.jndi.toolkit.utils.RecursiveAttributeValuesEnumeration;
import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.launch.ClientOverrides;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.loadbalancing.log.Tier3LoadBalancingLogPolicy;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.services.BaseService;
import com.jalnotor.tta.server.services.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;
import javax.xml.stream.XMLStreamWriter;

public class StatsCollectionService extends BaseService implements Runnable,ConfigChangeListener, IConfigNames {
    private static final long serialVersionUID = 5330631104963725830L;
    private final Tier3LoadBalancingLogPolicy m_jserverLog = Tier3LoadBalancingLogPolicy.POLICY;

    /**
     * array-wide lb algorithm, because if someone is using a default setting
     * at the server, we use the array-wide algorithm. if they specify an algorithm
     * in their app object, we use that.
     */
    private String m_strArrayWideAlgo;

    /**
     * Amount of time to wait (in milliseconds)
     */
    private static final int SHUTDOWN_WAIT = 10000;

    /**
     * Thread running the scan loop
     */
    private Thread m_thread;

    /**
     * Directory listeners for host and application changes
     */
    private HostListener m_hostChanges;
    private AppListener m_appChanges;

    private boolean m_bIsMaster;
    private HostList m_list;
    private boolean m_bRunning;
    private boolean m_bListenersAdded;

    /**
     * Whether we have successfully added ourselves as a config change listener.
     */
    private boolean m_bConfigChangeListenerAdded;

    /**
     * Whether we are currently doing server-wide monitoring
     */
    private boolean m_bCPULBEnabled;

    /**
     * A reference to the packet listener.
     */
    private LBDataController m_packetListener;


    private transient IServerPolicy sp;
    private transient DirContext initialTFNContext;

    private static final int MIN_SLEEP = 5000; //in milliseconds
    private String m_beanName = this.getClass().getName();

    /** Scan interval in milliseconds */
    private int m_scanInterval;

    /* Default per-host settings taken from the server policy (times in milliseconds) */
    private int m_defWinsize;
    private int m_defListeningPort;
    private int m_defSampleRate;
    private int m_defReplyFrequency;
    private int m_defPercentChange;
    private int m_defWeighting;
    private int m_defWinSessionCost;
    private int m_defWinSessionLifetime;
    private int m_defXSessionCost;
    private int m_defXSessionLifetime;
    private int m_defCharSessionCost;
    private int m_defCharSessionLifetime;

    /** Number of config changes that arrived while an update was in progress */
    private int m_pendingUpdates;
    private final Object m_pendingMon = new Object();
    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock(true);

    /*
     * Debug logging hook; currently writes nothing.
     */
    private void log(String strText) {
    }

    /**
     * Checks to see if the configured policy is an algorithm policy. If true also adds the algorithm
     * to the HostList. It is necessary for the HostList to have the information about the object stored internally.
     *
     * @param a - algorithm attribute
     * @return - true if a is an algorithm
     */
    private boolean isAlgorithmPolicy(Attribute a) {
        // Returns false when no host list exists yet, as on a non-master, so such an algorithm is
        // never recognised.
        if (m_list != null) {
            return m_list.addAlgorithm(a);
        }
        return false;
    }

    /**
     * A null attribute, a missing value or a non-string value makes this return false, not throw.
     */
    private boolean isAlgorithmDefault(Attribute a) {
        try {
            String str = (String) a.get();
            return str.equalsIgnoreCase("default");
        } catch (NamingException | RuntimeException ex) {

        }
        return false;
    }


    /**
     * Checks if the scottahostavailable attribute is set
     * @param attrs
     * @return false if the caller should pretend as if the host does not exist
     */
    private boolean isHostAvailable(Attributes attrs)
    {
        boolean val = true;
        try
        {
            if (attrs != null)
            {
                Attribute attr = attrs.get("scottahostavailable");
                if (attr != null)
                {
                    // The attribute value is cast to Long. Zero marks the host unavailable. A
                    // missing attribute or a read failure counts as available.
                    val = ((Long)attr.get()).intValue() != 0;
                }
            }
        }
        catch (NamingException nex)
        {
        }
        return val;
    }

    /**
     * Whether or not this server should make decisions about load balancing.
     * @return true if I am qualified to make decisions about load balancing
     */
    private boolean isMaster() {
        // Rule as coded: a server is master only when it appears among slaves but not masters, or
        // among neither. Any failure reading the array authority counts as not master.
        boolean slave = false;
        boolean master = false;
        try {
            /*
     * Any node that has itself as a slave will be a master.
     * If it has itself as a master, or as both, it won't be.
     * If it has itself as neither, it is a master.
     */
            IArrayAuthority arrayAuthority = ArrayAuthority.getInstance();
            if (arrayAuthority == null)
            {
                // The context-based lookup is the fallback when no instance exists yet, so
                // initialTFNContext must be set before this is called.
                arrayAuthority = ArrayAuthority.getInstance(initialTFNContext);
            }
            String[] strMasters = arrayAuthority.getMasters();
            if (strMasters != null && strMasters.length < 1)
                ;

            // The loop only sets master to true when the array is non-empty. Its length otherwise
            // does not matter.
            for (int i = 0; strMasters != null && i < strMasters.length; i++) {
                master = true;
            }
            String[] strSlaves = arrayAuthority.getSlaves();
            if (strSlaves != null && strSlaves.length < 1)
                ;

            for (int i = 0; strSlaves != null && i < strSlaves.length; i++) {
                slave = true;
            }
            // Listed as both: not master.
            if (slave && master) {
                return false;
            } else if (!slave && !master) {
                slave = true;
            }

            if (slave) {
                return true;
            }
        } catch (Throwable th) {
            return false;
        }
        return false;
    }

    /**
     * Returns the name of the service.
     *
     * @return String representation of the service name
     */
    public String getName() {
        return m_beanName;
    }

    /**
     * Called when the service is disabled. It also shuts down the thread.
     */
    public void disable() throws ServiceException {
        shutdownNicely();
    }

    /**
     * Starts the service.
     */
    public void enable(IServerPolicy policy, DirContext initialTFNContext) throws ServiceException {
        start(policy, initialTFNContext);
    }

    /**
     * Called when the server is shut down nicely, this method waits for all the updates that are
     * in progress to finish. If they do not in time, a message is written to the log.
     *
     * @see #m_lock
     */
    public void shutdownNicely() throws ServiceException {
        m_jserverLog.tier3Shutdown();
        // Only a master ever started the thread and listeners, so a non-master has nothing to
        // stop.
        if (!m_bIsMaster) {
            return;
        }

        if (m_list != null) {
            long lTime = 0;
            // m_bRunning is cleared while holding m_list. This way the run loop's notifyAll on
            // m_list cannot come before this wait begins.
            synchronized (m_list) {
                try {
                    m_bRunning = false;
                    lTime = System.currentTimeMillis();
                    m_jserverLog.tier3ShutdownNicelyWaiting();
                    m_list.wait(SHUTDOWN_WAIT);
                } catch (Exception e) {
                    m_thread = null;
                }
            }
            /*
       * If we are here because SHUTDOWN_WAIT has passed since we started shutdownNicely
       */
            if (System.currentTimeMillis() > SHUTDOWN_WAIT + lTime) {
                //TODO: find out how many updates are remaining
                m_jserverLog.updatesRemaining();
            }
            m_thread = null;
            if (m_appChanges != null) {
                m_appChanges.deregister();
                m_appChanges = null;
            }
            if (m_hostChanges != null) {
                m_hostChanges.deregister();
                m_hostChanges = null;
            }
        }
    }

    /**
     * Called when the server has to be shut down right away. All the updates that
     * are in progress, need to be cancelled.
     *
     * @see #m_lock
     */
    public void shutdownNow() throws ServiceException {
        m_jserverLog.tier3Shutdown();
        if (!m_bIsMaster) {
            return;
        }
        // i still don't know if i really support these two methods, because all the
        // threads i have created are daemon threads... and so we don't really care
        // what happens to the current updates.

        m_bRunning = false;
    }

    /**
     * Start the stats collection service.
     * This is called by enable and by configChanged to re-initialize.
     * This method is synchronized to make sure that is is called
     * non-reentrantly!
     *
     * @throws ServiceException
     */
    public synchronized void start(IServerPolicy policy, DirContext initialTFNContext) throws ServiceException {
        // These fields are stored first, because isMaster and the host scans below read them.
        this.sp = policy;
        this.initialTFNContext = initialTFNContext;
        // Register for config change notifications
        if (!m_bConfigChangeListenerAdded) {
            try {
                this.sp.getServerConfig().addConfigChangeListener(this);
                m_jserverLog.addedConfigChangeNotifier();
                m_bConfigChangeListenerAdded = true;
            } catch (ConfigException e) {
                m_jserverLog.configChangeRegistrationFailed(e);
            }
        }
        ITier3LoadBalancingPolicy tier3LB = null;
        try {
            tier3LB = this.sp.getTier3LoadBalancingPolicy();
        } catch (Exception e) {

        }
        // Without a tier 3 policy the service stays idle. It is still registered for config
        // changes, so a later change can start it.
        if (tier3LB == null) {
            m_jserverLog.policyFailure();
            return;
        }

        // Policy values are in seconds and are kept in milliseconds. Example: a scan interval of
        // 30 becomes 30000.
        m_scanInterval = this.sp.getT3LBScanInterval() * 1000;

        m_defWinsize = this.sp.getT3LBProbeWindowSize();
        m_defListeningPort = this.sp.getT3LBProbeListeningPort();
        m_defSampleRate = this.sp.getT3LBProbeSampleRate() * 1000;
        m_defReplyFrequency = this.sp.getT3LBProbeReplyFrequency() * 1000;
        m_defPercentChange = this.sp.getT3LBProbePercentChange();
        m_defWeighting = this.sp.getT3LBWeighting();
        m_defWinSessionCost = this.sp.getT3LBWinSessionCost();
        m_defWinSessionLifetime = this.sp.getT3LBWinSessionLifeTime() * 1000;
        m_defXSessionCost = this.sp.getT3LBXSessionCost();
        m_defXSessionLifetime = this.sp.getT3LBXSessionLifeTime() * 1000;
        m_defCharSessionCost = this.sp.getT3LBCharSessionCost();
        m_defCharSessionLifetime = this.sp.getT3LBCharSessionLifeTime() * 1000;

        m_jserverLog.systemAlgorithmSetTo(tier3LB.toString());
        m_bIsMaster = isMaster();

        // The host list is created once, and only on a master. Later starts reuse it.
        if (m_bIsMaster && m_list == null) {
            m_list = new HostList(this.sp, initialTFNContext);
        }

        m_bCPULBEnabled = false;

        // The array-wide flag and algorithm name are read only when a host list exists, so a
        // non-master keeps m_bCPULBEnabled false.
        if (m_list != null) {
            m_bCPULBEnabled = m_list.addAlgorithm();
            m_strArrayWideAlgo = this.sp.getTier3LBAlgorithm();
        }

        // Load-change monitoring is set up only once for the life of the service, master or not.
        if (!m_bListenersAdded) {
            CPULoadBalancingPolicy.monitorLoadChanges(this.sp, initialTFNContext);
            m_bListenersAdded = true;
        }

        /*
       * The thread is already running; just rescan the hosts.
       */
        if (m_bRunning) {
            getAllHosts(this.sp);
            return;
        }

        if (!m_bIsMaster) {
            return;
        }

        /*
       * Start the packet listener first
       */
        if (m_packetListener == null) {
            m_packetListener = new LBDataController(m_list);
        }

        // A listener that fails to start is logged, and the rest of start carries on.
        // setCreateData is told the port only on success.
        if (!m_packetListener.startListening(false, this.sp)) {
            m_jserverLog.listeningFailure();
        } else {
            m_list.setCreateData(m_packetListener.getPort());
        }

        /**
         * This must be called before registering for object changes so that the new objects of interest
         *            are added to the list.
         */
        getAllHosts(this.sp);

        try {
            // Both listeners share one event context, so the lookup runs at most once when both
            // are created together.
            EventDirContext ctx = null;
            if (m_hostChanges == null) {
                if (ctx == null) {
                    ctx = (EventDirContext) initialTFNContext.lookup(".../_ens");
                }
                m_hostChanges = new HostListener(ctx);
            }
            if (m_appChanges == null) {
                /*
           * Try to use the same context
           */
                if (ctx == null) {
                    ctx = (EventDirContext) initialTFNContext.lookup(".../_ens");
                }
                m_appChanges = new AppListener(ctx);
            }
        } catch (NamingException ne) {
        }

        // A new thread is made only when none is held. shutdownNicely clears m_thread so that a
        // later start can make a new one.
        if (m_thread == null) {
            m_thread = new Thread(this, "StatsCollectionService");
            try {
                m_thread.setDaemon(true);
            } catch (IllegalThreadStateException ise) {/*
             * If we cannot make the thread daemon
             * at this time, we'll just have to
             * explicitly destroy it when needed.
             */

            }
            m_thread.start();
        }
    }

    /**
     * Writes the status of the service. Currently writes nothing.
     *
     * @throws ServiceException
     */
    public void status(XMLStreamWriter outputStream) throws ServiceException {
        // TODO: unimplemented
    }

    /**
     * Scan loop run by the master: services retries and expired updates
     * every scan interval until the service is stopped.
     */
    public void run() {
        // The flag makes a second call return at once, so only one thread ever runs the loop. It
        // is set before the master check, so a non-master run still marks the service as running.
        if (m_bRunning) {
            return;
        }
        m_bRunning = true;
        if (!m_bIsMaster) {
            return;
        }
        long lTime = System.currentTimeMillis();

        boolean bFirst = true;
        do {
            m_list.checkForRetries();
            m_list.serviceRetries();
            m_list.cancelUpdates(); //removed those whose time has expired
            /**
             * Wait until m_scanInterval miliseconds has passed since the last loop.
             */
            long lNow = System.currentTimeMillis();
            // Sleep only for what remains of the scan interval after this pass's work, measured
            // from the end of the previous sleep. Example: with a 30000 ms interval and a pass
            // that took 4000 ms, the sleep is 26000 ms.
            long lSleep = m_scanInterval - (lNow - lTime);

            // The floor keeps a long pass, or a zero or small scan interval, from making the loop
            // spin. Example: an interval of 3000 ms or a pass longer than the interval still
            // yields a 5000 ms sleep.
            if (lSleep < MIN_SLEEP) {
                lSleep = MIN_SLEEP;
            }
            try {
                Thread.sleep(lSleep);
            } catch (InterruptedException ire) {
                /*
         * An interrupted sleep just starts the next pass early.
         */

            }
            lTime = System.currentTimeMillis();
            if (bFirst == true) {
                bFirst = false;
            }
        }
        /**
         * Continue the loop until m_bRunning has been set to false.
         */
        while (m_bRunning);
        // Clean-up runs only after the loop sees m_bRunning cleared by shutdownNicely or
        // shutdownNow. Pending updates are cancelled before waiters on m_list are woken.
        m_packetListener.stopListening();
        m_list.cancelAllUpdates();
        // This wakes shutdownNicely, which waits on m_list for at most SHUTDOWN_WAIT after
        // clearing m_bRunning.
        synchronized (m_list)
        {
            m_list.notifyAll();
        }
    }

    // returns an integer value indicating what kind of application the specified
    // attributes represent. 0 == none of interest.
    int applicationType(Attributes attributes) throws NamingException {
        int type = 0;

        // structural object class...gonna be either a scottaxapplication or scottacharacterapplication,
        // or some unrelated... shouldn't be a combination of these, but we'll disregard that
        Attribute objectClass = attributes.get("objectClass");
        if (objectClass != null) {
            // this is a windows app... if it is a wcpwts app, this can be
            // viewed as a terminal server (x)
            if (objectClass.contains("scottawindowsapplication")) {
                Attribute serverAttr = attributes.get("scottawindowsapplicationserver");
                if (serverAttr != null) {
                    String str = (String) serverAttr.get();
                    if (str.equalsIgnoreCase("wcpwts")) {
                        type = 2;
                    }
                }
            }
            // check for a char or x application
            // attributes (should only be three of them... irrelevant object classes
            // will result instead of type 0)
            if ((objectClass.size() == 3) && objectClass.contains("scottaapplication") && objectClass.contains("top")) {
                if (objectClass.contains("scottaxapplication")) {
                    // x application
                    type = 1;
                    // character application
                } else if (objectClass.contains("scottacharacterapplication")) {
                    type = 3;
                    // TODO support arbitrary object classes?
                } else {/*
         * else not an application of interest (for example, file, exec,
         * linux printer)
         */

                }
            }
        }
        return type;
    }

    /**
     * Retrieves a list of host objects from a given searchresult pointing
     * to some application object.
     *
     * @return a list of host objects found for this application.
     */
    private List<Host> getHosts(SearchResult result, Attributes bindingsAttrs, DirContext ctx, Map<String, Host> hostDir) throws NamingException, ConfigException {
        List<Host> hosts = new java.util.ArrayList<Host>();
        Host ho;
        Attributes attrs;
        if (bindingsAttrs == null)
            attrs = result.getAttributes();
        else
            attrs = bindingsAttrs;

        if (attrs != null) {
            int appType = applicationType(attrs);

            if (appType == 0) {
                // not an application of interest
                return hosts;
            }
            /*
             * Add all of the direct host entries to the application list
             */
            Attribute attrv = attrs.get("scottahosts");
            String hostDN = null;
            // The scottahosts values are expanded recursively through "member", so group entries
            // resolve to their member host DNs.
            if (attrv != null) {
                if (ctx == null)
                    ctx = (DirContext) initialTFNContext.lookup(".../_ens");
                RecursiveAttributeValuesEnumeration valuesEnum = new RecursiveAttributeValuesEnumeration(ctx, "member", attrv);
                while (valuesEnum.hasMore()) {
                    hostDN = (String) valuesEnum.next();
                    // hostDir caches each host DN across one scan, including null for hosts
                    // rejected here. Every DN is then read from the directory at most once per
                    // scan, and a rejected host is not retried.
                    if (hostDir != null) {
                        if (hostDir.containsKey(hostDN)) {
                            ho = hostDir.get(hostDN);
                            if (ho != null) {
                                hosts.add(ho);
                            }
                            continue;
                        }
                    }

                    Attributes hostAttrs = ctx.getAttributes(hostDN);
                    Attribute objc = hostAttrs.get("objectClass");

                    Attribute a = hostAttrs.get("scottadnsname");
                    boolean isAvailable = isHostAvailable(hostAttrs);

                    // The reset keeps the previous iteration's host from being cached under this
                    // DN.
                    ho = null; //don't default to the same host;
                    if (a != null) {

                        String dns = (String) a.get();

                        // With a dns name present, the first test is already true, so the
                        // object-class test never changes the result.
                        if (null != dns || objc != null && objc.contains("scottaauxhost")) {
                            ho = new Host(ctx.composeName(hostDN, ".../_ens"), dns, appType, isAvailable);
                            hosts.add(ho);
                        }
                    }
                    if (hostDir != null)
                        hostDir.put(hostDN, ho);
                }
            }
        }
        return hosts;
    }

    /**
     * The entire pool of applications is queried and servers are added to the host list
     */
    private void getAllHosts(IServerPolicy policy) {

        try {

            NamingEnumeration hostEnum = null;
            String searchString = "(|({0}={1})({0}={2}))";
            Object obj[] = { "objectClass", "scottaxapplication",
                    "scottacharacterapplication" };
            /**
             * Search the whole subtree for x and character application nodes.
             */
            DirContext ctx = (DirContext) initialTFNContext
                    .lookup(".../_ens");
            String[] attrNames = { "scottahosts",
                    "scottawindowsapplicationserver",
                    "objectClass",
                    "scottatier3loadbalancingalgorithm" };
            SearchControls ctrls = new SearchControls(
                    SearchControls.SUBTREE_SCOPE, 0, 0, attrNames, true, true);
            hostEnum = initialTFNContext.search(
                    ".../_ens",
                    searchString, obj, ctrls);
            if (hostEnum == null) {
                return;
            }
            HashMap<String, Host> hostDir = new HashMap<String, Host>();
            while (hostEnum.hasMore()) {
                SearchResult result = (SearchResult) hostEnum.next();
                String name = result.getName();
                Attributes binding = result.getAttributes();
                Attribute algo = binding.get("scottatier3loadbalancingalgorithm");
                /*
         * Skip apps that use neither their own algorithm policy nor the
         * default while array-wide server stats load balancing is on.
         */
                if (algo == null && m_bCPULBEnabled == false || (!isAlgorithmPolicy(algo) && !(isAlgorithmDefault(algo) && m_bCPULBEnabled))) {
                    continue;
                }
                List<Host> hosts = getHosts(result, binding, ctx, hostDir);
                // Only applications served by two or more hosts are balanced. A single-host app is
                // never added.
                if (hosts.size() > 1) {
                    log("Found candidate for load balancing. App: " + name);

                    // check if this app uses the array-wide policy, if so,
                    // set algo to null
                    if (isAlgorithmDefault(algo)) {
                        algo = null;
                    }
                    addToList(hosts, algo);
                }
            }
        } catch (NamingException nex) {

        }
        catch (ConfigException cex) {

        }
    }

    /**
     * @param ho the host to add
     * @param algo the algorithm config for the host
     * @return true of it was added to the list
     */
    private synchronized boolean addToList(Host ho, String[] algo) {
        // Only hosts with a dns name are added, and only on a master. Per-host config found in
        // HostConfig takes precedence over the policy defaults.
        String dns = ho.dns();
        String peername = ho.ens();
        HostConfig hc = HostConfig.getHostConfigData(peername, ho.type());

        if (dns != null && m_bIsMaster) {
            if (hc != null) { //host specific config
                m_list.add(
                        peername, dns, ho.type(), algo, ho.enabled(),
                        hc.m_winsize, hc.m_listeningport, hc.m_samplerate,
                        hc.m_replyfrequency, hc.m_percentchange,
                        hc.m_weighting, hc.m_winsessioncost,
                        hc.m_winsessionlifetime, hc.m_xsessioncost,
                        hc.m_xsessionlifetime, hc.m_charsessioncost,
                        hc.m_charsessionlifetime
                );
            } else { //default config
                m_list.add(peername, dns, ho.type(), algo, ho.enabled(),
                        m_defWinsize, m_defListeningPort, m_defSampleRate,
                        m_defReplyFrequency, m_defPercentChange, m_defWeighting,
                        m_defWinSessionCost, m_defWinSessionLifetime,
                        m_defXSessionCost, m_defXSessionLifetime,
                        m_defCharSessionCost, m_defCharSessionLifetime
                );
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used from config change listener to add servers that were previously
     * not in the list. All servers in the list must be of a particular type,
     * so rebalancing must be done.
     *
     * @param lh the host in question
     * @param nconfig the new config
     */
    public void addToListIfNotPresent(LaunchHost lh, String[] nconfig) {
        // Only hosts not yet in the list are added. Their app type is unknown, so the type is 0.
        if (m_list != null && !m_list.contains(lh.getTFNName())) {
            Host ho;

            // app object not examined, so the app type is unknown
            //TODO: what to do about app type?
            ho = new Host(lh.getTFNName(), lh.getPeername());
            addToList(ho, nconfig);
        }
    }

    private void addToList(List<Host> l, Attribute a) {
        if (l == null || m_list == null) {
            return;
        }

        int count = 0;

        // retrieve correct config stats based on whether the server-wide rule
        // is enabled or not
        String[] config = m_list.getStats(a);

        Iterator i = l.iterator();
        while (i.hasNext()) {
            Host ho = (Host) i.next();

            if (addToList(ho, config)) {
                count++;
            }
        }
    }

    /**
     * Collects the hosts of all load balanced applications that use the
     * default (array-wide) algorithm.
     *
     * @return the list of those hosts
     */
    private List<Host> getSystemHosts(IServerPolicy policy) {
        List<Host> l = new java.util.ArrayList<Host>();
        try {

            NamingEnumeration hostEnum = null;
            String searchString = "(|({0}={1})({0}={2}))";
            Object obj[] = { "objectClass", "scottaxapplication",
                    "scottacharacterapplication" };
            /**
             * Search the whole subtree for x and character application nodes.
             */
            DirContext ctx = (DirContext) initialTFNContext
                    .lookup(".../_ens");
            String[] attrNames = { "scottahosts",
                    "scottawindowsapplicationserver",
                    "objectClass",
                    "scottatier3loadbalancingalgorithm" };
            SearchControls ctrls = new SearchControls(
                    SearchControls.SUBTREE_SCOPE, 0, 0, attrNames, true, true);
            hostEnum = initialTFNContext.search(
                    ".../_ens",
                    searchString, obj, ctrls);
            if (hostEnum == null)
                return l;
            HashMap<String, Host> hostDir = new HashMap<String, Host>();
            while (hostEnum.hasMore()) {
                SearchResult result = (SearchResult) hostEnum.next();
                String name = result.getName();
                Attributes binding = result.getAttributes();
                Attribute algo = binding.get("scottatier3loadbalancingalgorithm");
                // Collects hosts of applications with no algorithm or with "default", that is, the
                // ones governed by the array-wide setting. As in getAllHosts, single-host
                // applications are left out.
                if (algo == null || isAlgorithmDefault(algo)) {

                    List<Host> hosts = getHosts(result, binding, ctx, hostDir);
                    if (hosts.size() > 1) {
                        /*
             *  This application is having load balanced servers
             *  Add all of them
             */
                        Iterator i = hosts.iterator();
                        while (i.hasNext()) {
                            l.add((Host) i.next());
                        }
                    }
                }
            }
        } catch (NamingException nex) {

        }
        catch (ConfigException cex) {

        }
        return l;
    }

    /**
     * Called when there is a change in the config parameters
     */
    public void configChanged(ConfigChangeEvent e) {
        /* TODO: see if it is okay to ignore selective parameter changes in StatsService */
        boolean wholeServiceRestart = false;
        // Counting and the tryLock share this monitor with the loop below. A change is then either
        // counted before the holder checks the count, or it gets the lock after the holder
        // releases it, so no change is lost.
        synchronized (m_pendingMon)
        {
            try
            {
                // The write lock is only tried, never waited for. A config change that arrives
                // while another is being applied is counted and left to the thread that holds the
                // lock.
                wholeServiceRestart = m_lock.writeLock().tryLock(0, TimeUnit.SECONDS);
            }
            catch (InterruptedException ie)
            {}
            if (!wholeServiceRestart)
            {
                /* configchange came while writelock is being held, keep track & return */
                m_pendingUpdates++;
                return;
            }
        }
        try
        {
            /*
       * the pendingUpdates has to be > 0 and not = 1.
       * Because if we queue up 10 requests for this function
       * while 1 is running, when that is done, the last can also
       * be processed in a sequential manner. If I just flag
       * pending requests as true, then I'd still be servicing it
       * 10 times and there by being wholly redundant.
       */
            while (true)
            {
                // Each pass reads the whole current policy, so one more pass covers any number of
                // changes counted meanwhile. Example: ten changes queued during one update cause a
                // single extra pass, not ten.
                doConfigUpdate();
                synchronized (m_pendingMon)
                {
                    if (m_pendingUpdates == 0)
                    {
                        break;
                    }
                    /* more updates pending, so keep servicing */
                    m_pendingUpdates = 0;
                }
            }
        }
        finally
        {
            // The lock is released even if doConfigUpdate throws, so later config changes can take
            // it again.
            m_lock.writeLock().unlock();
        }
    }

    /**
     * Actual work done when there is change in the config parameters
     */
    private synchronized void doConfigUpdate()
    {
        String strNewAlgoSet = null;
        boolean fUsingNewAlgo = false;
        // Called for its effect with the current client-override setting. The result is not used.
        ClientOverrides.getInstance(sp.getLaunchAllowClientOverrides());
        try
        {
            strNewAlgoSet = sp.getTier3LBAlgorithm();
            ITier3LoadBalancingPolicy algoObj = sp.getTier3LoadBalancingPolicy();
            // Only an IAlgorithm policy counts as a new algorithm. Any other policy, or a failure
            // reading it, leaves fUsingNewAlgo false.
            if (algoObj instanceof IAlgorithm)
            {
                m_list.addAlgorithm(strNewAlgoSet, algoObj);
                fUsingNewAlgo = true;
            }
        }
        catch (Exception ex)
        {
            //Do nothing
        }
        // Master status is worked out again on every config change. The old value in m_bIsMaster
        // is compared with it to decide whether to stop, start or only adjust the host list.
        boolean fIsMaster = isMaster();

        try
        {
            // A master that is no longer qualified stops scanning. A server that has just become
            // qualified starts the whole service through enable.
            if (m_bIsMaster && !fIsMaster)
            {
                shutdownNicely();
            }
            else if (!m_bIsMaster && fIsMaster)
            {
                enable(sp, initialTFNContext);
                // condition: array-wide lb is on, but we're still using default servers
            }
            else if (m_bCPULBEnabled && fUsingNewAlgo)
            {
                // IMPORTANT: only need to change config if new algo is set.
                if (strNewAlgoSet != null && !strNewAlgoSet.equals(m_strArrayWideAlgo))
                {
                    // hosts used array-wide config
                    List<Host> lDefaults = getSystemHosts(sp);

                    // algo name / config array, based on new algo object
                    String[] strConfig = m_list.getStats(strNewAlgoSet);

                    if (lDefaults != null && strConfig != null)
                    {
                        Iterator iDefaults = lDefaults.iterator();

                        while (iDefaults.hasNext())
                        {
                            Host ho = (Host) iDefaults.next();
                            m_list.addStats(ho.ens(), strConfig, ho.enabled());
                        }
                    }
                }
            }
            // condition: array-wide lb is switched off. we must set the winsize, etc, to normal,
            // and the algo name to the name of the new algo.
            else if (!m_bCPULBEnabled && fUsingNewAlgo)
            {
                List<Host> lDefaults = getSystemHosts(sp);
                String[] strConfig = m_list.getStats(strNewAlgoSet);
                if (lDefaults != null && strConfig != null)
                {
                    Iterator iDefaults = lDefaults.iterator();

                    while (iDefaults.hasNext())
                    {
                        Host ho = (Host) iDefaults.next();
                        addToList(ho, strConfig);
                    }
                }
            }
            // lb is still on array-wide, but we've switched back to using app-based lb
            else if (m_bCPULBEnabled && !fUsingNewAlgo)
            {
                //	remove the hosts that used the array-wide config
                List<Host> l = getSystemHosts(sp);
                if (l != null)
                {
                    for (Host ho : l)
                    {
                        m_list.remove(ho.ens());
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // update the instance variables
        m_bIsMaster = fIsMaster;
        m_bCPULBEnabled = fUsingNewAlgo;
        m_strArrayWideAlgo = strNewAlgoSet;
    }

    public boolean isArrayWidePolicy() {
        return m_bCPULBEnabled;
    }

    /**
     * Class that represents a host
     */
    protected static class Host {
        /** Host DN*/
        protected String m_strENS;

        /** Host DNS name*/
        protected String m_strDNS;

        /** Type of application to which this host is serving (baseline | x | win | char) */
        protected int m_nType = 0;
        protected boolean m_fEnabled;

        /**
         * @param t Type of server : baseline | x | win | char
         * @param s the full ens name, ie cn=host1,cn=systems,ens=directory.example
         * @param d the dns name, ie host1.example
         * @param fEn whether or not host is enabled, ie isHostAvailable(Attributes a)
         */
        public Host(String s, String d, int t, boolean fEn) {
            m_nType = t;
            m_strENS = s;
            m_strDNS = d;
            m_fEnabled = fEn;
        }

        public Host(String s, String d, int t)
        {
            this(s, d, t, true);
        }

        public Host(String s, String d) {
            this(s, d, 0, true);
        }

        /**
         * @return DNS Name, ie host1.example
         */
        public String dns() {
            return m_strDNS;
        }

        /**
         * @return ENS Name, ie cn=host1,cn=systems,ens=directory.example
         */
        public String ens() {
            return m_strENS;
        }

        /**
         * @return Type of server, either baseline | x | win | char
         */
        public int type() {
            return m_nType;
        }

        public String toString() {
            return m_strENS + " dns =  " + m_strDNS + " type " + m_nType;
        }

        /**
         * Equality and hash use only the ENS name. DNS name, type and availability are ignored, so
         * two hosts with the same ENS name are equal.
         */
        public boolean equals(Object o) {
            boolean bEqual = false;
            if (o == null || o.getClass() != this.getClass()) {
                return bEqual;
            }
            if (((Host) o).m_strENS.equals(m_strENS)) {
                bEqual = true;
            }
            return bEqual;
        }

        public int hashCode() {
            int hash = 5;
            hash = 79 * hash + (this.m_strENS != null ? this.m_strENS.hashCode() : 0);
            return hash;
        }

        public boolean enabled() {
            return m_fEnabled;
        }
    } //end Host

    /**
     * Event listener for application changes.
     */
    protected class AppListener implements NamespaceChangeListener, ObjectChangeListener {
        // search filter - only care about x and character applications
        private static final String SPEC = "(|(objectClass=scottaxapplication)(objectClass=scottacharacterapplication))";
        // only need to get the info specific to applications
        private final String[] TO_RET = { "scottahosts",
                "scottawindowsapplicationserver", "objectClass" };
        private final EventDirContext evtCtx;
        private boolean deregistered;

        public AppListener(EventDirContext _evtCtx) {
            evtCtx = _evtCtx;
            try {
                register();
            } catch (NamingException ne) {
                m_jserverLog.appRegistrationFailed(ne);
            }
        }

        protected void deregister() {
            try {
                // The flag is set before removal, so a naming exception arriving during or after
                // removal does not register the listener again.
                deregistered = true;
                evtCtx.removeNamingListener(this);
            } catch (NamingException ne) {
            }
        }

        /**
         * To be called in the constructor to register for notifications, OR called after a
         * NamingExceptionEvent has occurred, to reregister after a failure to connect to remote directory
         */
        private void register() throws NamingException{
            SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, TO_RET, true, true);
            evtCtx.addNamingListener("", SPEC, cons, this);
            m_jserverLog.appRegistrationWorked();
        }

        /**
         * gets the name of this object that has been added / changed / removed
         *
         * @param b binding from the event
         * @return String canonical name of application object
         */
        private String getName(Binding b) {
            SearchResult evt = (SearchResult) b;
            String name = null;
            try {
                if (evt != null) {
                    name = evt.getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return name;
        }

        /**
         * removes the Hosts in h from the hostlist
         *
         * @param h
         */
        public void removeFromList(List<Host> h) {
            if (h != null) {
                Iterator i = h.iterator();

                while (i.hasNext()) {
                    Host ho = (Host) i.next();
                    m_list.remove(ho.ens());
                }
            }
        }

        public void objectAdded(NamingEvent evt) {
            String name = getName(evt.getNewBinding());
            m_jserverLog.newApplicationAdded(name);
            int appType = 0;
            Attribute algo = null;

            Attributes atts = ((SearchResult) evt.getNewBinding()).getAttributes();
            try {
                appType = applicationType(atts);
                algo = atts.get("scottatier3loadbalancingalgorithm");
                // condition if array-wide lb is on, custom algo not set,
                // proceed. and set algo to null
                if (!isArrayWidePolicy()) {
                    if (algo == null) {
                        m_jserverLog.noAppAlgorithmSet();
                        return;
                    } else if (isAlgorithmPolicy(algo)) {
                        // the app uses its own algorithm; proceed
                    } else {
                        return;
                    }
                } else if (isAlgorithmDefault(algo) || isAlgorithmPolicy(algo)) {
                    // make sure algorithm setting is set to null, because
                    // it'll get queued anyway. the getStats mechanism
                    // will automatically feed array-wide config data. we
                    // set it to null anyway, so that it doesnt waste
                    // memory.
                    algo = null;
                } else {
                    // custom algo set. ignore this app.
                    return;
                }
            } catch (NamingException ne) {
                return;
            }

            if (appType != 0) {
                List<Host> hosts = getHosts(evt.getNewBinding(), atts,
                        null);

                m_jserverLog.appSearchForHostsStart();
                // getHosts returns null when none are found. As in the full scan, a single host is
                // not enough for balancing.
                if (hosts == null || hosts.size() <= 1) {
                    m_jserverLog.appNoHostsFound();
                } else {
                    Iterator i = hosts.iterator();
                    while (i.hasNext()) {
                        Host ho = (Host) i.next();
                        m_jserverLog.appSearchForHostsFoundHost(ho.toString());
                    }
                    addToList(hosts, algo);
                }
                m_jserverLog.appSearchForHostsEnd();
            }
        }

        public void objectRemoved(NamingEvent evt) {
            SearchResult bind = (SearchResult) evt.getOldBinding();
            if (bind != null) {
                Attributes attrs = bind.getAttributes();

                Attribute algo = attrs.get("scottatier3loadbalancingalgorithm");
                int type = 0;

                boolean isPolicy = isAlgorithmPolicy(algo);
                if (!isArrayWidePolicy() && !isPolicy) {
                    return;
                }
                List<Host> hosts = getHosts(evt.getOldBinding(), attrs, null);

                // only remove when more than one host is reported for this app
                if (hosts != null && hosts.size() > 1) {
                    removeFromList(hosts);
                }
            }
        }

        public void objectRenamed(NamingEvent evt) {
            // TODO: this object has been removed, or if path stays same, its name has changed.
            // should ignore this.
        }

        public void objectChanged(NamingEvent evt) {
            // an object that belongs to us has changed.
            boolean fAdd = false;
            boolean fRem = false;
            Attribute algo = null;
            String name = getName(evt.getNewBinding());
            m_jserverLog.applicationChanged(name);
            // The names are swapped: beforeStuff holds the new binding and afterStuff the old one.
            SearchResult beforeStuff = (SearchResult) evt.getNewBinding();
            SearchResult afterStuff = (SearchResult) evt.getOldBinding();

            Attributes bindingAttrs = beforeStuff.getAttributes();
            Attributes preAttrs = afterStuff.getAttributes();
            try {
                algo = bindingAttrs.get("scottatier3loadbalancingalgorithm");
                Attribute preAlgo = preAttrs.get("scottatier3loadbalancingalgorithm");
                // for conditional purposes
                boolean fDefault = false;
                boolean fOldDefault = false;
                // isAlgorithmPolicy has side-effect of adding (for future reference) the algo to machine list
                boolean fIsPolicy = false;
                boolean fWasPolicy = false;
                // These calls run in this order on purpose. isAlgorithmPolicy registers each
                // algorithm with the host list, old and new.
                fDefault = isAlgorithmDefault(algo);
                fOldDefault = isAlgorithmDefault(preAlgo);
                fIsPolicy = isAlgorithmPolicy(algo);
                fWasPolicy = isAlgorithmPolicy(preAlgo);
                // app type of the NEW object (to see if it's null or not!)
                int newType = applicationType(bindingAttrs);
                // app type of the PREVIOUS obj (to see if it's null or not!)
                int oType = applicationType(preAttrs);
                // See if we need to add things to the list at all
                if (newType != 0)
                {
                    // using thing's own algo
                    if (fIsPolicy)
                    {

                        fAdd = true;
                    }
                    // using the array-wide default
                    if (fDefault && isArrayWidePolicy())
                    {
                        algo = null;
                        fAdd = true;
                    }
                }
                //
                //	Determine whether we need to just delete stuff
                if (oType != 0)
                {
                    if (fWasPolicy)
                    {
                        fRem = true;
                    } else if (fOldDefault && isArrayWidePolicy())
                    {
                        fRem = true;
                    }
                }
            }
            catch (NamingException ne)
            {
                return;
            }
            List<Host> hosts = getHosts(evt.getNewBinding(), bindingAttrs,
                    null);
            List<Host> l = getHosts(evt.getOldBinding(), preAttrs, null);
            m_jserverLog.appSearchForHostsStart();
            if (fAdd && hosts != null && hosts.size() > 1) {
                Iterator i = hosts.iterator();
                while (i.hasNext()) {
                    Host ho = (Host) i.next();
                    m_jserverLog.appSearchForHostsFoundHost(ho.toString());
                }
                addToList(hosts, algo);
            } else {
                m_jserverLog.appNoHostsFound();
            }
            if (fRem)
                if ((l != null && l.size() > 1))
                    removeFromList(l);
            m_jserverLog.appSearchForHostsEnd();
        }

        // TODO: revisit this. if app servers are not available, the first exception will cause this app
        // to break away from listening.
        public void namingExceptionThrown(NamingExceptionEvent evt) {
            // A listener that was deregistered on purpose stays off. Otherwise any naming error
            // makes it register again once. If that fails, only this listener gives up.
            if (deregistered)
                return;
            try {
                NamingException ne = evt.getException();
                register();
            }
            catch (NamingException ne) {
                m_jserverLog.appRegistrationFailed(ne);
            }
            // TODO: need to re-construct if this exception is recoverable
        }

        /**
         * returns a list of host objects associated with this application,
         * or null if none were found.
         */
        private List<Host> getHosts(Binding b, Attributes defaultAttrs, DirContext ctx) {
            List<Host> hosts = null;
            SearchResult evt = (SearchResult) b;
            try {
                if (evt != null) {
                    hosts = StatsCollectionService.this.getHosts(evt, defaultAttrs, ctx, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty result is turned into null, so callers must check for null.
            if (hosts == null || hosts.size() < 1) {
                // error trying to find hosts
                return null;
            } else {
                return hosts;
            }
        }
    }

    //Protected class that handles a Directory change for host.
    protected class HostListener implements NamespaceChangeListener, ObjectChangeListener {
        // search filter - only care about aux hosts
        private static final String SPEC = "(objectClass=scottaauxhost)";
        // only need the dns name of the host
        private final String[] TO_RET = { "scottadnsname" };
        private final EventDirContext evtCtx;
        private boolean deregistered;

        public HostListener(EventDirContext _evtCtx) {
            evtCtx = _evtCtx;
            try {
                register();
            } catch (NamingException ne) {}
        }

        protected void deregister() {
            try {
                deregistered = true;
                evtCtx.removeNamingListener(this);
            } catch (NamingException ne) {
            }
        }

        /**
         * To be called in the constructor to register for notifications, OR called after a
         * NamingExceptionEvent has occurred, to reregister after a failure to connect to remote directory
         */
        private void register() throws NamingException{
            SearchControls cons = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, TO_RET, true, true);
            evtCtx.addNamingListener("", SPEC, cons, this);
        }

        public void objectAdded(NamingEvent evt) {
            //Do Nothing
        }

        public void objectRemoved(NamingEvent evt) {
            String hname = getHostName(evt.getOldBinding());
            // Removed only if the list holds it, under the .../_ens/ name it was added with. The
            // extra true argument is passed as given.
            if (hname != null && m_list.contains(".../_ens/" + hname))
                m_list.remove(".../_ens/" + hname, true);
        }

        public void objectRenamed(NamingEvent evt) {
            // TODO: this object has been removed, or if path stays same, its name has changed.
            // should ignore this.
        }

        //If host has changed, handle availability.
        public void objectChanged(NamingEvent evt) {
            String hname = getHostName(evt.getNewBinding());
            String oldhname = getHostName(evt.getOldBinding());
            String dns = getHostIp(evt.getNewBinding());
            if (m_list != null) {
                // A host that has just become available is always updated. Otherwise a host is
                // updated only when it has a dns name and is already listed under its old name.
                if (isHostAvailable(evt.getNewBinding()) && !isHostAvailable(evt.getOldBinding())) {
                    m_list.modifyHost(".../_ens/" + oldhname,
                            ".../_ens/" + hname, dns, true);
                } else if (dns != null) {
                    if (m_list.contains(".../_ens/" + oldhname)) {
                        m_list.modifyHost(".../_ens/" + oldhname,
                                ".../_ens/" + hname, dns, isHostAvailable(evt.getNewBinding()));
                    }
                }
            }
        }

        public void namingExceptionThrown(NamingExceptionEvent evt) {
            if (deregistered)
                return;
            try {
                NamingException ne = evt.getException();
                register();
            }
            catch (NamingException ne) {
            }
        }

        //returns whether or not this host is available
        private boolean isHostAvailable(Binding b) {
            // A missing binding or missing attributes count as available, as in the outer
            // isHostAvailable.
            boolean val = true;
            SearchResult evt = (SearchResult) b;
            if (evt != null) {
                Attributes attrs = evt.getAttributes();
                if (attrs != null)
                    val = StatsCollectionService.this.isHostAvailable(attrs);
            }
            return val;
        }

        //returns the hostname of the given binding
        private String getHostName(Binding b) {
            String hname = null;
            SearchResult evt = (SearchResult) b;
            if (evt != null)
                hname = evt.getName();
            return hname;
        }

        //returns the IP of the given binding
        private String getHostIp(Binding b) {
            String ip = null;
            try {
                SearchResult evt = (SearchResult) b;
                if (evt != null) {
                    Attributes attrs = evt.getAttributes();
                    if (attrs != null) {
                        Attribute attrv = attrs.get("scottadnsname");
                        if (attrv != null)
                            ip = (String) attrv.get();
                    }
                }
            } catch (NamingException ne) {}
            return ip;
        }
    }
}
