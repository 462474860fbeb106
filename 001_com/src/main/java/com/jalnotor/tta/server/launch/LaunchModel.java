package com.jalnotor.tta.server.launch;

import com.jalnotor.jndi.toolkit.utils.CopyAttribute;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.common.DatastoreAttributeFinder;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

public class LaunchModel implements ILaunchModel
{
    private final static String CONFIG_NAME = "lorranix-config-name";
    private final static String CONFIG_SUPPORTEDTYPES = "lorranix-config-supportedtypes";
    private final static String ATTRIB_SCRIPTVARS   = "scottascriptvars";
    private final static String ATTRIB_SHELLVARS    = "scottashellvars";

    private final static HashMap<Attribute, Attributes> cachedConfig = new HashMap<>();

    private static LaunchModel sm_Instance = null; ///< Singleton instance.
    private boolean listenerAdded;
    private EventContext src;
    private EventContext globalSrc;
    private NamingListener listener;
    private NamingListener globalListener;

    private int m_pendingUpdates;
    private final Object m_pendingMon = new Object();
    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock(true);

    private LaunchModel()
    {
    }

    /**
     * Creates the Singleton instance.
     * @return The instance of this object.
     */
    public static LaunchModel createInstance()
    {
        synchronized (LaunchModel.class)
        {
            if (sm_Instance == null)
            {
                sm_Instance = new LaunchModel();
            }
        }
        return sm_Instance;
    }

    /**
     * Return an instance of the Launch Model object.
     * This will return a Singleton instance of this class.
     * @return The instance of this object.
     */
    public static ILaunchModel getInstance()
    {
        return sm_Instance;
    }

    /**
     * Main method for obtaining configuration data for different application
     * types, for example if the launch is for a VT app or just a service. The
     * data will be looked up, returned as attributes in 'rattrs'.
     *
     * The following types of launches are catered for: VT, XAPP, WAPP.
     *
     * @param rattrs       the attributes that will eventually be returned.
     * @param host         The name of the tier 2 server.
     * @param objClass     The name of the application object class.
     * @param policy       The server policy object.
     * @param ctx          The directory context, can be null.
     * @throws NamingException
     */
    @Override
    public void getConfigurationData(Attributes rattrs, String host, Attribute objClass, IServerPolicy policy,
        DirContext ctx) throws NamingException
    {
        String serviceType = null;

        // A null policy falls back to the global server policy, so every later step can use
        // 'policy' without a null check.
        policy = policy == null ? ServerPolicy.getServerPolicy() : policy;

        // FIXME: Need to think about how this looks if we tackle the configured
        // services.
        if (objClass.contains("printservice"))
        {
            serviceType = "printservice";
        }
        if (objClass.contains("channelservice"))
        {
            serviceType = "channelservice";
        }
        if (objClass.contains("clientaccessservice"))
        {
            serviceType = "clientaccessservice";
        }

        // listenerAdded is set only when the primary listener registers and globalListener only
        // when the global one does, so a failed registration is retried on every call until it works.
        if( !(listenerAdded) ) {
            addEventListener(host, policy, ctx);
        }
        if (globalListener == null) {
            addGlobalEventListener(host, policy, ctx);
        }

        /* Use the cached configuration for this objectClass if there is one,
         * copying it over the values already in 'rattrs'.
         */
        Attributes applrattrs;
        synchronized (cachedConfig)
        {
            applrattrs = cachedConfig.get(objClass);
        }
        if (applrattrs != null)
        {
            // With combine set to true, the cached values replace same-named entries in rattrs, so
            // scriptvars and shellvars are not merged a second time on a cache hit.
            buildLaunchPolicy(rattrs, applrattrs, true);
            // Policy-derived settings are added after the cached copy and never stored in it, so a
            // policy change shows up at the next launch without the cache being cleared.
            insertAppLaunchConfigData(rattrs, policy);
            insertArrayConfigData(rattrs, policy);
            return;
        }

        // FIXME: We need to re-factor this as at the moment it contains
        // multiple special case handling.
        if (serviceType != null)
        {
            getServiceData(rattrs, host, serviceType, policy, ctx);
        }
        else
        {
            /* Get configuration data for any superior objectClasses */
            DirContext schemaCtx = this.getInitialContext("", policy, ctx);
            // The list is ordered with the most general class first, so each later, more specific
            // class can override what came before.
            List<String> subAndSuper;
            try
            {
                subAndSuper = Schema.orderObjectClasses(objClass, schemaCtx);
            }
            finally
            {
                schemaCtx.close();
            }

            /* Get configuration data for each objectClass in the list;
             * data of later entries is applied on top of earlier entries */
            for (String subAndSuperclass : subAndSuper) {
                // The config-name lookup runs first and the supported-types lookup runs second, so
                // for the same class the supported-types values win, except for merged scriptvars
                // and shellvars.
                getData(getSearchSpec(CONFIG_NAME, subAndSuperclass), rattrs, host, policy, ctx);
                getData(getSearchSpec(CONFIG_SUPPORTEDTYPES, subAndSuperclass), rattrs, host, policy, ctx);
            }

            // The last objectClass of the ordered list gives the launch type
            addLaunchTypeAttribute(rattrs, subAndSuper);
        }
        //cache the settings
        synchronized (cachedConfig)
        {
            cachedConfig.put(objClass, (Attributes) rattrs.clone());
        }
        insertAppLaunchConfigData(rattrs, policy);
        insertArrayConfigData(rattrs, policy);
    }

