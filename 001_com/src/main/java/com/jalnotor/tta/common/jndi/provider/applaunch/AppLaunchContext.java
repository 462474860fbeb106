package com.jalnotor.tta.common.jndi.provider.applaunch;

import com.oracle.sgd.server.passcache.PasscacheLifecycleHandler;
import com.jalnotor.cid.common.Serialize;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.PermissivePolicy;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.asadutils.CannotDoException;
import com.jalnotor.tta.common.asadutils.ExpiredEvaluationException;
import com.jalnotor.tta.common.asadutils.ExtendedErrorException;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.applaunch.asp.AppServerProvider;
import com.jalnotor.tta.common.jndi.provider.config.Substitutor;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheRead;
import com.jalnotor.tta.common.jndi.provider.passcache.StringPair;
import com.jalnotor.tta.common.jndi.util.ENSAttributeExtractor;
import com.jalnotor.tta.common.launch.LaunchInfo;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.devices.DeviceManager;
import com.jalnotor.tta.server.endpoint.ClientInfo;
import com.jalnotor.tta.server.endpoint.EndPointInfo;
import com.jalnotor.tta.server.endpoint.EndPointInfoException;
import com.jalnotor.tta.server.endpoint.EndPointInfoProvider;
import com.jalnotor.tta.server.launch.ClientOverrides;
import com.jalnotor.tta.server.launch.ILaunchModel;
import com.jalnotor.tta.server.launch.LaunchManager;
import com.jalnotor.tta.server.launch.LaunchModel;
import com.jalnotor.tta.server.launch.LaunchTracer;
import com.jalnotor.tta.server.license.LicenseLogPolicy;
import com.jalnotor.tta.server.license.LicenseMapping;
import com.jalnotor.tta.server.license.ViewsSpaceMonitor;
import com.jalnotor.tta.server.loadbalancing.common.BaseLoadBalancingLogic;
import com.jalnotor.tta.server.loadbalancing.common.ConnectionAndAppSupportCache;
import com.jalnotor.tta.server.loadbalancing.common.CpuLoadTable;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchEnumeration;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.ILaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.ILoadBalancingLogic;
import com.jalnotor.tta.server.loadbalancing.common.LaunchCandidate;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroups;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.loadbalancing.common.LoadBalancingException;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;
import com.jalnotor.tta.server.loadbalancing.constraints.AIPRoutingConstraint;
import com.jalnotor.tta.server.loadbalancing.constraints.ILoadBalancingConstraint;
import com.jalnotor.tta.server.loadbalancing.tier2.BaseTier2LoadBalancingInfo;
import com.jalnotor.tta.server.loadbalancing.tier2.BaseTier2LoadBalancingPolicy;
import com.jalnotor.tta.server.loadbalancing.tier2.ITier2LoadBalancingPolicy;
import com.jalnotor.tta.server.loadbalancing.tier2.Tier2LaunchException;
import com.jalnotor.tta.server.loadbalancing.tier3.BaseTier3LoadBalancingInfo;
import com.jalnotor.tta.server.loadbalancing.tier3.BaseTier3LoadBalancingPolicy;
import com.jalnotor.tta.server.loadbalancing.tier3.ITier3LoadBalancingPolicy;
import com.jalnotor.tta.server.loadbalancing.tier3.Tier3LaunchException;
import com.jalnotor.tta.server.login.IDisplayNameLogic;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.schema.AttributeNamesEnum;
import com.jalnotor.tta.server.security.cfgtools.SecurityMethod;
import com.jalnotor.tta.server.server.JServer;
import com.jalnotor.tta.server.sessions.ApplicationSessionObject;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;
import com.jalnotor.tta.server.sessions.IEmulatorSessionModel;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.InitialisingSessionInfo;
import com.jalnotor.tta.server.sessions.LaunchableSessionObject;
import com.jalnotor.tta.server.sessions.ServiceSessionObject;
import com.jalnotor.tta.server.sessions.SessionId;
import com.jalnotor.tta.server.sessions.SessionModel;
import com.jalnotor.tta.server.sessions.SessionObject;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 *
 * AppLaunchContext is a directory context representing the application launch service.
 * It supports creating subcontexts to applications/services and subsequently connecting to them.
 *
 */
public class AppLaunchContext extends SimplePartialCompositeContext {

    private static final String CLIENT_PROPS = "client.";
    private static final String CHARACTER_APPOBJECT = "character";
    private static final LicenseMapping licenseMapping = new LicenseMapping();
    private static final String ARRAY_PRINT_MASTER_DNS_ATTRIB_NAME =
                    "scottaprintdnsname";
    private static final String ATTRIB_PASSCACHE_CHANGE_ON_SUCCESS =
                    "scottapasscachechangeonsuccess";
    private static final String ATTRIB_PASSCACHE_CHANGE_ON_FAILURE =
                    "scottapasscachechangeonfailure";
    private static final String ATTRIB_PASSCACHE_KEY =
                    "scottapasscachekey";
    private static final String ATTRIB_PASSCACHE_DISPLAY_HOST =
                    "scottapasscachedisplayhost";
    private static final String ATTRIB_PASSCACHE_ENABLED =
                    "scottapasscacheenabled";

    private static final String ATTRIB_TIER3_CANDIDATES =
                    "scottatier3candidates";
    private static final String ATTRIB_RESUMPTION =
                    "scottaresumption";
    private static final String ATTRIB_LAUNCHTYPE =
                    "scottalaunchtype";
    private static final String ATTRIB_SECONDTIER =
                    "scottasecondtierdns";
    private static final String ATTRIB_THIRDTIER =
                    "scottathirdtierdns";
    private static final String ATTRIB_SESSINFO =
                    "scottasessioninfo";
    private static final String ATTRIB_WEBTOPSESSNAME =
                    "scottawebtopsessionname";
    private static final String ATTRIB_LOGGINGTIERDNS  =
                    "scottaloggingtierdns";
    private static final String ATTRIB_LAUNCHID =
                    "scottalaunchid";
    private static final String ATTRIB_ENHANCED_LOGGING  =
                    "scottaenhancedlogging";
    private static final String ATTRIB_AUDIO_ENABLED  =
                    "scottaaudioenabled";
    private static final String ATTRIB_UNIXAUDIO_QUALITY =
                    "scottaunixaudioquality";
    private static final String ATTRIB_AUDIOIN_ENABLED  =
                    "oraclesgdaudioinenabled";
    private static final String ATTRIB_UNIXAUDIOIN_ENABLED  =
                    "oraclesgdunixaudioinenabled";

    private static final String PRINTSERVICE = "printservice";
    private static final String CDMSESSIONTYPE = "CDM";
    private static final String CHANNELLOADBALANCE_ATTR = "lorranix-config-cpeconfig-loadbalancing";
    private static final String CHANNELLOADBALANCE_LOCAL = "local";
    private static final String AUDIOSESSIONTYPE = "AUDIO";
    private static final String AUDIOINSESSIONTYPE = "AUDIOIN";
    private static final String SCARDSESSIONTYPE = "SCARD";
    private static final String IOSESSIONTYPE = "IO";

    private static final int LAUNCH_TYPE_NORMAL = 0;
    private static final int LAUNCH_TYPE_MANUALLOGIN = 1;
    private static final int LAUNCH_TYPE_NATIVEDOCVIEWER = 2;

    private static final String HOSTADDR = "hostaddress";
    private static final String HOSTDNS = "hostdns";
    private static final String USERNAME = "username";
    private static final String PASSWD   = "password";
    private static final String HOSTDISPLAY = "passcachedisplay";
    private static final String HOSTLOCALE = "hostlocale";
    private static final String HOSTDOMAIN = "hostdomain";
    private static final String HOSTAUTHTYPES = "hostauthtypes";
    private static final String PLACEHOLDER_HOSTNAME = "placeholder_hostname";
    private static final String SOAP_CLIENT_VERSION = "tccsoapclientversion";
    private static final String BROWSER = "browser";

    private static final String[] MASTER_ATTRIBS = {
        ATTRIB_TIER3_CANDIDATES,
        ATTRIB_THIRDTIER,
        "webtopchecked"};

    private static final String ATTRIB_SCOTTAATTORNEYPREFIX = "scottaattorneyprefix";
    private final LaunchLogPolicy log = LaunchLogPolicy.POLICY;
    private final ThreadLocal<Boolean> m_IsMaster = new ThreadLocal<>();

    //These are used to cache launch data (webtop name, launch object, user names...)
    //within the context of a thread.
    private static final ThreadLocal<String> sm_SessionId = new ThreadLocal<>();
    private static final ThreadLocal<String> sm_WebtopSessionName = new ThreadLocal<>();
    private static final ThreadLocal<ILaunchObject> sm_LaunchObject = new ThreadLocal<>();
    private static final ThreadLocal<String[]> sm_UserNames = new ThreadLocal<>();
    private static final ThreadLocal<String> sm_PersistentName = new ThreadLocal<>();
    private static final ThreadLocal<String> sm_ConnectionType = new ThreadLocal<>();
    private static final ThreadLocal<DirContext> sm_InitialTFNContext = new ThreadLocal<>();
    private static final String FROMMASTER = "com.jalnotor.tta.common.jndi.provider.applaunch.frommaster";

    /**
     * Constructor.
     *
     * @param env
     * @param next The rest of the chain
     * @param provider
     * @throws NamingException
     */
    public AppLaunchContext(Hashtable env, SimplePartialCompositeContext next, String provider)
            throws NamingException
    {
        super(env, next, provider);
    }

    public AppLaunchContext(AppLaunchContext original) throws NamingException {
        super(original);
    }

    @Override
    public void verifyProperties() throws NamingException {
    }

    
    // ----------------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------------

    /**
     * Process the client override attributes and add them to the policy if
     * appropriate.
     * @param policyAttributes The policy attributes object
     * @param clientAttributes Attributes from the client
     */
    private void addClientAttributes(final Attributes policyAttributes,
        Attributes clientAttributes, final ClientOverrides clientOverrides)
    {
        try {
            final Set allowedValues = clientOverrides.getAllowedValues();
            final ClientOverrides.ClientOverrideType overrideType = clientOverrides.getType();
            for (NamingEnumeration cas = clientAttributes.getAll(); cas.hasMore(); ) {
                Attribute clientAttribute = (Attribute) cas.next();
                String clientAttributeName = clientAttribute.getID();
                if (clientAttributeName.equals(AttributeNames.LCOBJECTCLASS) ||
                    clientAttributeName.equals("scottasessionid"))
                {
                    continue; //These attributes must not be copied from client
                }
                if (overrideType == ClientOverrides.ClientOverrideType.ID_FULLYALLOWED) {
                    //All attributes are added when fully allowed
                    addTranslatedAttributeToPolicy(policyAttributes,
                        clientAttribute);
                } else if (clientAttributeName.startsWith(CLIENT_PROPS)) {
                    //Handle attributes that should be added regardless of
                    //client override settings
                    addTranslatedAttributeToPolicy(policyAttributes,
                        clientAttribute);
                } else if (overrideType == ClientOverrides.ClientOverrideType.ID_DYNAMIC) {
                    if (clientAttributeName.startsWith("dynamic"))
                        addTranslatedAttributeToPolicy(policyAttributes, clientAttribute);

                } else if (overrideType == ClientOverrides.ClientOverrideType.ID_SELECTIVE) {
                    if (allowedValues.contains(clientAttributeName))
                        addTranslatedAttributeToPolicy(policyAttributes, clientAttribute);

                } else if (overrideType == ClientOverrides.ClientOverrideType.ID_DYNAMICSELECTIVE) {
                    if (clientAttributeName.startsWith("dynamic"))
                        addTranslatedAttributeToPolicy(policyAttributes, clientAttribute);
                    else if (allowedValues.contains(clientAttributeName))
                        addTranslatedAttributeToPolicy(policyAttributes, clientAttribute);
                }
            }
        }
        catch (NamingException e) {
            //Should never occur - directory is under our control.
        }
    }

    /**
     * Set the manual login host and transport on the launch object.
     *
     * Side-effect alert!
     *
     * @param app The launch object to modify
     * @param attrs The attributes from the launch request
     */
    private void setManualLoginHost(ILaunchObject app, Attributes attrs)
    {
        try {
            Attribute hosts = attrs.get("scottahosts");
            if (hosts != null) {
                String hostUrl = hosts.get().toString();
                if (null != hostUrl && hostUrl.startsWith(".../_")) {
                    //Any new values will overwrite any existing values in the
                    //launch object
                    app.put("scottahosts", hostUrl.substring(9)); // drop the 9-character prefix, e.g. ".../_dns/"
                }
                else {
                    app.put(hosts);
                }
            }

            //Set the transport, if it exists in the attrs
            Attribute transport = attrs.get("scottatransport");
            if (transport != null)
                app.put(transport);
        }
        catch (NamingException ne) {
        }
    }

    /**
     * Set native document viewer launch arguments, if present in the original
     * request
     *
     * @param app The launch object to modify
     * @param attributes The attributes from the launch request
     */
    private void setNativeDocViewerArguments(ILaunchObject app, Attributes attributes) {
        try {
            Attribute arguments = attributes.get("scottaarguments");
            if (arguments != null) {
                app.put(arguments);
            }
        } catch (Exception e) {
        }
    }
    
    
    /**
     * Check the launch attributes to identify how the app was launched.
     *
     * @param attrs The launch attributes.
     * @return Type of launch, either normal (0) or manual login (1) or
     *         native document viewer (2)
     */
    private int launchType(final Attributes attrs) {
        try {
            Attribute launchSpecialAttr = attrs.get("scottalaunchspecial");
            if (launchSpecialAttr == null) {
                return LAUNCH_TYPE_NORMAL;
            } else {
                String launchSpecialMessage = launchSpecialAttr.get().toString();
                if ("manuallogin".equals(launchSpecialMessage)) {
                    return LAUNCH_TYPE_MANUALLOGIN;
                } else if ("nativedocviewer".equals(launchSpecialMessage)) {
                    return LAUNCH_TYPE_NATIVEDOCVIEWER;
                } else {
                    return LAUNCH_TYPE_NORMAL;
                }
            }
        } catch (NamingException e) {
            return LAUNCH_TYPE_NORMAL;
        }
    }

    /**
     * Check if this is a manual login
     *
     * @param attrs
     * @return true| false
     */
    private boolean isManualLogin(final Attributes attrs) {
        Attribute launchSpecial = attrs.get("scottalaunchspecial");
        return launchSpecial != null && launchSpecial.contains("manuallogin");
    }

    private Iterator<SearchResult> getAllSessions(DirContext friendlyName, ILaunchObject launchObject, String uname, String machineName) throws NamingException {

        DirContext context = (DirContext)friendlyName.lookup("");
        context.addToEnvironment("java.naming.views.provider.search.excludeFailedDeref", "true");

        SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, true, true);

        NamingEnumeration<SearchResult> answer = null;
        try {
            DirContext ctx = (DirContext)context.lookup("");
            ctx.addToEnvironment("java.naming.views.provider.search.excludeFailedDeref", "true");

            String filter = "(objectclass={0})";
            String[] ar = {"scottaapplicationsession"};
            CompositeName name = new CompositeName (".../_service/sco/tta/views/_app");
            name.add(launchObject.toString()).add("_user").add(uname);
            if (machineName.length() > 0)
                name.add("_machine").add(machineName);
            answer = ctx.search(name, filter, ar, sc);

        } catch (NamingException e) {
            throw e;
        }

        List<SearchResult> sessionlist = new ArrayList<>();
        while(answer.hasMoreElements())
            sessionlist.add(answer.nextElement());

