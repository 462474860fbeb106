/*
 * Reads server settings from a shared IServerConfig by key, component and radix, and turns missing
 * values into defaults, building naming paths, license data and peer SSL sockets on top of them.
 * The static state (bootstrap values, config, default radix and root context) is set by initialise
 * and shared by every instance. Instances come from the getBasicServerPolicy factories; the
 * constructor installs a default config once and gives each new radix a FastConfig cache that
 * listens for config changes. License keys are searched once, cached, and dropped by a naming
 * listener when host entries change. Peer SSL sockets come from one cached TLS socket factory
 * built from the peer keystore and the trust store, then filtered for protocols and cipher suites.
 */
package com.jalnotor.tta.common.config;

import com.jalnotor.cid.common.EscapedStringSplitter;
import com.jalnotor.cid.security.ssl.DelegatingTrustManager;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.search.IFilterNode;
import com.jalnotor.tta.common.jndi.provider.config.ConfigContext;
import com.jalnotor.tta.server.common.JServerComponent;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.license.ILicenseModel;
import com.jalnotor.tta.server.license.SlaveOnlyLicenseModel;
import com.jalnotor.tta.server.license.ViewsSpaceMonitor;
import com.jalnotor.tta.server.security.SecurityLogPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 *
 * Implementation of {@link IBasicServerPolicy}.
 */
public class BasicServerPolicy implements IBasicServerPolicy, IBasicConfigProperties {
    private static final Logger LOG = Logger.getLogger(BasicServerPolicy.class.getName());

    /**
     * Attribute ID for the config type key, used as {0} in the type clause of getServerConfigSpec.
     */
    private static final String STANDARD_PROP_TYPE = PropertyFile.keyToAttributeID("lorranix.config.type");
    private static final String TYPE_SERVER = "server";
    /**
     * Attribute ID for the peer host key, matched against the peer host (or required to be absent)
     * in getServerConfigSpec.
     */
    public static final String STANDARD_PROP_HOST =
            PropertyFile.keyToAttributeID("lorranix.config.host.dns.peer");

    // Protocols never enabled on peer SSL sockets; kept sorted for the binary search
    private static final String[] BAD_TLS_PROTOCOLS = {"sslv2", "sslv2hello", "sslv3"};

    /**
     * Set by initialise, or by the first constructor from BootstrapValues.instance() when still
     * null; several getters fall back to fixed values when it is null.
     */
    private static volatile IBootstrapValues values;
    /**
     * Shared server config, null until initialise runs. Most getters below call it without a null
     * check, so initialise must come before them; getServerConfig and getPeerSSLCiphersConfig are
     * the ones that cope with null.
     */
    protected static IServerConfig config;
    private static String defaultRadix;
    /**
     * Built once by the first constructor; getServerConfig returns it while config is still null.
     */
    protected static volatile IServerConfig defaultConfig;
    /**
     * Optional root context from initialise; when non-null, getInitialTFNContext derives new
     * contexts from it instead of building one from the config properties.
     */
    private static DirContext tfnCtx;
    /**
     * Lock order: resetCachedLicenseKeys takes productCodeMonitor then licenceKeysMonitor, and
     * getProductCode holds productCodeMonitor while getLicenseKeys takes the config namespace lock
     * and then licenceKeysMonitor.
     */
    private static final Object licenceKeysMonitor = new Object(), productCodeMonitor = new Object();

    /**
     * Per-radix caches of frequently read config values. Each cache is registered as a
     * config change listener so that it can be refreshed.
     */
    protected static final Map<String, FastConfig> sm_FastConfig = new HashMap<>();
    /**
     * Radix passed to most config reads and used as the key into sm_FastConfig.
     */
    protected String radix;

    /**
     * Delimiter used to split list values read from the configuration.
     */
    private static final String DEFAULT_DELIMITER = ",";

    /**
     * Both contexts are created lazily once, with double-checked locking on the class, and then
     * shared by all instances and radices; initialise does not clear them.
     */
    private static volatile DirContext sm_internalInitialTFNContext;
    private static volatile DirContext sm_internalConfigContext;

    /**
     * Obtain the default config radix.
     */
    protected static String getDefaultRadix() { return defaultRadix; }

    /**
     * Obtain a config object using the explicit radix provided.
     */
    public static IBasicServerPolicy getBasicServerPolicy(String configRadix) {
        // Each call builds a new instance, but all instances share the same static config, caches
        // and SSL state.
        return new BasicServerPolicy(configRadix);
    }

    /**
     * Obtain a config object using the default config radix.
     */
    public static IBasicServerPolicy getBasicServerPolicy() {
        // Uses the radix stored by initialise, which is null before initialise runs.
        return getBasicServerPolicy(getDefaultRadix());
    }

    /**
     * To be called as early as possible to set up the bootstrap values.
     */
    public static void initialise(IBootstrapValues bootstrapValues, IServerConfig serverConfig,
            String configRadix, DirContext tfnContext) {
        // Only stores references; caches already filled (contexts, license keys, SSL factory) are
        // left as they are.
        values = bootstrapValues;
        config = serverConfig;
        defaultRadix = configRadix;
        tfnCtx = tfnContext;
    }

    /**
     * Builds a search filter that selects server-type config entries that apply to this peer, or
     * null if the filter cannot be built.
     */
    public static String getServerConfigSpec(IBootstrapValues values) {
        try {
            Filter typeExpr = new Filter("({0}={1})", new Object[] {STANDARD_PROP_TYPE, TYPE_SERVER});
            // A host clause that matches either the peer host or entries with no host value at
            // all, so host-less server entries apply to every peer; for peer host "srv1" this is
            // (|(host=srv1)(!(host=*))) with the host attribute ID in place of "host".
            Filter peerDnsNameExpr = new Filter("(|({0}={1})(!({0}=*)))",
                    new Object[] {STANDARD_PROP_HOST, values.getPeerHost()});
            // Combine the type and host expressions
            Filter clusterFilter = new Filter(-1,
                    new IFilterNode[] { typeExpr, peerDnsNameExpr });
            // Simplifies the combined tree before formatting it as an RFC 2254 search string.
            return clusterFilter.simplify().formatAsRFC2254Search(null);
        } catch (NamingException ex) {
            // Problem in the filter string
            return null;
        }
    }

    /**
     * Non-public constructors - instances should be obtained from
     * {@link #getBasicServerPolicy(String)} or {@link #getBasicServerPolicy()}.
     */
    protected BasicServerPolicy(String configRadix)
    {
        this.radix = configRadix;
        // Double-checked creation: defaultConfig is volatile, so the second test under the class
        // lock keeps a single default config even when constructors race.
        if (defaultConfig == null) {
            synchronized(BasicServerPolicy.class) {
                if (defaultConfig == null) {
                    DefaultBasicServerConfig cfg = new DefaultBasicServerConfig();
                    if (config != null) {
                        // Hands the default config to an already loaded config, so the loaded
                        // config holds it as its fallback.
                        config.setDefaultConfig(cfg);
                    }
                    defaultConfig = cfg;
                }
            }
            // Only reached when defaultConfig was null on entry, so the BootstrapValues fallback
            // is tried during the first construction(s).
            if (values == null) {
                values = BootstrapValues.instance();
            }
        }
        // Create and register the FastConfig for this radix if there is none yet
        FastConfig fast = sm_FastConfig.get(configRadix);
        // A FastConfig is only made for a radix that has none yet; it is registered as a change
        // listener before it is stored so later config changes reach it.
        if(fast == null) {
            FastConfig newFast = new FastConfig();
            // A ConfigException from registration is ignored and the cache is stored anyway; it
            // then just misses change notifications.
            try{
                if (config != null) {
                    config.addConfigChangeListener(newFast);
                }
            } catch(ConfigException e){
            }
            // Writes to the shared map are serialised on the map itself; reads elsewhere use
            // sm_FastConfig.get without this lock.
            synchronized(sm_FastConfig){
                sm_FastConfig.put(configRadix, newFast);
            }
        }
    }