    /**
     * Find attributes for a given end-user or end-user feature specifically
     * those related to application launch policy.
     * @param rattrs      the attributes that will eventually be returned
     * @param feature      the name of the feature
     * @param ldapDN      the name of the LDAP object
     * @param policy      the server policy
     * @param context     the LDAP Directory context, can be null
     * @throws NamingException
     */
    @Override
    public void getUserData(Attributes rattrs, String feature, String ldapDN, IServerPolicy policy,
        DirContext context) throws NamingException
    {
        DirContext ctx = this.getInitialContext("", policy, context);
        try
        {
            Attributes entAttrs = new BasicAttributes();

            // Get attributes related to launching from original entity name
            if (feature.startsWith(".../_ens"))
            {
                entAttrs = ctx.getAttributes(feature);
            }

            /* Get attributes related to launching from resolved feature.
             * Add any features that aren't found from entity */
            if (!feature.equals(ldapDN))
            {
                Attributes childAttrs = ctx.getAttributes(ldapDN);
                NamingEnumeration<String> childEnum = childAttrs.getIDs();
                while (childEnum.hasMoreElements())
                {
                    String attrName = childEnum.nextElement().toString();
                    if (entAttrs.get(attrName) == null)
                    {
                        entAttrs.put(childAttrs.get(attrName));
                    }
                }
            }

            // The NT domain attribute is not part of the launch policy.
            entAttrs.remove("scottantdomain");

            /* Find features inherited from group or organizational unit and append
             * in order of decreasing priority so they are not overridden
             */
            if (!feature.equals(ldapDN))
                DatastoreAttributeFinder.updateFeatureAttributes(entAttrs, ldapDN, ctx);
            else
                DatastoreAttributeFinder.updateFeatureAttributes(entAttrs, feature, ctx);

            // combine is false, so scriptvars and shellvars are merged into rattrs while everything
            // else replaces existing values.
            buildLaunchPolicy(rattrs, entAttrs, false);
        }
        finally
        {
            ctx.close();
        }
    }

    /**
     * Gets the application object class attribute from the remote attributes
     * that have been returned by the application. These attributes are
     * then placed into localAttrs, then we extract the application object class
     * attribute and return it.
     * Note: This method will alter localAttrs as it adds contents of remoteAttrs
     *
     * @param localAttrs         The Java attribute set.
     * @param remoteAttrs    The lorranix attribute set returned by the application.
     * @return                     The object class attribute.
     * @ingroup LaunchModelClass
     */
    @Override
    public Attribute getApplicationObjectClassData(Attributes localAttrs, Attributes remoteAttrs) throws NamingException
    {
        CopyAttribute oc = null;
        NamingEnumeration<? extends Attribute> remoteAttrEnum = remoteAttrs.getAll();
        while (remoteAttrEnum.hasMore())
        {
            Attribute currentAttr = remoteAttrEnum.next();
            // Only the object class is renamed; every other remote attribute is copied into
            // localAttrs under its own ID, replacing any local one.
            if (currentAttr.getID().equals(AttributeNames.LCOBJECTCLASS))
            {
                // The object class is stored under the session application class name.
                oc = new CopyAttribute(currentAttr, "scottasessionappclass");
                localAttrs.put(oc);
            }
            else
            {
                localAttrs.put(currentAttr);
            }
        }
        // Returns null when remoteAttrs has no object class attribute. If there are several, the
        // last one copied is returned.
        return oc;
    }