        return sessionlist.iterator();
    }

    /**
     * Perform initial checks on the inputs.
     * @param name
     * @param attribs
     * @param cont
     */
    private void checkInput(final FlatName name, final Attributes attribs,
        final Continuation cont) throws NamingException {

        if(isEmpty(name))
            throw namingException(NameAlreadyBoundException.class, cont);

        if(attribs == null)
            throw namingException(CannotDoException.class, "No attributes in launch request.", cont);

        prettyPrint("Launch attempt with name: " + name, attribs);
    }

    /**
     * Identify what's being launched
     * @param attribs The launch attributes
     * @return true for an application launch, false for a service launch
     */
    private boolean isApplicationLaunch(Attributes attribs, Continuation cont) throws NamingException {
        Attribute obsAttr = attribs.get(AttributeNames.LCOBJECTCLASS);
        if (obsAttr != null) {
            if (obsAttr.contains("launchpolicy"))
                return true;
            else if (obsAttr.contains("servicepolicy"))
                return false;
        }
        throw namingException(CannotDoException.class, "Missing or invalid objectclass attribute", cont);
    }

    /**
     * A manual login is never the master.  Otherwise the request is the master
     * unless the "donotredirect" attribute is true.
     * @param attribs The launch attributes
     * @return true|false
     */
    private boolean isMaster(final Attributes attribs) throws NamingException {
        if (isManualLogin(attribs))
            return false;

        Attribute attr = attribs.get("donotredirect");
        Boolean redir = false;
        if (attr != null)
            redir = (Boolean)attr.get();
        if (!redir) // note this is the opposite of the attr name
            return true;

        return false;
    }

    /**
     * Is this a resumption request
     * @param attribs
     * @return
     */
    private boolean isResumption(Attributes attribs) throws NamingException {
        Attribute resume = attribs.get(ATTRIB_RESUMPTION);
        if (resume != null)
            return (Boolean)resume.get();
        return false;
    }

    /**
     * Get the user names
     * @return The usernames from the federation context
     */
    private String[] getUserNames(Continuation cont) throws NamingException {
        String[] names = getUserNames();
        if (names.length < 1)
            throw namingException(CannotDoException.class, "Authentication problem: no information in environment. Cannot launch application/service.", cont);
        return names;
    }

    private String[] getUserNames() throws NamingException {
        String[] names = sm_UserNames.get();
        if (names == null) {
            names = getAuthAgent().getNames(getEnvironment());
            if (m_IsMaster.get())
                sm_UserNames.set(names);
        }
        return names;
    }

    private String getTemplateName(String[] names, String defaultname) {
        String tmplname = defaultname;
        for(int i = 1; i < names.length; i++) {
            if(names[i].startsWith(".../_ens/")) {
                tmplname = names[i];
                break;
            }
        }
        return tmplname;
    }

    private String getPersistentName() throws NamingException {
        String pname = sm_PersistentName.get();
        if (pname == null) {
            @SuppressWarnings("unchecked")
            Hashtable<String, String> authEnv = (Hashtable<String, String>)getEnvironment().clone();
            authEnv.put("com.jalnotor.tta.server.login.auth.set", "persistent");
            pname = getAuthAgent().getNames(authEnv)[0];

            if (m_IsMaster.get())
                sm_PersistentName.set(pname);
        }
        return pname;
    }

    private String getWebtopSessionName() throws NamingException {
        String sname = sm_WebtopSessionName.get();
        if(sname != null)
            return sname;

        String[] names = getUserNames();
        for(int i = names.length - 1; i > -1; i--) {
            if(names[i].startsWith(".../_dns")) {
                CompositeName cname = new CompositeName(names[i]);
                if(cname.get(cname.size() -2).equals("session")) {
                    if (m_IsMaster.get())
                        sm_WebtopSessionName.set(names[i]);
                    return names[i];
                }
            }
        }
        return null;
    }

    /**
     * Get the application object that is being launched, either from the directory
     * or more complex object in the case of a manual login.
     * @param named
     * @param requestAttributes - In/Out parameter
     * @param cont
     * @param sp
     * @return appObject
     * @throws NamingException
     */
    private ILaunchObject getApplication(final FlatName named, Attributes requestAttributes,
        final Continuation cont, final IServerPolicy sp, DirContext fedCtxt) throws NamingException {

        ILaunchObject appObject = sm_LaunchObject.get();
        if(appObject != null)
            return appObject;

        if(isApplicationLaunch(requestAttributes, cont))
            switch (launchType(requestAttributes)) {
                case LAUNCH_TYPE_MANUALLOGIN:
                    //Use the "Aged Password Handler" application object
                    String ordoman = ".../_ens/o=Lorranix System Objects/cn=Aged Password Handler";

                    //Assign the APH to the session
                    requestAttributes.put("scottasessionappname", ordoman);

                    appObject = new LaunchApp(ordoman, sp, fedCtxt);
                    setManualLoginHost(appObject, requestAttributes);
                    m_IsMaster.set(false);

                    break;
                case LAUNCH_TYPE_NATIVEDOCVIEWER:
                    appObject = new LaunchApp(requestAttributes.get("scottasessionappname"), sp, fedCtxt);
                    setNativeDocViewerArguments(appObject, requestAttributes);
                    break;
                default:
                    appObject = new LaunchApp(requestAttributes.get("scottasessionappname"), sp, fedCtxt);
            }
        else {
            appObject = new LaunchService(named.toString());
            requestAttributes.put(appObject.toAttribute());  //Add content to attributes, as subsequent checks requires info.
        }


        if(appObject == null)
            throw new NamingException("Cannot create launch object");

        //Save the app launch object
        if (m_IsMaster.get())
            sm_LaunchObject.set(appObject);

        return appObject;
    }

    /**
     * Send the launch request to another node.
     *
     * @param flatName The URL of the application/service being launched
     * @param peername The peer to connect to
     * @param tier3TFNs Array of Tier3 hosts for Launch/Resume information
     * @param appObject The application object being launched/resumed
     * @param uname The username on behalf of which the launch/resume is running
     * @param isRemoteResume Flag to indicate if this is a resume from session state
     * @param requestAttributes Launch request attributes sent from client
     * @param sp Server Policy object
     * @param fedCtxt Federation-root DirContext object
     * @return LaunchResponseContext holding the remote launch response
     * @throws NamingException
     */
    private DirContext doTargetedLaunch(final FlatName flatName, final String peername,
            final Vector tier3TFNs, final ILaunchObject appObject, final String uname,
            final boolean isRemoteResume, final Attributes requestAttributes,
            final IServerPolicy sp, final DirContext fedCtxt)
            throws NamingException {

        /* Check the acceptNewConnections value of the target server.
         * If it is "disabled", immediately fail the launch attempt.
         * Remote resume attempts are not stopped. */
        if (!isRemoteResume) {
            String serverAcceptNewConns = sp.getAcceptNewConnections(peername);
            if (serverAcceptNewConns == null)
                serverAcceptNewConns = "enabled";

            if (serverAcceptNewConns.toLowerCase().equals("disabled")) {
                // The print service may still be started when new connections are disabled.
                if (!flatName.toString().equals(PRINTSERVICE)) {
                    log.applicationLaunchServerDisabled(peername);
                    ConnectionAndAppSupportCache.getInstance().clearCaches();
                    throw new ServerLockoutException(
                            "Server is disabled. Cannot launch " + appObject);
                }
            }
        }

        Name cname = sp.getTFNRemoteServiceRoot(peername, "applaunch").add(flatName.get(flatName.size() -1));
        DirContext ctx = getInitialFederationDirContext(getEnvironment());
        setMasterProperty(ctx);

        //Clone the initial request.  Ensure that donotredirect is set.
        Attributes llattrs = (Attributes)requestAttributes.clone();
        Attribute  dnr = llattrs.get("donotredirect");
        if(dnr == null) {
            llattrs.put("donotredirect", Boolean.TRUE);
        } else if(!(Boolean)dnr.get(0)) {
            dnr.set(0, true);
        }

        //Set the launch attributes for Resume information
        llattrs.put(ATTRIB_RESUMPTION, isRemoteResume);

        //Set the launch attributes for Third Tier layering information
        Attribute t3cands = new BasicAttribute(ATTRIB_TIER3_CANDIDATES, true); //Ordered
        if (tier3TFNs != null) {
            for (int i = 0; i < tier3TFNs.size(); i++)
                t3cands.add(((LaunchHost) tier3TFNs.elementAt(i)).getTFNName());
        }
        llattrs.put(t3cands);
        llattrs.put(ATTRIB_SECONDTIER, peername);
        LogEvent launchRemoteEvent = LaunchLogPolicy.POLICY.applicationLaunchRemoteEvent();
        if (launchRemoteEvent.test()) {
            LogMessage launchRemoteMessage = LaunchLogPolicy.POLICY.applicationLaunchRemoteMessage(
                    uname, appObject.toString(), peername);
            launchRemoteEvent.log(launchRemoteMessage);
        }

        //Set the Logging Tier DNS Name to be the host processing the launch
        //request from the Client.
        llattrs.put(ATTRIB_LOGGINGTIERDNS, sp.getPeerDNSName());

        //Pass on the launch id if one was put into the attributes
        Attribute launchId = requestAttributes.get(ATTRIB_LAUNCHID);
        if (launchId != null)
            llattrs.put(ATTRIB_LAUNCHID, launchId.get().toString());

        Attribute snattr = requestAttributes.get("scottasessionname");
        if (snattr != null)
        {
            LaunchTracer.launchStarted(uname, snattr.get().toString());
        }

        ctx.addToEnvironment("java.naming.asad.timeout", Integer.toString(EmulatorSessionModel.auxServerTimeout*2));
        DirContext bleh = ctx.createSubcontext(cname, llattrs);
        //The above action may throw a NamingException from other peer.
        LogEvent resumeEvent = LaunchLogPolicy.POLICY.applicationLaunchRemoteSuccessEvent();
        if (resumeEvent.test()) {
            LogMessage resumeMessage = LaunchLogPolicy.POLICY.
                applicationLaunchRemoteSuccessMessage(uname, appObject.toString(), peername);
            resumeEvent.log(resumeMessage);
        }
        Attributes retattrs = bleh.getAttributes("");
        updateCpuLoad(retattrs, peername, sp, fedCtxt);
        //Add webtop session to final result
        String wtname = getWebtopSessionName();
        if(wtname != null)
            retattrs.put(ATTRIB_WEBTOPSESSNAME, wtname);
        //Increment sessions initialising count
        Attribute aattr = retattrs.remove(ATTRIB_SESSINFO);
        /* Note: Deserialize in try block -- failure is ok. */
        if (aattr != null) {
            try {
                InitialisingSessionInfo info =
                    (InitialisingSessionInfo) Serialize.deserialize((byte[]) aattr.get());
                if (!info.isLocal(sp)) {
                    info.addInitialisingSession();
                }
            } catch (Exception ex) {
            }
        }

        LaunchResponseContext resCtxt = new LaunchResponseContext(getEnvironment(), retattrs);
        if (snattr != null)
        {
            LaunchTracer.launchEnded(uname, snattr.get().toString());
        }
        return resCtxt;
    }

    /**
     * Launch as master: try to resume an existing session, otherwise pick
     * candidate servers by load balancing and forward the launch to them.
     * @param flatName
     * @param appObject
     * @param requestAttributes
     * @param cont
     * @param fedCtxt
     * @param sp
     * @return
     */
    private DirContext doLaunch(final FlatName flatName, final ILaunchObject appObject,
        final Attributes requestAttributes, final Continuation cont,
        final DirContext fedCtxt, final IServerPolicy sp) throws NamingException,
        LoadBalancingException {
        /* Get the username */
        final String[] names = getUserNames(cont);
        final String uname = names[0];
        try {
            addDeviceAttributes(requestAttributes, sp);
        } catch (NamingException ne) {
            throw ne;
        }

        try {
            DirContext result = attemptSessionResume(flatName, appObject, uname, requestAttributes, cont, fedCtxt, sp);
            if (result != null)
                return result;
        } catch (NamingException ne) {
            throw ne;
        }

        //Generate a launch id for logging
        String launchId = createLaunchId(uname, appObject.toString());
        LaunchManager.logInfo(launchId, "LaunchManager.StartLaunch",
            new String[]{appObject.toString(), uname});
        //Add it to the attributes so we can pick it up in the local launch
        requestAttributes.put(ATTRIB_LAUNCHID, launchId);

        //Check The sessions that are running and identify session name
        checkRunningSessions(launchId, appObject, requestAttributes, uname, fedCtxt);

        //Log the launch request
        LogEvent launchRequestEvent = LaunchLogPolicy.POLICY.applicationLaunchRequestEvent();
        if (launchRequestEvent.test()) {
            LogMessage launchRequestMessage = LaunchLogPolicy.POLICY.applicationLaunchRequestMessage(
                    uname, appObject.toString(), false);
            launchRequestEvent.log(launchRequestMessage);
        }
        
        final long timeStarting = System.currentTimeMillis();

        // create tier 2 launch groups.
        final ILaunchGroups tier2LaunchGroups = getTier2LaunchGroups(
            appObject, fedCtxt, requestAttributes, uname, sp);
        log.tier2LaunchGroups(tier2LaunchGroups);

        // create tier 3 launch groups.
        final ILaunchGroups tier3LaunchGroups = getAppServerLaunchGroups(appObject,
                fedCtxt, requestAttributes, uname, sp);

        // create a load balancing policy.
        ILoadBalancingLogic logic = null;
        try {
            logic = sp.getLoadBalancingLogic();
        } catch (ConfigException ce) {
            logic = new BaseLoadBalancingLogic();
        }
        
        ILoadBalancingConstraint constraint = null;
        try {
            constraint = sp.getLoadBalancingConstraint();
        } catch (ConfigException ex) {
            constraint = new AIPRoutingConstraint();
        }
        
        final ILaunchEnumeration launchOrders = logic.getLaunchCandidate(
            tier2LaunchGroups, tier3LaunchGroups, constraint);
        final long timeTaken = System.currentTimeMillis() - timeStarting;
        log.launchDecisionTiming(timeTaken);

        //Try each candidate in turn until one launch succeeds
        NamingException prev = null;
        while(launchOrders.hasMoreElements(prev)) {
            LaunchCandidate candidate = launchOrders.nextElement(prev);

            String tier2name = candidate.getTier2Host().getPeername().toLowerCase();
            Vector tier3s = candidate.getTier3Hosts();
            LaunchManager.logInfo(launchId, "LaunchManager.AssignedTiers",
                new String[]{tier2name, tier3s.toString()});
            try {
                return doTargetedLaunch(flatName, tier2name, tier3s, appObject, uname,
                        false, requestAttributes, sp, fedCtxt);
            }
            catch (NamingException ne) {
                prev = ne;
                log.applicationLaunchRemoteFailure(uname, appObject.toString(),
                    tier2name, ne);
                LaunchManager.logError(launchId, "LaunchManager.LaunchRejected",
                    new String[]{tier2name, ne.getMessage()});
            }
        }

        LogEvent launchAllFailedEvent = LaunchLogPolicy.POLICY.applicationLaunchAllFailedEvent();
        if (launchAllFailedEvent.test()) {
            LogMessage launchAllFailedMessage = LaunchLogPolicy.POLICY.applicationLaunchAllFailedMessage(
                    uname, appObject.toString());
            launchAllFailedEvent.log(launchAllFailedMessage);
        }
        LaunchManager.logError(launchId, "LaunchManager.LaunchFailed",
            new String[0]);
        throw namingException(CannotDoException.class,
            "Unable to resume any session or launch a new one.", cont);
    }

    /**
     * App/service launch on peer designated as session-host.
     * @param flatName
     * @param appObject
     * @param requestAttributes
     * @param cont
     * @param cxt
     * @param sp
     * @return LaunchResponseContext representing the launched session
     */
    private DirContext doLocalLaunch(final FlatName flatName, final ILaunchObject appObject,
        final Attributes requestAttributes, final Continuation cont, final DirContext cxt,
        final IServerPolicy sp) throws NamingException, LoadBalancingException {

        DirContext result = null;
        LaunchableSessionObject sessionObject = null;
        final boolean isApplication = isApplicationLaunch(requestAttributes, cont);

        /* Check the acceptNewConnections value of this server.
         * If it is "disabled", immediately fail the launch attempt. */
        String serverAcceptNewConns = sp.getAcceptNewConnections();
        if (serverAcceptNewConns == null)
            serverAcceptNewConns = "enabled";
        if (serverAcceptNewConns.toLowerCase().equals("disabled")) {
            // The print service may still be started when new connections are disabled.
            if (!flatName.toString().equals(PRINTSERVICE)) {
                log.applicationLaunchServerDisabled(appObject.toString());
                ConnectionAndAppSupportCache.getInstance().clearCaches();
                throw namingException(
                        ServerLockoutException.class,
                        "Server is disabled. Cannot launch " + appObject, cont);
            }
        }

        /* Get the username and maybe user template information */
        final String[] names = getUserNames(cont);
        final String uname = names[0];
        final String tmplname = getTemplateName(names, uname);

        LogEvent launchLocalEvent = LaunchLogPolicy.POLICY.applicationLaunchLocalEvent();
        if (launchLocalEvent.test()) {
            LogMessage launchLocalMessage = LaunchLogPolicy.POLICY.
                applicationLaunchLocalMessage(uname, appObject.toString());
            launchLocalEvent.log(launchLocalMessage);
        }
        String peerdns = sp.getPeerDNSName();
        SessionId sessionId = new SessionId(SessionModel.getInstance().getUniqueTimeStamp(), peerdns, uname);

        //Update the launch tracing record
        Attribute snattr = requestAttributes.get("scottasessionname");
        if (isApplication && snattr != null)
        {
            LaunchTracer.localLaunchStarted(uname, snattr.get().toString(), sessionId.toString());
        }

        // Replace the launch id with the new session id
        Attribute launchid = requestAttributes.get(ATTRIB_LAUNCHID);
        if (launchid != null) {
            //Update the logger
            LaunchManager.updateLogIdentifier(launchid.get().toString(), sessionId.toString());
            //Remove the launch id from the request
            requestAttributes.remove(ATTRIB_LAUNCHID);
            //Set the new session id which we'll add to the response
            requestAttributes.put("scottasessionid", sessionId.toString());
        }

        // If logging to a different tier for this launch request then
        // store this in the LaunchManager cache so that the log contains the DNS name
        Attribute loggingtier = requestAttributes.get(ATTRIB_LOGGINGTIERDNS);
        if (loggingtier != null){
            String ltiername = loggingtier.get().toString();
            LaunchManager.storeSessionDnsMapping(sessionId.toString(), ltiername, sp);
        }

        // Get the required LaunchPolicy attributes for the session
        Attributes policy = null;

        DirContext flctxt = getInitialFederationDirContext(getEnvironment());

        if (isApplication) {
            // Check if user is allowed to launch this app.
            // If not, throw a NamingException
            checkUserPermission(appObject, uname, requestAttributes, sp);
            LaunchManager.logInfo(sessionId.toString(), "LaunchManager.LaunchPolicy",
                new String[0]);
            policy = buildAppLaunchPolicy(
                    requestAttributes, appObject, uname, tmplname, sessionId, peerdns, cxt, sp, flctxt);
        } else {
            policy = buildServiceLaunchPolicy(
                    requestAttributes, appObject, uname, tmplname, sessionId, peerdns, cxt, sp, flctxt);
        }
       
        final IEmulatorSessionModel esm = EmulatorSessionModel.getInstance();
        final DirContext ctxt = esm.getAuxServerContext();

        final Name name = new CompositeName(".../_launch").add(sessionId.toString());

        final DirContext ad = (DirContext)ctxt.lookup("");
        ad.addToEnvironment("java.naming.asad.timeout", Integer.valueOf(EmulatorSessionModel.auxServerTimeout).toString());
        DirContext nobj = ad.createSubcontext(name, policy);

        Attributes bleh = (Attributes)nobj.getAttributes("").clone();
        if(policy.get("scottasessionsecurity") != null)
            bleh.put("scottasessionsecurity", policy.get("scottasessionsecurity").get().toString());
        if(policy.get("scottaapplicationplacement") != null)
            bleh.put("scottaapplicationplacement", policy.get("scottaapplicationplacement").get().toString());
        if(policy.get("scottadisplayenginepage") != null)
            bleh.put("scottadisplayenginepage", policy.get("scottadisplayenginepage").get().toString());
        if(policy.get("scottadeviceperms") != null)
            bleh.put("scottadeviceperms", policy.get("scottadeviceperms").get().toString());
        if(policy.get("scottaprintingconfig") != null)
            bleh.put("scottaprintingconfig", policy.get("scottaprintingconfig").get().toString());

        if(policy.get("sgdgatewaytokenhost") != null)
            bleh.put("sgdgatewaytokenhost", policy.get("sgdgatewaytokenhost").get().toString());

        Attribute att = policy.get("scottaprintpeextdnsname"); //push this attribute to user context for print support
        if(att != null)
            bleh.put("scottaprintpeextdnsname", att.get().toString());
        att = policy.get("scottaprintpeport"); //push this attribute to user context for print support
        if(att != null)
            bleh.put("scottaprintpeport", att.get().toString());
        att = policy.get("scottaprintpesecurity"); //push this attribute to user context for print support
        if(att != null)
            bleh.put("scottaprintpesecurity", att.get().toString());

        
        if (isApplication)
            sessionObject = ApplicationSessionObject.initFactory(sessionId, bleh);
        else {
            sessionObject = ServiceSessionObject.initFactory(sessionId, bleh);
        }
        InitialisingSessionInfo sessionInfo = null;
        
        att = policy.get("scottaapplicationplacement");
        if (att == null || !att.get().toString().equals("localx")) {
            //Update count of sessions initialising - not for localX apps
            sessionInfo = esm.addInitialisingSession(flctxt, sessionObject, sp);
        }

        result = (DirContext)getObjectInstance(sessionObject, new FlatName(sessionObject.getSessionID()));
        Attributes resatts = result.getAttributes("");

        try {
            if(sessionInfo != null)
                resatts.put(ATTRIB_SESSINFO, Serialize.serialize(sessionInfo));
        }
        catch(IOException e) {}

        try {
            insertCpuLoadAttributes(resatts, sp, cxt);
        }
        catch(NumberFormatException e) {}

        try {
            //Add webtop session to final result
            String wtname = getWebtopSessionName();
            if(wtname != null)
                resatts.put(ATTRIB_WEBTOPSESSNAME, wtname);

            //Record the machine name used in the launch response
            att = policy.get("scottasessionlaunchhostname");
            if (att != null)
                resatts.put("scottasessionlaunchhostname", att.get().toString());
        }
        catch(NamingException ne) {}

        LaunchResponseContext resCtxt = new LaunchResponseContext(result.getEnvironment(), resatts);

        log.applicationLaunchLocalSuccess(uname, appObject.toString());

        //Update the session's launch tracing record
        if (isApplication && snattr != null)
        {
            LaunchTracer.localLaunchEnded(uname, snattr.get().toString(), sessionId.toString());
        }

        return resCtxt;
    }

    /**
     * Resume a session held on this server, either the one named by the
     * session id in the request or the first resumable one.
     * 
     * @param named
     * @param appObject
     * @param cont
     * @param requestAttributes
     * @param cxt
     * @param sp
     * @return
     * @throws NamingException
     */
    private DirContext doLocalResume(final FlatName named,
        final ILaunchObject appObject, final Continuation cont,
        final Attributes requestAttributes, final DirContext cxt,
        final IServerPolicy sp) throws NamingException {

        final String[] names = getUserNames(cont);
        final String uname = names[0];

        DirContext rslt = null;
        final IEmulatorSessionModel esm = EmulatorSessionModel.getInstance();
        Attribute sessAtt = getSessionIdAttribute(requestAttributes);
        if( (sessAtt != null) && (sessAtt.size() > 0) ) { // session id to resume was provided
            String sessId = sessAtt.get().toString();
            SessionObject soj = esm.getSession(sessId);
            if (soj != null) {
                rslt = resumeSession(named, appObject, requestAttributes, soj, cont, uname, cxt, sp);
            }
            else {
                throw new NamingException("Unable to resume session " + sessId);
            }
        }
        else { // attempt to resume the first matching session
            Enumeration sesses = esm.listApplicationSessions(uname, appObject.toString());
            while(sesses.hasMoreElements()) {
                try {
                    ApplicationSessionObject cand = (ApplicationSessionObject)sesses.nextElement();
                    rslt = resumeSession(named, appObject, requestAttributes, cand, cont, uname, cxt, sp);
                    break;
                }
                catch(NamingException ne) {
               }
            }
        }

        if (rslt == null) {
            throw namingException(CannotDoException.class, "Unable to resume session.", cont);
        }

        return rslt;
    }

    @Override
    public DirContext f_createSubcontext(final FlatName named,
        final Attributes attrs, final Continuation cont) throws NamingException {

       DirContext fedCtxt = null;
       IServerPolicy sp = null;
       m_IsMaster.set(isMaster(attrs)); //Must be first check

       try {
            sp = ServerPolicy.getServerPolicy();

            fedCtxt = sm_InitialTFNContext.get();
            if (fedCtxt == null) {
                fedCtxt = sp.getInitialTFNContext();
                if (m_IsMaster.get()) sm_InitialTFNContext.set(fedCtxt);
            }
        } catch (ConfigException ce) {
            Logger.getLogger(AppLaunchContext.class.getName()).log(Level.SEVERE, null, ce);
        }

        try {

        if (!isMasterPropertySet(this)) {
            removeMasterAttributes(attrs);
        }

        checkInput(named, attrs, cont);

        ILaunchObject appObject = null;
        try {
            appObject = getApplication(named, attrs, cont, sp, fedCtxt);
        } catch(NamingException ne) {
            throw namingException(CannotDoException.class, "Cannot create application to be launched", cont);
        }

        //check the license state and see if evaluation expired.
        if (ViewsSpaceMonitor.getLicenseModel().isEvalExpired()) {
            //Log that we are throwing the exception
            LicenseLogPolicy.POLICY.evalExpiredForLaunch(getUserNames(cont)[0], appObject.toString());
            throw new ExpiredEvaluationException();
        }

        final Attributes appattrs = appObject.getAttributes();
        if(appattrs != null) {
            //Only telnet and ssh transports are supported.
            final String transport = appattrs.get("scottatransport").get().toString();
            if(!transport.equals("telnet") && !transport.equals("ssh"))
                throw namingException(CannotDoException.class, "Transport " + transport +
                     " is not supported.", cont);
        }

        final String[] names = getUserNames(cont);
        if (names.length <= 0)
        	throw namingException(CannotDoException.class, "Cannot get username", cont);
        final String uname = names[0];

        if (m_IsMaster.get()) {
            //Looks up and stores the connection type and client addresses
            //in the launch attributes
            setClientConnectionType(attrs, uname);
        }

        //Check why we've been called - deal with print special case.
        final String lcname = named.toString().toLowerCase();
        if (lcname.equals(PRINTSERVICE)) {
            String primary = sp.getPrintingMasterDNSName().toLowerCase();
            Attribute a = attrs.get("scottanextjobname");
            //A next job name on a server overrides the printing master
            if(a != null) {
                String nextJob = a.get().toString();
                if(nextJob != null && nextJob.startsWith(".../_dns/"))
                    primary = nextJob.substring(9, nextJob.indexOf('/', 9)).toLowerCase();
            }

            if(sp.getPeerDNSName().equalsIgnoreCase(primary))
                return handleLaunch(doLocalLaunch(named, appObject, attrs, cont, fedCtxt, sp), fedCtxt, sp);
            else
                return handleLaunch(doTargetedLaunch(named, primary, null, appObject, uname, false, attrs, sp, fedCtxt), fedCtxt, sp);
        } else if (isChannelLaunch(lcname, attrs, sp, fedCtxt)){ 
            return handleLaunch(doLocalLaunch(named, appObject, attrs, cont, fedCtxt, sp), fedCtxt, sp);
        } else if (isClientAccessLocalLaunch(lcname, attrs, sp, fedCtxt)){ 
            return handleLaunch(doLocalLaunch(named, appObject, attrs, cont, fedCtxt, sp), fedCtxt, sp);
        } else if (m_IsMaster.get()) {
            //Use load balancing to decide where to launch
            return handleLaunch(doLaunch(named, appObject, attrs, cont, fedCtxt, sp), fedCtxt, sp);
        }
        else { //Not the master: are we resuming or launching?
            final boolean resume = isResumption(attrs);

            DirContext result = null;

            /*
             * 1) If resume, resume the session as supplied in the launch request
             * 2) Otherwise this server is the session host: launch the
             *    application/service.
             */
            if (resume) {
                result = doLocalResume(named, appObject, cont, attrs, fedCtxt, sp);
            } else {
                result = doLocalLaunch(named, appObject, attrs, cont, fedCtxt, sp);
            }

            return handleLaunch(result, fedCtxt, sp);
        }
        }
        catch(ExtendedErrorException eee) { //These originate elsewhere, but propagate them through
            ConnectionAndAppSupportCache.getInstance().clearCaches();
            throw eee;
        }
        catch(RuntimeException e) { //Pass thru
            throw e;
        }
        catch(ExpiredEvaluationException e) { //pass thru
            throw e;
        }
        catch(Exception e) { //Deal with the rest
            //Get the original exception contents (or just toString if there's no message)
            String exException = e.getMessage();
            if(exException == null || exException.length() == 0)
              exException = e.toString();

            //Mark the launch as complete in the launch log
            tidyLaunchLogging (attrs);
            
            //Add exception info as extended error - the contents of which will be displayed on the client
            AsadList extList = new AsadList(AsadAttribute.class);
            //add a name for the error which appears above error message...
            AsadAttribute asadAttribute = new AsadAttribute();
            asadAttribute.name( new AsadString("Error Details"));
            asadAttribute.values( new AsadList(AsadValue.class));
            //...followed by the exception message text itself
            AsadValue asadValue = new AsadValue();
            asadValue.locale(0);     //Use default locale
            asadValue.syntaxatom(1);
            asadValue.value(new AsadBinary(exException));
            asadAttribute.values().add(asadValue);
            asadAttribute.values_length(asadAttribute.values().length());
            extList.add(asadAttribute);
            
            NamingException bleh = new ExtendedErrorException(extList);
            //Keep the original exception as the root cause
            bleh.setRootCause(e);
            throw bleh;
        }
        finally {
            clearThreadLocalStorage();
        }
    }

    /**
     * Build the launch policy for a service launch.
     * @param requestAttributes
     * @param lo
     * @param fedCtx
     * @param sp
     * @return The service's launch policy
     * @throws NamingException
     */
    private Attributes buildServiceLaunchPolicy(Attributes requestAttributes, ILaunchObject lo, String usrDnsName, String tmplDnsName, SessionId sessionId, final String launchermachine, DirContext fedCtx, IServerPolicy sp, DirContext initialTFNCtx) throws NamingException {
        final ILaunchModel launchModel = LaunchModel.getInstance();
        BasicAttribute tmpAttr = null;

        //The policy attributes to be returned
        final Attributes outpolicy = new BasicAttributes();
        
        //Obtain and store the single service attribute that identifies the service class
        try {
            tmpAttr = new BasicAttribute("scottasessionappclass", lo.toString());
            launchModel.getConfigurationData(outpolicy, launchermachine, tmpAttr, sp, fedCtx);
        }
        catch(NamingException e) {
        }

        NamingEnumeration nen = requestAttributes.getAll();
        try {
            while (nen.hasMore()) {
                Attribute atr = (Attribute)nen.next();
                outpolicy.put(atr);
            }
        }
        catch(NamingException e) { 
            //drop out of loop, nothing more to do
        }

        //Add in some stuff
        outpolicy.put(new BasicAttribute(AttributeNames.LCOBJECTCLASS, "launchpolicy"));
        outpolicy.put(new BasicAttribute("scottalaunchtype", "service"));
        setIdAndOwnerAndTemplate(outpolicy, sessionId.toString(), usrDnsName, tmplDnsName);
        setLaunchTime(outpolicy);
        setLaunchHostNames(outpolicy, null, null, fedCtx);

        outpolicy.put(tmpAttr);
        //Add in a non-null prefix to ensure that attorney on the server side
        //constructs the correct user name.
        outpolicy.put(new BasicAttribute(ATTRIB_SCOTTAATTORNEYPREFIX,
            null == usrDnsName ? "" : usrDnsName));

        setHostPortAndSecurity(requestAttributes, outpolicy, usrDnsName, sp);

        addTranslatedAttributeToPolicy(outpolicy, requestAttributes.get("scottasessionclientip"));
        outpolicy.put(requestAttributes.get("sgdsessionxforwardclientip"));
        outpolicy.put(requestAttributes.get("sgdsessiontccclientip"));

        //Get just the session type for checks on audio and CDM requests.
        Attribute sessionType = requestAttributes.get("scottaservicesessiontype");
        // Get the device raw data so we can check if we can launch the CDM client
        Attribute rawData = requestAttributes.get("scottadevicerawdata");

        //add the webtop session name to the service attributes if available.
        String wtname = getWebtopSessionName();
        if(wtname != null)
            outpolicy.put(new BasicAttribute(ATTRIB_WEBTOPSESSNAME, wtname));

        //The print service gets its user data from the launch model.
        if(lo.toString().equalsIgnoreCase(PRINTSERVICE))
            launchModel.getUserData(outpolicy, usrDnsName, tmplDnsName, sp, fedCtx);

        prettyPrint("ServiceLaunch Policy", outpolicy);
        
        // Check we can actually do a launch - if not throw an exception.
        if (sessionType != null && sessionType.contains(CDMSESSIONTYPE)) {
            if (rawData != null) {
                if (wtname == null) {
                    throw namingException(NoPermissionException.class,
                        "Failed to launch CDM client (No webtop)", null);
                }
                if (!sp.isDeviceMappingEnabled()) {
                    throw namingException(NoPermissionException.class,
                        "The CDM client was not launched as the service is currently disabled", null);
                }
                //check we can create drives permissions!
                try {
                    //get the drives permissions so we can filter devices
                    Attributes wtatts = initialTFNCtx.getAttributes(
                        wtname, new String[]{"scottadeviceperms"});
                    Attribute drivePerms = wtatts.get(
                        "scottadeviceperms");
                    DeviceManager dm = new DeviceManager(sp);
                    Attribute allowedDevices =
                        dm.applyDataConstraints(rawData, drivePerms);
                    if (allowedDevices == null || allowedDevices.size() == 0) {
                        throw namingException(NoPermissionException.class,
                            "The CDM client was not launched as no drives are available for this user.", null);
                    }
                } catch (NamingException ne) {
                    throw ne;
                } catch (Exception e) {
                    throw namingException(OperationNotSupportedException.class,
                            "No installed Device Mapping Service", e, null);
                }
            }
        }
        if (sessionType != null && sessionType.contains(AUDIOSESSIONTYPE)) {
            if (wtname == null) {
                throw namingException(NoPermissionException.class,
                    "Failed to launch audio client (No webtop)", null);
            }
            if (!sp.isAudioEnabled() && !sp.isUnixAudioEnabled()) {
                throw namingException(NoPermissionException.class,
                    "The audio client was not launched as the service is currently disabled", null);
            }
        }
        if (sessionType != null && sessionType.contains(AUDIOINSESSIONTYPE)) {
            if (wtname == null) {
                throw namingException(NoPermissionException.class,
                    "Failed to launch audio input client (No webtop)", null);
            }
            if (!sp.isAudioInEnabled() && !sp.isUnixAudioInEnabled()) {
                throw namingException(NoPermissionException.class,
                    "The audio input client was not launched as the service is currently disabled", null);
            }
        }
        if (sessionType != null && sessionType.contains(IOSESSIONTYPE)) {
            if (wtname == null) {
                throw namingException(NoPermissionException.class,
                    "Failed to launch RDP IO client (No webtop)", null);
            }
        }
        if (sessionType != null && sessionType.contains(SCARDSESSIONTYPE)) {
            if (wtname == null) {
                throw namingException(NoPermissionException.class,
                    "Failed to launch smart card client (No webtop)", null);
            }
            if (!sp.isSCardEnabled()) {
                throw namingException(NoPermissionException.class,
                    "The smart card client was not launched as the service is currently disabled", null);
            }
        }
        
        return outpolicy;
    }
    
    /**
     * Build the launch policy for an application launch.
     * @param requestAttributes
     * @param lo
     * @param fedCtx
     * @param sp
     * @return The application's launch policy
     * @throws NamingException
     */
    private Attributes buildAppLaunchPolicy(Attributes requestAttributes, ILaunchObject lo, String usrDnsName, String tmplDnsName, SessionId sessionId, final String launchermachine, DirContext fedCtx, IServerPolicy sp, DirContext initialTFNCtx) throws NamingException {

        // must check this now to see if it's an H5C request - if so need to patch
        // up a few things in the returned policy
        Attribute helperTypeAtt = requestAttributes.get("tcchelpertype");
        boolean isH5C = ((helperTypeAtt != null) && (helperTypeAtt.get() != null) &&
                "H5C".equals(helperTypeAtt.get().toString()));

        final LaunchApp launchApp = (LaunchApp)lo;
        final Attributes appattrs = launchApp.getAttributes();

        final Attributes policy = new BasicAttributes();
        final ILaunchModel launchModel = LaunchModel.getInstance();

        Attributes appci = new BasicAttributes();
        Attribute appObjectClassAttribute = launchModel.getApplicationObjectClassData(appci, appattrs);


        //Put the keyboard map in for character applications
        if (appObjectClassAttribute.toString().lastIndexOf(CHARACTER_APPOBJECT) != -1)
        {
            Attribute atr = launchApp.getAttributes().get("scottakeyboardmap");
            if(atr != null) {
                String kbdMap = atr.get().toString();
                if(kbdMap != null)
                    addTranslatedAttributeToPolicy(policy, new BasicAttribute("scottacharkeyboardmap", kbdMap));
            }
        }

        launchModel.getConfigurationData(policy, launchermachine, appObjectClassAttribute, sp, fedCtx);

        //app class attributes stored in appci
        NamingEnumeration nen = appci.getAll();
        try {
            while (nen.hasMore()) {
                Attribute atr = (Attribute)nen.next();
                addTranslatedAttributeToPolicy(policy, atr);
            }
        }
        catch(NamingException e) {
            //drop out of loop, nothing more to do
        }

        //Add in the userid and the user template dns name if a user template exists.
        setIdAndOwnerAndTemplate(policy, sessionId.toString(), usrDnsName, tmplDnsName);

        launchModel.getUserData(policy, usrDnsName, tmplDnsName, sp, fedCtx);

        policy.put(requestAttributes.get(AttributeNames.LCOBJECTCLASS));
        policy.put(new BasicAttribute(ATTRIB_LAUNCHTYPE, "launch"));
        setLaunchTime(policy);

        //Make the decision on which host to use
        final ArrayList<String> tierNames = new ArrayList<>();
        selectTier3Host(policy, requestAttributes, tierNames, launchApp, launchermachine, fedCtx, sp);
        //Throw in any additional candidates
        addHostCandidates(policy, tierNames, fedCtx, usrDnsName, requestAttributes, sp);

        //Add locale attributes
        setUserLocale(policy, requestAttributes);
        //Add (optional) Message Code / Default Message attributes
        setMessageCode(requestAttributes, policy);

        //deal with 2nd Tier information
        setSecondTierDnsName(policy, requestAttributes);

        //Add authentication type information
        setAuthTypes(policy, sp);
        //Add application group information
        setApplicationGroup(policy, sp);
        //Add print master DNS name
        setPrintMasterName(policy, sp);

        /* place holder substitution for hintable attributes */
        doPlaceholderSubstitution(policy, requestAttributes, fedCtx, sp);
        
        /* do single sign-on token substitution if necessary */
        doSSOSubstitution(policy, requestAttributes, appattrs);

        setPasscacheScopeAndAvailability(sp, policy, usrDnsName);

        setHostPortAndSecurity(requestAttributes, policy, usrDnsName, sp);

        /*
         * TCC soap client version
         */
        Attribute att = requestAttributes.get(SOAP_CLIENT_VERSION);
        if (att != null)
            policy.put(att);
        
        /*
         * Now include any device mapping data
         */
        att = requestAttributes.get("scottadevicemapping");
        if (att != null)
            policy.put(att);
        
        /*
         * Now include any device preferences data
         */
        att = requestAttributes.get("scottadeviceprefs");
        if (att != null)
            policy.put(att);
        
        /*
         * Now include any device permissions data
         */
        att = requestAttributes.get("scottadeviceperms");
        if (att != null)
            policy.put(att);

        /*
         * Now include any print customisation data
         */
        att = requestAttributes.get("scottaprintingconfig");
        if (att != null)
            policy.put(att);
        
        /*
         * Now include the short user name
         */
        att = requestAttributes.get("scottashortusername");
        if (att != null)
            policy.put(att);
        
        /*
         * Now capture any applet attribute overrides from the client.
         * We only capture the attributes we are after (i.e. those with the
         * "SGDC_" prefix)
         */
        NamingEnumeration reqatts = requestAttributes.getAll();
        while (reqatts.hasMore()) {
            att = (Attribute)reqatts.next();
            if (att != null) {
                String attname = att.getID();
                if (attname != null && attname.startsWith("SGDC_"))
                {
                    policy.put(att);
                }
            }
        }

        try {
        	ClientOverrides cos = ClientOverrides.getInstance();
        	if (cos == null) {  //Retrieve object from SP if not in cache.
        		cos = ClientOverrides.getInstance(sp.getLaunchAllowClientOverrides());
        	}

        	if (cos.getType() != ClientOverrides.ClientOverrideType.ID_FULLYALLOWED) { //If FULLYALLOWED don't add specific attribs
                addTranslatedAttributeToPolicy(policy, requestAttributes.get("scottasessionappname"));

                Attribute vappName = requestAttributes.get("sunsgdsessionvappname");
                if (vappName != null)
                    policy.put(vappName);

                Attribute fs = policy.get("scottafullscreen");
            if(fs != null && fs.get().toString().equals("1")) {
                //Only replace the policy attribute w/it's client override equivalent if previous
                //attribute value was "1"
                addTranslatedAttributeToPolicy(policy, requestAttributes.get("scottaappletwidth"));
                addTranslatedAttributeToPolicy(policy, requestAttributes.get("scottaappletheight"));
            }

                Attribute app = policy.get("scottaapplicationplacement");
                if (app != null) {
                    String appPlacement = app.get().toString().toLowerCase();

                    //width and height attributes are added when showing in multiplewindows OR seamlesswindows mode
                    if (appPlacement.equals("multiplewindows") || appPlacement.equals("seamlesswindows")) {
                        // set client overrides values for width and height
                        addTranslatedAttributeToPolicy(policy, requestAttributes.get("scottaappletwidth"));
                        addTranslatedAttributeToPolicy(policy, requestAttributes.get("scottaappletheight"));
                    }
                }

                // Get the client specified localx and pename attribute values.
                if (usingLocalX(policy)) {
                    if (usingLocalX(requestAttributes)) {
                        addTranslatedAttributeToPolicy(policy, requestAttributes.get("scottaenvironment"));
                        policy.remove("scottapename");
                    } else {
                        addTranslatedAttributeToPolicy(policy, requestAttributes.get("scottaapplicationplacement"));
                    }
                    }
                }
        	// Overwrite default values with dynamic, selective and fully allowed values.
                addClientAttributes(policy, requestAttributes, cos);

        	} catch (NamingException ne) {
        	}
        
        setShortUserName(policy, usrDnsName, initialTFNCtx);

        launchModel.getWillDisconnect(policy);

        setModifiedResumability(usrDnsName, policy, sp);

        //Resolve the resumetimeout attribute
        resolveResumabilityTimeout(policy);

        setSSHArguments(policy, lo);

        //Resolve native app placement conflicts
        if (!isH5C)
            resolveAttributeConflicts(policy);

        addTranslatedAttributeToPolicy(policy, requestAttributes.get("scottasessionclientip"));
        policy.put(requestAttributes.get("sgdsessionxforwardclientip"));
        policy.put(requestAttributes.get("sgdsessiontccclientip"));

        //If the launch request attributes contains a value for the session name, use it.
        setFriendlyName(policy, requestAttributes);

        //Add the ClientID for use in determining session state
        String clientId = getClientId(requestAttributes);
        if (clientId != null)
            policy.put("scottasessionclientid", clientId);

        //Add the client mode attribute.
        Attribute clientMode = requestAttributes.get("sunsgdsessionclientmode");
        if (clientMode != null) {
            policy.put(clientMode);
        }

        //Add the session display using attribute
        Attribute displayUsing = requestAttributes.get("scottaapplicationplacement");
        if (displayUsing == null)
            displayUsing = policy.get("scottaapplicationplacement");
        if (displayUsing != null)
        	policy.put("scottasessiondisplayusing", displayUsing.get().toString());

        // Add enhanced logging attribute
        int enhLogging = 0;  // disabled by default
        if( sp.getEnhancedLogging() ) {
            enhLogging = 1;
        }
        policy.put(ATTRIB_ENHANCED_LOGGING, enhLogging);

        //Add audio attribute
        int audioEnabled = 0;  // disabled by default
        if( sp.getAudioEnabled() ) {
            audioEnabled = 1;
        }
        policy.put(ATTRIB_AUDIO_ENABLED, audioEnabled);
        //Add unix audio quality attribute
        if( sp.getUnixAudioEnabled() ) {
            String unixAudioQuality = sp.getUnixAudioQuality();
            if(unixAudioQuality != null) {
                policy.put(ATTRIB_UNIXAUDIO_QUALITY, unixAudioQuality);
            }
        }

        // Add unix audio in attribute
        int audioInEnabled = 0;  // disabled by default
        if( sp.getUnixAudioInEnabled() ) {
            audioInEnabled = 1;
        }
        policy.put(ATTRIB_UNIXAUDIOIN_ENABLED, audioInEnabled);
        
        // Add audio in attribute
        audioInEnabled = 0;  // disabled by default
        if( sp.getAudioInEnabled() ) {
            audioInEnabled = 1;
        }
        policy.put(ATTRIB_AUDIOIN_ENABLED, audioInEnabled);
        
        setEnhancedGraphics(policy, appattrs);

        setAllowKioskEscape(policy, appattrs);
        
        setColorDepth(policy, appattrs);

        /* Add this helper type to make sure that later operations
         * can perform suitable customisation if necessary.
         */
        if (helperTypeAtt != null)
            policy.put(helperTypeAtt);

        // If we are running in H5C mode then patch up some
        // of the attributes in order to make them work
        // with the HTML5 client
        if (isH5C)
           makeH5CCompatible(policy);

        prettyPrint("AppLaunch Policy", policy);

        return policy;
    }

    /** Make the attributes in the specified collection of attributes
     * be compatible with the HTML5 client.
     * @param policy The attributes to patch up.
     */
    private void makeH5CCompatible(final Attributes policy) {

       boolean doAddService = false;
       boolean isStdSecurity = true;

       try {
          // Compression is only switched off when the security is not STD
          final Attribute secAtt = policy.get("scottasessionsecurity");
          if ((secAtt != null)) {
             final String secType = secAtt.get().toString();
             if (SecurityMethod.STDMETHOD.getSecurityString().equals(secType))
                isStdSecurity = false;
          }

          // Check the application classes to see if this is for a windows app
          final Attribute appClassAtt = policy.get("scottasessionappclass");
          if (appClassAtt != null) {
             for (int count = 0; count < appClassAtt.size(); count++) {
                if (appClassAtt.get(count).toString().contains("scottawindowsapplication")) {
                   doAddService = true;
                   break;
                }
             }
          }

       } catch (final NamingException ne) {
       }

       // not done for windows apps
       if (!doAddService)
          substituteValue(policy, "scottaagedthirdtierpassword", "dialog");

       // always do this
       substituteValue(policy, "sunsgdxrandr", Long.valueOf(1L));

       if (isStdSecurity)
          substituteValue(policy, "scottacompression", "off");

       // always do this
       substituteValue(policy, "scottainterlacedimages", "off");

       // force the application placement
       substituteValue(policy, "scottaapplicationplacement", "awtwindow");

       // force the window style
       substituteValue(policy, "scottasessiondisplayusing", "awtwindow");
    }

    private void substituteValue(final Attributes attributes, final String key, final Object value) {
       substituteValue(attributes, key, new Object[] { value });
    }

    private void substituteValue(final Attributes attributes, final String key, final Object[] values) {
       try {
         final Attribute attr = attributes.get(key);
          if (attr != null) {

             boolean matches = false;
             final Object global = attr.get(0);

             for (final Object value : values) {
                if (global.equals(value)) {
                   matches = true;
                   break;
                }
             }

             if (!matches)
                attributes.put(key, values[0]);
          }
          else {
             attributes.put(new BasicAttribute(key, values[0]));
          }

       } catch (final NamingException ne) {
       }
    }

    /**
     * Perform single sign-on token substitution in the application arguments.
     *
     * If the request has an SSO_TOKEN and SSO_BASEURL and the arguments contain
     * a URL starting with "http", the last such URL is replaced with a quoted
     * URL to the SSO base URL carrying the token and the URL-encoded original
     * URL as destination.  If the request asks for auto-provisioning, the host
     * credentials are replaced with the single sign-on passwords.
     *
     * @param policy
     * @param requestAttributes
     * @param appattrs
     */
    private void doSSOSubstitution(final Attributes policy, final Attributes requestAttributes, final Attributes appattrs) {
        try {
            // Must have SSO_TOKEN or return without substitution
            final Attribute tokenAttr = requestAttributes.get("SSO_TOKEN");
            if (tokenAttr == null)
               return;
            final String ssoToken = (String) tokenAttr.get();
            final Attribute argsAttr = policy.get("scottaarguments");    //argsAttr will be null if arguments blank
            if (argsAttr == null)
               return;
            String args = (String) argsAttr.get();

            if (args.length() == 0)
               return;
            final Attribute ssoWebserverUrl = requestAttributes.get("SSO_BASEURL");
            if (ssoWebserverUrl == null)
               return;
            final String ssoBaseUrl = (String) ssoWebserverUrl.get();
            if ((ssoBaseUrl == null) || (ssoBaseUrl.length() == 0))
               return;
            String urldest = null;
            for (String argument : args.split(" ")) {
               if (argument.startsWith("http")) {
                  urldest = argument;
               }
            }
            if (urldest == null)
               return;

            // Create the replacement string.
            final StringBuilder argbuf = new StringBuilder();

            // destination url is always quoted with its contents url encoded into it
            argbuf.append("\"");
            argbuf.append(ssoBaseUrl);
            argbuf.append("?");
            argbuf.append("token");
            argbuf.append("="); //param=value pairs
            //Add the token on
            argbuf.append(ssoToken);
            argbuf.append("&");
            argbuf.append("dest");
            argbuf.append("=");
            try {
                   argbuf.append(URLEncoder.encode(urldest, "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                   argbuf.append(urldest);
                   LaunchLogPolicy.POLICY.encodeSSODestinationUrlFailed(urldest, uee);
            }
            argbuf.append("\"");

            // now put the new argument in
            final Attribute argument = new BasicAttribute("scottaarguments");
            argument.add(args.replace(urldest, argbuf.toString()));
            policy.put(argument);

            // add in whether we should autoprovision.
            final Attribute autoprov = requestAttributes.get("ssoautoprovision");
            if (autoprov != null) {
                policy.put(autoprov);

                // now populate the host credentials with the single sign-on passwords
                String hostkey;
                final String appName = ((String)requestAttributes.get("scottasessionappname").get());
                final Attribute hosts = policy.get("scottahosts");
                Map<String, StringPair> users =
                    PasscacheRead.getSSOPasswords(appName, hosts);
                for (final Map.Entry<String, StringPair> entry : users.entrySet()) {
                    // get the host credentials
                    hostkey = entry.getKey();
                    Attribute hostVals = policy.get(hostkey);
                    // remove any existing username and password values
                    final NamingEnumeration ne = ((Attribute)hostVals.clone()).getAll();
                    while (ne.hasMore()) {
                        final String val = (String) ne.next();
                        if (val.startsWith(USERNAME) || val.startsWith(PASSWD)) {
                            hostVals.remove(val);
                        }
                    }

                    StringPair credentials = entry.getValue();
                    hostVals.add(addHostParameter(USERNAME, credentials.getThirdTierUserName()));
                    hostVals.add(addHostParameter(PASSWD, credentials.getPassword()));
                    // put the attribute back in
                    policy.put(hostVals);
                }
            }
        } catch (NamingException ne) {
            ne.printStackTrace();
        }
    }
 
    /**
     * Process placeholder substitution by looking in each attribute's value for strings delimited by '%%'.  Matches
     * will be looked up in the bootstrap record, and replaced with the record value.
     * 
     * @param attrs The collection of attributes to be modified.
     * @param requestAttributes Launch Request attributes
     * @param masterContext The directory to derive placeholder dataset, if any
     * @param sp Server Policy
     * @return  Attributes The input parameter attrs, modified with all substitutions performed
     * @throws NamingException
     */
    private Attributes doPlaceholderSubstitution(Attributes attrs, Attributes requestAttributes, DirContext masterContext, IServerPolicy sp) throws NamingException {
        final String[] interestingAttributes = {
            "scottafilepath" };
        //Created on first use and shared across the attributes.
        final Substitutor[] rarelyUsedSubstitutor = {null};

        try {
            Attribute att;
            String hostname = attrs.remove(PLACEHOLDER_HOSTNAME).get(0).toString(); //Fail if we don't have this host
            for (String attname : interestingAttributes) {
                att = attrs.get(attname);

                if (att != null) {
                    att = doPlaceholderSubstitution(hostname, att, rarelyUsedSubstitutor, requestAttributes, masterContext, sp);
                    attrs.put(att);
                }
            }
        } catch (ConfigException ce) {
        } catch (NullPointerException e) {
        } catch (NamingException ne) {
        }
        return attrs;
    }

    /**
     * Perform placeholder replacement on the values of one attribute.
     *
     * @param hostname The host whose bootstrap record supplies the values
     * @param att The attribute to substitute in
     * @param substitutor Holds the substitutor; created if null.
     * @param requestAttributes Launch Request attributes
     * @param masterContext The directory to derive placeholder dataset, if any
     * @param sp Server Policy
     * @return Attribute A copy of att with all substitutions performed
     * @throws ConfigException, NamingException
     */
    private Attribute doPlaceholderSubstitution(final String hostname, Attribute att, Substitutor[] substitutor, Attributes requestAttributes, DirContext masterContext, IServerPolicy sp) throws NamingException, ConfigException {
        Attribute result = (Attribute)att.clone();
        result.clear();
        for (NamingEnumeration nen = att.getAll(); nen.hasMore(); ) {

            String curval = (String)nen.next();
            int delimLocation, nextDelimLocation, offset = 0;

            //We are looking for a substring with %% at each end
            while (offset < curval.length() && (delimLocation = curval.indexOf("%%", offset)) >= 0 && (delimLocation +2 ) < curval.length() && (nextDelimLocation = curval.indexOf("%%", delimLocation +2)) >= 0) {
                nextDelimLocation +=2;
                offset = nextDelimLocation;
                String s = curval.substring(delimLocation, nextDelimLocation);

                //If substitutor is null then create it, so that we can probe the directory
                if (substitutor[0] == null)
                    substitutor[0] = (Substitutor)masterContext.lookup(sp.getTFNRemoteServiceRoot(hostname, "status").add("bootstrap"));
                
                String subval = null;
                subval = substitutor[0].getPlaceHolder(s);
                if(subval == null) {
                    if (s.equals("%%SHADOW_ARGS%%")) { //Hardwired for this placeholder
                        Attribute sa = requestAttributes.get("shadowargs");
                        if (sa != null)
                            subval = sa.get().toString();
                        else
                            subval = "SHADOW_ARGS_MISSING";
                    }
                }
                if (subval != null) {
                    curval = curval.substring(0, delimLocation) + subval + curval.substring(nextDelimLocation);
                    offset = delimLocation + subval.length();
                }
            }
            result.add(curval);
        }
        return result;
    }

   /**
    * Work out the session resumability and the resume timeout.
    *
    * A valid non-negative resume timeout in the attributes is used as is.
    * Otherwise the timeout depends on the resumability: "never" keeps "0",
    * "forever" uses the long timeout, anything else the short timeout.
    *
    * @param requestAttributes The launch attributes
    */
   private void resolveResumabilityTimeout(final Attributes requestAttributes) throws NamingException {

      final String SUSPEND_INTERMEDIATE = "session";
      boolean supptimespecfied = false, resumetimespecfied = false;
      String rqresname = null;
      String pcatsuspendtime = "0";

      //Is resumetimeout specified in the launch request
      try {
         final String rqsuspendtime = requestAttributes.get("scottaresumetimeout").get().toString();
         //If suspend time does not contain a number, or it is negative it is ignored
         if (rqsuspendtime.length() > 0 && Integer.parseInt(rqsuspendtime) >= 0) {
            resumetimespecfied = true;
            pcatsuspendtime = rqsuspendtime;
         }
      }
      catch (NumberFormatException nfe){
      }
      catch (NullPointerException npe){
      }

      Attribute sesssuspendatt = requestAttributes.get("scottasessionresumable");
      if (sesssuspendatt != null && sesssuspendatt.get() != null) {
         rqresname = sesssuspendatt.get().toString();
         supptimespecfied = rqresname.length() > 0;
      }
      if (!supptimespecfied) { // value not extracted from request
         sesssuspendatt = requestAttributes.get("scottasuspend");
         if (sesssuspendatt != null && sesssuspendatt.get() != null) {
            rqresname = sesssuspendatt.get().toString();
            if (rqresname.length() == 0)
               rqresname = SUSPEND_INTERMEDIATE;
         }
         else
            rqresname = SUSPEND_INTERMEDIATE;
         requestAttributes.put(new BasicAttribute("scottasessionresumable", rqresname));
      }

      if (!resumetimespecfied && !"never".equalsIgnoreCase(rqresname)) {
         if ("forever".equalsIgnoreCase(rqresname)) {
            Attribute saresumabletimer = requestAttributes.get("scottalongtimeout");
            if (saresumabletimer != null && saresumabletimer.get() != null)
               pcatsuspendtime = saresumabletimer.get().toString();
         }
         else {
            Attribute saresumabletimer = requestAttributes.get("scottashorttimeout");
            if (saresumabletimer != null && saresumabletimer.get() != null)
               pcatsuspendtime = saresumabletimer.get().toString();
         }
      }

      requestAttributes.put(new BasicAttribute("scottasessionresumablefor", pcatsuspendtime));

      //Add this as a basic value which will be updated in the session as it's resumed/suspended.
      requestAttributes.put(new BasicAttribute("scottasessionresumabletimer", "0"));
   }

	/**
	 * Remove the auxiliary applications when the application placement is
	 * multiple or seamless windows.
	 *
	 * @param requestAttributes
	 * @return
	 */
	private Attributes resolveAttributeConflicts(final Attributes requestAttributes) throws NamingException {
		removeConflictingAttribute(requestAttributes, "scottaauxiliaryapps", "scottaapplicationplacement", "multiplewindows");
		removeConflictingAttribute(requestAttributes, "scottaauxiliaryapps", "scottaapplicationplacement", "seamlesswindows");
		return requestAttributes;
	}

   /**
    * Remove an attribute if another attribute exists and its value matches
    * the given value.
    *
    * @param requestAttributes
    */
   private void removeConflictingAttribute(final Attributes requestAttributes, final String attributeNameToRemove, final String conflictingAttributeNameToLookAt, final String conflictingAttributeValueToLookFor) throws NamingException {
      final Attribute auxiliaryApps = requestAttributes.get(attributeNameToRemove);

      if (auxiliaryApps != null) {
         if (auxiliaryApps.size() > 0) {
            final Attribute appPlacement = requestAttributes.get(conflictingAttributeNameToLookAt);
            if (appPlacement != null) {
               if (appPlacement.size() > 0) {

                  if (conflictingAttributeValueToLookFor.equalsIgnoreCase((String)appPlacement.get())) {
                     requestAttributes.remove(auxiliaryApps.getID());
                  }

               }
            }
         }
      }
   }

   /**
    * Convert any client override attributes to the equivalent policy names
    * and add them to the launch policy attributes.
    *
    * @param policyAttributes
    * @param clientai
    */
   private void addTranslatedAttributeToPolicy(final Attributes policyAttributes, final Attribute clientai) {
       if (clientai == null)
           return;
       
       try {
           final String clatname = clientai.getID();
           Object value;

            try {
                value = clientai.get();
            } catch (NoSuchElementException nsee) {
                return;
            }

            if (clatname != null && value != null) {
                final AttributeNamesEnum anEnum = AttributeNamesEnum.getEnum(clatname);
                switch (anEnum) {
                    case APPLETWIDTH:
                    policyAttributes.put("scottasessionwidth", value);
                    break;
                    case APPLETHEIGHT:
                    policyAttributes.put("scottasessionheight", value);
                    break;
                    case SUSPEND:
                    policyAttributes.put("scottasessionresumable", value);
                    break;
                    case SESSIONDEVICECONFIG:
                    policyAttributes.put("scottadeviceperms", value);
                    break;
                    default:
                    policyAttributes.put(clientai);
                }
            }
        } catch (NamingException ne) {
        }
    }

   /**
    * For anonymous users, change a resumability of "session" or "forever"
    * to "anonsession".
    *
    * @param anonCheckUser
    */
   private void setModifiedResumability(final String anonCheckUser, final Attributes requestAttributes, final IServerPolicy sp) {

      try {
         if (sp.isAnonUser(anonCheckUser)) {

            Attribute resAtt = requestAttributes.get("scottasessionresumable");
            if (resAtt != null) {

                String rs = (String)resAtt.get();
                if(rs != null && (rs.equals("session") || rs.equals("forever")))
                    requestAttributes.put("scottasessionresumable", "anonsession");

            }
        }
      } catch (ClassCastException cce) { //If this cannot be completed then don't do it
      } catch (NamingException e) {
      } catch (ArrayIndexOutOfBoundsException aioobe) {
      }
   }

    /**
     * Set the session id and user owner attributes in the new launch policy
     * attributes.
     * @param attrs A non-null result that will be returned by the call to bind
     * @param sessId The unique session id for the session being launched.
     * @param owner Session owner.
     * @param template_owner Session owner template name, if any.
     */
    private void setIdAndOwnerAndTemplate(final Attributes attrs, final String sessId,
        final String owner, final String template_owner)
    {
        attrs.put(new BasicAttribute("scottasessionowner", owner));
        attrs.put(new BasicAttribute("scottasessiontemplateowner", template_owner));
        attrs.put(new BasicAttribute("scottasessionid", sessId));
    }

    /**
     * Set the launch time in the new session attributes.
     * @param attrs A non-null result that will be returned by the call to bind.
     */
    private void setLaunchTime(final Attributes attrs)
    {
        attrs.put(new BasicAttribute("scottasessionlaunchtime", Long.toString(System.currentTimeMillis())));
    }

    /**
     * Add the credentials and password cache parameters to a host candidate.
     * @param sessionattrs Session attributes representing the launch policy
     * @param host The host candidate attribute
     * @param uname The user name
     * @param tfnname The host's name; the local peer if null
     * @param requestAttributes Launch request attributes
     * @param sp
     * @throws NamingException
     */
    private void setPassword(final Attributes sessionattrs, final Attribute host,
        final String uname, String tfnname, final Attributes
        requestAttributes, final IServerPolicy sp) throws NamingException {
        String changeOnFailure = "false";
        final boolean forceAuth = getForceAuthentication(requestAttributes);
        final String authPref = sp.getLaunchAllowThirdTierPasswordDialog();
        if (null == tfnname)
            tfnname = ".../_dns/" + sp.getPeerDNSName();

        final Attribute uattr = requestAttributes.get("scottasessionusername");
        final Attribute pattr = requestAttributes.get("scottapassword");

        //Password cache keys, in search order
        final List<String> keys = new ArrayList<>(3);
        Attribute aatr = sessionattrs.remove(tfnname + "scottantdomain");
        if (null == aatr && sessionattrs.get(AttributeNames.LCOBJECTCLASS).contains("scottawindowsapplication")) {
            aatr = new BasicAttribute("scottantdomain", "");
            sessionattrs.put(aatr);
        }

        String domainKey = null;
        if (null != aatr) {
            final String domain = (String)aatr.get();
            final StringBuilder sb = new StringBuilder(".../_wns/");
            sb.append(domain);
            domainKey = sb.toString();
            if (domain.length() > 0 && !keys.contains(domainKey)) {
                keys.add(domainKey);
            }
            host.add(addHostParameter(HOSTDOMAIN, domain));
        }

        if (!keys.contains(tfnname)) {
            keys.add(tfnname);
        }

        if (null != domainKey && !keys.contains(domainKey)) {
            keys.add(domainKey);
        }

        final boolean dialog = forceAuth && authPref.equals("user");

        String username = null;
        String password = null;
        if (null != uattr) {
            username = uattr.get().toString();
        }
        if (null != pattr) {
            password = pattr.get().toString();
        }

        if ((null == username || null == password) && null != uname && !dialog) {
            final Attribute tryttapassAtt =
                sessionattrs.get("scottatryttapassword");
            boolean tryttapass;
            if (tryttapassAtt == null) {
                tryttapass = sp.areTTAPasswordsTried();
            } else if (tryttapassAtt.contains("false") ||
                    tryttapassAtt.contains("0")) {
                tryttapass = false;
            } else if (tryttapassAtt.contains("true") ||
                    tryttapassAtt.contains("1")) {
                tryttapass = true;
            } else {
                tryttapass = sp.areTTAPasswordsTried();
            }

            final StringPair sp2 = findCachedPassword(getPersistentName(), keys.toArray(new String[keys.size()]), tryttapass, sessionattrs);

            if (null != sp2) {
                if(null == password) {
                    password = sp2.getPassword();
                }

                if(null == username) {
                    username = sp2.getThirdTierUserName();
                }
                changeOnFailure = "true";
            }
        }

        if (null != username) {
            host.add(addHostParameter(USERNAME, username));
        }
        if (null != password) {
            host.add(addHostParameter(PASSWD, password));
        }
        host.add(addHostParameter(ATTRIB_PASSCACHE_CHANGE_ON_SUCCESS, "false"));
        host.add(addHostParameter(ATTRIB_PASSCACHE_CHANGE_ON_FAILURE, changeOnFailure));
        host.add(addHostParameter(ATTRIB_PASSCACHE_KEY, keys.get(0)));
    }

    private void setAuthTypes(final Attributes policy, final IServerPolicy sp) throws NamingException {
        int authTypes = 1;
        if (sp.isSCardEnabled() && sp.getLaunchAuthSmartCardAllowed())
           authTypes |= 2;
        policy.put(new BasicAttribute("scottasessionauthtypes", Integer.toString(authTypes)));
    }
    
    private void setApplicationGroup(final Attributes policy, final IServerPolicy sp)
            throws NamingException {

        final String defaultAppGroup ="default";
        final String appGroupKey = "sgdapplicationgroup";
        
        policy.put(new BasicAttribute(appGroupKey, defaultAppGroup));

        // If the hints specify the "sgdapplicationgroup" value, copy the
        // value across to the session attributes.
        final Attribute hintsAtt = policy.get("scottahints");
        if (hintsAtt != null) {
            final NamingEnumeration nen = hintsAtt.getAll();
            while (nen.hasMore()) {
                final String hint = (String)nen.next();
                if (hint != null) {
                    final String[] hintArgs = hint.split(";");
                    for (String hintArg : hintArgs) {
                        final String[] vals = hintArg.split("=");
                        final String key = vals[0];
                        
                        //sgdapplicationgroup
                        if ((vals.length == 2) && key.equalsIgnoreCase(appGroupKey)) {
                            final String val = vals[1];
                            policy.put(new BasicAttribute(appGroupKey, val));
                            /*
                             * If the application group is disable_xkb
                             * set the keyboard options to disable the numpad.
                             * The keyboard config is set to the group too.
                             */
                            if (val.equals("disable_xkb")) {
                                policy.put(new BasicAttribute("lorranix-config-xpeconfig-keyboard-options", "sgd:disable_numpad"));
                            }
                            final BasicAttribute kbdcfg = new BasicAttribute("lorranix-config-xpeconfig-keyboard-config", val);
                                final BasicAttribute kbdecfg = new BasicAttribute("lorranix-config-execpeconfig-keyboard-config", val);
                                policy.put(kbdcfg);
                                policy.put(kbdecfg);

                        }

                        //xpecommandlineargs
                        else if ((vals.length == 2) && key.equalsIgnoreCase("xpecommandlineargs")) {
                            final String val = vals[1];
                            policy.put(new BasicAttribute(appGroupKey, val));
                            policy.put(new BasicAttribute("lorranix-config-xpeconfig-binaryargs", val));
                        }
                    }
                }
            }
        }
    }

    /**
     * Add the DNS (peer) name of the printing master
     * @param policy
     */
    private void setPrintMasterName(final Attributes policy, final IServerPolicy sp) {
        policy.put(new BasicAttribute(ARRAY_PRINT_MASTER_DNS_ATTRIB_NAME, sp.getPrintingMasterDNSName()));
    }

    /**
     * Set the 2nd tier dns name attribute.
     * @param sessionattrs Session attributes representing the launch policy.
     * @param lareq The attributes from the client.
     * Side effect: attribute added to sessionattrs.
     */
    private void setSecondTierDnsName(final Attributes sessionattrs, final Attributes lareq) throws NamingException
    {
        //If launching Windows, then don't send this information down
        if(sessionattrs.get("scottaapplicationlaunchtype").contains("scottawindowsapplication"))
            return;

        final Attribute dnsattr = lareq.get(ATTRIB_SECONDTIER);
        if(dnsattr != null) {
            final String dns = (String)dnsattr.get();
            try {
                final InetAddress ia = InetAddress.getByName(dns);
                final String hostname = ia.getHostName();
                sessionattrs.put(ATTRIB_SECONDTIER, hostname.toLowerCase());
            } catch(UnknownHostException uhe) {
            }
        }
    }

    private void setThirdTierDnsName(final Attributes sessionattrs) throws NamingException {
        final String host = (String)sessionattrs.get("scottasessionlaunchhostname").get();
        try {
            InetAddress ia = InetAddress.getByName(host);
            sessionattrs.put(ATTRIB_THIRDTIER, ia.getHostName());
            sessionattrs.put(new BasicAttribute(ATTRIB_PASSCACHE_DISPLAY_HOST, ia.getHostName().toLowerCase()));
        } catch(UnknownHostException uhe) {
            final NamingException uhex = new NamingException();
            final Attribute ihh = sessionattrs.get("scottasessionlaunchhostens");
            String disphost = null;
            if(ihh != null)
                disphost = ihh.get().toString();
            else
                disphost = host;
            uhex.setRootCause(new UnknownHostException(disphost));
            throw uhex;
        } 
    }

    private void setShortUserName(
        final Attributes policyAttributes,
        final String userName,
        final DirContext initialTFNContext)
        throws NamingException
    {
        String shortUserName = null;

        final Attribute shortUserNameAtt = 
            policyAttributes.get("scottashortusername");
        if (null != shortUserNameAtt) { 
            shortUserName = (String)shortUserNameAtt.get();
        }
        if (null != shortUserName) { // short user name already present
            return;
        }

        // Use a registered display name logic if there is one,
        // otherwise fall back to the user name.
        String displayName = userName;
        final Enumeration displayNameLogics =
            JServer.getAsadOpHandler().getBeansByType(IDisplayNameLogic.class);
        if (displayNameLogics.hasMoreElements()) {
            displayName = ((IDisplayNameLogic) displayNameLogics.nextElement())
                .calculateDisplayName(initialTFNContext, userName);
        }

        policyAttributes.put("scottashortusername", displayName);
    }

     /**
     * Set the external host, ports and security that the client connects to,
     * and the print service connection details when using a gateway.
     *
     * @param rqattribs
     * @param sattribs
     * @param sp
     * @throws NamingException
     */
    private void setHostPortAndSecurity(final Attributes rqattribs, final Attributes sattribs,
        final String user, final IServerPolicy sp) throws NamingException
    {
        EndPointInfo ei = decideEndPointInfoForClient(rqattribs, sp);

        final Attribute ertoClient = new BasicAttribute("scottasessionexternaldnsname");
        ertoClient.add(ei.getClientConnectionHost());
        sattribs.put(ertoClient);

        //Is the external communication to be routed via a gateway or not?
        if (ei.isUsingGateway()) {
            //Place the token host in the session attributes
            final Attribute token =
                new BasicAttribute("sgdgatewaytokenhost");
            token.add(ei.getGatewayTokenHost());
            sattribs.put(token);
        
            final Attribute appName =
                rqattribs.get("scottasessionappname");
            if (null != appName && PRINTSERVICE.equals(appName.get())) {
            String printSecurity = SecurityMethod.STDMETHOD.getSecurityString();

            int intPrintPort = 0;
            if (!sp.acceptingSSLConnections())
            {
                printSecurity = SecurityMethod.STDMETHOD.getSecurityString();
                intPrintPort = sp.getExternalPort();
            } else {
                printSecurity = SecurityMethod.SSLMETHOD.getSecurityString();
                intPrintPort = sp.getSecurePort();
            }

                sattribs.put("scottaprintpeextdnsname", 
                    ei.getGatewayTokenHost());
                sattribs.put("scottaprintpeport", Integer.toString(intPrintPort));
                sattribs.put("scottaprintpesecurity", printSecurity);
        	}
        }

        String securityOfConnectionToClient = SecurityMethod.SSLMETHOD.getSecurityString();
        if ("http".equals(ei.getConnectionPoint().getScheme()))
            securityOfConnectionToClient = SecurityMethod.STDMETHOD.getSecurityString();
        final BasicAttribute   a  = new BasicAttribute("scottasessionsecurity", securityOfConnectionToClient);
        final BasicAttribute   b  = new BasicAttribute("scottasessionpeerdnsname", sp.getPeerDNSName());
        final BasicAttribute   c  = new BasicAttribute("scottapeerport",  sp.getPeerPort());
        final BasicAttribute   d  = new BasicAttribute("scottasessionport", Integer.toString(ei.getConnectionPoint().getPort()));

        sattribs.put(b);
        sattribs.put(c);
        sattribs.put(d); //put as string as it must be in the session attributes
        sattribs.put(a);
    }

    /**
     * Decide the compression level (clear or set to off) for client.
     * @param so Session object to check against
     * @param rqattribs Launch request attributes
     * @param user Launch username
     * @return "off" for SSL sessions with an H5C or browser helper, or null otherwise
     * @throws NamingException
     */
    private String decideCompressionLevelForClient(SessionObject so, Attributes rqattribs, String user) throws NamingException {
        String conntype = so.getConnectionSecurity();
        if ( conntype != null && SecurityMethod.SSLMETHOD.getSecurityString().equals(conntype)
             ) {
            Attribute helptype = rqattribs.get("tcchelpertype");
            if (helptype != null) {
                String htype = helptype.get().toString();
                if (   "H5C".equals(htype) ||
                       BROWSER.equals(htype)
                   ) {
                   return "off";
                }
            }
        }
        return null;
    }

    private EndPointInfo decideEndPointInfoForClient(Attributes rqattribs, IServerPolicy sp) throws NamingException {
        String clientIP = getClientIP(rqattribs);    // for logging purposes
        try {
            ClientInfo clientInfo = null;
            Attribute clientData = rqattribs.get("clientinfo");
            if(clientData != null)
                clientInfo = ClientInfo.toClientInfo(clientData.get().toString());
            
            if(clientInfo != null)
                clientInfo.setExternalDNS(sp.getExternalDNSName(clientInfo.getClientIP()));
            else
                throw new NamingException("No ClientInfo available");

            return EndPointInfoProvider.getClientEndPoint(clientInfo);
        } catch (EndPointInfoException ex) {
            log.applicationLaunchExternalDNSFailure(clientIP, ex);
            throw new NamingException(ex.getMessage());
        } catch (NetworkServiceException ex)  {
            log.applicationLaunchExternalDNSFailure(clientIP, ex);
            throw new NamingException(ex.getMessage());
        }
    }

    private String getForwardAttributeValue(final Attribute att) throws NamingException {

        String rtext = null;

        if ((att != null) && (att.get() != null)) {
            rtext = att.get().toString();
        }
        return rtext;
    }

    private String setClientConnectionType(final Attributes attrsIn, final String uname) {

       String cached = sm_ConnectionType.get();
       if(cached != null)
           return cached; //Return cached version

        String conntype = "STD";
        String emulatorSecurity = "STD";
        Attribute ctatt;
        int foundatt = 0;
        try {
            if (attrsIn.get("scottawebtopconnectiontype") != null) {
                foundatt++;
            }
            ctatt = attrsIn.get("scottawebtopsessionemulatorsecurity");
            if (ctatt != null) {
                foundatt++;
                emulatorSecurity = ctatt.get(0).toString();
            }
            if (attrsIn.get("scottasessionclientip") != null) {
                foundatt++;
            }
        }
        catch (NamingException nsex) {
        }

        //If everything is present there is nothing to look up
        if (foundatt == 3) {
            if(m_IsMaster.get())
                sm_ConnectionType.set(emulatorSecurity);

            return emulatorSecurity;
        }

        String clientIp = null;
        String xForwardClientIp = null;
        String tccClientIp = null;

        //get session info from the webtop session
        IWebtopSessionModel wsm = WebtopSessionModel.getInstance();
        boolean found = false;

        ctatt = attrsIn.get("scottawebtopsessionid");
        if (ctatt != null) {
            try {
                Object wtsessionid = ctatt.get();
                if (wtsessionid != null) {
                    WebtopSessionObject wso = (WebtopSessionObject)wsm.getSession(wtsessionid.toString());
                    clientIp = wso.getClientIP();
                    xForwardClientIp = wso.getXForwardClientIP();
                    tccClientIp = wso.getTCCClientIP();
                    conntype = wso.getConnectionSecurity();
                    emulatorSecurity = wso.getEmulatorSecurity();
                    found = true;
                }
            }
            catch(NamingException e) { } //ignore the exception.
        }

        //Otherwise use the first webtop session of the user.
        if (!found) {
            Enumeration webtops = wsm.listSessions();

            while(webtops.hasMoreElements()) {
                WebtopSessionObject wso = (WebtopSessionObject)webtops.nextElement();
                if(wso.getLorranixUser().equalsIgnoreCase(uname)) {
                    clientIp = wso.getClientIP();
                    xForwardClientIp = wso.getXForwardClientIP();
                    tccClientIp = wso.getTCCClientIP();
                    conntype = wso.getConnectionSecurity();
                    emulatorSecurity = wso.getEmulatorSecurity();
                    break;
                }
            }
        }

        attrsIn.put(new BasicAttribute("scottawebtopconnectiontype", conntype));
        attrsIn.put(new BasicAttribute("scottawebtopsessionemulatorsecurity", emulatorSecurity));

        if (clientIp != null)
            attrsIn.put(new BasicAttribute("scottasessionclientip", clientIp));
        if (xForwardClientIp != null)
            attrsIn.put(new BasicAttribute("sgdsessionxforwardclientip", xForwardClientIp));
        if (tccClientIp != null)
            attrsIn.put(new BasicAttribute("sgdsessiontccclientip", tccClientIp));

        if (m_IsMaster.get())
            sm_ConnectionType.set(emulatorSecurity);

        return emulatorSecurity;
    }

    private String getClientIP(final Attributes attrsIn)
    {
        String clientIp = null;

        Attribute attr = attrsIn.get("scottasessionclientip");
        if (attr == null)
            return "";

        try {
           clientIp = (String)attr.get();
        } catch (NamingException ne) {}

        if (clientIp == null)
            clientIp = "";

        return clientIp;
    }

    private URL getClientURL(final Attributes attrsIn) {
        Attribute attr = attrsIn.get("sessionclienturl");

        if (attr == null) {
            log.noSessionClientURLAttribute();
            return null;
        }

        URL clientUrl = null;
        try {
           if (attr.get() instanceof URL) {
               clientUrl = (URL)attr.get();
           }
           else if (attr.get() instanceof String) {
               clientUrl = new URL(attr.get().toString());
           }
        } catch (MalformedURLException murl) {
            log.namingExceptionClientURLFailed(murl);
        } catch (NamingException ne) {
            log.namingExceptionClientURLFailed(ne);
        }

        return clientUrl;
    }

    private String getOnlyClientConnectionType(final Attributes attrsIn) {
        String connType = sm_ConnectionType.get();

        if (connType == null) {
            Attribute attr = attrsIn.get("scottawebtopsessionemulatorsecurity");
            if (attr != null) {
                try {
                    NamingEnumeration secEnum = attr.getAll();

                    if (secEnum.hasMoreElements())
                       connType = (String)secEnum.next();
                } catch (NamingException ne) {}
                if (m_IsMaster.get()) {
                    sm_ConnectionType.set(connType); //Store the known security attribute
                }
            }
        }

        return connType;
    }

    private String getClientConnectionType(final Attributes attrsIn, final String uname) {
        String connType = getOnlyClientConnectionType(attrsIn);
        if (connType == null)
            connType = setClientConnectionType(attrsIn, uname);
        return connType;
    }

   /**
    * Add the host candidates for the launch to the session attributes.
    * Manual logins use the launch object's host; otherwise the tier 3
    * candidates of the request are used, or this peer if there are none.
    *
    * Side effect: attributes sessionattrs modified.
    */
    private void selectTier3Host(
        final Attributes sessionattrs,
        final Attributes requestAttributes,
        final ArrayList<String> tierNames,
        final LaunchApp launchObject,
        final String peerServerName,
        final DirContext fedCtx,
        final IServerPolicy sp) throws NamingException {

        //If this is a manual login use the hosts in the launchobject.
        if(isManualLogin(requestAttributes)) {
            setHostNames(sessionattrs, null, (String)launchObject.getHosts().get(), fedCtx, tierNames);
            return;
        }

        Attribute candatt = null;

        Attribute sess_port = null;
        Attribute serverIp = requestAttributes.get("dynamic.server.ip");
        if (serverIp != null && !(serverIp.get().toString().startsWith(".../_ens")))
        {
            sess_port = requestAttributes.get("dynamic.server.port");
            if (sess_port != null)
                sessionattrs.put("scottasessionlaunchport", sess_port.get().toString());

        }

        candatt = requestAttributes.get(ATTRIB_TIER3_CANDIDATES);
        if (candatt != null)
            candatt = (Attribute)candatt.clone();

        if (candatt != null && candatt.size() != 0) {
            for (NamingEnumeration nen = candatt.getAll(); nen.hasMore();) {
                final String candname = (String)nen.next();
                LaunchHost slh;
                String tier3name;
                try{
                    slh = new Tier3LaunchHost(candname, sp, fedCtx);
                    tier3name = slh.getPeername();
                    if (null == tier3name || tier3name.length() == 0) {
                        continue;
                    }
                } catch(ConfigException ce) { //Skip this candidate
                    continue;
                }

                Attribute passa = slh.getAttributes().get("scottantdomain");
                if (passa != null) {
                    sessionattrs.put(createPerHostValue(candname, passa));
                }
                passa = slh.getAttributes().get("scottatryttapassword");
                if (passa != null) {
                    sessionattrs.put(createPerHostValue(candname, passa));
                }
                setHostNames(sessionattrs, slh.getTFNName(), tier3name, fedCtx, tierNames);
            }
        }
        else { //No 3rd tier candidates specified... use this peername.
           setHostNames(sessionattrs, null, peerServerName, fedCtx, tierNames);
        }
        return;
    }

    private Attribute createPerHostValue(final String prefix, final Attribute base) throws NamingException {
            final Attribute rval = new BasicAttribute(prefix + base.getID());
            for(NamingEnumeration nen = base.getAll(); nen.hasMore(); ) {
                rval.add(nen.next());
            }
            return rval;
    }

/**
 * Set the session attributes scottasessionlaunchhostens and scottasessionlaunchhostname,
 * and the host locale if known.
 * @return  Return the ENS name
 */
    private String setLaunchHostNames(final Attributes sessionattrs, final String tfnname, final String peername, final DirContext fedCtx) {
        String tfnARL = tfnname;
        if(tfnARL == null) {
            if(peername != null)
                tfnARL = ".../_dns/" + peername;
            else
                tfnARL = "";
        }

        sessionattrs.put(new BasicAttribute("scottasessionlaunchhostens",tfnARL));
        String name = peername;

        if(name == null)
            name = "";
        name = name.trim();
        sessionattrs.put(new BasicAttribute("scottasessionlaunchhostname", name));

        String locale = getTier3Locale(tfnARL, fedCtx);
        if (null != locale)
            sessionattrs.put("scottahostlocale", locale);

        return tfnARL;
    }

/**
 * Record a host name and add its candidate attribute.
 */
    private void setHostNames(final Attributes sessionattrs, final String tfnname,
        final String peername, final DirContext fedCtx, final ArrayList<String> tierNames) throws NamingException {
        String tfnARL = tfnname;
        if(tfnARL == null) {
            if(peername != null)
                tfnARL = ".../_dns/" + peername;
            else
                tfnARL = "";
        }

        String name = peername;

        tierNames.add(tfnARL);
        if(name == null)
            name = "";
        name = name.trim();
        final Attribute cand = this.createCandidate(sessionattrs, tfnARL, name);
        sessionattrs.put(cand);
    }

    private String getTier3Locale(final String tfnARL, final DirContext ctxt) {
        try {
            final DirContext dc = getInitialContext(ctxt, "");
            final Attributes a = dc.getAttributes(tfnARL);
            final Attribute loc = a.get("scottahostlocale");
            if(loc == null)
                return null;
            return loc.get().toString();
        }
        catch(NamingException ne) {
           return null;
        }

    }

    private void setUserLocale(final Attributes sessionattrs, final Attributes requestAttributes) {
        final Attribute loc = requestAttributes.get("scottapreferredlocale");
        if(loc != null)
            sessionattrs.put(loc);
    }

    /**
     * If scottamessagecode exists in the request attributes, and also
     * scottadefaultmessage, they are added to the policy attributes that will
     * be used in the launch.
     * @param requestAttributes The launch request arguments.
     * @param sessionattrs The launch/resume attributes (to be added to).
     */
    private void setMessageCode(Attributes requestAttributes, Attributes sessionattrs)
    {
        final Attribute messagecode = requestAttributes.get("scottamessagecode");
        final Attribute defaultmessage = requestAttributes.get("scottadefaultmessage");

        if(messagecode != null && defaultmessage != null) {
            sessionattrs.put(messagecode);
            sessionattrs.put(defaultmessage);
        }
    }

   @Override
    protected void f_bind(final FlatName name, final Object obj,
        final Attributes attrs, final Continuation cont)
            throws NamingException {

        if(obj == null)
            f_createSubcontext(name, attrs, cont);
        else
            throw operationNotSupported(name);
    }

    @Override
    protected String getPropertyProtocolName() {
        return "applaunch";
    }

    private StringPair findCachedPassword(String pname, final String[] key, final boolean tryttatier, final Attributes requestAttributes) {
        StringPair rslt = null;
        for (int i = 0; i < key.length && null == rslt; i++) {
            rslt = getCachedPassword(pname, key[i]);
        }

       if (pname.startsWith(".../_service/sco/tta/thirdparty")) {
            if (null != rslt) {
                StringPair akeys = getCachedPassword(pname, ".../_array");
                if (null != akeys && akeys.getThirdTierUserName().equals(rslt.getThirdTierUserName()))
                    rslt = getCachedPassword(pname, ".../_sso/SSO_resource");
            }
            else
                rslt = getCachedPassword(pname, ".../_sso/SSO_resource");
        }

        if (null == rslt && tryttatier) {
            rslt = getCachedPassword(pname, ".../_array");
            for (int i = 0; null == rslt && i < key.length; i++) {
                if (inArray(key[i])) {
                    rslt = getCachedPassword(pname, ".../_array");
                }
            }
        }
        
        if (null == rslt) {
            try {
                Attribute snattr = requestAttributes.get("scottasessionlaunchhostname");
                if (snattr != null) {
                    String hostname = (String)snattr.get();
                    rslt = getCachedPassword(pname, ".../_dns/" + (String)snattr.get());
                }
            } catch (NamingException ne) {}
        }
        return rslt;
    }

    private boolean inArray(final String peername) {
        return getArrayRole(peername) != 0;
    }

    private int getArrayRole(final String tfn) {
        if (!tfn.startsWith(".../_dns/"))
            return 0;

        try {
            CompositeName name = new CompositeName(tfn);
            final String peername = name.get(name.size() - 1);
            return ArrayAuthority.getInstance(getEnvironment()).getServerRole(peername);
        }
        catch (NamingException ne) {}

        return 0;
    }

    private StringPair getCachedPassword(final String pname, final String key) {
        try {
            Name cn = new CompositeName(pname).add("_service").add("sco").add("tta").add("passcache").add(key);
            return PasscacheRead.getCachedPassword(cn);
        }
        catch (NamingException ne) {}
        return null;
    }
    
    private boolean usingLocalX(final Attributes policy) {
        try {
        final Attribute plctype
            = policy.get("scottaapplicationplacement");
        if(plctype == null) {
            return false;
        }
        return "localx".equals((String)plctype.get());
        } catch (final NamingException ne) {}

        return false;
    }

    @Override
    protected IAuthPolicy getAuthPolicy() throws NamingException {
        return PermissivePolicy.PERMISSIVE_POLICY;
    }

    private DirContext getInitialContext(DirContext contfac, String contname) throws NamingException {
        javax.naming.Context ctxt = null;
        
        if (contfac == null)
            throw new NullPointerException("context == null in getInitialContext!");

        try
        { 
            ctxt = (javax.naming.Context)contfac.lookup(contname);
        }
        catch (NamingException nameex)
        { 
            throw nameex;
        }
        catch (RuntimeException runex)
        { 
            throw runex;
        }
        catch (Exception ex)
        {
            throw namingException(NamingException.class, ex.getMessage(), null);
        }
        
        return (DirContext)ctxt;
    }

    private boolean getForceAuthentication(Attributes attribs) {
        Attribute fat = attribs.get("forceauthentication");
        boolean resumption = false;
        if (fat != null) {
            try {
                resumption = (Boolean)fat.get();
            } catch (NamingException nex) {
            }
        }

        return resumption;
    }

    private void prettyPrint(String desc, Attributes attrs) {
    }

    /**
     * Get the tier 3 launch groups for the launching application/service.
     *
     * @param launchingApp The launching application/service
     * @param policy The launch request attributes
     * @param user The user name
     * @param serverListTier3 Tier3 servers that support the application
     */
    private ILaunchGroups getTier3LaunchGroups(final ILaunchObject launchingApp,
            final Attributes policy, final String user, final LaunchGroup serverListTier3,
            final DirContext dc, final IServerPolicy sp) throws Tier3LaunchException {
   
        if (serverListTier3 == null) {
            return new LaunchGroups();
        }

        final Attributes appAttribs = launchingApp.getAttributes();
        ITier3LoadBalancingPolicy lbpolicy = null;
        try {
            if (appAttribs != null)
                lbpolicy = sp.getTier3LoadBalancingPolicy(appAttribs.get("scottatier3loadbalancingalgorithm"));

            if (lbpolicy == null)
                lbpolicy = sp.getTier3LoadBalancingPolicy();
        } catch(Exception ce) {}  //If config problems, take default values

        //If there is no specified tier3 load balancing policy, use a default
        if (lbpolicy == null)
            lbpolicy = new BaseTier3LoadBalancingPolicy();

        final BaseTier3LoadBalancingInfo lbData = new BaseTier3LoadBalancingInfo(dc, policy, launchingApp, user,
            sp.getPeerDNSName(), serverListTier3);

        log.tier3LoadBalancingPolicy(lbpolicy.toString());
        return lbpolicy.getLaunchGroups(lbData, sp);
    }

    /**
     * Get the tier 2 launch groups from the configured tier 2 load balancing policy.
     */
    private ILaunchGroups getTier2LaunchGroups(final ILaunchObject launchingApp,
            final DirContext fedCtxt, final Attributes requestAttribs,
            final String user, final IServerPolicy sp) throws Tier2LaunchException {

        //1) Get the balancing policy, or the default one
        ITier2LoadBalancingPolicy balPol = null;
        try {
            balPol = sp.getTier2LoadBalancingPolicy();
        } catch (Exception ce) { //config problems
            balPol = new BaseTier2LoadBalancingPolicy();
        }

        //2) Pass the balancer everything it might need
        final BaseTier2LoadBalancingInfo launchInfo =
            new BaseTier2LoadBalancingInfo(fedCtxt, requestAttribs,
                launchingApp, user, sp.getPeerDNSName());
            
        log.tier2LoadBalancingPolicy(balPol.toString());

        //3) Ask balancer for the launch groups
        return balPol.getLaunchGroups(launchInfo, sp, fedCtxt);
    }

    /**
     * Update the cpu load, if present, from the values found in the launch response.
     *
     * @param retattrs The launch response attributes.
     * @param peername The peername of the node where the launch was performed.
     */
    private void updateCpuLoad(final Attributes retattrs, final String peername, final IServerPolicy sp, final DirContext fedCtxt) {
        Attribute loadatt = retattrs.get("scottacpuload");
        if (loadatt != null) {
            Attribute loadrefatt = retattrs.get("scottacpuloadref");
            if (loadrefatt != null) {
                try {
                    CpuLoadTable c = CpuLoadTable.getInstance();
                    if(c == null)
                        c = CpuLoadTable.getInstance(sp, fedCtxt);
                    c.setCpuLoadByLaunchResponse(
                        peername,
                        ((Number)loadatt.get()).intValue(),
                        ((Number)loadrefatt.get()).longValue());
                }
                catch(NamingException e) {
                }
            }
        }
    }

   /**
    * Get the current cpu load, and store the value in p.
    *
    * @param p Attributes to add load attributes
    * @param sp
    * @param fedCtxt
    */
    private void insertCpuLoadAttributes(final Attributes p, final IServerPolicy sp, final DirContext fedCtxt) {
        CpuLoadTable c = CpuLoadTable.getInstance();
        if(c == null)
            c = CpuLoadTable.getInstance(sp, fedCtxt);
        CpuLoadTable.LoadObject lo = c.getLoad();
        p.put(new BasicAttribute("scottacpuload", Integer.valueOf(lo.getCpuload())));
        p.put(new BasicAttribute("scottacpuloadref", Long.valueOf(lo.getCpuloadref())));
    }

    /**
     * Set property in the environment of the specified DirContext
     * object indicating that the request issued through the
     * context is coming from the master TFN JNDI context.
     *
     * @param ctx The DirContext to have the property set in its environment.
     */
    private void setMasterProperty(DirContext ctx) throws NamingException {
        final String propname = "com.jalnotor.tta.common.jndi.provider.applaunch.frommaster";
        ctx.addToEnvironment(propname, "true");
        Hashtable env = ctx.getEnvironment();
        String peerProp = (String) env.get("java.naming.asadpeer.properties");
        String newProp = null;
        if (peerProp == null) {
            newProp = propname;
        } else if (peerProp.length() > 0) {
            String peerPropStr = peerProp;
            peerPropStr = peerPropStr.trim();
            if (peerPropStr.length() > 0) { // non-empty, non-white-space peerPropStr
                newProp = peerPropStr + "," + propname;
            } else {
                newProp = propname;
            }
        } else { // Zero-length peerProp string
            newProp = propname;
        }
        ctx.addToEnvironment("java.naming.asadpeer.properties", newProp);
    }

    /**
     * Indicate whether "frommaster" property is present in
     * the environment of the context.
     *
     * @param ctx      DirContext to check.
     * returns boolean Indicates whether "frommaster" property
     *                  is present in context.
     */
    private boolean isMasterPropertySet(DirContext ctx)
            throws NamingException {
        final String propname = "com.jalnotor.tta.common.jndi.provider.applaunch.frommaster";
        Hashtable env = ctx.getEnvironment();
        String propObj = (String) env.get(propname);
        if (propObj != null &&
                propObj.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remove specified attributes if present from current collection.
     * @param attrs The original collection of attributes
     */
    private void removeMasterAttributes(Attributes attrs) {
        for (int i = 0; i < MASTER_ATTRIBS.length; i++) {
            if (attrs.remove(MASTER_ATTRIBS[i]) != null) {
                log.applicationLaunchIllegalAttribute(MASTER_ATTRIBS[i]);
            }
        }
    }

    /**
     * Check to see if we should use local launch for channel.
     * @param attrs The original collection of attributes
     */
    private boolean isChannelLaunch(String Servicename, Attributes attrs, IServerPolicy sp, DirContext fedctx) {
        boolean isChannel = false;
        try {
            if (!Servicename.equals("channelservice"))
                return false;
            Attribute sessionType =
                    attrs.get("scottaservicesessiontype");
            if (sessionType == null)
                return false;
            sessionType.get().toString();
            isChannel = true;

            // check LoadBalancing Policy Attribute
            Attributes policy = new BasicAttributes();
            BasicAttribute appClassAttribute = new BasicAttribute("scottasessionappclass", Servicename);
            ILaunchModel launchModel = LaunchModel.getInstance();
            launchModel.getConfigurationData(policy, sp.getPeerDNSName(), appClassAttribute, sp, fedctx);
            Attribute loadbalattr =
                    policy.get(CHANNELLOADBALANCE_ATTR);
            if (loadbalattr == null) // default to local launch
            {
                return true;
            }
            if (loadbalattr.get().toString().equalsIgnoreCase(CHANNELLOADBALANCE_LOCAL)) {
                return isChannel;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return isChannel;
        }
    }
    
    /**
     * Check to see if we should use local launch for client access.
     * @param attrs The original collection of attributes
     */
    private boolean isClientAccessLocalLaunch(String Servicename, Attributes attrs, IServerPolicy sp, DirContext fedctx) {
        boolean isClientAccess = false;
        try {
            if (!Servicename.equals("clientaccessservice"))
                return false;
            Attribute sessionType =
                    attrs.get("scottaservicesessiontype");
            if (sessionType == null)
                return false;
            if (!sessionType.get().toString().equalsIgnoreCase("clientaccess"))
                return false;
            isClientAccess = true;

            // check LoadBalancing Policy Attribute
            Attributes policy = new BasicAttributes();
            BasicAttribute appClassAttribute = new BasicAttribute("scottasessionappclass", Servicename);
            ILaunchModel launchModel = LaunchModel.getInstance();
            launchModel.getConfigurationData(policy, sp.getPeerDNSName(), appClassAttribute, sp, fedctx);
            Attribute loadbalattr =
                    policy.get("lorranix-config-clientaccesspeconfig-loadbalancing");
            if (loadbalattr == null) // default to local launch
            {
                return true;
            }
            if (loadbalattr.get().toString().equalsIgnoreCase("local")) {
                return isClientAccess;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return isClientAccess;
        }
    }

   /**
    * If server affinity is enabled, put the host of the user's most recently
    * launched session first in the launch groups.
    * @param user The user name
    * @param fedCtx Federation-root DirContext
    * @param rslt The launch groups
    * @param sp Server policy
    */
    private ILaunchGroups applyServerAffinity(final String user, final DirContext fedCtx, final ILaunchGroups rslt, final IServerPolicy sp) {
        int affinity = 0;

        try {
            ILaunchModel lm = LaunchModel.getInstance();
            Attributes armodel = new BasicAttributes();
            lm.insertAppLaunchConfigData(armodel, sp);

            Attribute aa = armodel.get("scottaappserveraffinity");
            if (aa != null) {
                String affinitystr = aa.get().toString();

                if (affinitystr != null) {
                    try {
                        affinity = Integer.parseInt(affinitystr);
                    }
                    catch (NumberFormatException e) {
                    }
                }
            }
        }
        catch(NamingException ne) { //If we cannot get the information then give back the group as we got it.
        }

     if (affinity > 0) {
       StringBuilder filter = new StringBuilder();
       Hashtable map = new Hashtable();
       int count = 0;
       for(Enumeration launchgroups = rslt.getLaunchGroups(); launchgroups.hasMoreElements(); ) {
           ILaunchGroup lg = (ILaunchGroup)launchgroups.nextElement();
           int lgsize = lg.size();
           for(int j = 0; j < lgsize; j++) {
              LaunchHost lh = lg.launchHostAt(j);
              String nn = lh.getPeername();
              map.put(nn, lh);
              filter.append("(");
              filter.append("scottasessionlaunchhostname");
              filter.append("=");
              filter.append(nn);
              filter.append(")");
              count++;
           }
       }

       //Nothing to choose if there's only one host.
       if(count <= 1)
         return rslt;

       filter.insert(0, "(|");
       filter.append(")");

       Enumeration sessions = null;
       long latesttime = 0, sesstime = 0;
       LaunchHost dns = null;

       int retries = 3;
       
       while (true) { //Retry the search if the session list changes while it is read
           try {
                sessions = getServerAffinitySessions(fedCtx, user, filter);

                latesttime = 0;
                sesstime = 0;
                dns = null;

                while(sessions.hasMoreElements()) {
                   try {
                      SearchResult rslt1 = (SearchResult)sessions.nextElement();
                      String nname = null;
                      Attribute nattr = rslt1.getAttributes().get("scottasessionlaunchhostname");
                      if(nattr == null)
                         continue;
                      nname = (String)nattr.get();
                      if((nname != null) && (nname.length() > 0)) {
                         Attribute sesstimeatt =  rslt1.getAttributes().get("scottasessionlaunchtime");
                         if (sesstimeatt == null)
                            continue;
                         sesstime = Long.valueOf((String)sesstimeatt.get());
                         if(sesstime > latesttime) {
                            dns = (LaunchHost)map.get(nname);
                            latesttime = sesstime;
                         }
                      }
                   }
                   catch(NamingException e) {
                   }
                }

             }
          catch (ConcurrentModificationException cme) {
             try {
                Thread.sleep(200);
             }
             catch(InterruptedException ieex) {
             }
             if(--retries > 0)
                continue;
          }
          break;
       }

       if (dns != null) {
          LaunchGroups groups = new LaunchGroups();
          ILaunchGroup grp = new LaunchGroup(dns);
          groups.addLaunchGroup(grp);
          for(Enumeration launchgroups = rslt.getLaunchGroups(); launchgroups.hasMoreElements(); ) {
              groups.addLaunchGroup((ILaunchGroup)launchgroups.nextElement());
          }
          return groups;
       }
    }
    return rslt;
    }

    /**
     * Search the user's application sessions matching the filter.
     * @param fedCtx
     * @param user
     * @param bpb The filter; the objectclass condition is added to it
     * @return The search results, or an empty enumeration
     */
    private Enumeration getServerAffinitySessions(final DirContext fedCtx, final String user, final StringBuilder bpb) {
       DirContext curdir = null;
       Enumeration sessions = null;
       String []atnam = {"scottasessionlaunchhostname", "scottasessionlaunchtime"};
       SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, atnam, true, true);
       try {
          curdir = (DirContext)fedCtx.lookup("");
          curdir.addToEnvironment("java.naming.views.provider.search.excludeFailedDeref", "true");
          //Generate the full filter bpb
          bpb.insert(0,"(&");
          bpb.append("(objectclass=");
          bpb.append("scottaapplicationsession");
          bpb.append("))");
          Name name = new CompositeName(".../_service/sco/tta/views");
          name.add("_user").add(user);
          sessions = curdir.search(name, bpb.toString(), sc);
          }
       catch (NamingException e) {
          }

       if(sessions == null)
          sessions = new Vector().elements();

       return sessions;
    }

    /**
     * Add the launched session to the webtop session object.
     *
     * @param result
     * @param fedCtx
     * @return
     * @throws NamingException
     */
    private DirContext handleLaunch(final DirContext result, final DirContext fedCtx, IServerPolicy sp) throws NamingException {

        Attributes attrs = result.getAttributes("");
        try {
             Attribute att = attrs.get("scottasessionid");
             addSessionToWebtopSessionObject(att.get().toString(), fedCtx, sp);
        } catch(NamingException ne) {}

        return result;
    }

    /**
     * Add the session id to the webtop's session object, if the webtop
     * session is on this peer.
     *
     * @param id
     * @param cxt
     * @throws NamingException
     */
    private void addSessionToWebtopSessionObject(final String id, final DirContext cxt, IServerPolicy sp) throws NamingException {
        if(id.equals(sm_SessionId.get())) //nothing to be done
            return;

        final String wtname = this.getWebtopSessionName();
        if(wtname == null) //There is no webtop
            return;

        //Only do something if we are on the same peer as the webtop.
        CompositeName cname = new CompositeName(wtname);
        if(cname.get(2).equalsIgnoreCase(sp.getPeerDNSName())) {

            final DirContext ctxt = (DirContext)cxt.lookup(wtname);
            if (ctxt == null)
                return;
            final BasicAttributes attribs = new BasicAttributes("scottawebtopsessionappsrun", id);
            sm_SessionId.set(id);
            ctxt.modifyAttributes("", DirContext.ADD_ATTRIBUTE, attribs);
        }
    }

    /**
     * Request the resumption of a suspended session on this server.
     *
     * @param named The name of the context which must be an application name
     * @param cont The continuation which will be used for any exceptions
     * @param attrs The attributes supplied with the launch request
     * @param so The session object
     * @return The resumed session context
     * @throws NamingException
     */
    private DirContext resumeSession(final FlatName named, final ILaunchObject appObject, final Attributes attrs, final SessionObject so,
            final Continuation cont, final String uname, final DirContext cxt, final IServerPolicy sp)
            throws NamingException {

       final EndPointInfo eInfo = decideEndPointInfoForClient(attrs, sp);
       final int port = eInfo.getConnectionPoint().getPort();
       String security = SecurityMethod.SSLMETHOD.getSecurityString();
       if (eInfo.getConnectionPoint().getScheme().equals("http"))
            security = SecurityMethod.STDMETHOD.getSecurityString();
       final String dnsName = eInfo.getClientConnectionHost();
       final String clientId =  getClientId(attrs);
       final String compression = decideCompressionLevelForClient(so, attrs, uname);
       final String sgdGatewayTokenHost = eInfo.getGatewayTokenHost();

       final IEmulatorSessionModel emul =
            EmulatorSessionModel.getInstance();
       final SessionObject so2 = emul.resumeSuspendedApplicationSession(so.getSessionID(), dnsName, port, security, clientId, compression, sgdGatewayTokenHost, sp);

        LogEvent resEvent = LaunchLogPolicy.POLICY.applicationResumeLocalEvent();
        if(resEvent.test()) {
            LogMessage resMsg = LaunchLogPolicy.POLICY.applicationResumeLocalMessage(uname, appObject.toString());
            resEvent.log(resMsg);
        }
        DirContext cont2 = null;
        try {
            cont2 = (DirContext)getObjectInstance(so2, named);
        }
        catch(NamingException e) {
                LogEvent fail = LaunchLogPolicy.POLICY.applicationResumeFailureEvent();
                if(fail.test()) {
                    LogMessage failmsg = LaunchLogPolicy.POLICY.applicationResumeFailureMessage(uname, appObject.toString(), e);
                    fail.log(failmsg);
                }

                throw e;
        }
        return cont2;
    }

    /**
     * Get the session id attribute of the request.
     *
     * @param attrs
     * @return
     */
    private Attribute getSessionIdAttribute(final Attributes attrs) {
      return attrs.get("scottasessionid");
   }

    /**
     * Use a session id to find and resume an existing remote session.
     *
     * @param named The name of the application/service being launched
     * @param appObject The application being launched
     * @param attrs The attributes supplied in the launch request
     * @param cont
     * @param user The user on behalf of which the operation is performed
     * @param sid The SessionId for the remote session
     * @return DirContext containing the launch response information
     * @throws NamingException
     */
    private DirContext doNamedResume(final FlatName named, final ILaunchObject appObject,
            final Attributes attrs, final Continuation cont, final String user,
            final String sid, final DirContext cxt, final IServerPolicy sp) throws NamingException {

        Attribute att = attrs.get("scottasessionpeerdnsname");

        if (att == null) {
            throw new NamingException("Unable to resume session "+sid);
        }

        final String peerName = att.get().toString();
        IReplicationManager clu = null;
        try {
           clu = ReplicationManager.getInstance(cxt);
           }
        catch(NamingException nne) { }

        try {
           if (clu != null && !clu.peerNotResponding(peerName)) {
              return doTargetedLaunch(named, peerName, null, appObject, user, true, attrs, sp, cxt);
              }
           }
        catch(CommunicationException cex ) { }
        catch(InterruptedNamingException nne) { }

        throw new CommunicationException("Unable to contact " + peerName);
   }

    /**
     * Check if the maximum number of instances of a particular application has
     * been reached, and assign a unique session name.
     *
     * @param launchId The launch identifier used for logging.
     * @param appObject The application to check.
     * @param reqAttributes Launch request attributes
     * @param userID UserId of user launching application.
     * @param dc Federation-root DirContext
     * @throws NamingException When a new instance would exceed maximum
     */
     private void checkRunningSessions(final String launchId,
             final ILaunchObject appObject,
             final Attributes reqAttributes,
             final String userID,
             final DirContext dc)
            throws NamingException {

        /* Extract maximum instances value (if supplied). */
        int maxInstances = 0;
        Attribute maxinst =
                reqAttributes.get("scottamaxinstances");
        if (maxinst != null && maxinst.get() != null) {
            maxInstances = Integer.valueOf(maxinst.get().toString());
        }

        int nSessions = 0;
        ArrayList sessionlist = new ArrayList();
        try {
            /* Get the user's sessions of this application. */
            Iterator sessions = getAllSessions(dc, appObject, userID, "");

            while (sessions.hasNext()) {
                SearchResult s = (SearchResult)sessions.next();
                Attribute attr = s.getAttributes().get("scottasessionname");
                if (attr != null)
                    sessionlist.add(attr.get().toString());
                nSessions++;
            }
        } catch (Exception ex) {
        /* Ignore. */
        }

        int inprogress = LaunchManager.countInProgressSessions(userID, appObject.toString(), sessionlist);
        if (maxInstances != 0 && nSessions + inprogress + 1 > maxInstances) {
            LaunchManager.logError(launchId, "LaunchManager.MaxInstances",
                new String[]{appObject.toString()});
            throw namingException(CannotDoException.class, new SOAPCallException(
                    "Server.MaxInstances"), null);
        }
        boolean nameSupplied = true;
        String sessionname = null;
        Attribute attr = reqAttributes.get("scottasessionname");
        if (attr != null) {
            sessionname = attr.get().toString();
        }
        
        //Without a supplied name, start from the application's cn
        if (sessionname == null) {
            DirContext lademodel = (DirContext)dc.lookup(reqAttributes.get("scottasessionappname").get().toString());
            sessionname = lademodel.getAttributes("").get("cn").get().toString();
            nameSupplied = false;
        }
        
        if(!nameSupplied || (sessionlist.contains(sessionname)
            || !LaunchManager.addInProgressLaunch(userID, sessionname, appObject.toString()))) {
            //generate a valid session name to use
            int i = 1;
            boolean done = false;
            String name;
            while (!done) {
                name = sessionname + " " + Integer.toString(i);
                if (!sessionlist.contains(name) && LaunchManager.addInProgressLaunch(userID, name, appObject.toString())) {
                    done = true;
                    sessionname = name;
                }
                i++;
            }
            LaunchManager.logInfo(launchId, "LaunchManager.AssignedName",
                new String[]{sessionname});
            reqAttributes.put("scottasessionname", sessionname);
            reqAttributes.put("scottasessionowner", userID);

            if(usingLocalX(reqAttributes)) {
               LaunchManager.removeInProgressLaunch(userID, sessionname);
            }
        }
    }

    /**
     * Set the user-friendly name for the launch
     * @param outPolicyAtts Attributes representing the launch data derived to give to the launch service
     * @param launchRequestAtts The attributes supplied in the launch request
     */
    private void setFriendlyName(Attributes outPolicyAtts, Attributes launchRequestAtts) {
        Attribute attr = launchRequestAtts.get("scottasessionname");
        if (attr != null)
            outPolicyAtts.put(attr);
    }

    /**
     * Extract the client Id for session management
     * @param sessionAttrs
     * @return String representation of the client Id
     */
    private String getClientId(final Attributes sessionAttrs) throws NamingException {
        Attribute attr = sessionAttrs.get("scottasessionclientid");
        if (attr == null)
            return null;
        else
            return attr.get().toString();
    }

    /**
     * Check and throw a NamingException if the user cannot launch the
     * requested application.
     * <p>
     * If the application is limited to the webtop, it must be on the
     * user's webtop.
     *
     * @param appObject The application to check if it's on Webtop
     * @param userID UserId of user launching application
     * @param requestAttributes Attributes from launch request (may contain a
     *                          'webtop checked' parm from Webtop)
     * @param sp Server policy.
     * @throws NamingException
     */
    private void checkUserPermission(final ILaunchObject appObject,
            final String userID, final Attributes requestAttributes,
            IServerPolicy sp) throws NamingException {

        /*
         * If this is a launch request from the Webtop then it
         * has already been checked.
         */
        Attribute webtopchecked =
                requestAttributes.get("webtopchecked");
        if (webtopchecked != null) {
            return;
        }

        String app = appObject.toString();
        Boolean onWebtop = LaunchManager.checkLimitedToWebtop(app, sp);
        if (!onWebtop) {
            return;
        }

        // Now check if the application exists on the user's Webtop.
        final DirContext fedCtxt = (DirContext) getFederatedContext();
        final CompositeName name = new CompositeName(userID);
        name.add("_service").add("sco").
                add("tta").add("webtop");
        boolean onWT = LaunchManager.isApplicationOnUserWebtop(app, (DirContext) fedCtxt.lookup(name));

        if (!onWT) {
            throw namingException(NoPermissionException.class,
                "The user does not have permission to launch this application.",null);
        }
    }

    /**
     * Creates an identifier for a launch.
     *
     * @param user the user name
     * @param app the application to launch
     * @return the launch identifier
     */
    private String createLaunchId(String user, String app) {
        StringBuilder idBuffer = new StringBuilder(user);
        // Include the name of the application being launched.
        idBuffer.append(app);
        // Include a timestamp for uniqueness in the launch identifier.
        idBuffer.append(SessionModel.getInstance().getUniqueTimeStamp());
        return idBuffer.toString();
    }

    /**
     * Tidy up the LaunchManager after a failed launch.
     *
     * @param attrs the launch attributes
     */
    private void tidyLaunchLogging(Attributes attrs) {
        try {
            Attribute sessAtt = attrs.get("scottasessionid");
            if (sessAtt == null || sessAtt.size() == 0)
                sessAtt = attrs.get(ATTRIB_LAUNCHID);

            if (sessAtt == null)
                return;

            String sessionName = null;
            String owner = null;

            Attribute sessionNameAtt =
                    attrs.get("scottasessionname");
            if (sessionNameAtt != null) {
                sessionName = sessionNameAtt.get().toString();
            }

            Attribute ownerAtt =
                    attrs.get("scottasessionowner");
            if (ownerAtt != null) {
                owner = ownerAtt.get().toString();
            }

            LaunchManager.launchComplete(sessAtt.get().toString(), sessionName, owner, null, 1, "");
        } catch (NamingException ex) {
        }
    }

    /**
     * Set the ssh arguments, if necessary
     * @param attrs
     * @param appObject
     * @throws NamingException
     */
    private void setSSHArguments(Attributes attrs, ILaunchObject appObject)
            throws NamingException {
        Attribute atr = attrs.get("scottatransport");
        if (atr.get().toString().equalsIgnoreCase("ssh")) {
            Attribute sshAtt = appObject.getAttributes().get("sunsgdssharguments");
            if (null != sshAtt) {
                attrs.put(sshAtt);
                if (sshAtt.contains("-X")) {
                    attrs.put(new BasicAttribute("sunsgdsshx11", "1"));
                }
            }
            sshAtt = appObject.getAttributes().get("sunsgdallowsshdowngradeconnection");
            if (null == sshAtt) {
                sshAtt = new BasicAttribute("sunsgdallowsshdowngradeconnection", "0");
            }
            attrs.put(sshAtt);
        }
    }

    /**
     * Clear the thread local storage for the current launch
     */
    private void clearThreadLocalStorage() {
        if (m_IsMaster.get()) {
            sm_LaunchObject.set(null);
            sm_SessionId.set(null);
            sm_WebtopSessionName.set(null);
            sm_UserNames.set(null);
            sm_PersistentName.set(null);
            sm_ConnectionType.set(null);
            sm_InitialTFNContext.set(null);
        }
    }

    private String addHostParameter(final String parameter,
                                    final String value) {

        final StringBuilder sb = new StringBuilder();
        sb.append(parameter);
        sb.append("=");
        if ((value != null) && (value.length() > 0))
            sb.append(value);
        return sb.toString();
    }

   /**
    * Add the host candidates with their locale, credentials and permitted
    * authentication types to the policy, and the scottahosts list.
    */
    private void addHostCandidates(final Attributes policy, final ArrayList<String> tierNames, final DirContext fedCtxt, final String userName, final Attributes requestAttributes, final IServerPolicy sp) throws NamingException {
        //Host attribute must be added regardless
        final Attribute a = new BasicAttribute("scottahosts");
        for(final String s : tierNames) {
            //Get the candidate in the policy, or create it from directory lookup
            Attribute tier3 = policy.get(s);
            if(null == tier3) {
                final DirContext obp = (DirContext)fedCtxt.lookup(s);
                tier3 = createCandidate(policy, s, obp.getAttributes("").get("scottadnsname").get().toString());
            }
            tier3.add(addHostParameter(HOSTLOCALE, getTier3Locale(s, fedCtxt)));
            setPassword(policy, tier3, userName, s, requestAttributes, sp);

            //Include permitted authentication types (if any)
            final String authTypes = getPermittedAuthTypes(s, fedCtxt);
            if (authTypes != null && authTypes.length() > 0)
                tier3.add(addHostParameter(HOSTAUTHTYPES, authTypes.toLowerCase()));
            a.add(s);
            policy.put(tier3);
        }

        policy.put(a);

        policy.put(new BasicAttribute("scottasessionlaunchhostens", ""));
        policy.put(new BasicAttribute("scottasessionlaunchhostname", ""));
    }

   /**
    * Create the candidate attribute for a host with its address and DNS names.
    * The first resolved host name is stored for placeholder substitution.
    *
    * @param sessionattrs
    * @param tfnname
    * @param peername
    * @throws NamingException if the host cannot be resolved
    */
    private Attribute createCandidate(final Attributes sessionattrs, final String tfnname, final String peername) throws NamingException {
        Attribute rslt = new BasicAttribute(tfnname);
        rslt.add(addHostParameter(HOSTADDR, peername));
        java.net.InetAddress ia = null;

        try {
            ia = java.net.InetAddress.getByName(peername);
            final String hostname = ia.getHostName();
            rslt.add(addHostParameter(HOSTDNS, hostname));
            rslt.add(addHostParameter(HOSTDISPLAY, hostname));

            if (sessionattrs.get(PLACEHOLDER_HOSTNAME ) == null) // Store the first lookup to use for placeholder substitution
               sessionattrs.put(PLACEHOLDER_HOSTNAME, hostname);
        }
        catch(UnknownHostException uhe) {
            final NamingException uhex = new NamingException();
            uhex.setRootCause(new UnknownHostException(peername));
            throw uhex;
        }

        return rslt;
    }

   /**
    * Set the password cache scope and whether the password cache is enabled.
    *
    * @param sp
    * @param sessionattrs
    * @param uname
    */
    private void setPasscacheScopeAndAvailability(final IServerPolicy sp, final Attributes sessionattrs, final String uname) {

       int i = PasscacheLifecycleHandler.determineScope(uname);
       sessionattrs.put(new BasicAttribute("scottapasscachescope", Integer.valueOf(i)));

       final BasicAttribute b = new BasicAttribute(ATTRIB_PASSCACHE_ENABLED);
       final boolean enable = sp.isPasscacheLoginHandlerEnabled() && i != 1;
       b.add(Integer.valueOf(enable ? 1 : 0));
       sessionattrs.put(b);
    }

    /**
     * Determine whether the application has defined permitted authentication
     * types.
     * 
     * @param appName the application name
     * @param ctxt federation-root dircontext.
     * @return the permitted authentication types for this application, or
     * an empty string if none are found.
     */
    private String getPermittedAuthTypes(final String appName, final DirContext ctxt) {

        String retval = "";

        if (appName.startsWith(".../_ens/")) {
            try {
                final ENSAttributeExtractor authTypeExtractor =
                        new ENSAttributeExtractor(ctxt, "sgdpermittedauthtypes", appName);
                retval = authTypeExtractor.nextObject();
            } catch (NamingException ne) {
                log.noPermittedTypes(appName, ne);
                retval = "";
            }
        }
        return retval;
    }
    
    /**
     * Set the attribute for enhanced graphics
     * @param policy the policy attributes
     * @param appAtts the application attributes
     * @throws NamingException on error
     */
    private void setEnhancedGraphics(Attributes policy, Attributes appAtts) throws NamingException {

        final Attribute a = appAtts.get("sgdenhancedgraphics");
        if ( (a != null) && (a.get() != null) )
            policy.put("sgdenhancedgraphics", a.get().toString());
    }

    /**
     * Set the attribute for kiosk escape
     * @param policy the policy attributes
     * @param appAtts the application attributes
     * @throws NamingException on error
     */
    private void setAllowKioskEscape(Attributes policy, Attributes appAtts) throws NamingException {
        final Attribute a = appAtts.get("sunsgdallowkioskescape");
        if ((a != null) && (a.get() != null))
            policy.put("sunsgdallowkioskescape", a.get().toString());
    }

    /**
     * Set the attribute for app color depth
     * @param policy the policy attributes
     * @param appAtts the application attributes
     * @throws NamingException on error
     */
    private void setColorDepth(Attributes policy, Attributes appAtts) throws NamingException {
        final Attribute a = appAtts.get("scottacolordepth");
        if ((a != null) && (a.get() != null))
            policy.put("scottacolordepth", a.get().toString());
    }

   /**
    * Set the device mapping and device preferences attributes in the
    * request attributes, from the webtop session's device data.
    */
    private void addDeviceAttributes (final Attributes requestAttributes, IServerPolicy sp) throws NamingException {

        // remove the request attributes copy of the device mapping
        requestAttributes.remove("scottadevicemapping");

        final DeviceManager deviceMgr = new DeviceManager(sp);
        final String wtname = getWebtopSessionName();
        if(wtname != null) {
            final DirContext masterContext = getInitialFederationDirContext(getEnvironment());
            try {
                Attribute details = null;
                Attribute devicePerms = requestAttributes.get("scottadeviceperms");
                Attribute printConfig = requestAttributes.get("scottaprintingconfig");
                if(null != devicePerms || (printConfig != null && printConfig.get().toString().length() > 0)) {
                    final String attribs[] = new String[]{"scottadevicerawdata"};
                    final Attributes attrs =
                        masterContext.getAttributes(wtname, attribs);
                    details = attrs.get("scottadevicerawdata");
                    
                    // get the user permissions separately
                    if (devicePerms == null) {
                        attribs[0] = "scottadeviceperms";
                        final Attributes perms =
                            masterContext.getAttributes(wtname, attribs);
                        devicePerms = perms.get("scottadeviceperms");
                    }
                    if (details != null) // avoid NullPointerException
                        details = deviceMgr.applyDataConstraints(
                            details, devicePerms, printConfig);
                } else {
                    final String attribs[] = new String[]{"scottadeviceaccessibledata"};
                    final Attributes attrs =
                        masterContext.getAttributes(wtname, attribs);
                    details = attrs.get("scottadeviceaccessibledata");
                }

                if (null != details) {
                    //Add the device mapping to the request
                    try {
                        requestAttributes.put(deviceMgr.makeDeviceMapping(details));
                    } catch (NamingException ne) {}

                    //Add the device preferences to the request
                    try {
                        requestAttributes.put(deviceMgr.getDevicePreferences(masterContext, getPersistentName(), details));
                    } catch (NamingException ne) {}
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * Try to resume an existing session of the application: the one named by
     * the session id in the request, or else any resumable session of the user
     * on a server that supports the connection type.
     * 
     * @param named the name of the application/service being launched.
     * @param appObject the application or service being launched.
     * @param uname the username, for which the resume is performed.
     * @param reqAttributes the launch request attributes.
     * @param cont
     * @param dc root DirContext of federation tree.
     * @param sp
     * @return DirContext object with launch response if successful, otherwise
     *         null if no session could be resumed.
     */
    private DirContext attemptSessionResume(final FlatName named, final ILaunchObject appObject,
        final String uname, final Attributes reqAttributes,
        final Continuation cont, final DirContext dc, final IServerPolicy sp)
        throws NamingException
    {
        DirContext result = null;

         // Before launch see if the session can be resumed
            final String connType = setClientConnectionType(reqAttributes, uname);
            final Attribute sessAtt = getSessionIdAttribute(reqAttributes);
            if (sessAtt == null) { // a particular sessionID to resume was not provided
                try {
                    Iterator<SearchResult> sessions = getAllSessions(dc, appObject, uname, "");
                    while(sessions.hasNext()) {
                        SearchResult rslt = sessions.next();

                        final Attribute amatt = rslt.getAttributes().get("scottasessionresumable");
                        if (amatt != null && "never".equalsIgnoreCase( (String)amatt.get() ) )
                           continue;

                        final Attribute pattr = rslt.getAttributes().get("scottasessionpeerdnsname");
                        if(pattr == null)
                           continue;

                        final String peername = (String)pattr.get();
                        // Check if this resume should be attempted.
                        if (ConnectionAndAppSupportCache.getInstance().
                                connectionSupported(peername, connType)) {
                            try {
                                //Count this resume as an in-progress launch
                                Attribute snattr = rslt.getAttributes().get("scottasessionname");
                                if (snattr != null)
                                    LaunchManager.addInProgressLaunch(uname, snattr.get().toString(), appObject.toString());

                                //Resume the session
                                result = doTargetedLaunch(named, peername, null, appObject, uname, true, reqAttributes, sp, dc);
                                break;
                            } catch (NamingException ne) {
                                LogEvent applicationRemoteResumeFailureEvent = LaunchLogPolicy.POLICY.applicationRemoteResumeFailureEvent();
                                if(applicationRemoteResumeFailureEvent.test()) {
                                    LogMessage applicationRemoteResumeFailureMessage = LaunchLogPolicy.POLICY.applicationRemoteResumeFailureMessage(uname, appObject.toString(), peername, ne);
                                    applicationRemoteResumeFailureEvent.log(applicationRemoteResumeFailureMessage);
                                }
                            }
                        } else { // Connection types do not match.
                            LogEvent noResumeConnectionSupportEvent = LaunchLogPolicy.POLICY.noResumeConnectionSupportEvent();
                            if (noResumeConnectionSupportEvent.test()) {
                                Attribute sessionIdAtt = rslt.getAttributes().get("scottasessionid");
                                String sessionId = "NOSESSIONID";
                                if (sessionIdAtt != null && sessionIdAtt.size() > 0) {
                                    sessionId = (String)sessionIdAtt.get();
                                }
                                LogMessage noResumeConnectionSupportMessage =
                                    LaunchLogPolicy.POLICY.noResumeConnectionSupportMessage(connType, peername, sessionId);
                                noResumeConnectionSupportEvent.log(noResumeConnectionSupportMessage);
                            }
                            LaunchInfo.noResumeConnectionSupport(reqAttributes);
                        }
                    } //while
                } catch (NamingException ne) {
                    // do nothing
                }
            } else if (sessAtt.size() > 0) { // session id to resume was provided
                result = doNamedResume(named, appObject, reqAttributes, cont, uname, sessAtt.get().toString(), dc, sp);
            }

        return result;
    }

    /*
     * Obtain the tier 3 launch groups for the application, with server
     * affinity applied.
     */
    private ILaunchGroups getAppServerLaunchGroups(final ILaunchObject appObject, final DirContext fedCtxt,
            final Attributes requestAttributes, final String user, final IServerPolicy sp) throws NamingException, Tier3LaunchException {

        final AppServerProvider tier3Server = new AppServerProvider(appObject, user, requestAttributes, fedCtxt, sp);
        final LaunchGroup allTier3s = tier3Server.getAppServers();
        final ILaunchGroups tier3LaunchGroups = getTier3LaunchGroups(appObject, requestAttributes, user, allTier3s, fedCtxt, sp);
        log.tier3LaunchGroups(tier3LaunchGroups);
        
        return applyServerAffinity(user, fedCtxt, tier3LaunchGroups, sp);
    }
 }