    protected BasicServerPolicy() {
        this(getDefaultRadix());
    }

    @Override
    public DirContext getInitialTFNContext() throws NamingException, ConfigException {
        // Without a root context this builds a new InitialDirContext from the config's TFN
        // properties (which needs config set); otherwise looking up the empty name on the root
        // returns a fresh context for that same root.
        return (tfnCtx == null) ? new InitialDirContext(config.getTFNProperties())
                : (DirContext)tfnCtx.lookup("");
    }

    /**
     * The first context obtained is kept for the life of the process and reused by
     * getInternalConfigContext and the license model code.
     */
    protected final DirContext getInternalInitialTFNContext() throws NamingException, ConfigException {
        if (sm_internalInitialTFNContext != null) {
            return sm_internalInitialTFNContext;
        }
        synchronized (BasicServerPolicy.class) {
            if (sm_internalInitialTFNContext == null) {
                sm_internalInitialTFNContext = getInitialTFNContext();
            }
        }
        return sm_internalInitialTFNContext;
    }

    protected final DirContext getInternalConfigContext() throws NamingException, ConfigException {
        if (sm_internalConfigContext != null) {
            return sm_internalConfigContext;
        }
        synchronized (BasicServerPolicy.class) {
            if (sm_internalConfigContext == null) {
                // The config namespace lives at the global service path,
                // ".../_service/sco/tta/config", resolved from the cached root context.
                sm_internalConfigContext = (DirContext)getInternalInitialTFNContext().
                        lookup(getTFNGlobalServiceRoot("config"));
            }
        }
        return sm_internalConfigContext;
    }

    /**
     * Default-if-null helpers for boxed config values: integer(30, null) gives 30, bool(true,
     * Boolean.FALSE) gives false.
     */
    protected int integer(int unbox, Integer box) { return box == null ? unbox : box.intValue(); }
    protected boolean bool(boolean unbox, Boolean box) { return box == null ? unbox : box.booleanValue(); }

    @Override
    public IBootstrapValues getBootstrapValues() { return values; }
    @Override
    public IServerConfig getServerConfig() { return (config == null) ? defaultConfig : config; }

    public static boolean isConfigLoaded() { return config != null; }

    /**
     * Splits a comma-delimited config value with the escape-aware splitter and trims each part;
     * null in gives null out, so "null" keeps meaning "not configured" for callers such as
     * getPeerSSLCiphers.
     */
    public String[] splitString(String toSplit) {
        if (toSplit == null) {
            return null;
        } else {
            StringTokenizer st = new EscapedStringSplitter(toSplit, DEFAULT_DELIMITER);
            // The array is sized from countTokens before any token is read, and the loop fills it
            // until the splitter runs out; " a , b" gives ["a", "b"].
            String[] results = new String[st.countTokens()];
            // Trim whitespace around each value
            for (int i = 0; st.hasMoreTokens(); i++) {
                results[i] = st.nextToken().trim();
            }
            return results;
        }
    }

    // ---------------------------------------------
    // IBasicServerPolicy Implementation
    // ---------------------------------------------

    /**
     * Return the pre-authenticated IAuthAgent available from the JNDI properties
     */
    @Override
    public IAuthAgent getServerAuthAgent() { return (IAuthAgent)config.getValue("java.naming.auth.agent"); }

    /**
     * True when the TFN flavour system property names the server flavour.
     */
    @Override
    public boolean isServer() { return "jserver-tta2".equals(System.getProperty("java.naming.tfn.flavour")); }

    /** Get the name of this peer as known by the DNS. */
    @Override
    public String getPeerDNSName() {
        // The peer name is cached per radix; a null from the cache means "not yet resolved", so a
        // failed lookup is retried on the next call.
        FastConfig fcfg = sm_FastConfig.get(radix);
        String peerDNSName = fcfg.getPeerDNSName();
        if(peerDNSName == null){
            // Not cached yet
            if (values != null) {
                // Bootstrap host is preferred and lower-cased; getPeerCertificate and
                // getCACertificate build key-store aliases from this lower-case form.
                peerDNSName = values.getPeerHost().toLowerCase();
            } else {
                try {
                    // Falls back to the local host name when there are no bootstrap values; if
                    // that throws, peerDNSName stays null.
                    peerDNSName = InetAddress.getLocalHost().getHostName().toLowerCase();
                } catch (UnknownHostException ignore) { }
            }
            // Stores whatever was found, including null, which leaves the cache still unresolved.
            fcfg.setPeerDNSName(peerDNSName);
        }
        return peerDNSName;
    }

    /** Get the external port number. */
    @Override
    public int getExternalPort() { return (values != null) ? values.getExternalPort() : 3144; }

    /** Get the secure port number. */
    @Override
    public int getSecurePort() { return (values != null) ? values.getSecurePort() : 5307; }

    /** Get the peer port number. */
    @Override
    public int getPeerPort() { return (values != null) ? values.getPeerPort() : 0; }

    // ---------------------------------------------
    // Methods to deal with TFN paths
    // ---------------------------------------------

    /**
     * Get the TFN service root for a given host.
     * @param host A peer name.
     * @return The full path to the root of the TFN tree for the given host.
     * @throws javax.naming.NamingException
     */
    @Override
    public Name getTFNHostRoot(String host) throws NamingException {
        // Host roots sit under the DNS branch: host "srv1" gives ".../_dns/srv1".
        return new CompositeName(".../_dns").add(host);
    }

    /**
     * Get the local TFN service path.
     * @param service A service name.
     * @return The path to the local service in TFN.
     * @throws javax.naming.NamingException
     */
    @Override
    public Name getTFNLocalServiceRoot(String service) throws NamingException {
        // Local paths are remote paths for the host "localhost": service "status" gives
        // ".../_dns/localhost/_service/sco/tta/status".
        return getTFNRemoteServiceRoot("localhost", service);
    }

    /**
     * Get the global TFN service path.
     * @param service A service name.
     * @return The path to the global service in TFN.
     * @throws javax.naming.NamingException
     */
    @Override
    public Name getTFNGlobalServiceRoot(String service) throws NamingException {
        // Global paths skip the host part: service "config" gives ".../_service/sco/tta/config",
        // the path getInternalConfigContext looks up.
        return new CompositeName(".../_service/sco/tta").add(service);
    }

    /**
     * Get the remote TFN service path.
     * @param host A peer name.
     * @param service A service name.
     * @return The path to the service on the peer in TFN.
     * @throws javax.naming.NamingException
     */
    @Override
    public Name getTFNRemoteServiceRoot(String host, String service) throws NamingException {
        // Appends the service subtree and then the service name to the host root; each call builds
        // a new Name.
        return getTFNHostRoot(host).
                addAll(new CompositeName("_service/sco/tta")).
                add(service);
    }

    // ---------------------------------------------
    // Methods to deal with the A&A authentication properties.
    // ---------------------------------------------

    @Override
    public String getSecurityMechanisms() {
        // Reads with this instance's radix; the setter below writes without a radix and returns
        // whatever the config's setter returns.
        return config.getStringValue("security.mechanism", "lorranix.config.server", radix);
    }