    /**
     * Adds an attribute 'scottawilldisconnect' to the attribute list:
     * "1" if the attribute 'scottaviewhostreply' is "0", otherwise "0".
     *
     * @param attributes  The attribute set that will be modified.
     * @ingroup LaunchModelClass
     */
    @Override
    public void getWillDisconnect(Attributes attributes) throws NamingException
    {
        String willDisconnect = "0";

        Object tempObj = null;

        Attribute tempAttr;

        // If scottaviewhostreply is missing, the result stays "0". Only the first value is
        // compared, against "0" as text.
        tempAttr = attributes.get("scottaviewhostreply");
        if (tempAttr != null)
        {
            if (tempAttr.get().toString().equals("0"))
            {
                willDisconnect = "1";
            }
            else
            {
                willDisconnect = "0";
            }
        }

        attributes.put("scottawilldisconnect", willDisconnect);
    }

    /**
     * Builds an LDAP search filter of the form "(criteria=value)".
     *
     * @param criteria the attribute name
     * @param value    the attribute value
     * @return the search filter
     */
    private String getSearchSpec(String criteria, String value)
    {
        StringBuilder spec = new StringBuilder();
        spec.append("(");
        spec.append(criteria);
        spec.append("=");
        // The value is inserted without escaping, so filter special characters in it reach the
        // search unchanged.
        spec.append(value);
        spec.append(")");
        return spec.toString();
    }

    /*
     * Get specific application launch related config information
     */
    private void getData(String spec, Attributes rattrs, String host, IServerPolicy policy, DirContext ctx) throws NamingException
    {
        BasicAttributes mattrs = new BasicAttributes();
        ConfigCache cache = new ConfigCache();

        /* Look up the configuration matching the search spec, either by
         * configuration name or by supported types.
         */
        if (spec.lastIndexOf(CONFIG_NAME) >= 0)
        {
            cache.getObjectClassAttributes(host, mattrs, spec, policy, ctx);
        }
        else if (spec.lastIndexOf(CONFIG_SUPPORTEDTYPES) >= 0)
        {
            cache.getPEConfigAttributes(host, mattrs, spec, policy, ctx);
        }
        /* run through returned values using a special method for
         * combining scriptvars and shellvars, other items should be
         * overwritten.
         */
        buildLaunchPolicy(rattrs, mattrs, false);
    }

    /**
     * A method to obtain an initial context for the LDAP.
     * @param name    The name of the node to get the initial context.
     * @param policy  The server policy object.
     * @param ctx     The current LDAP DirContext
     * @return        A new LDAP DirContext at 'name'.
     * @ingroup LaunchModelClass
     */
    private DirContext getInitialContext(String name, IServerPolicy policy,  DirContext ctx) throws NamingException
    {
        DirContext tempCtx = ctx;

        try
        {
            // get directory context if we don't have one
            if (tempCtx == null)
            {
                // A null ctx is replaced with the policy's initial context. A null policy here
                // ends with a NullPointerException.
                tempCtx = policy.getInitialTFNContext();
            }

        }
        catch (NamingException e)
        {
            e.printStackTrace();
            throw e;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new NullPointerException("context == null in getInitialContext!");
        }

        try
        {
            // For an empty name, this lookup returns a new context for the same node, not the
            // context passed in.
            tempCtx =  (DirContext) tempCtx.lookup(name);
        }
        catch (NamingException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // keep the current context on any other failure
        }

        return tempCtx;
    }

    /**
     * Builds the client launch policy contained in 'source' into 'dest'.
     *
     * @param dest        the Attribute set to be modified.
     * @param source      the list of attibutes that will be used to construct
     *                    part of the launch policy.
     * @param combine     if true, every attribute is copied directly; otherwise
     *                    scriptvars and shellvars values are merged into 'dest'.
     * @ingroup LaunchModelClass
     */
    private void buildLaunchPolicy(Attributes dest, Attributes source, boolean combine) throws NamingException
    {
        NamingEnumeration<? extends Attribute> attrEnum;
        attrEnum = source.getAll();
        Attribute attr;

        while (attrEnum.hasMore())
        {
            attr = (Attribute) attrEnum.nextElement();

            // if we are copying from child to root then copy directly
            if (combine) {
                dest.put(attr);
            } else {
                String attrStr = attr.getID();

                /* These attributes are combined directly rather than overwritten
                 * since more than one element is allowed per attribute.
                 * FIXME: This is a hack until TCL attribute values are normalised.
                 */
                if ( attrStr.equals(ATTRIB_SCRIPTVARS) ||
                    attrStr.equals(ATTRIB_SHELLVARS) ) {
                    // Attributes that are combined (could be built into the attribute).
                    processSpecialValues(dest, attr);
                } else {
                    dest.put(attr);
                }
            }
        }
    }
    /**
     * If the Attribute is one of these attributes, then the value we
     * get back is a comma separated list of values that will be added
     * to the values of the attribute with the same ID in 'dest'.
     * @param dest            The overall attribute set.
     * @param src             The source (scriptvars or shellvars) attribute array.
     * @ingroup LaunchModelClass
     */
    private void processSpecialValues(Attributes dest, Attribute src) throws NamingException
    {
        String          srcattrStr = src.getID();
        Attribute       objattr = dest.get(srcattrStr);
        StringTokenizer srcTok;

        // create an empty attribute if 'dest' does not have one yet
        if (objattr == null) {
            objattr = new BasicAttribute(srcattrStr);
        }

        //Now split up source value by , and add these to obj
        srcTok = new StringTokenizer(src.get().toString(), ",");

        while (srcTok.hasMoreTokens())
        {
            // For a BasicAttribute, add is a no-op for a value already present, so repeated tokens
            // across classes are stored once.
            objattr.add( srcTok.nextToken() );
        }

        // put replaces any existing attribute with this ID, which is how a newly created attribute
        // is added to dest.
        dest.put(objattr);
    }

    /**
     * Gets configuration data for a V-Site service (printservice for example).
     * Adds it to 'rattrs'.
     *
     * @param rattrs    the output attribute set.
     * @param host      the DNS name of the tier 2.
     * @param type      the type of the service.
     * @param policy    the server policy object, can be null.
     * @param ctx       the directory context, can be null.
     * @ingroup LaunchModelClass
     */
    private void getServiceData(Attributes rattrs, String host, String type, IServerPolicy policy, DirContext ctx) throws NamingException
    {
        String spec;
        spec = getSearchSpec(CONFIG_SUPPORTEDTYPES, type);
        getData(spec, rattrs, host, policy, ctx);
    }

    /**
     * A method to add an Event Listener.
     * This method will add a NamingEvent listener on the configuration
     * object so that the cached data is refreshed when it changes.
     * @param host      the host being accessed.
     * @param policy    server policy object, can be null.
     * @param ctx       directory context, can be null.
     * @ingroup LaunchModelClass
     */
    private void addEventListener(String host, IServerPolicy policy,
            DirContext ctx) {
        ConfigCache cache;
        Name name;
        try {
            cache = new ConfigCache();
            name = cache.getConfigName(host);
            // get directory context if we don't have one
            if (ctx == null) {
                ctx = policy.getInitialTFNContext();
            }
            // The listener is on the configuration node found for this host, with one-level scope,
            // so changes to its direct children trigger a cache refresh.
            this.src = (EventContext) ctx.lookup(name);
            listener = new ConfigChangeHandler(host);
            src.addNamingListener("", EventContext.ONELEVEL_SCOPE, listener);
            // Any failure while registering is swallowed and leaves the flag unchanged, so the
            // next call to getConfigurationData tries again.
            this.listenerAdded = true;
        } catch (Exception e) {
        }
    }