    @Override
    public String setSecurityMechanisms(String mech) {
        return config.setStringValue(mech, "security.mechanism", "lorranix.config.server");
    }

    @Override
    public String getSecurityInstalled() {
        return config.getStringValue("security.installed", "lorranix.config.server", radix);
    }

    @Override
    public String getKeyFile() {
        return config.getStringValue("keyfile", "lorranix.config.server", radix);
    }

    @Override
    public String getLdapURL() {
        // The URL is cached per radix once read; a null from config is not cached, so a missing
        // URL is re-read on each call.
        FastConfig fcfg = sm_FastConfig.get(radix);
        String url = fcfg.getLdapURL();
        if(url != null){
            return url;
        } else {
            url = config.getStringValue("url", "lorranix.config.ldap", radix);
            fcfg.setLdapURL(url);
            return url;
        }
    }

    @Override
    public Integer getLdapTimeout() {
        // Timeouts and similar numbers are returned boxed and may be null when unset, leaving the
        // default to the caller (integer() is the helper for that).
        return config.getIntValue("timeout", "lorranix.config.ldap", radix);
    }

    @Override
    public Integer getLdapDiscoveryTimeout() {
        return config.getIntValue("discovery.timeout", "lorranix.config.ldap", radix);
    }

    @Override
    public Boolean getLdapUsePKI() {
        return config.getBooleanValue("pki.enabled", "lorranix.config.ldap", radix);
    }

    @Override
    public String getADDefaultDomain() {
        return config.getStringValue("default.domain", "lorranix.config.ad", radix);
    }

    @Override
    public String getADRootDomain() {
        return config.getStringValue("base.domain", "lorranix.config.ad", radix);
    }

    @Override
    public boolean getLdapUseDefaultProfile(String radix) {
        // The radix parameter shadows the field, so the caller's radix is used here, not this
        // instance's; an unset value counts as true.
        return bool(true, config.getBooleanValue("useprofile", "lorranix.config.ldap", radix));
    }

    @Override
    public boolean getLdapSearchENS(String radix) {
        // Same as getLdapUseDefaultProfile: caller's radix, and unset counts as true.
        return bool(true, config.getBooleanValue("useens", "lorranix.config.ldap", radix));
    }

    @Override
    public Boolean isADUsingSSL() {
        return config.getBooleanValue("usessl", "lorranix.config.ad", radix);
    }

    @Override
    public Boolean isADAlwaysUsingGC() {
        // The FastConfig reports whether a value is already cached; only on a miss is config read
        // and the result stored under the FastConfig's own lock.
        FastConfig fcfg = sm_FastConfig.get(radix);
        if(fcfg.isADAlwaysUsingGC()){
            return fcfg.getADAlwaysUsingGC();
        }

        Boolean gc = config.getBooleanValue("alwaysusegc", "lorranix.config.ad", radix);
        synchronized(fcfg){
            fcfg.setAlwaysUsingGC(gc);
        }
        return gc;
    }

    @Override
    public Integer getStatusTimeout() {
        // Array-level status timeouts; null when unset.
        return config.getIntValue("notresponding.status.timeout", "lorranix.config.array", radix);
    }

    @Override
    public Integer getStatusSessionTimeout() {
        return config.getIntValue("getsessions.status.timeout", "lorranix.config.array", radix);
    }

    @Override
    public Integer getPeerSOAPTimeout() {
        return config.getIntValue("peer.soap.timeout", "lorranix.config.array", radix);
    }

    @Override
    public Integer getLdapGroupsTimeoutSecs() {
        return config.getIntValue("ldapgroups.timeout", "lorranix.config.ldap", radix);
    }

    @Override
    public Integer getLdapConnsTimeoutSecs() {
        return config.getIntValue("ldapconns.timeout", "lorranix.config.ldap", radix);
    }

    @Override
    public Integer getLdapConnLookupsTimeoutSecs() {
        return config.getIntValue("ldapconnlookups.timeout", "lorranix.config.ldap", radix);
    }

    //----------------------------------------------
    // Methods to deal with host properties
    //----------------------------------------------
    /**
      * Reset the cached license keys and product code.
     */
    @Override
    public void resetCachedLicenseKeys(){
        // Clears the keys, the cached flag and the product code together, so the next
        // getProductCode call reloads the keys before computing a new code.
        synchronized(productCodeMonitor){
            synchronized(licenceKeysMonitor){
                cachedLicenseKeys = null;
                haveCachedLicenceKeys = false;
            }
            productCode = null;
        }
    }

    /**
     * Whether the cached license keys have been reset, so that the next call to
     * getLicenseKeys() will load and cache the keys again.
     */
    public static boolean licenseKeysReset(){
        // Unsynchronised read of the flag; true after a reset or before the first successful load.
        return !haveCachedLicenceKeys;
    }

    /**
     * Separates "loaded" from "not loaded", since a failed load returns an empty array without
     * touching the cache.
     */
    private static boolean haveCachedLicenceKeys = false;

    /** The cached license keys */
    private static String[] cachedLicenseKeys = null;

    /**
     * Must run while licenceKeysMonitor is held (the lock is re-entrant here); ctx has to be an
     * EventDirContext or the cast throws ClassCastException.
     */
    private void initialiseLicenseKeysListener(DirContext ctx, String filter, String[] filterArgs, SearchControls cons) throws NamingException{
        synchronized(licenceKeysMonitor){
            EventDirContext eventContext = (EventDirContext) ctx;
            String master = filterArgs[0];

            // One listener is kept per master value: the same master keeps the existing
            // registration, a different master removes it before a new one is added.
            if(sm_LicenceKeysListener != null){
                // If the master is unchanged then we do nothing, otherwise...
                if(sm_LicenceKeysListener.getMaster().equals(master)){
                    return;
                } else {
                    // Remove the old one
                    eventContext.removeNamingListener(sm_LicenceKeysListener);
                }
            }
            sm_LicenceKeysListener = new ConfigNSListener(master);	// The listener
            // Registers on the context itself with the master filter and the caller's controls, so
            // changes to host entries with that master value trigger the callbacks below.
            eventContext.addNamingListener("", filter, filterArgs, cons, sm_LicenceKeysListener); // Register the listener
        }
    }

    /**
     * A single static listener shared by every instance and radix; it is only read and replaced
     * under licenceKeysMonitor.
     */
    private static ConfigNSListener sm_LicenceKeysListener = null;

    /**
     * Inner listener that drops the cached license keys (and the product code) on every namespace
     * event, except an object change that leaves the license attribute equal.
     */
    class ConfigNSListener implements ObjectChangeListener, NamespaceChangeListener {

        private String m_Master;
        ConfigNSListener(String master){
            m_Master = master;
        }

        public String getMaster(){
            return m_Master;
        }


        /**
         * Resets when either binding or attribute set is missing, or when the license attributes
         * differ; if the old entry had no license attribute, the equals call throws and the catch
         * resets as well.
         */
        @Override
        public void objectChanged(NamingEvent evt){
            try{
                SearchResult oldSr = (SearchResult)evt.getOldBinding();
                SearchResult newSr = (SearchResult)evt.getNewBinding();

                if((oldSr == null) || (newSr == null)){
                    resetCachedLicenseKeys();
                    return;
                }
                Attributes oldAtt = oldSr.getAttributes();
                Attributes newAtt = newSr.getAttributes();

                if((oldAtt ==  null) || (newAtt == null)){
                    resetCachedLicenseKeys();
                    return;
                }

                Attribute oldLics = oldAtt.get("lorranix-config-host-license-keys");

                Attribute newLics = newAtt.get("lorranix-config-host-license-keys");

                // If the license key attribute is different to previously discovered licenses, then reset anyway
                if(!oldLics.equals(newLics)){
                    resetCachedLicenseKeys();
                }

            } catch(Exception ignore) {
                // If anything happens, reset the license keys
                resetCachedLicenseKeys();
            }
        }

        @Override
        public void objectRemoved(NamingEvent evt){
            resetCachedLicenseKeys();
        }

        @Override
        public void objectAdded(NamingEvent evt){
            resetCachedLicenseKeys();
        }

        @Override
        public void objectRenamed(NamingEvent evt){
            resetCachedLicenseKeys();
        }

        @Override
        public void namingExceptionThrown(NamingExceptionEvent evt){
            // If anything goes wrong with the listener, reset anyway, so a reload will
            // be attempted next time.
            resetCachedLicenseKeys();
        }
    }

    @Override
    public String[] getLicenseKeys() {
        // Fast path: a cached result is returned under licenceKeysMonitor alone, without the
        // namespace lock.
        try {
            synchronized(licenceKeysMonitor) {
                // If this check was successful, just return the cached keys
                if(haveCachedLicenceKeys) {
                    return cachedLicenseKeys;
                }
            }

            // Take the config namespace lock before the license keys lock
            synchronized(ConfigContext.configNamespaceLock()) {
                // Checked again because another thread may have loaded the keys while this one
                // waited for the namespace lock.
                synchronized(licenceKeysMonitor) {
                    // If this check was successful, just return the cached keys
                    if(haveCachedLicenceKeys) {
                        return cachedLicenseKeys;
                    }


                    // Collects keys in discovery order without duplicates, using contains on the
                    // list.
                    List list = new ArrayList();		// List of unique keys

                    // Get the master attribute which corresponds to this 'config.host' component;
                    // it is used as the argument of the listener filter.
                    String master = config.getStringValue("master", "lorranix.config.host", radix);
                    // The host's master value becomes {0} in the listener filter
                    // "(lorranix-config-host-master={0})".
                    String[] filterArgs = new String[] { master };

                    SearchControls cons = new SearchControls();

                    // One-level scope: only direct children of the config context are searched and
                    // watched, not deeper entries.
                    cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
                    cons.setReturningObjFlag(true);

                    // Get the config namespace
                    DirContext ctx = getInternalConfigContext();

                    cons.setReturningObjFlag(false);

                    // Listen for changes
                    initialiseLicenseKeysListener(ctx, "(lorranix-config-host-master={0})", filterArgs, cons);

                    // Now determine the actual license attributes
                    cons.setReturningAttributes(new String[] { "lorranix-config-host-license-keys" });

                    // Now search
                    NamingEnumeration res = ctx.search("", "(objectclass=scottaconfighost)", cons);

                    // For each discovered host...
                    while (res.hasMore()) {
                        // Each result is a host entry, carrying only the license attribute
                        // requested above.
                        SearchResult tmp = (SearchResult)res.next();

                        Attributes atts = tmp.getAttributes();

                        // Get the license keys attribute
                        Attribute lics = atts.get("lorranix-config-host-license-keys");

                        // Hosts without the attribute add nothing; values are upper-cased before
                        // the duplicate test, so "ab-cd" and "AB-CD" count once.
                        if(lics != null) {
                            NamingEnumeration vals = lics.getAll();
                            while (vals.hasMore()) {
                                // Always upper case.
                                String current = ((String)vals.next()).toUpperCase();

                                // Collate if not already discovered
                                if(!list.contains(current)) {
                                    list.add(current);
                                }
                            }
                        }
                    }

                    // Add the evaluation keys here...
                    if (!list.contains("AIGNQ-ZRTRJ-OUJXY-JZZOR-LIYIA")) {
                        // A fixed key is appended when absent, so a successful load always yields
                        // at least one key; e.g. host A with "k1","k2" and host B with "K2" gives
                        // ["K1","K2", fixed key].
                        list.add("AIGNQ-ZRTRJ-OUJXY-JZZOR-LIYIA");
                    }

                    // Build the return array
                    cachedLicenseKeys = new String[list.size()];
                    // Copies the list into the cached array; the same array object is returned to
                    // every caller until the cache is reset.
                    list.toArray(cachedLicenseKeys);

                    // The flag is set only after the array is complete, so the fast path never
                    // returns a half-built array.
                    haveCachedLicenceKeys = true;

                    return cachedLicenseKeys;
                }
            }
        } catch (NamingException e) {
        } catch (ConfigException e) {
        }

        // If anything failed, don't cache anything.
        return new String[0];
    }

    @Override
    public String getPrintingMasterDNSName() {
        // Reads the same "master" attribute that getLicenseKeys uses for its listener filter.
        return config.getStringValue("master", "lorranix.config.host", radix);
    }

    private static volatile Integer productCode = null;

    @Override
    public int getVersion(){ return 3; }

    @Override
    public int getProductCode(){
        // Computed once under productCodeMonitor, which is taken before getLicenseKeys takes its
        // locks; an empty array (a failed load) gives -1, any keys give 7, and the value stays
        // cached until resetCachedLicenseKeys.
        synchronized(productCodeMonitor){
            if(productCode == null){
                String[] licenseKeys = getLicenseKeys();
                if(licenseKeys.length == 0){
                    productCode = Integer.valueOf(-1);
                }else{
                    productCode = Integer.valueOf(7);
                }
            }
            return productCode.intValue();
        }
    }

    @Override
    public boolean areTTAPasswordsTried() {
        return bool(false, config.getBooleanValue("trycachedttaloginpassword", "lorranix.config.security", radix));
    }

    @Override
    public Integer getPrintingStatus() {
        Integer status = null;
        try {
            // Takes the first host entry found; a missing entry, attribute or a NamingException
            // leaves status null and the default 2 is used.
            NamingEnumeration names = config.search("(lorranix-config-name=host)");
            if (names.hasMoreElements()) {
                SearchResult sr = (SearchResult)names.next();
                Attributes atts = sr.getAttributes();
                if (atts != null) {
                    Attribute attr = atts.get("lorranix-config-localprint-status");
                    if (attr != null) {
                        status = (Integer)attr.get();
                    }
                }
            }
        } catch (NamingException ignore) { }

        // If we didn't find it in the config tree, send a default status
        if (status == null) {
            status = 2;
        }
        return status;
    }

    @Override
    public Integer getPrintJobLifetime() {
        Integer lifetime = null;
        try {
            // Lifetime is parsed from the attribute's string form; a search error or a non-numeric
            // value falls back to 0.
            NamingEnumeration names = config.search("(lorranix-config-name=array)");
            if (names.hasMoreElements()) {
                SearchResult sr = (SearchResult)names.next();
                Attributes atts = sr.getAttributes();
                if (atts != null) {
                    Attribute attr = atts.get("lorranix-config-array-printjoblifetime");
                    if (attr != null) {
                        lifetime = Integer.valueOf(attr.get().toString());
                    }
                }
            }
        } catch (NamingException | NumberFormatException ignore) { }

        // If we didn't find it in the config tree, send a default lifetime
        if (lifetime == null) {
            lifetime = 0;
        }
        return lifetime;
    }

    /**
     * Writes slot 0 of an optional one-slot out array, only when the array is non-null and config
     * has a value. Values whose class differs from the array's element type are parsed as
     * integers: "1" for an Integer[] becomes 1, while a String[] keeps the string.
     */
    private void setIfInConfig(Object[] tgt, String objname, String attr) {
        if (tgt != null) {
            Object obj = config.getStringValue(attr, objname, radix);
            if (obj != null) {
                if (obj.getClass() != tgt.getClass().getComponentType()) {
                    obj = Integer.valueOf(obj.toString());
                }
                tgt[0] = obj;
            }
        }
    }