    private void addGlobalEventListener(String host, IServerPolicy policy, DirContext ctx)
    {
        ConfigCache cache;
        Name name;
        try
        {
            cache = new ConfigCache();
            name = cache.getGlobalConfigName(host);

            // get directory context if we don't have one
            if (ctx == null)
            {
                ctx = policy.getInitialTFNContext();
            }
            this.globalSrc = (EventContext) ctx.lookup(name);
            NamingListener handler = new ConfigChangeHandler(host);
            this.globalSrc.addNamingListener("", EventContext.ONELEVEL_SCOPE, handler);
            // The handler is kept only once it has registered, so a failed registration is tried
            // again on the next call.
            this.globalListener = handler;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Creates the object class for the type of launch, where 'launchType'
     * is one of the values :
     *
     *  0 for character applications,
     *  1 for X applications,
     *  any other value for Windows applications.
     *
     * @param launchType A number that represents the type of launch.
     * @return The object class attribute containing the values.
     */
    @Override
    public Attribute createObjectClass(int launchType)
    {
        Attribute ocAttr = new BasicAttribute("scottasessionappclass");

        // The values 0, 1 and 2 match the loop in doUpdateWork, which rebuilds the cache for each
        // launch type.
        if( launchType == 0 )
        {
            ocAttr.add("scottacharacterapplication");
        }
        else if( launchType == 1 )
        {
            ocAttr.add("scottaxapplication");
        }
        else
        {
            // Windows applications also carry the X application class.
            ocAttr.add("scottawindowsapplication");
            ocAttr.add("scottaxapplication");
        }

        // Items common to all types of launches
        ocAttr.add("scottaapplication");
        ocAttr.add("top");

        return ocAttr;
    }

    /**
     * This method will be called if we are notified (subscribed)
     * to that a change has occured on the server.
     *
     * If work is still pending then an update count is incremented,
     * otherwise this method obtains a write lock on the data and runs
     * update work, looping through more updates as they become pending as required.
     *
     * @param host The name of the Tier 2 host.
     */
    private void updateCachedData(String host)
    {
        boolean locked = false;
        // The pending count is read and written only under m_pendingMon, and the lock holder
        // checks the count again under that monitor before it releases. This keeps a notification
        // from being lost between the final check and the unlock.
        synchronized (m_pendingMon)
        {
            try
            {
                // A zero-wait tryLock means a notification never blocks. If another update holds
                // the lock, it is only counted.
                locked = m_lock.writeLock().tryLock(0, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // Can't do anything in update thread, so cancel
            }
            if (!locked)
            {
                m_pendingUpdates += 1;
                return;
            }
        }
        try
        {
            while (true)
            {
                doUpdateWork(host);

                synchronized (m_pendingMon)
                {
                    if (m_pendingUpdates == 0)
                    {
                        break;
                    }
                    // Any number of pending notifications collapses into one more full rebuild,
                    // since each rebuild re-reads all launch types.
                    m_pendingUpdates = 0;
                }
            }
        }
        finally
        {
            // A reentrant write lock must be released by the thread that took it. This runs only
            // on the path where tryLock succeeded.
            m_lock.writeLock().unlock();
        }
    }

    /**
     * Do the actual update to the cached data by generating the list of
     * attributes that make up the launch policy.
     * @param host The name of the Tier 2 host.
     */
    private void doUpdateWork(String host)
    {
        IServerPolicy policy = ServerPolicy.getServerPolicy();
        DirContext ctx = null;
        try {
            // If no context can be obtained, ctx stays null and getConfigurationData tries to get
            // one again from the policy.
            ctx = policy.getInitialTFNContext();
        }
        catch(NamingException | ConfigException e) {
            // Can't do anything here
        }

        synchronized (cachedConfig)
        {
            cachedConfig.clear();
        }
        for( int i=0; i<3; i++ ) {
            Attribute objectClass = this.createObjectClass(i);
            //re-get the cache for this launch type
            Attributes launchPolicy = new BasicAttributes();
            try {
                this.getConfigurationData(launchPolicy, host, objectClass, policy, ctx);
            } catch(NamingException e) {
                // ignored, the entry will be looked up again on the next launch
            }
        }
    }

    /**
     *  Remove the naming listeners from the EventContexts.
     */
    public void close()
    {
        // Each listener is removed only if it was registered. Failures are ignored so that close
        // always tries both.
        if (listener != null && src != null) {
            try {
                src.removeNamingListener(listener);
            } catch (NamingException e) {
            }
        }
        if (globalListener != null && globalSrc != null)
        {
            try
            {
                globalSrc.removeNamingListener(globalListener);
            }
            catch (NamingException e)
            {
            }
        }
    }

    /**
     * Insert the data related to the application launch config settings into DataHolder,
     * this data come from ServerPolicy.
     */
    @Override
    public void insertAppLaunchConfigData(Attributes dataHolder, IServerPolicy policy)
    {
        dataHolder.put("scottasavepassworduiinitialstate", policy.getLaunchSavePasswordUIInitialState());
        dataHolder.put("scottasavepassworduiactivestate", policy.getLaunchSavePasswordUIActiveState());
        dataHolder.put("scottaalwayssmartcarduiinitialstate", policy.getLaunchAuthSmartCardAlwaysInitialState());
        dataHolder.put("scottaalwayssmartcarduiactivestate", policy.getLaunchAuthSmartCardAlwaysActiveState());
        dataHolder.put("scottaagedthirdtierpassword", policy.getLaunchAgedThirdTierPassword());
        dataHolder.put("scottaallowthirdtierpassworddialog", policy.getLaunchAllowThirdTierPasswordDialog());
        // Numeric settings are stored as decimal strings, for example a timeout of 30 becomes
        // "30".
        dataHolder.put("scottareconnecttimeout", Integer.toString(policy.getLaunchReconnectTimeout()));
        dataHolder.put("scottalongtimeout", Integer.toString(policy.getSessionLongTimeout()));
        dataHolder.put("scottashorttimeout", Integer.toString(policy.getSessionShortTimeout()));
        dataHolder.put("scottaaipkeepalive", Integer.toString(policy.getSessionAIPKeepAlive()));
        dataHolder.put("scottaappserveraffinity", Integer.toString(policy.getAppServerAffinityWeighting()));
    }

    private void insertArrayConfigData(Attributes dataHolder, IServerPolicy policy)
    {
        // These are stored as Boolean and Integer objects, not strings like the launch settings
        // above.
        dataHolder.put("clipboard.enabled", Boolean.valueOf(policy.getClipboardEnabled()));
        dataHolder.put("clipboard.clientlevel", Integer.valueOf(policy.getClipboardClientLevel()));
        dataHolder.put("xrandr.enabled", Boolean.valueOf(policy.getRandrEnabled()));
        dataHolder.put("serialport.enabled", Boolean.valueOf(policy.getSerialPortEnabled()));
    }

    /**
     * Adds the launch type attribute, taken from the last entry of the
     * ordered list of object classes. Nothing is added if the list is empty.
     *
     * @param rattrs The attribute set to update.
     * @param subAndSuperclasses The ordered list of object classes.
     */
    private void addLaunchTypeAttribute(Attributes rattrs, List<String> subAndSuperclasses)
    {
        int listElements = subAndSuperclasses.size();
        if (listElements > 0)
        {
            // The last entry is the most specific class, because the list from orderObjectClasses
            // runs from general to specific.
            String sAppClass = subAndSuperclasses.get(listElements - 1);
            rattrs.put("scottaapplicationlaunchtype", sAppClass);
        }
    }

    /**
     * This class simply handles when a notification is obtained
     * by calling updateCachedData.
     */
    class ConfigChangeHandler implements ObjectChangeListener
    {
        private String tier2host;

        public ConfigChangeHandler(String host)
        {
            tier2host = host;
        }

        @Override
        public void objectChanged(NamingEvent evt)
        {
            // This runs on the JNDI event thread. updateCachedData returns at once if another
            // update is in progress.
            updateCachedData(tier2host);
        }

        @Override
        public void namingExceptionThrown(NamingExceptionEvent e)
        {}
    }
}