    @Override
    public boolean getPrintingConfig(Integer[] mapClientPrinters, Integer[] pdfEnabled,
            Integer[] pdfViewerEnabled, String[] pdfPrinter, String[] pdfViewer,
            String[] pdfDriver, Integer[] pdfPrompt, Integer[] pdfIsDefault,
            Integer[] pdfViewerIsDefault) {
        // Each argument is an optional out-parameter that keeps its value when unset; the method
        // returns true in every case.
        setIfInConfig(mapClientPrinters, "lorranix.config.printing", "mapclientprinters");
        setIfInConfig(pdfEnabled, "lorranix.config.printing", "pdfenabled");
        setIfInConfig(pdfViewerEnabled,"lorranix.config.printing", "pdfviewerenabled");
        setIfInConfig(pdfPrinter, "lorranix.config.printing", "pdfprinter");
        setIfInConfig(pdfViewer, "lorranix.config.printing", "pdfviewer");
        setIfInConfig(pdfDriver, "lorranix.config.printing", "pdfdriver");
        setIfInConfig(pdfPrompt, "lorranix.config.printing", "pdfprompt");
        setIfInConfig(pdfIsDefault, "lorranix.config.printing", "pdfisdefault");
        setIfInConfig(pdfViewerIsDefault, "lorranix.config.printing", "pdfviewerisdefault");
        return true;
    }

    @Override
    public String getDefaultPDFDriver() {
        // One-slot holder so the out-parameter helper can be reused; stays null when no driver is
        // configured.
        String driver[] = new String[1];
        driver[0] = null;
        setIfInConfig(driver, "lorranix.config.printing", "pdfdriver");
        return driver[0];
    }

    @Override
    public boolean isComponentEnabled(Object objref) {
        // A SwitchedComponent answers from its own switch and is never checked against config; a
        // JServerComponent is checked in config, counting as enabled if the read fails; any other
        // object is enabled.
        if (objref instanceof SwitchedComponent) {
            if (!((SwitchedComponent)objref).isEnabled()) {
                return false;
            }
        } else if (objref instanceof JServerComponent) {
            try {
                return isComponentEnabledInConfig((JServerComponent)objref);
            } catch (ConfigException e) {
                // If there was a problem accessing the component state in
                // configuration, assume it is enabled.
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean isComponentEnabledInConfig(JServerComponent objref) throws ConfigException {
        // Results are cached per full component name, and the FastConfig is refreshed when config
        // changes.
        String fullname = objref.getName();

        FastConfig fcfg = sm_FastConfig.get(radix);
        Boolean enabled = fcfg.getComponentEnabled(fullname);
        if(enabled != null){
            return enabled.booleanValue();
        }

        // Don't know what the configuration state is - retrieve now
        String name = fullname.substring(fullname.lastIndexOf('.') + 1, fullname.length()).toLowerCase();
        enabled = config.getBooleanValue(name, "lorranix.config.components", radix);
        // Enabled by default
        if (enabled == null) {
            // Components without a config entry count as enabled, and that default is cached too.
            enabled = Boolean.TRUE;
        }

        fcfg.setComponentEnabled(fullname, enabled);
        return enabled.booleanValue();
    }

    private static volatile InetAddress sm_LoopbackAddress;

    public static InetAddress getCachedLoopbackAddress(){
        try{
            if (sm_LoopbackAddress != null) { return sm_LoopbackAddress; }
            synchronized(BasicServerPolicy.class){
                // A literal IP address is parsed without a name lookup; if it still fails, null is
                // returned and creation is tried again next call.
                if (sm_LoopbackAddress == null) { sm_LoopbackAddress = InetAddress.getByName("127.0.0.1"); }
            }
        }catch(UnknownHostException e){
            // Cannot do anything
        }
        return sm_LoopbackAddress;
    }

    @Override
    public final InetAddress getLoopbackAddress() { return getCachedLoopbackAddress(); }
    @Override
    public String getLicenseSeed() { return config.getStringValue("seed", "lorranix.config.server", radix); }

    // ---------------------------------------------
    // Methods to deal with the license model
    // ---------------------------------------------

    /**
     * Get whatever value the license model has got at the moment.
     *
     * @return A standard iLicenseModel implementation.
     */
    @Override
    public ILicenseModel getBasicLicenseModel() {
        // A running monitor supplies the live license model; otherwise a new SlaveOnlyLicenseModel
        // is built on each call from the shared root context, or null if that context cannot be
        // obtained.
        ViewsSpaceMonitor monitor = ViewsSpaceMonitor.getInstance();
        if (monitor != null) {
            return ViewsSpaceMonitor.getLicenseModel();
        } else {
            SlaveOnlyLicenseModel result = null;
            try {
                result = new SlaveOnlyLicenseModel(null, false, getInternalInitialTFNContext());
            } catch(NamingException ne) {
            } catch(ConfigException ce) {
            }
            return result;
        }
    }

    @Override
    public ILicenseModel getCurrentLicenseModel(String host, DirContext ctx)
        throws NamingException, ClassCastException {

        // With no monitor, the model is looked up under the "status" service of the given host (or
        // of localhost when host is null) and then at "licensemodel"; the ctx parameter is reused
        // for the service context.
        ViewsSpaceMonitor monitor = ViewsSpaceMonitor.getInstance();
        if (monitor != null) {
            return ViewsSpaceMonitor.getLicenseModel();
        } else {
            Name serviceroot;
            if(host != null) {
                serviceroot = getTFNRemoteServiceRoot(host, "status");
            } else {
                serviceroot = getTFNLocalServiceRoot("status");
            }
            ctx = (DirContext)ctx.lookup(serviceroot);
            Object obj = (ILicenseModel)ctx.lookup("licensemodel");
            return (ILicenseModel)obj;
        }
    }

    @Override
    public boolean isComponentLicensePresent(String componentName) {
        return getBasicLicenseModel().isComponentLicensePresent(componentName);
    }

    // ---------------------------------------------
    // KeyStore access
    // ---------------------------------------------
    private static KeyStore serverKeyStore = null;
    @Override
    public synchronized KeyStore getKeyStore() throws KeyStoreException,
            NoSuchProviderException {
        // Loaded once from the configured key file with no password, using a provider-specific
        // store type; later calls return the same store.
        if (serverKeyStore != null) {
            return serverKeyStore;
        }

        serverKeyStore = KeyStore.getInstance("fks", "Lorranix");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(getKeyFile());
            serverKeyStore.load(fis, null);
        } catch (GeneralSecurityException ex) {
            throw new KeyStoreException("Got a GeneralSecurityException: " + ex);
        } catch (IOException ex) {
            // A missing key file yields an empty initialised store, while a file that exists but
            // cannot be read is an error.
            if (new File(getKeyFile()).exists()) {
                throw new KeyStoreException("Got an IOException: " + ex);
            } else {
                try {
                    serverKeyStore.load(null, null);
                } catch (GeneralSecurityException ex2) {
                    throw new KeyStoreException("Got a GeneralSecurityException: " + ex2);
                } catch (IOException ex2) {
                    throw new KeyStoreException("Got an IOException: " + ex2);
                }
            }
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
            }
        }
        return serverKeyStore;
    }

    // ---------------------------------------------
    // PeerSSL access
    // ---------------------------------------------

    @Override
    public boolean isPeerSSLEnabled() {
        // Peer SSL counts as enabled unless config sets it false.
        return bool(true, config.getBooleanValue("peerssl.enabled", "lorranix.config.security", radix));
    }


    // Falls back to the system property when no configuration is loaded
    public String getPeerSSLCiphersConfig() {
        // With no config loaded the cipher list comes from a system property of the same name, so
        // sockets can be configured before initialise.
        return  (config !=null ? config.getStringValue("peerssl.ciphers", "lorranix.config.security", radix)
                : System.getProperty("lorranix.config.security.peerssl.ciphers"));

    }

    /**
     * Gets the peerssl.ciphers property from the configuration.
     * If the propety is not set the it returns null.
     * @return The list of configured cipher suites or null.
     */
    @Override
    public String[] getPeerSSLCiphers() {
        // Null means "not configured", which getPeerSSLServerSocket handles by enabling no cipher
        // suites at all.
        return splitString(getPeerSSLCiphersConfig());
    }

    @Override
    public Boolean usePeerSSLCipherSuitesOrder() {
        // Null when the setting is missing or invalid; getPeerSSLServerSocket then falls back to a
        // system property.
        return config.getBooleanValueIfValid("peerssl.ciphers.order", "lorranix.config.security", radix);
    }

    @Override
    public String getTrustFile() {
        // The trust store, its password file and the peer keystore all live at fixed paths under
        // the bootstrap install directory.
        return getBootstrapValues().getInstallDir() + "/var/info/certs/truststore";
    }
    private String getTrustStorePasswordFile() {
        return getBootstrapValues().getInstallDir() + "/var/info/key";
    }
    @Override
    public String getPeerKeyStoreFile() {
        return getBootstrapValues().getInstallDir() + "/var/info/certs/keystore";
    }

    private static KeyStore ts;
    private static char[] tsPass = null;

    @Override
    public synchronized void setTrustStore(KeyStore ts) throws
            GeneralSecurityException, IOException, FileNotFoundException {
        // Replaces the cached trust store for all instances and writes it straight to the trust
        // file with the password from the password file; the socket factory already built keeps
        // the old store until resetPeerSSLSocketFactory.
        BasicServerPolicy.ts = ts;
        // After we have set it, re-write it:
        FileOutputStream tf = null;
        try {
            tf = new FileOutputStream(getTrustFile());
            BasicServerPolicy.ts.store(tf, getTrustStorePassword());
        } finally {
            if(tf != null) {
                tf.close();
            }
        }
     }

    @Override
    public synchronized KeyStore getTrustStore() throws IOException,
            GeneralSecurityException {
        // Loaded once from the trust file as a JKS store; a load failure leaves the new unloaded
        // instance in ts.
        if(ts == null) {
            FileInputStream tfis = null;
            try {
                tfis = new FileInputStream(getTrustFile());
                ts = KeyStore.getInstance("jks");
                ts.load(tfis, getTrustStorePassword());
            } finally {
                if(tfis != null) {
                    tfis.close();
                }
            }
        }
        return ts;
    }
    private synchronized char[] getTrustStorePassword() throws IOException {
        // The password is the first line of the password file, read once; an empty file leaves it
        // null, so the file is read again next time.
        if(tsPass == null) {
            String tspwfile = getTrustStorePasswordFile();
            BufferedReader r = null;
            try {
                r = new BufferedReader(new FileReader(tspwfile));
                String line = r.readLine();
                if(line != null) {
                    tsPass = line.toCharArray();
                }
            } finally {
                if(r != null) {
                    r.close();
                }
            }
        }
        return tsPass;
    }

    private static final String PEER_ALIAS_SUFFIX = " peer server";
    /**
     * Aliases are limited to 64 characters, so host prefixes are cut to 64 - 12 = 52 characters to
     * leave room for " peer server".
     */
    private static final int MAX_ALIAS_PREFIX = 64 - PEER_ALIAS_SUFFIX.length();

    /**
     * Built once and shared by every peer socket until resetPeerSSLSocketFactory clears it.
     */
    private static volatile SSLSocketFactory peerSSL = null;

     /**
     * This is an SSLSocketFactory for a peersocket connection
     */
    private SSLSocketFactory getPeerSSLSocketFactory()
            throws IOException, GeneralSecurityException {
        // Double-checked creation: the volatile field is tested again under the class lock so only
        // one thread builds the factory.
        if (peerSSL == null) {
            synchronized(BasicServerPolicy.class) {
                if (peerSSL != null) {
                    return peerSSL;
                }
                LOG.fine(() -> "Creating a new peer SSLSocketFactory");
                KeyManager[] km = null;
                KeyManagerFactory kmf = null;
                // Key managers are only built when a keystore password has been set with
                // setKeyStoreKey; otherwise null is passed as the key managers to SSLContext.init.
                String keyStoreKey = getKeyStoreKey();
                if(keyStoreKey != null) {
                    kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(getPeerKeyStore(), keyStoreKey.toCharArray());
                } else {
                    LOG.fine("PeerSSL keystore password is not available");
                }

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(getTrustStore());
                TrustManager[] tm = tmf.getTrustManagers();
                for (int i = 0; i < tm.length; ++i) {
                    if (tm[i] instanceof X509TrustManager) {
                        // Each X.509 trust manager from the factory is wrapped in a
                        // DelegatingTrustManager before use.
                        tm[i] = new DelegatingTrustManager((X509TrustManager)tm[i]);
                    }
                }

                // The context is created for TLSv1.2; the protocols each socket enables are then
                // narrowed in getPeerSSLSocket.
                SSLContext ctxt = SSLContext.getInstance("TLSv1.2");

                if(kmf != null) {
                    km = kmf.getKeyManagers();
                }
                ctxt.init(km, tm, null);
                // Cached, so later keystore, password or trust store changes take effect only
                // after resetPeerSSLSocketFactory.
                peerSSL = ctxt.getSocketFactory();
                return peerSSL;
            }
        }
        return peerSSL;
    }

    @Override
    public KeyStore getPeerKeyStore() {
        // Loads the peer JKS keystore and rebuilds it so the peer's key is under the alias
        // "<peerHost> peer server", copying the certificate entries; the password from
        // setKeyStoreKey must be set first.
        String installDir = getPeerKeyStoreFile();
        char[] pwChars = getKeyStoreKey().toCharArray();
        String peerHost = getBootstrapValues().getPeerHost();
        try (FileInputStream tfis = new FileInputStream(installDir)) {
            KeyStore ks = KeyStore.getInstance("jks");
            LOG.fine(() -> "Loading PeerSSL keystore file " + installDir);
            ks.load(tfis, pwChars);
            KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(pwChars);
            KeyStore.Entry keyEntry = null;
            try {
                // Short host name is the first dotted label: "srv.dom" gives "srv"; a name without
                // a dot is used as is.
                final String altPeerHost = peerHost.contains(".") ? peerHost.split("\\.")[0] : peerHost;
                // Candidates in order: full host, short host when it differs, and the short host
                // cut to 52 characters when longer; "srv.dom" tries "srv.dom peer server" then
                // "srv peer server".
                for (String prefix : new ArrayList<String>() {
                        {
                            add(peerHost);
                            if (!altPeerHost.equals(peerHost)) {
                                add(altPeerHost);
                            }
                            if (altPeerHost.length() > MAX_ALIAS_PREFIX) {
                                add(altPeerHost.substring(0, MAX_ALIAS_PREFIX));
                            }
                        }
                    }) {
                    String alias = prefix + PEER_ALIAS_SUFFIX;
                    // The first candidate that names a key entry wins.
                    if (ks.isKeyEntry(alias)) {
                        keyEntry = ks.getEntry(alias, pp);
                        LOG.fine(() -> "Found peer key " + alias);
                        break;
                    }
                }
            } catch (GeneralSecurityException gse) {
                // A failed search is only logged; keyEntry stays null and the unmodified store is
                // returned below.
                LOG.fine(() -> "Failed to search PeerSSL keystore: " + gse);
                LOG.throwing(getClass().getName(), "getPeerKeyStore", gse);
            }

            if (keyEntry != null) {
                try {
                    LOG.log(Level.FINE, "PeerSSL keystore contains peer key {0}", keyEntry);
                    KeyStore newKS = KeyStore.getInstance("jks");
                    // A new empty store protected by the same password receives the found key
                    // under the full-host alias, whichever candidate matched.
                    newKS.load(null, pwChars);
                    newKS.setEntry(peerHost + PEER_ALIAS_SUFFIX, keyEntry, pp);
                    Enumeration<String> aliases = ks.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        if (!ks.isKeyEntry(alias)) {
                            // Certificate entries are copied with no protection; key entries other
                            // than the chosen one are left out.
                            newKS.setEntry(alias, ks.getEntry(alias, null), null);
                        }
                    }
                    return newKS;
                } catch (IOException | GeneralSecurityException createEx) {
                    LOG.fine(() -> "Failed to create PeerSSL keystore: " + createEx);
                    LOG.throwing(getClass().getName(), "getPeerKeyStore", createEx);
                    // If the rebuilt store cannot be made, the loaded store is used as it is.
                    return ks;
                }
            } else {
                LOG.fine("Did not detect a valid peer key in the keystore");
                return ks;
            }
        } catch (IOException | GeneralSecurityException ex) {
            LOG.warning(() -> "Failed to load PeerSSL keystore file: " + ex);
            LOG.throwing(this.getClass().getName(), "getPeerKeyStore", ex);
            // Null when the keystore file cannot be opened or loaded.
            return null;
        }
    }

    /**
     * Get an SSLSocket with our server socket factory.
     */
    private SSLSocket getPeerSSLSocket(Socket s, String host, int port,
            boolean autoClose) throws IOException, GeneralSecurityException {
        SSLSocket sock = null;
        // Layers TLS over the given connected socket through the shared factory, closing the raw
        // socket with it when autoClose is set.
        SSLSocketFactory sslSocketFactory = getPeerSSLSocketFactory();
        if(sslSocketFactory != null){
            Socket sss = sslSocketFactory.createSocket(s, host, port, autoClose);
            if(sss instanceof SSLSocket){
                sock = (SSLSocket)sss;

                // Use the explicit enabled protocols from the supported ones, removing the "known bad"
                final String[] supportedProtocols = sock.getSupportedProtocols();
                List<String> enabledProtocols = new ArrayList<String>();
                for (String s1 : supportedProtocols) {
                    // Determine if this was one of the "bad" protocols and remove it, so only
                    // the good ones are permitted.
                    if (Arrays.binarySearch(BAD_TLS_PROTOCOLS, s1.toLowerCase()) < 0) {
                        enabledProtocols.add(s1);
                    }
                }
                // Now set the list of protocols to be used when accepting connections...
                sock.setEnabledProtocols(enabledProtocols.toArray(new String[enabledProtocols.size()]));
            }
        }
        // Null when the factory returns a socket that is not an SSLSocket, which both public
        // callers pass on as null.
        return sock;
    }

    /**
     * Get an SSL server socket wrapped around the raw socket.
     *
     * @param s         - The raw socket - see Socket::createSocket().
     * @param host      - The local host for which the SSL has been constructed.
     * @param port      - The port to which it connects.
     * @param autoClose - Whether it auto-closes or not.
     */
    @Override
    public SSLSocket getPeerSSLServerSocket(Socket s, String host, int port,
            boolean autoClose) throws IOException, GeneralSecurityException {
        SSLSocket servSock = getPeerSSLSocket(s, host, port, autoClose);
        if (servSock == null) {
            return null;
        }
        // Server mode: this side waits for the peer's handshake.
        servSock.setUseClientMode(false);

        SecurityLogPolicy.POLICY.peerSSLSocketCreated(host, port);

        // Cipher suites come from config, or from the system property when no config is loaded.
        String[] cipherSuites = getPeerSSLCiphers();

        // If cipherSuites is null, it means we couldn't read them from Configuration,
        // so better off not instantiating further objects
        if( cipherSuites != null ) {

          // Check if these cipher suites are supported or not
          List<String> validCiphers = new ArrayList<>(cipherSuites.length);
          List<String> invalidCiphers = new ArrayList<>();
          for (String cipherSuit : cipherSuites) {
            // Exact string match against the socket's supported suites keeps the configured order:
            // with "A, B" where only B is supported, valid is [B] and invalid is [A].
            if (Arrays.stream(servSock.getSupportedCipherSuites()).anyMatch(Predicate.isEqual(cipherSuit))) {
                validCiphers.add(cipherSuit);
            } else {
                invalidCiphers.add(cipherSuit);
            }
          }

          final String[] validCipherSuites = validCiphers.toArray(new String[validCiphers.size()]);

          // log the cipher inputs here
          SecurityLogPolicy.POLICY.peerSSLCipherSuitesDetails(servSock.getSupportedCipherSuites(), cipherSuites,
                  validCipherSuites);

          if (invalidCiphers.size() > 0) {
              final String[] invalidCipherSuites = invalidCiphers.toArray(new String[invalidCiphers.size()]);
              SecurityLogPolicy.POLICY.unsupportedPeerSSLCiphersuites(invalidCipherSuites);
          }

          // No valid suites is only logged; the parameters below then enable an empty cipher list.
          if (validCiphers.size() == 0) {
              SecurityLogPolicy.POLICY.noSupportedPeerSSLCiphersuites();
          }

          Boolean bUseCipherSuitesOrder = usePeerSSLCipherSuitesOrder();

          // If the configuration has no valid order setting, fall back to the
          // "com.jalnotor.tta.common.config.peerssl.ciphers.order" system property
          if (bUseCipherSuitesOrder == null) {
              // The fallback property counts only when it is exactly "true" or "false"; any other
              // text leaves the order unset.
              String cipherOrder = System.getProperty("com.jalnotor.tta.common.config.peerssl.ciphers.order");
              if (cipherOrder != null) {
                  if (cipherOrder.equals(Boolean.TRUE.toString())) {
                      bUseCipherSuitesOrder = Boolean.TRUE;
                  } else if (cipherOrder.equals(Boolean.FALSE.toString())) {
                      bUseCipherSuitesOrder = Boolean.FALSE;
                  }
              }
          }

          // With no usable order setting from config or the property, no socket is returned, even
          // though the suites were valid.
          if (bUseCipherSuitesOrder == null) {
             SecurityLogPolicy.POLICY.cannotGetPeerSSLCiphersOrder();

              // if cannot find the order using "lorranix.config.security:peerssl.ciphers.order"
              // or "com.jalnotor.tta.common.config.peerssl.ciphers.order", no socket is returned
              return null;
          }

          // The valid suites, in configured order, become the enabled suites, and the order flag
          // decides whether that order is preferred during the handshake.
          SSLParameters sslParams = new SSLParameters( validCipherSuites );
          sslParams.setUseCipherSuitesOrder( bUseCipherSuitesOrder );

          servSock.setSSLParameters( sslParams );

        } else {
          SecurityLogPolicy.POLICY.cannotGetPeerSSLCiphers();
          // With no cipher configuration, an empty list is enabled, so no suite is available for a
          // handshake on this socket.
          servSock.setEnabledCipherSuites(new String[0]);
        }

        return servSock;
    }

    /**
     * Get an SSL client socket wrapped around the raw socket.
     */
    @Override
    public SSLSocket getPeerSSLClientSocket(Socket s, String host, int port,
            boolean autoClose) throws IOException, GeneralSecurityException {
        // Client sockets get only the protocol filtering; cipher suites keep the factory defaults.
        SSLSocket servSock = getPeerSSLSocket(s, host, port, autoClose);
        if (servSock == null) {
            return null;
        }
        servSock.setUseClientMode(true);
        return servSock;
    }

    @Override
    public Certificate getCACertificate() {
        Certificate ret = null;
        try {
            // The CA certificate is stored in the trust store under "<peer DNS name> ca"; any
            // failure yields null.
            ret = getTrustStore().getCertificate(getPeerDNSName() + " ca");
        } catch (Exception ignore) { }
        return ret;
    }

    @Override
    public Certificate getPeerCertificate() {
        Certificate ret = null;
        try {
            // Looks up the certificate under the full-host alias that getPeerKeyStore writes when
            // it finds a peer key; any failure yields null.
            ret = getPeerKeyStore().getCertificate(getPeerDNSName() +
                    PEER_ALIAS_SUFFIX);
        } catch (Exception ignore) { }
        return ret;
    }

    /* Discards the cached peer SSL socket factory so that it is created again */
    public static void resetPeerSSLSocketFactory() {
        // The next peer socket request builds a new factory from the current keystore, password
        // and trust store.
        peerSSL = null;
    }

    /**
     * Keystore password shared by all instances; null until setKeyStoreKey, which leaves peer SSL
     * without key managers.
     */
    private static String keyStorekey = null;
    @Override
    public String getKeyStoreKey() {
        return keyStorekey;
    }

    public static void setKeyStoreKey(String res) {
        keyStorekey = res;
    }

    @Override
    public boolean isLdapLoginEnabled() {
        // Login authority switches under the components entry count as off unless set true.
        return bool(false, config.getBooleanValue("searchldaploginauthority", "lorranix.config.components", radix));
    }

    @Override
    public boolean isADLoginEnabled() {
        return bool(false, config.getBooleanValue("adloginauthority", "lorranix.config.components", radix));
    }

    @Override
    public String[] getServiceObjectsList() {
        return config.getStringArrayValue("objects", "lorranix.config.service", radix);
    }

    @Override
    public boolean isLdapGroupCacheEnabled() {
        return bool(true, config.getBooleanValue("ldapgroups.enabled", "lorranix.config.ldap", radix));
    }

    @Override
    public Integer getNestedGroupDepth() {
        return config.getIntValue("nested.group.depth", "lorranix.config.ldap", radix);
    }

    @Override
    public String[] getObjectMemberAttributes() {
        return config.getStringArrayValue("object.member.attributes", "lorranix.config.ldap", radix);
    }

    @Override
    public String[] getObjectShortAttributes() {
        return config.getStringArrayValue("object.short.attributes", "lorranix.config.ldap", radix);
    }

    @Override
    public String[] getGroupMemberAttributes() {
        return config.getStringArrayValue("group.member.attributes", "lorranix.config.ldap", radix);
    }

    @Override
    public String[] getGroupShortAttributes() {
        return config.getStringArrayValue("group.short.attributes", "lorranix.config.ldap", radix);
    }

    @Override
    public boolean supportTokenGroups() {
        return bool(false, config.getBooleanValue("support.token.groups", "lorranix.config.ad", radix));
    }

    @Override
    public boolean isThirdPartyAndDSEnabled() {
        // True only when third-party login is on and at least one candidate lookup (ENS or
        // profile) is on: on/false/true gives true, on/false/false gives false.
        boolean isThirdPartyEnabled = bool(false,
                config.getBooleanValue("thirdpartyloginauthority", "lorranix.config.components", radix));

        if (isThirdPartyEnabled) {
            boolean ensLookUp = bool(false, config.getBooleanValue("thirdpartyldapcandidate.useens", "lorranix.config.ldap", radix));
            boolean ldapProfileLookUp = bool(false, config.getBooleanValue("thirdpartyldapcandidate.useprofile", "lorranix.config.ldap", radix));
            return ((ensLookUp)||(ldapProfileLookUp));
        } else {
            return false;
        }
    }

    @Override
    public boolean isThirdPartyAndLdapEnabled() {
        if (isThirdPartyAndDSEnabled()) {
            // Needs both the third-party directory-search check above and the LDAP-specific
            // switch.
            return bool(false, config.getBooleanValue("thirdparty.enabled", "lorranix.config.ldap", radix));
        } else {
            return false;
        }
    }

    @Override
    public boolean isThirdPartyAndADEnabled() {
        if (isThirdPartyAndDSEnabled()) {
            // As for LDAP, but with the AD switch.
            return bool(false, config.getBooleanValue("thirdparty.enabled", "lorranix.config.ad", radix));
        } else {
            return false;
        }
    }

    @Override
    public boolean isSecurIDLoginEnabled() {
        return bool(false, config.getBooleanValue("securidloginauthority", "lorranix.config.components", radix));
    }

    @Override
    public boolean isSecurIDAndADEnabled() {
        // The AD variant also requires the directory-search switch, which is read without a radix.
        if (isSecurIDDSSearchEnabled()) {
            return bool(false, config.getBooleanValue("securid.enabled", "lorranix.config.ad", radix));
        } else {
            return false;
        }
    }

    @Override
    public boolean isSecurIDAndLDAPEnabled() {
        if (isSecurIDDSSearchEnabled()) {
            return bool(false, config.getBooleanValue("securid.enabled", "lorranix.config.ldap", radix));
        } else {
            return false;
        }
    }

    @Override
    public String getGroupNameFilter() {
        return config.getStringValue("group.name.filter", "lorranix.config.ldap", radix);
    }

    @Override
    public boolean isSecurIDDSSearchEnabled() {
        // These login switches use the two-argument read without this instance's radix, and unset
        // counts as false.
        return bool(false, config.getBooleanValue("securid.searchds", "lorranix.config.login"));
    }

    @Override
    public boolean isSecurIDENSSearchEnabled() {
        return bool(false, config.getBooleanValue("securid.searchens", "lorranix.config.login"));
    }

    @Override
    public boolean isSecurIDProfileEnabled() {
        return bool(false, config.getBooleanValue("securid.allowprofile", "lorranix.config.login"));
    }

    /**
     * Return the configured command constraints.
     */
    @Override
    public String[] getCommandConstraints() {
        // Command constraints list for the server component, read with this instance's radix.
        return config.getStringArrayValue("commandconstraints", "lorranix.config.server", radix);
    }

    @Override
    public boolean isSignedDataAuthEnabled() {
        // Signed-data settings are read from their own component with this instance's radix.
        return config.getBooleanValue("auth.enabled", "lorranix.config.signed.data", radix);
    }

    @Override
    public String[] getSignedDataAuthUIDAttributes() {
        return config.getStringArrayValue("auth.uid.attributes", "lorranix.config.signed.data", radix);
    }

    @Override
    public Integer getSignedDataTimeRange() {
        // Time range for signed data, returned boxed and possibly null.
        return config.getIntValue("time.range", "lorranix.config.signed.data", radix);
    }

    @Override
    public String[] getSignatureAlgorithmWhitelist() {
        return config.getStringArrayValue("signature.algorithm.whitelist", "lorranix.config.signed.data", radix);
    }
}
