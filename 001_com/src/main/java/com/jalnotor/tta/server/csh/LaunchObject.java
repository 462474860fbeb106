/*
 * Launches or resumes one application for a webtop client session and builds the SOAP doLaunch
 * message that tells the client where to connect. doLaunch first reads the launch object from the
 * naming context. It then builds a request attribute set in one of three ways: a normal launch, a
 * resume, or a manual-login launch for hosts with aged passwords. buildAndSendLaunchPolicy merges
 * that request with per-client attributes and creates a launchpolicy subcontext whose attributes
 * are the launch result, and buildDoLaunch turns that result plus this object's settings into the
 * reply. Setters must be called before doLaunch, because every step reads the fields they fill. On
 * failure, the launch is cancelled on the client and the cause is mapped to a SOAP fault,
 * sometimes carrying XML that lists candidate application servers.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchLogPolicy;
import com.jalnotor.tta.common.jndi.provider.applaunch.MissingOverridesException;
import com.jalnotor.tta.common.jndi.provider.applaunch.MultipleQueryStringMatchesException;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheRead;
import com.jalnotor.tta.common.jndi.provider.passcache.StringPair;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.devices.DeviceManager;
import com.jalnotor.tta.server.endpoint.ClientInfo;
import com.jalnotor.tta.server.launch.ClientOverrides;
import com.jalnotor.tta.server.launch.LaunchManager;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;
import com.jalnotor.tta.server.loadbalancing.tier2.NoHostSupportException;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesInfo;
import com.jalnotor.tta.server.sessions.SessionId;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;
import com.jalnotor.tta.server.soapcommands.WebtopContent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class LaunchObject {

    /**
     * Client attribute name used both to read the client's SOAP version and to pass it on, under
     * the same name, in the launch policy.
     */
    private static final String SOAP_CLIENT_VERSION = "tccsoapclientversion";

    /**
     * sgdvsbclass value marking a single-instance application server; handleDynamicLaunch only
     * lets such a server launch at an address that is already configured.
     */
    public  final static String SGD_BROKER_CLASSNAME = "com.lorranix.tta.webservices.vsbim.SGDBroker";

    /**
     * Naming-context name of the launch object. launchApplication may replace it with the document
     * viewer object, and handleDynamicApplication may replace it with the name of the mapped
     * application.
     */
    private String  m_appName;
    /**
     * Holds the virtual application's original name once handleDynamicApplication has swapped
     * m_appName for the mapped target; it is sent as sunsgdsessionvappname only when set.
     */
    private String  m_dynamicAppName;
    private Integer m_width;
    private Integer m_height;
    private String  m_colorDepth;
    private String  m_placement;
    /**
     * First value of the launch object's objectClass, read in doLaunch; it is overwritten to
     * scottaxapplication when an HTML document is redirected to the viewer.
     */
    private String  m_objectClass;
    private Integer m_maxInstance;

    /**
     * Launch options left over after setOptions has pulled out its own keys; launchApplication
     * copies each entry into the request as an attribute, so it must be set before a normal
     * launch.
     */
    private Map<String, String> m_options;

    private boolean m_scalable;
    private boolean m_randr;
    /**
     * Value of the forceauthentication option; buildAndSendLaunchPolicy sends it unless the
     * request attributes carry their own forceauthentication.
     */
    private boolean m_force;
    /**
     * Value of the mayresume option; when false, a normal launch adds an empty scottasessionid
     * attribute to the request.
     */
    private boolean m_resume;
    private boolean m_enhancedGraphics;
    private boolean m_allowKioskEscape;

    private String  m_sessionName;
    private String  m_docUrl;
    private String  m_username;
    private String  m_userLocale;
    private String  m_webappId;
    private String  m_transport;
    private String  m_ssoToken;
    private boolean m_ssoAutoProvision;
    private String  m_resourceId;
    /**
     * When non-null, doLaunch resumes this emulator session instead of starting a new one;
     * buildDoLaunch overwrites it with the session id from the launch result.
     */
    private String  m_emulatorSessionId;
    /**
     * Peer DNS name of the host running the session to resume; it is sent as
     * scottasessionpeerdnsname.
     */
    private String  m_host;
    private String  m_helperId;
    /**
     * Auto-resume fixes two launch-dialog values in buildDoLaunch: errors are not shown and the
     * dialog appears after 30 seconds.
     */
    private boolean m_autoResume;

    /**
     * Client session that supplies client attributes, permissions and connection headers, and that
     * receives the cancel message when a launch fails.
     */
    private ClientSessionObject m_cso;
    /**
     * Webtop session id; it is sent as scottawebtopsessionid and is the fallback SSO profile name.
     */
    private String              m_sessionId;

    String m_connectionSecurity;
    String m_emulationSecurity;
    String m_clientIP;
    String m_xforwardClientIP;
    String m_tccClientIP;

    /**
     * Set only through allowDynamicLaunch; without it handleDynamicLaunch does nothing.
     */
    boolean m_dynamicLaunch;
    /**
     * Dynamic-launch settings moved here by setDynamicLaunchOptions, keyed by the dynamic.* option
     * names.
     */
    HashMap<String, String> m_dynamicOptions = new HashMap<String, String>();


    /**
     * Set by handleDynamicLaunch when a permanent dynamic server was requested; doLaunch then
     * registers it with LaunchManager under the new emulator session id.
     */
    private String m_hostToCreate_name = null;
    /**
     * Server address stored with m_hostToCreate_name when the application server entry is
     * registered.
     */
    private String m_hostToCreate_dns  = null;

    public LaunchObject() {
    }

    /**
     * The cso and webtop session id given here are used by nearly every step of a launch, so this
     * constructor, or the two-argument one plus setApplicationName, is the one to use before
     * doLaunch.
     */
    public LaunchObject(ClientSessionObject cso, String sess, String appName) {
        this.m_cso = cso;
        this.m_sessionId = sess;
        this.m_appName = appName;
    }

    public LaunchObject(ClientSessionObject cso, String sess) {
        this(cso, sess, null);
    }

    /**
     * Returns the doLaunch SOAP message on success. Every exception is caught, the client's
     * pending launch is cancelled, and a SOAPCallException is thrown instead. clientTransId must
     * be a decimal number, because the error path parses it with Integer.valueOf.
     */
    public SOAPSender doLaunch(DirContext initialNamingContext, String clientTransId,
            String agedPasswordHosts, String transactionId, IServerPolicy serverPolicy)
            throws SOAPCallException {

        // Declared outside the try so the catch block can undo an application server registration
        // made before the failure.
        Attributes launchResult = null;
        String key = null;

        try {
            // read the launch object
            DirContext launchObjectContext = (DirContext) initialNamingContext.lookup(m_appName);
            Attributes launchAttributes = launchObjectContext.getAttributes("");
            // Only the first objectClass value is kept; buildDoLaunch sends it as the launch
            // object's class.
            m_objectClass = launchAttributes.get("objectClass").get().toString();

            // Chooses the request shape. An existing emulator session id means a resume, a host
            // list means a manual login for aged passwords, and anything else is a normal launch,
            // which is the only path that can run handleDynamicLaunch.
            if (m_emulatorSessionId == null) {
                if (agedPasswordHosts == null) {
                    launchResult = launchApplication(launchAttributes, initialNamingContext,
                            serverPolicy);
                    // do launch
                } else {
                    launchResult = launchAgedPasswordApplication(agedPasswordHosts,
                            initialNamingContext, serverPolicy);
                }
            } else {
                launchResult = resumeApplication(initialNamingContext, serverPolicy);
            }

            // A permanent dynamic server is registered only after the launch result has produced
            // an emulator session id to use as the key; without that id nothing is registered.
            if (m_hostToCreate_name != null) {
                Attribute emulatorSessionIdAttr = launchResult.get("scottasessionid");
                if (emulatorSessionIdAttr != null) {
                    Object esID = emulatorSessionIdAttr.get();
                    if (esID != null) {
                        key = esID.toString();
                        LaunchManager.addAppserverToCreate(key, m_hostToCreate_name,
                                m_hostToCreate_dns);
                    }
                }
            }

            return buildDoLaunch(clientTransId, launchResult, transactionId, serverPolicy);
        } catch (Exception e) {
            // Removes the registration made above if a later step, such as building the reply,
            // failed; key is still null when the failure came before registration.
            if (m_hostToCreate_name != null) {
                if (key != null) {
                    LaunchManager.removeAppserverToCreate(key);
                }
            }

            // tell the client to cancel its pending launch
            StringWriter sw = new StringWriter();
            // The stack trace is captured as text so it can become the message of the SOAP fault
            // that is thrown.
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            // Cancelling happens before the fault is chosen, so the client drops its pending
            // launch whatever error type follows.
            m_cso.sendCancelLaunch(Integer.valueOf(clientTransId), transactionId, null, null,
                    m_appName);

            // Error mapping: a NoHostSupportException cause gives Server.ServerDisabled. For a
            // NamingException cause, the root cause decides; the checks below test subclasses of
            // UnknownHostException, and any other case falls through to Server.LaunchFailed.
            if (e != null && e.getCause() != null && e.getCause() instanceof NoHostSupportException) {
                throw new SOAPCallException(sw.toString(), "Server.ServerDisabled");
            } else {
                if (e.getCause() instanceof NamingException) {
                    Throwable cause = ((NamingException) e.getCause()).getRootCause();
                    if (cause instanceof UnknownHostException) {
                        // Several servers matched a query string, so the fault lists the matches
                        // and fallbacks for the client to choose from.
                        if (cause instanceof MultipleQueryStringMatchesException) {
                            throw getPossibleHostsException(initialNamingContext,
                                    (MultipleQueryStringMatchesException) cause);
                        }
                        if (cause instanceof MissingOverridesException) {
                            // When the overrides needed for a dynamic launch are missing, the
                            // fault lists possible application servers; if no server is available
                            // this is null and the hostname fault below is used.
                            SOAPCallException overridesMissingException = getMissingOverridesException(initialNamingContext, transactionId);
                            if (overridesMissingException != null) {
                                throw overridesMissingException;
                            }
                        }
                        throw new SOAPCallException(sw.toString(), "Server.InvalidHostname");
                    } else if (cause instanceof SOAPCallException) {
                        // A SOAPCallException raised deeper in the naming layer is passed to the
                        // client unchanged.
                        throw (SOAPCallException) cause;
                    }
                }
                throw new SOAPCallException(sw.toString(), "Server.LaunchFailed");
            }
        }
    }

    /**
     * Builds the request for a new session from the launch object's attributes and this object's
     * settings, then hands it to buildAndSendLaunchPolicy. m_placement, m_options and m_cso must
     * be set, since each is used without a null check. Attributes put later replace earlier ones
     * with the same name, case-insensitively, so the option entries added last can replace
     * built-in values.
     */
    public Attributes launchApplication(
                Attributes launchObjectAttributes, DirContext initialNamingContext, IServerPolicy serverPolicy)
                throws NamingException, InvalidNameException {
            Attributes attrs = new BasicAttributes(true);

            // Runs first, so dynamic-server attributes are in the request before any other
            // attribute is added.
            handleDynamicLaunch(initialNamingContext, attrs, serverPolicy);


            Attribute bo = new BasicAttribute("donotredirect");
            bo.add(Boolean.valueOf(false));
            attrs.put(bo);

            Attribute maxInst = new BasicAttribute("scottamaxinstances");
            maxInst.add("" + m_maxInstance);
            attrs.put(maxInst);

            // if the app is an html document, launch it with the native doc viewer
            if (launchObjectAttributes.get("objectClass").contains("scottahtmldocument")) {
                Attribute attr = new BasicAttribute("scottalaunchspecial");
                attr.add("nativedocviewer");
                attrs.put(attr);

                Attribute docAttr = launchObjectAttributes.get("scottalocation");
                if (null != docAttr) { // this handles the case where no path
                                        // for doc was passed in
                    if (m_docUrl == null) {
                        m_docUrl = docAttr.get().toString();
                    }
                    Attribute args = new BasicAttribute("scottaarguments");
                    args.add(m_docUrl);
                    attrs.put(args);
                }

                // The application name and class are replaced, so buildDoLaunch reports the viewer
                // rather than the document object. Later objectClass checks still read the
                // original launch object attributes.
                m_appName = ".../_ens/o=Lorranix System Objects/cn=Native Client Doc Viewer";
                m_objectClass = "scottaxapplication";
            }

            // if app object class is scottawindowsapplication we should pass any io
            // permission info
            if (launchObjectAttributes.get("objectClass").contains("scottawindowsapplication")) {
                // check to see if there is device config info on the launch object
                final Attribute deviceConfig = launchObjectAttributes.get("scottadeviceconfig");
                // Each device configuration value gets the session's IO permission appended after
                // a newline, and only when that permission text is not empty.
                if (null != deviceConfig) {
                    final  String  io_perm = m_cso.getIOPermission(m_sessionId);
                    Attribute      attr    = new BasicAttribute("scottadeviceperms");

                    NamingEnumeration ne    = deviceConfig.getAll();
                    while(ne.hasMore()) {
                        String s  = (String)ne.next();
                        if (io_perm.length() > 0) {
                            s = s + '\n' + io_perm;
                        }
                        attr.add(s);
                    }
                    attrs.put(attr);
                }

                // check to see if there is printing info on the launch object
                Attribute printConfig = launchObjectAttributes.get("sunsgdappprintingconfig");
                // Joins the base printing configuration and numbered items 1 to PCA_COUNT-1 with a
                // separator character. Missing items leave empty slots, so positions stay fixed;
                // with PCA_COUNT 3 the result is base, separator, item1, separator, item2.
                if (printConfig != null) {
                    // join the printing configuration and its numbered items
                    String pathItem = "";
                    pathItem = pathItem.concat(printConfig.get().toString());
                   pathItem = pathItem.concat("\uE800");
                   for (int i = 1; i < DeviceManager.PCA_COUNT; i++) {
                        Attribute printConfigItem = launchObjectAttributes.get(DeviceManager.getPrintingConfigAttr(i));
                        if (printConfigItem != null) {
                            pathItem = pathItem.concat(printConfigItem.get().toString());
                        }
                        if (i < DeviceManager.PCA_COUNT-1) pathItem = pathItem.concat("\uE800");
                   }

                   attrs.put(new BasicAttribute("scottaprintingconfig", pathItem));
                }
            }

            // kiosk, multiple/seamless windows or fullscreen pass the applet size
            Attribute a = launchObjectAttributes.get("scottafullscreen");
            // Applet size goes to the server only for kiosk, multiple-window or seamless
            // placement, or when scottafullscreen is 1; m_placement must not be null here.
            if (m_placement.equals("kiosk") || m_placement.equals("multiplewindows")
                    || m_placement.equals("seamlesswindows")
                    || (a != null && a.get().toString().equals("1"))) {
                Attribute atr = new BasicAttribute("scottaappletwidth");
                atr.add("" + m_width);
                attrs.put(atr);
                atr = new BasicAttribute("scottaappletheight");
                atr.add("" + m_height);
                attrs.put(atr);
            }

            // An empty scottasessionid asks for a new session; when resuming is allowed, the
            // attribute is left out.
            if (!m_resume) {
                Attribute sid = new BasicAttribute("scottasessionid");
                attrs.put(sid);
            }

            if (m_sessionName != null) {
                Attribute sN = new BasicAttribute("scottasessionname");
                sN.add(m_sessionName);
                attrs.put(sN);
            }

            if (m_userLocale != null) {
                Attribute uL = new BasicAttribute("scottapreferredlocale");
                uL.add(m_userLocale);
                attrs.put(uL);
            }

            final String mode = m_cso.getClientModeValue(serverPolicy);
            if (mode != null) {
                Attribute  cmAttr = new BasicAttribute("sunsgdsessionclientmode");
                cmAttr.add(mode);
                attrs.put(cmAttr);
            }

            if (m_webappId != null) {
                Attribute  wID = new BasicAttribute("sunsgdwebappid");
                wID.add(m_webappId);
                attrs.put(wID);
            }

            Attribute sunU = new BasicAttribute("scottashortusername");
            sunU.add(m_cso.getDisplayNameFeature());
            attrs.put(sunU);
            String helperType = m_cso.getTCCAttribute("tcchelpertype");
            Attribute hlperType = new BasicAttribute("tcchelpertype");
            hlperType.add(helperType);
            attrs.put(hlperType);

            if (m_ssoToken != null) {
                // The SSO base URL comes from the session's sso_loader application attribute and
                // is sent beside the token. These are added as plain string attributes under exact
                // names.
                attrs.put("SSO_BASEURL", m_cso.getApplicationAttribute("sso_loader"));
                attrs.put("SSO_TOKEN", m_ssoToken);

                if (m_ssoAutoProvision) {
                    attrs.put("ssoautoprovision", getSSOProfileName());
                }
            }

            // Caller options come last among the request attributes, so an option that shares a
            // name with a built-in attribute replaces it.
            for (Map.Entry<String, String> entry : m_options.entrySet()) {
                Attribute a1 = new BasicAttribute(entry.getKey());
                a1.add(entry.getValue());
                attrs.put(a1);
            }

            // The returned attributes are those of the created launch policy context, not the
            // request built here.
            return buildAndSendLaunchPolicy(attrs, initialNamingContext, serverPolicy);
        }

    /**
     * Builds a request that reattaches to m_emulatorSessionId on m_host instead of starting a new
     * session. It never forces authentication, because its forceauthentication value replaces the
     * m_force default in buildAndSendLaunchPolicy.
     */
    public Attributes resumeApplication(DirContext initialNamingContext, IServerPolicy serverPolicy)
            throws NamingException, InvalidNameException {
        Attributes attrs = new BasicAttributes(true);

        Attribute forceA = new BasicAttribute("forceauthentication");
        forceA.add(Boolean.valueOf(false));
        attrs.put(forceA);

        Attribute bo = new BasicAttribute("donotredirect");
        bo.add(Boolean.valueOf(false));
        attrs.put(bo);

        Attribute sid = new BasicAttribute("scottasessionid");
        sid.add(m_emulatorSessionId);
        attrs.put(sid);

        Attribute sPeer = new BasicAttribute("scottasessionpeerdnsname");
        sPeer.add(m_host);
        attrs.put(sPeer);

        String helperType = m_cso.getTCCAttribute("tcchelpertype");
        Attribute hlperType = new BasicAttribute("tcchelpertype");
        hlperType.add(helperType);
        attrs.put(hlperType);

        return buildAndSendLaunchPolicy(attrs, initialNamingContext, serverPolicy);
    }

    /**
     * Builds a manual-login launch on the given hosts without redirection. It is used when
     * doLaunch receives a host list for aged passwords.
     */
    private Attributes launchAgedPasswordApplication(String agedPasswordHosts,
            DirContext initialNamingContext, IServerPolicy serverPolicy) throws NamingException,
            InvalidNameException {

        Attributes attrs = new BasicAttributes(true);

        Attribute bo = new BasicAttribute("donotredirect");
        bo.add(Boolean.valueOf(true));
        attrs.put(bo);

        Attribute sid = new BasicAttribute("scottasessionid");
        attrs.put(sid);

        Attribute argument = new BasicAttribute("scottalaunchspecial");
        argument.add("manuallogin");
        attrs.put(argument);

        Attribute hosts = new BasicAttribute("scottahosts");
        hosts.add(agedPasswordHosts);
        attrs.put(hosts);

        if (m_transport != null) {
            Attribute trans = new BasicAttribute("scottatransport");
            trans.add(m_transport);
            attrs.put(trans);
            // Cleared after use so buildDoLaunch does not also send scottatransport for this
            // launch.
            m_transport = null;
        }

        // Passes the username kept from the earlier request so the manual login starts with it.
        if (m_username != null) { // populate with username from original
            Attribute sunU = new BasicAttribute("scottasessionusername");
            sunU.add(m_username);
            attrs.put(sunU);
        }

        return buildAndSendLaunchPolicy(attrs, initialNamingContext, serverPolicy);
    }

    /**
     * Turns the launch result into the doLaunch SOAP call. The result must contain
     * scottasessionid, scottasessionexternaldnsname, scottasessionport, scottasessioncookie,
     * scottasessionpeerdnsname and scottasessionsecurity, since each is read without a null check.
     * m_width, m_height, m_placement and m_objectClass must also be set.
     */
    private SOAPSender buildDoLaunch(String clientTransId, Attributes p,
            String transactionId, IServerPolicy serverPolicy) throws NamingException {

        SOAPSender soapSender = new SOAPSender(false);
        soapSender.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/SO");
        soapSender.setProcessorName("SO");
        soapSender.setFunctionName("doLaunch");
        soapSender.setMessageId(m_cso.getTransactionId());

        Attribute emulatorSessionIdAttr;
        emulatorSessionIdAttr = p.get("scottasessionid");

        String emulatorSessionId = emulatorSessionIdAttr.get().toString();
        soapSender.addArgument("scottasessionid", emulatorSessionId.getClass(), emulatorSessionId);
        // Stores the new emulator session id on this object; getEmulatorSessionId returns it, and
        // doLaunch's error path has already used the same result attribute.
        m_emulatorSessionId = emulatorSessionId;
        if (m_helperId != null) {
            soapSender.addArgument("helperid", m_helperId.getClass(), m_helperId);
        }

        Attribute a;
        a = p.get("scottasessionexternaldnsname");
        String dnsName = a.get().toString();
        soapSender.addArgument("scottasessionexternaldnsname", dnsName.getClass(), dnsName);

        // use the gateway token host override, if any, when forming the gateway token
        String hostName = dnsName;
        Attribute attribute = p.get("sgdgatewaytokenhost");
        if (attribute != null) {
            // found an override, get the overriding hostname
            hostName = attribute.get().toString();
        }

        Integer dnsPort = null;
        a = p.get("scottasessionport");
        // The port arrives as text and is sent as an Integer; a non-numeric value makes valueOf
        // throw NumberFormatException.
        dnsPort = Integer.valueOf(a.get().toString());
        soapSender.addArgument("scottasessionport", dnsPort.getClass(), dnsPort);

        a = p.get("scottasessioncookie");
        String dnsCookie = a.get().toString();
        // A gateway token for this emulator session, of type APPL, is generated and added to the
        // cookie from the result, so the client connects with the combined cookie.
        String encodedToken = GatewayTokenDigestCache.generateMapping(m_emulatorSessionId,
                "APPL");
        String thisCookie = m_cso.addGatewayTokenToCookie(encodedToken, dnsCookie, hostName);

        soapSender.addArgument("scottasessioncookie", thisCookie.getClass(), thisCookie);

        a = p.get("scottasessionpeerdnsname");
        String peerDNSName = a.get().toString();
        soapSender.addArgument("scottasessionpeerdnsname", peerDNSName.getClass(), peerDNSName);

        String fqn = m_cso.getLoginCtx().getFQName();
        soapSender.addArgument("scottasessionowner", fqn.getClass(), fqn);

        soapSender.addArgument("scottasessionappname", m_appName.getClass(), m_appName);
        if (m_dynamicAppName != null) {
            soapSender.addArgument("sunsgdsessionvappname", m_dynamicAppName.getClass(), m_dynamicAppName);
        }
        soapSender.addArgument(AttributeNames.LCOBJECTCLASS, m_objectClass.getClass(), m_objectClass);

        soapSender.addArgument("scottaapplicationplacement", m_placement.getClass(), m_placement);

        a = p.get("scottasessionsecurity");
        String enc = a.get().toString();
        soapSender.addArgument("scottasessionsecurity", enc.getClass(), enc);
        soapSender.addArgument("scottasessionwidth", m_width.getClass(), m_width);
        soapSender.addArgument("scottasessionheight", m_height.getClass(), m_height);

        soapSender.addArgument("requesttransactionid", clientTransId.getClass(), clientTransId);

        a = p.get("scottasessionlaunchhostname");
        if (a != null) {
            String peerHostName = a.get().toString();
            soapSender.addArgument("scottasessionlaunchhostname", peerHostName.getClass(),
                    peerHostName);
        }

        // Flags are sent as the strings true or false, taken from the boolean fields filled by the
        // integer setters.
        soapSender.addArgument("scottascalable", String.class, String.valueOf(m_scalable));
        soapSender.addArgument("sunsgdxrandr", String.class, String.valueOf(m_randr));
        soapSender.addArgument("sgdenhancedgraphics", String.class,
                String.valueOf(m_enhancedGraphics));
        soapSender.addArgument("sunsgdallowkioskescape", String.class,
                String.valueOf(m_allowKioskEscape));

        if (m_colorDepth != null) {
            soapSender.addArgument("scottacolordepth", m_colorDepth.getClass(), m_colorDepth);
        }

        String setting = serverPolicy.getLaunchDetailsInitialState();
        soapSender.addArgument("scottalaunchdetailsinitialstate", setting.getClass(), setting);

        setting = serverPolicy.getLaunchDetailsActiveState();
        soapSender.addArgument("scottalaunchdetailsactivestate", setting.getClass(), setting);

        setting = serverPolicy.getLaunchDetailsShowOnError();
        // Auto-resume always hides launch details on error, whatever the server policy says.
        if (m_autoResume) {
            setting = Boolean.FALSE.toString();
        }
        soapSender.addArgument("scottalaunchdetailsshowonerror", setting.getClass(), setting);

        Integer secs = serverPolicy.getLaunchShowDialogAfter();
        if (m_autoResume) {
            // auto resume uses a fixed 30 second dialog delay
            secs = Integer.valueOf(30);
        }
        soapSender.addArgument("scottashowlaunchdialogafter", secs.getClass(), secs);
        soapSender.addArgument("scottawebtopconnectiontype", String.class, m_connectionSecurity);
        soapSender.addArgument("scottawebtopsessionemulatorsecurity", String.class,
                m_emulationSecurity);
        if (m_transport != null) {
            soapSender.addArgument("scottatransport", String.class, m_transport);
        }

        // Each server-wide client override is sent as its own override argument in key=value form;
        // for example, key a with value b becomes a=b.
        for (Map.Entry<String, String> entry : WebservicesInfo.getTccOverrides().entrySet()) {

            StringBuilder builder = new StringBuilder(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
            String s = builder.toString();

            soapSender.addArgument("override", s.getClass(), s);
        }
        return soapSender;
    }

    /**
     * Creates the launch policy entry at .../_dns/P/_service/sco/tta/applaunch/T, where P is the
     * policy's peer DNS name and T is the current time in milliseconds. Its attributes are the
     * defaults below, client and connection attributes, the request p, and then client locale,
     * time zone and identity values. Because each put replaces a same-named attribute, later
     * groups win.
     */
    private Attributes buildAndSendLaunchPolicy(Attributes p, DirContext initialNamingContext,
            IServerPolicy serverPolicy) throws NamingException, InvalidNameException {
        String peerDNSName = serverPolicy.getPeerDNSName();
        StringBuilder sb = new StringBuilder(".../_dns/");
        sb.append(peerDNSName);
        sb.append("/_service/sco/tta/applaunch/");
        CompositeName thisName = null;
        Object obj = null;

        Attributes attrs = new BasicAttributes(true);
        Attribute a = new BasicAttribute("objectClass");
        a.add("top");
        a.add("launchpolicy");
        attrs.put(a);

        // Default taken from the forceauthentication option; a request that carries
        // forceauthentication replaces it when p is copied in.
        a = new BasicAttribute("forceauthentication");
        a.add(Boolean.valueOf(m_force));
        attrs.put(a);

        a = new BasicAttribute("scottasessionappname");
        a.add(m_appName);
        attrs.put(a);

        if (m_dynamicAppName != null) {
            a = new BasicAttribute("sunsgdsessionvappname");
            a.add(m_dynamicAppName);
            attrs.put(a);
        }

        a = new BasicAttribute("RequiresDisplayEngine");
        a.add(Boolean.valueOf(true));
        attrs.put(a);

        a = new BasicAttribute("scottasessionwidth");
        a.add("" + m_width);
        attrs.put(a);

        a = new BasicAttribute("scottasessionheight");
        a.add("" + m_height);
        attrs.put(a);

        if (m_connectionSecurity != null) {
            a = new BasicAttribute("scottawebtopconnectiontype");
            a.add(m_connectionSecurity);
            attrs.put(a);
        }

        if (m_emulationSecurity != null) {
            a = new BasicAttribute("scottawebtopsessionemulatorsecurity");
            a.add(m_emulationSecurity);
            attrs.put(a);
        }

        if (m_clientIP != null) {
            a = new BasicAttribute("scottasessionclientip");
            a.add(m_clientIP);
            attrs.put(a);
        }

        if (m_xforwardClientIP != null) {
            a = new BasicAttribute("sgdsessionxforwardclientip");
            a.add(m_xforwardClientIP);
            attrs.put(a);
        }

        if (m_tccClientIP != null) {
            a = new BasicAttribute("sgdsessiontccclientip");
            a.add(m_tccClientIP);
            attrs.put(a);
        }

        // pass the webtop session id
        if (m_sessionId != null) {
            a = new BasicAttribute("scottawebtopsessionid");
            a.add(m_sessionId);
            attrs.put(a);
        }

        if(m_resourceId != null){
        	a = new BasicAttribute("resourceid");
        	a.add(m_resourceId);
        	attrs.put(a);
        }

        // pass client ID
        String tccClientId = m_cso.getClientAttribute("tccclientid");
        if (tccClientId != null) {
            a = new BasicAttribute("scottasessionclientid");
            a.add(tccClientId);
            attrs.put(a);
        }

        // client url
        a = new BasicAttribute("sessionclienturl");
        a.add(m_cso.getTCCClientURL());
        attrs.put(a);

        // add PROXY connection parameters for WebTop tunnel
        String value = m_cso.getConnectionAttribute("forwarded");
        if(value != null) {
            a = new BasicAttribute("forwarded");
            a.add(value);
            attrs.put(a);
        }

        value = m_cso.getConnectionAttribute("forwarded-host");
        if(value != null) {
            a = new BasicAttribute("forwarded-host");
            a.add(value);
            attrs.put(a);
        }

        value = m_cso.getConnectionAttribute("forwarded-port");
        if(value != null) {
            a = new BasicAttribute("forwarded-port");
            a.add(value);
            attrs.put(a);
        }

        value = m_cso.getConnectionAttribute("forwarded-proto");
        if(value != null) {
            a = new BasicAttribute("forwarded-proto");
            a.add(value);
            attrs.put(a);
        }

        // pass client environment attributes
        Enumeration envVariables = m_cso.getClientEnvAttributes().keys();
        while (envVariables.hasMoreElements()) {
            String env = envVariables.nextElement().toString();
            String val = m_cso.getClientAttribute(env);
            if (val != null) {
                Attribute newAttr = new BasicAttribute(env);
                newAttr.add(val);
                attrs.put(newAttr);
            }
        }

        // Request attributes are copied after the defaults and client attributes, so values chosen
        // by the launch paths take precedence.
        NamingEnumeration attrsEntries = p.getAll();
        while (attrsEntries.hasMore()) {
            a = (Attribute) attrsEntries.next();
            attrs.put(a);
        }

        addKeyboardLocaleAttributes(attrs);
        addTimezoneAttributes(attrs);
        addClientIdAttributes(attrs);

        // The timestamp component makes each launch policy name distinct for launches made in
        // different milliseconds.
        thisName = new CompositeName(sb.toString());
        thisName.add(String.valueOf(System.currentTimeMillis()));

        // Placement, client SOAP version, webtopchecked and client info are written last, so they
        // override any same-named attribute from the request or client.
        attrs.put("scottaapplicationplacement", m_placement);
        String clientSOAPVersion = m_cso.getClientAttribute(SOAP_CLIENT_VERSION);
        if (clientSOAPVersion != null) {
            attrs.put(SOAP_CLIENT_VERSION, clientSOAPVersion);
        }

        attrs.put("webtopchecked", "true");
        attrs.put("clientinfo", ClientInfo.toAttrString(m_cso.getClientInfo()));

        // Creating the subcontext is what starts the launch; its attributes become the launch
        // result that doLaunch and buildDoLaunch read.
        DirContext context = initialNamingContext.createSubcontext(thisName.toString(), attrs);
        return context.getAttributes("");
    }

    /**
     * @return  the app String
     */
    public String getApplication() {
        return m_appName;
    }

    /**
     * @return  the dyn app String
     */
    public String getDynamicApplication() {
        return m_dynamicAppName;
    }

    /**
     * @return  the sessionid from the emulator, ie. the one created by the time
     *          this method is called
     */
    public String getEmulatorSessionId() {
        return m_emulatorSessionId;
    }

    /**
     * set the max instance of app
     */
    public void setMaxInstances(Integer max) {
        m_maxInstance = max;
    }

    /**
     * set scalable
     */
    public void setScalable(Integer scalableKey) {
        // A key of 1 means true and any other value means false; the key must not be null, because
        // it is unboxed.
        m_scalable = scalableKey.intValue() == 1 ? true : false;
    }

    /**
     * get scalable
     */
    public boolean getScalable() {
        return m_scalable;
    }

    /**
     * set transport key
     */
    public void setTransport(String transportKey) {
        m_transport = transportKey;
    }

    /**
     * get transport key
     */
    public String getTransport() {
        return m_transport;
    }

    /**
     * set xrandr
     */
    public void setRandr(Integer xrandrKey) {
        // A key of 1 means true and any other value means false; the key must not be null, because
        // it is unboxed.
        m_randr = xrandrKey.intValue() == 1 ? true : false;
    }

    /**
     * get xrandr
     */
    public boolean getRandr() {
        return m_randr;
    }

    /**
     * set enhanced graphics
     */
    public void setEnhancedGraphics(Integer enhancedGraphicsKey) {
        // A key of 1 means true and any other value means false; the key must not be null, because
        // it is unboxed.
        m_enhancedGraphics = enhancedGraphicsKey.intValue() == 1 ? true : false;
    }

    /**
     * get enhancedgraphics
     */
    public boolean getEnhancedGraphics() {
        return m_enhancedGraphics;
    }

    /**
     * set allow kiosk escape
     */
    public void setAllowKioskEscape(Integer allowKioskEscapeKey) {
        // A key of 1 means true and any other value means false; the key must not be null, because
        // it is unboxed.
        m_allowKioskEscape = allowKioskEscapeKey.intValue() == 1 ? true : false;
    }

    /**
     * get allow kiosk escape
     */
    public boolean getAllowKioskEscape() {
        return m_allowKioskEscape;
    }

    /**
     * set color depth key
     */
    public void setColorDepth(String colorDepthKey) {
        m_colorDepth = colorDepthKey;
    }

    /**
     * get color depth key
     */
    public String getColorDepth() {
        return m_colorDepth;
    }

    /**
     * Enables handleDynamicLaunch for this launch; without this call the dynamic options are
     * ignored.
     */
    public void allowDynamicLaunch() {
        m_dynamicLaunch = true;
    }

    /**
     * add options
     */
    public void setOptions(Map<String, String> options) {
        // Removes the four keys handled here from the caller's map and keeps the same map object
        // for the rest. Boolean.valueOf treats only true, in any case, as true. A key that is
        // absent leaves the current field value unchanged.
        Object obj = options.remove("forceauthentication");
        if (obj != null) {
            m_force = Boolean.valueOf(obj.toString()).booleanValue();
        }

        obj = options.remove("mayresume");
        if (obj != null) {
            m_resume = Boolean.valueOf(obj.toString()).booleanValue();
        }

        obj = options.remove("sessionname");
        if (obj != null) {
            m_sessionName = obj.toString();
        }

        obj = options.remove("resourceid");
        if(obj != null){
        	m_resourceId = obj.toString();
        }

        m_options = options;
    }

    /**
     * Moves the five dynamic.* keys from the caller's map into m_dynamicOptions, so they do not
     * become launch attributes in setOptions. Keys that are absent keep any value stored earlier.
     */
    public void setDynamicLaunchOptions(Map<String, String> options) {
        String serverIP = options.remove("dynamic.server.ip");
        if (serverIP != null)
            m_dynamicOptions.put("dynamic.server.ip", serverIP);

        String serverPort = options.remove("dynamic.server.port");
        if (serverPort != null)
            m_dynamicOptions.put("dynamic.server.port", serverPort);

        String permanent = options.remove("dynamic.permanent");
        if( permanent != null)
            m_dynamicOptions.put("dynamic.permanent", permanent);

        String permanentName = options.remove("dynamic.permanent.name");
        if (permanentName != null)
            m_dynamicOptions.put("dynamic.permanent.name", permanentName);

        String appType = options.remove("dynamic.application.type");
        if( appType != null)     {
            m_dynamicOptions.put("dynamic.application.type", appType);
        }
    }

    /**
     * set width
     */
    public void setWidth(Integer width) {
        m_width = width;
    }

    /**
     * set height
     */
    public void setHeight(Integer height) {
        m_height = height;
    }

    /**
     * set placement
     */
    public void setPlacement(String placement) {
        m_placement = placement;
    }

    /**
     * set host
     */
    public void setHost(String host) {
        m_host = host;
    }

    /**
     * set sessionID
     */
    public void setEmulatorSessionId(String sessionId) {
        m_emulatorSessionId = sessionId;
    }

    /**
     * set helperID
     */
    public void setHelperId(String helperId) {
        m_helperId = helperId;
    }

    /**
     * set application
     */
    public void setApplicationName(String appName) {
        m_appName = appName;
    }

    /**
     * set dynamic application name
     */
    public void setDynamicApplicationName(String dynamicAppName) {
        m_dynamicAppName = dynamicAppName;
    }

    /**
     * set document url
     */
    public void setDocumentUrl(String docUrl) {
        m_docUrl = docUrl;
    }

    /**
     * set username
     */
    public void setUsername(String username) {
        m_username = username;
    }

    public String getPlacement() {
        return m_placement;
    }

    public Integer getWidth() {
        return m_width;
    }

    public Integer getHeight() {
        return m_height;
    }

    public ClientSessionObject getCSO() {
        return m_cso;
    }

    public String getHelperId() {
        return m_helperId;
    }

    public String getSessionId() {
        return m_sessionId;
    }

    public void setUserLocale(String locale) {
        m_userLocale = locale;
    }

    public void setWebappId(String value) {
        m_webappId = value;
    }

    public String getWebappId() {
        return m_webappId;
    }

    public void setConnectionSecurity(String security) {
        m_connectionSecurity = security;
    }

    public String getConnectionSecurity() {
        return m_connectionSecurity;
    }

    public void setEmulationSecurity(String security) {
        m_emulationSecurity = security;
    }

    public String getEmulationSecurity() {
        return m_emulationSecurity;
    }

    public void setClientIP(String ip) {
        m_clientIP = ip;
    }
    public String getClientIP() {
        return m_clientIP;
    }

    public void setXForwardClientIP(String ip) {
        m_xforwardClientIP = ip;
    }
    public String getXForwardClientIP() {
        return m_xforwardClientIP;
    }
    
    public void setTCCClientIP(String ip) {
        m_tccClientIP = ip;
    }
    public String getTCCClientIP() {
        return m_tccClientIP;
    }

    /**
     * Copies client keyboard and input locale attributes under server names; any that the client
     * did not report are skipped.
     */
    protected void addKeyboardLocaleAttributes(Attributes attrs) {
        addAttribute(attrs, "tccinputlangrfc",       "client.inputlocale.rfc");
        addAttribute(attrs, "tccinputlangms",        "client.inputlocale.ms");
        addAttribute(attrs, "tccime",                "client.inputlocale.ime");
        addAttribute(attrs, "tcckeyboardlayout",     "client.inputlocale.keyboardlayout");
    }

    /**
     * Copies client time zone data under server names and adds three flags. dst is set only if the
     * client reported whether daylight saving is in effect. have_dst is true only when both the
     * DST name and the DST offset were copied, and have_transition is true only when all sixteen
     * start and end fields were copied.
     */
    protected void addTimezoneAttributes(Attributes attrs) {
        addAttribute(attrs, "tcctimezonestd",        "client.timezone.std.name");
        addAttribute(attrs, "tcctimezonestdoffset",  "client.timezone.std.offset");
        // is daylight savings
        String timezone_daylight = m_cso.getClientAttribute("tcctimezoneindst");
        if (timezone_daylight != null) {
            BasicAttribute   dst_attr = new BasicAttribute("client.timezone.flags.dst");
            dst_attr.add(Boolean.valueOf(timezone_daylight));
            attrs.put(dst_attr);
        }
        boolean rc1 = addAttribute(attrs, "tcctimezonedst",        "client.timezone.dst.name");
        boolean rc2 = addAttribute(attrs, "tcctimezonedstoffset",  "client.timezone.dst.offset");

        BasicAttribute have_dst_attr = new BasicAttribute("client.timezone.flags.have_dst");
        boolean have_dst = (rc1 && rc2) ? true : false;
        have_dst_attr.add(Boolean.valueOf(have_dst));
        attrs.put(have_dst_attr);

        BasicAttribute  transition_dst_attr = new BasicAttribute("client.timezone.flags.have_transition");
        // The non-short-circuit & makes every addAttribute call run, so each field present is
        // copied even after an earlier one is found missing; the flag is true only if all returned
        // true.
        boolean have_transition = (
            addAttribute(attrs, "tcctimezonedaylightyear",       "client.timezone.dst.start.year") &
            addAttribute(attrs, "tcctimezonedaylightmonth",      "client.timezone.dst.start.month") &
            addAttribute(attrs, "tcctimezonedaylightdayofweek",  "client.timezone.dst.start.dayofweek") &
            addAttribute(attrs, "tcctimezonedaylightday",        "client.timezone.dst.start.day") &
            addAttribute(attrs, "tcctimezonedaylighthour",       "client.timezone.dst.start.hour") &
            addAttribute(attrs, "tcctimezonedaylightminute",     "client.timezone.dst.start.minute") &
            addAttribute(attrs, "tcctimezonedaylightsecond",     "client.timezone.dst.start.second") &
            addAttribute(attrs, "tcctimezonedaylightmillisec",   "client.timezone.dst.start.millisecond") &
            addAttribute(attrs, "tcctimezonestandardyear",       "client.timezone.dst.end.year") &
            addAttribute(attrs, "tcctimezonestandardmonth",      "client.timezone.dst.end.month") &
            addAttribute(attrs, "tcctimezonestanarddayofweek",   "client.timezone.dst.end.dayofweek") &
            addAttribute(attrs, "tcctimezonestandardday",        "client.timezone.dst.end.day") &
            addAttribute(attrs, "tcctimezonestandardhour",       "client.timezone.dst.end.hour") &
            addAttribute(attrs, "tcctimezonestandardminute",     "client.timezone.dst.end.minute") &
            addAttribute(attrs, "tcctimezonestandardsecond",     "client.timezone.dst.end.second") &
            addAttribute(attrs, "tcctimezonestandardmillisec",   "client.timezone.dst.end.millisecond")
            );
        transition_dst_attr.add(Boolean.valueOf(have_transition));
        attrs.put(transition_dst_attr);
    }

    /**
     * Copies the client's computer name and platform id and version, skipping any that were not
     * reported.
     */
    protected void addClientIdAttributes(Attributes attrs) {
        addAttribute(attrs, "tccclientname",                   "client.computername");
        addAttribute(attrs, "tccclientplatformid",             "client.platform.id");
        addAttribute(attrs, "tccclientplatformversionmajor",   "client.platform.version.major");
        addAttribute(attrs, "tccclientplatformversionminor",   "client.platform.version.minor");
    }

    /**
     * Returns whether the client had a value to copy; the timezone code uses this to build its
     * flags.
     */
    protected boolean addAttribute(Attributes attrs, String clientName, String serverName) {
        String clientAttrValue = m_cso.getClientAttribute(clientName);
        if (clientAttrValue != null) {
            BasicAttribute serverAttr = new BasicAttribute(serverName);
            serverAttr.add(clientAttrValue);
            attrs.put(serverAttr);
            return true;
        }

        return false;
    }

    /**
     * Sends a cancel-launch message for the emulator session in attributes to the webtop session
     * named by scottawebtopsessionname. It returns quietly if the name or session id is missing or
     * the webtop session fails validation.
     */
    public static void continueLaunch(SessionId webtopsessionIdentifier, Attributes attributes)
            throws NamingException {
        Attribute sessionNameAttr = attributes.get("scottawebtopsessionname");

        if(sessionNameAttr == null) {
            return;
        }

        String sessionName = sessionNameAttr.get().toString();
        String sessionId = null;

        try {
            // The webtop session id is the text after the last slash; for a/b/xyz this gives xyz,
            // and a name with no slash is used whole.
            sessionId = sessionName.substring(sessionName.lastIndexOf("/")+1 , sessionName.length());
        } catch(Exception e) {
            return;
        }

        ClientSessionObject cso;
        try {
            SessionIdentifier sid = new SessionIdentifier(sessionId,false);
            cso = SOAPComponentBean.validateClientSessionObject(WebtopSessionModel.getInstance(),sid);
        } catch (SOAPCallException e) {
            return;
        }

        Attribute emulatorSessionIdAttr = attributes.get("scottasessionid");

        if (emulatorSessionIdAttr == null) {
            return;
        }

        cso.sendCancelLaunch(null,sessionId,webtopsessionIdentifier.toString(),emulatorSessionIdAttr.get().toString());
    }

    /**
     * Adds dynamic application server attributes to a normal launch request and may mark a server
     * to be created permanently. Every exception, including the rejection thrown below, is
     * swallowed, so the launch continues with whatever attributes were already added.
     */
    protected void handleDynamicLaunch(DirContext initialNamingContext, Attributes attrs, IServerPolicy serverPolicy) {
        if (!m_dynamicLaunch)
            return;

        try {
            String server = m_dynamicOptions.get("dynamic.server.ip");

            // now find out if the server is running on an appserver
            DirContext _ensContext = (DirContext) serverPolicy.getInitialTFNContext().lookup( ".../_ens");
            String host = getDynamicHost(initialNamingContext,_ensContext);
            // No dynamic host was found among the application's hosts, so the requested server is
            // only passed on as a query-string match for the launch check to resolve.
            if (host == null) {
                if( server != null) {
                    // Launchcheck will find the correct appserver dynamically
                    attrs.put(new BasicAttribute("multiplequerystringserver",server));
                }
                return;
            }

            if (server == null)
                // no server address to register as dynamic, so no point continuing
                return;

            boolean validAppServer = false;
            // dig out the single instance appserver so we know if it supports dynamic
            DirContext appserverContext = (DirContext) _ensContext.lookup(host);
            Attributes attrs2 = appserverContext.getAttributes("",new String[] {"sgdvsbclass","sgdusersearch"});
            Attribute sgdvsbclass = attrs2.get("sgdvsbclass");
            String className = null;
            if (sgdvsbclass != null) {
                Object obj = sgdvsbclass.get();
                if (obj != null) {
                    className = obj.toString();
                }
            }
            // if this is a single instance application server we only support launching at the pre configured address
            if (SGD_BROKER_CLASSNAME.equals(className)) {
                if (server.startsWith(".../_ens")) {
                    try {
                        // Strips the .../_ens/ prefix so the name is looked up relative to the
                        // _ens context.
                        Attribute oc = ((DirContext) _ensContext.lookup(server.replace(".../_ens/", ""))).getAttributes("", new String[]{"objectClass"}).get("objectClass");
                        if (oc != null) {
                            if (oc.contains("scottaauxhost"))
                                // we trust scottaauxhost objects
                                validAppServer = true;
                        }
                    } catch (NamingException e) {}
                } else {
                    // if it doesn't start with .../_ens then it has to be ip:port so
                    // trust it; launchcheck will identify problems!
                    validAppServer = true;
                }
                if (!validAppServer)
                    throw new NamingException("Cannot launch on an appserver that hasn't already been configured");
            }
            // OK, so its a dynamic server, now register its address
            attrs.put(new BasicAttribute("dynamic.server.ip",server));

            String port = m_dynamicOptions.get("dynamic.server.port");
            if( port != null)
                attrs.put(new BasicAttribute("dynamic.server.port",port));

            attrs.put(new BasicAttribute("dynamic.server.ens",host));

            // A permanent server needs a name. Without one it becomes .../_ens/o=appservers/cn=
            // followed by the server value, for example cn=srv1 for server srv1, and a given name
            // such as o=x/cn=y is prefixed to .../_ens/o=x/cn=y.
            String permanent = m_dynamicOptions.get("dynamic.permanent");
            if( permanent != null && Boolean.parseBoolean(permanent)) {
                String permanentName = m_dynamicOptions.get("dynamic.permanent.name");

                if (permanentName == null) {
                    // we have not been told what to call it, so use the server address as the name
                    permanentName = ".../_ens/o=appservers/cn=" + server;
                } else {
                    // fully qualify it under _ens if it isn't already
                    if( !permanentName.startsWith(".../_ens/")) {
                        permanentName = ".../_ens/" + permanentName;
                    }
                }

                // Set only after every check has passed, so doLaunch registers a server only for a
                // request that reached this point.
                m_hostToCreate_name = permanentName;
                m_hostToCreate_dns = server;
            }
        } catch (Exception e) {
            // any failure here falls back to a normal launch
        }
    }

    /**
     * Returns the first of the application's hosts whose class is scottavirtualhost, or the
     * dynamic host found inside the first group that yields one. It returns null when none
     * qualifies. Host names are looked up relative to the _ens context.
     */
    public String getDynamicHost(DirContext initialNamingContext, DirContext _ensContext) throws NamingException {
        String host = null;

        Attribute hosts = GlobalSessionObject.getHosts(initialNamingContext,m_appName);
        // we can only launch on one appserver, so iterate over all available appservers
        // until we find one

        NamingEnumeration enumeration = hosts.getAll();
        Attributes hostAttributes;
        Attribute oc;
        while( enumeration.hasMore()) {
            String h = (String) enumeration.next();
            hostAttributes = ((DirContext)_ensContext.lookup(h)).getAttributes("");
            oc = hostAttributes.get("objectClass");
            if( oc.contains("scottavirtualhost")) {
                host = h;
                break;
            } else if( oc.contains("scottagroupofnames")) {
                h = WebtopContent.getDynamicHostFromGroup(hostAttributes, _ensContext);
                if( h != null) {
                    host = h;
                    break;
                }
            }
        }
        return host;
    }

    /**
     * Maps a virtual application to a concrete application using dynamic.application.type. It
     * returns false without changes for any other launch object, compared on the first objectClass
     * value, and returns true once m_appName points at the mapped application.
     */
    public boolean handleDynamicApplication(DirContext initialNamingContext) throws NamingException, SOAPCallException {
        DirContext launchObjectContext = (DirContext) initialNamingContext.lookup(m_appName);
        Attributes launchAttributes = launchObjectContext.getAttributes("");

        if( !launchAttributes.get("objectClass").get().toString().equals("scottavirtualapplication"))
            return false;

        String appType = m_dynamicOptions.get("dynamic.application.type");
        // Without a type the launch cannot go on. If client overrides allow dynamic launches, the
        // fault lists servers for missing overrides when there are any, or else reports an invalid
        // dynamic application; otherwise it reports a launch failure.
        if (appType == null) {
                boolean dynamicOverrideOn = false;
                ClientOverrides overrides = ClientOverrides.getInstance(ServerPolicy.getServerPolicy().getLaunchAllowClientOverrides());
                ClientOverrides.ClientOverrideType overrideType = null;
                if (overrides != null) {
                    overrideType = overrides.getType();
                }

            if (overrideType == ClientOverrides.ClientOverrideType.ID_FULLYALLOWED
                    || overrideType == ClientOverrides.ClientOverrideType.ID_DYNAMIC
                    || overrideType == ClientOverrides.ClientOverrideType.ID_DYNAMICSELECTIVE) {
                dynamicOverrideOn = true;
            }

            if (dynamicOverrideOn) {
                // check if all the overrides have been provided to dynamically launch
                SOAPCallException missingOverridesException = getMissingOverridesException(initialNamingContext, getSessionId());
                if (missingOverridesException != null) {
                    throw missingOverridesException;
                } else {
                    throw new SOAPCallException("Server.InvalidDynamicApp");
                }
            } else {
                throw new SOAPCallException("Cannot launch an application hosted on a Dynamic Application Server if Dynamic Overrides are not turned on.", "Server.LaunchFailed");
            }
        }

        // get all mappings
        Attribute mappingAtt = launchAttributes.get("mapping");
        if (mappingAtt == null)
            throw new SOAPCallException("Client.InvalidType", new String[] { appType });

        // Mapping values have the form type=name. The type plus = prefix is matched, so type linux
        // matches linux=o=a/cn=b but not linux2=o=a/cn=c.
        NamingEnumeration enumeration = mappingAtt.getAll();
        String mapping = null;
        boolean found = false;
        while (enumeration.hasMore()) {
            mapping = enumeration.next().toString();
            if (mapping.startsWith(appType + "=")) {
                found = true;
                break;
            }
        }

        if (!found)
            throw new SOAPCallException("Client.InvalidType", new String[] { appType });

        // record the dynamic application name we are launching
        m_dynamicAppName = m_appName;
        // For linux=o=a/cn=b, the text after linux= gives o=a/cn=b, which becomes
        // .../_ens/o=a/cn=b.
        m_appName = mapping.substring(appType.length() + 1, mapping.length());
        if (!m_appName.startsWith(".../_ens"))
            m_appName = ".../_ens/" + m_appName;

        return true;
    }

    /**
     * Builds a Client.OverridesMissing fault whose XML lists the application servers a dynamic
     * launch could use. It returns null when a server address was already supplied, when a naming
     * lookup fails, or when no server was found. The string argument is only used to resolve the
     * username for passcache lookups.
     */
    public SOAPCallException getMissingOverridesException(DirContext initialNamingContext, String clientTransId) throws SOAPCallException {
        // this method returns a xml soap exception
        if (m_dynamicOptions.containsKey("dynamic.server.ip"))
            return null;

        boolean appHostAvailable = false;
        WebservicesReply webservicesReply = new WebservicesReply();

            try {
                Attributes appAttrs = ((DirContext) initialNamingContext.lookup(m_appName)).getAttributes("", 
                                                                                new String[] { "scottahosts", "objectClass", "mapping"});
                // Groups server attribute sets by application type. A virtual application
                // contributes one entry per mapping, and any other application is listed under
                // DEFAULT with its own attributes.
                Map<String, List<Attributes>> appserverAttributes =  new HashMap<String, List<Attributes>>();
                Attribute objectclass = appAttrs.get("objectClass");
                // application is virtual group so check its mappings for appservers
                if (objectclass.contains("scottavirtualapplication")) {
                    Attribute mapping = appAttrs.get("mapping");
                    if (mapping != null) {
                        NamingEnumeration enumeration = mapping.getAll();
                        Attributes attrs;
                        String possibleSelectedAppHostType;
                        String mappingFromAppserver = null;
                        String possibleAppHostTFN;
                        while (enumeration.hasMore()) {
                            Object o = enumeration.next();
                            if (o != null) {
                                // get mapping  appattrs (mapping = type=TFNofAppserver)
                                mappingFromAppserver = o.toString();
                                // Splits on the first = only, so a target name that itself
                                // contains = stays whole; for linux=o=a/cn=b the type is linux and
                                // the target is o=a/cn=b.
                                possibleSelectedAppHostType = mappingFromAppserver.split("=", 2)[0];
                                possibleAppHostTFN = mappingFromAppserver.split("=", 2)[1];
                                
                                // if no _ens prefix, prefix the name
                                if (!possibleAppHostTFN.startsWith(".../_ens/")) {
                                    possibleAppHostTFN = ".../_ens/" + possibleAppHostTFN;
                                }
    
                                // get appserver attributes from mapping
                                attrs = ((DirContext) initialNamingContext.lookup(possibleAppHostTFN)).getAttributes("", new String[] { "scottahosts" });
                               
                                List<Attributes> l = appserverAttributes.get(possibleSelectedAppHostType);
                                if(l == null) {
                                    l = new ArrayList<Attributes>();
                                }
                                
                                l.add(attrs);
                                appserverAttributes.put(possibleSelectedAppHostType, l);    
                            }
                        }
                    }
                } else {
                    List<Attributes> l = new ArrayList<Attributes>();
                    l.add(appAttrs);
                    appserverAttributes.put("DEFAULT", l);
                }   
            
                if(appserverAttributes.size() > 0) {
                    boolean userToAuthenticate = false;
                    webservicesReply.startResponse();
                    webservicesReply.attribute("scottawebtopobjectname", m_appName);
                    // Within each type, every host listed in scottahosts is written as an
                    // appserver element, with its class and parameters when present, inside one
                    // appserverdetails element per attribute set.
                    for(String appHostType : appserverAttributes.keySet()) {
                        // now get the actual appservers from mapping
                        List<Attributes> l = appserverAttributes.get(appHostType);
                        if(l == null) {
                            continue;
                        }
                        
                        for(Attributes attrs : l) {
                            if(attrs == null) {
                                continue;
                            }
                            Attribute hostsAttr = attrs.get("scottahosts");
                            // attribute appservers
                            if (hostsAttr != null) {
                                NamingEnumeration enumeration = hostsAttr.getAll();
                                boolean appserverDetailsStarted = false;
                                while (enumeration.hasMore()) {
                                    String possibleAppHostTFN = enumeration.next().toString();
                                    // if no _ens prefix, prefix the name
                                    if (!possibleAppHostTFN.startsWith(".../_ens/")) {
                                        possibleAppHostTFN = ".../_ens/" + possibleAppHostTFN;
                                    }
                                    // get appserver attributes from mapping
                                    Attributes attrsApp = ((DirContext) initialNamingContext.lookup(possibleAppHostTFN)).getAttributes("");
                                    appHostAvailable = true;

                                    if (!appserverDetailsStarted) {
                                        webservicesReply.startElement("appserverdetails");
                                        appserverDetailsStarted = true;
                                    }
                                    webservicesReply.startElement("appserver");
                                    webservicesReply.element("appservername", possibleAppHostTFN);
                                    webservicesReply.element("appservertype", appHostType);
                                    Attribute attrSgdvsbclass = attrsApp.get("sgdvsbclass");
                                    if (attrSgdvsbclass != null) {
                                        webservicesReply.element("sgdvsbclass", attrSgdvsbclass.get().toString());
                                    }
                                    Attribute attrSgdvsbparams = attrsApp.get("sgdvsbparams");
                                    if (attrSgdvsbparams != null) {
                                        webservicesReply.element("sgdvsbparams", attrSgdvsbparams.get().toString());
                                    }
                                    webservicesReply.endElement("appserver");
                                    
                                    // do passcache lookup for app host for the launch user
                                    if(!userToAuthenticate) {
                                        // The passcache is checked per host until one entry is
                                        // found, under user/_service/sco/tta/passcache/host; any
                                        // hit means the user has a stored password.
                                        String userName = getCSO().getValidUsername(clientTransId);
                                        CompositeName fqUserPasscache = new CompositeName(userName);
                                        // we want the passcache under user's _service
                                        fqUserPasscache.add("_service").add("sco").add("tta");
                                        fqUserPasscache.add("passcache").add(possibleAppHostTFN);
                                        StringPair appHostPassword   = PasscacheRead.getCachedPassword(fqUserPasscache);
                                        if (appHostPassword != null) {
                                            userToAuthenticate = true;
                                        }
                                    }
                                }
                                if (appserverDetailsStarted) {
                                    webservicesReply.endElement("appserverdetails");
                                }
                            } else if (objectclass.contains("scottavirtualapplication")) {
                                //appname to be prompted for
                                Attribute possibleSelectedAppHostObjectClass = null;
                                Attribute attr = appAttrs.get("mapping");
                                if (attr != null) {
                                    NamingEnumeration enumeration = attr.getAll();
                                    while (enumeration.hasMore()) {
                                        String mappingFromAppserver = enumeration.next().toString();
                                        if (appHostType.equals(mappingFromAppserver.split("=")[0])) {
                                            String possibleAppHostTFN = mappingFromAppserver.split("=", 2)[1];
                                            // if no _ens prefix, prefix the name
                                            if (!possibleAppHostTFN.startsWith(".../_ens/")) {
                                                possibleAppHostTFN = ".../_ens/" + possibleAppHostTFN;
                                            }
                                            Attributes attrs1 = ((DirContext) initialNamingContext.lookup(possibleAppHostTFN)).getAttributes("");
                                            if(attrs1 != null) {
                                                possibleSelectedAppHostObjectClass = attrs1.get("objectClass");
                                                break;
                                            }
                                        }
                                    }
                                }
                                
                                // A mapping target without scottahosts is still offered when it is
                                // an X application other than a Windows one, or a character
                                // application. Its server name comes from the tier 3 launch host,
                                // and an empty name is written when none is found.
                                if (possibleSelectedAppHostObjectClass != null && ((possibleSelectedAppHostObjectClass.contains("scottaxapplication") && !possibleSelectedAppHostObjectClass.contains("scottawindowsapplication"))
                                        || possibleSelectedAppHostObjectClass.contains("scottacharacterapplication"))) {
                                
                                    // we want to get tier3host
                                    IServerPolicy serverPolicy = ServerPolicy.getServerPolicy();
                                    LaunchGroup<LaunchHost> launchGroup = new LaunchGroup<LaunchHost>();
                                    String peerDNSName = serverPolicy.getPeerDNSName();
                                    String launchHostName = null;
    
                                    try { 
                                        if (Tier3LaunchHost.getLaunchHost(peerDNSName, launchGroup, serverPolicy, serverPolicy.getInitialTFNContext())) {
                                            launchHostName = launchGroup.launchHostAt(0).getTFNName();
                                            // if no _ens prefix, prefix the name
                                            if (!launchHostName.startsWith(".../_ens/")) {
                                                launchHostName = ".../_ens/" + launchHostName;
                                            }
                                        }
                                        // The server entry is written even when no launch host
                                        // name was found, and a ConfigException drops this entry
                                        // without failing the whole reply.
                                        appHostAvailable = true;
                                        webservicesReply.startElement("appserverdetails");
                                        webservicesReply.startElement("appserver");
                                        webservicesReply.element("appservername", launchHostName == null ? "" : launchHostName);
                                        webservicesReply.element("appservertype", appHostType);
                                        webservicesReply.endElement("appserver");
                                        webservicesReply.endElement("appserverdetails");
                                    }
                                    catch (ConfigException e) {}
    
                                }
                            }
                        
                        }
                    }
                    
                    // without a per-host password, check for a passcache entry for the whole array
                    if(!userToAuthenticate && appHostAvailable) {
                        // we want the passcache under user's _service
                        String userName = getCSO().getValidUsername(clientTransId);
                        // The array-wide passcache entry is checked only when servers were listed
                        // and no per-host password was found.
                        CompositeName fqUserPasscache = new CompositeName(userName);
                        fqUserPasscache.add("_service").add("sco").add("tta");
                        fqUserPasscache.add("passcache").add(".../_array");
                        
                        StringPair appHostPassword   = PasscacheRead.getCachedPassword(fqUserPasscache);
                        if (appHostPassword != null) {
                            webservicesReply.element("vsbpasscacheresource", ".../_array");
                        }
                    }
                    webservicesReply.endResponse();
                }
            } catch (NamingException e) {
                return null;
            }
        // XML built without any server available is discarded, and null tells callers to fall back
        // to their own fault.
        if (appHostAvailable) {
            return new SOAPCallException(webservicesReply.toString(), "Client.OverridesMissing");
        } else {
            return null;
        }
    }

    /**
     * Builds a Client.MultiplePossibleHosts fault listing matching hosts first and fallback hosts
     * after them. If a host cannot be written, the failure is logged and null is returned.
     */
    public SOAPCallException getPossibleHostsException(DirContext initialNamingContext, MultipleQueryStringMatchesException e) throws SOAPCallException {
        LaunchGroup<LaunchHost> possibleHosts = e.getPossibleHosts();
        LaunchGroup<LaunchHost> fallbackHosts = e.getFallbackHosts();

        WebservicesReply webservicesReply = new WebservicesReply();
        webservicesReply.startResponse();
        webservicesReply.attribute("scottawebtopobjectname", m_appName);

        webservicesReply.startElement("appserverdetails");
        try {
            Iterator<LaunchHost> possibleHostsIterator = possibleHosts.iterator();
            LaunchHost host;
            while (possibleHostsIterator.hasNext()) {
                host = possibleHostsIterator.next();
                addToXML(webservicesReply, host, initialNamingContext, false);
            }

            Iterator<LaunchHost> fallbackHostsIterator = fallbackHosts.iterator();
            while (fallbackHostsIterator.hasNext()) {
                host = fallbackHostsIterator.next();
                addToXML(webservicesReply, host, initialNamingContext, true);
            }
        } catch (NamingException ex) {
            LaunchLogPolicy.POLICY.failedToGeneratePossibleHostsXML(ex, m_appName, m_username);
            return null;
        }
        webservicesReply.endElement("appserverdetails");
        webservicesReply.endResponse();
        return new SOAPCallException(webservicesReply.toString(), "Client.MultiplePossibleHosts");
    }

    /**
     * Writes one appserver element with the host's name, DNS name and cn when present.
     * appserverquerystringmatched is true for matches and false for fallbacks.
     */
    private void addToXML(WebservicesReply webservicesReply, LaunchHost host, DirContext initialNamingContext, boolean isFallbackHost) throws NamingException, SOAPCallException {
        String tfnName = host.getTFNName();
        Attributes attributes = host.getAttributes();

        webservicesReply.startElement("appserver");
        webservicesReply.element("appservername", tfnName);

        Attribute dnsName = attributes.get("scottadnsname");
        if (dnsName != null) {
            webservicesReply.element("scottadnsname", dnsName.get().toString());
        }

        Attribute cn = attributes.get("cn");
        if (cn != null) {
            webservicesReply.element("cn", cn.get().toString());
        }

        webservicesReply.element("appserverquerystringmatched", (!isFallbackHost));
        webservicesReply.endElement("appserver");
    }

    public void setSSOToken(String token) {
        m_ssoToken = token;
    }

    public void setSSOAutoProvision(boolean enabled) {
        m_ssoAutoProvision = enabled;
    }

    /**
     * Prefers the session's base64 username and uses the webtop session id when that lookup
     * throws.
     */
    private String getSSOProfileName() {
        // get the base64 encoded user name if available
        try {
            return m_cso.getValidBase64Username(m_sessionId);
        } catch (SOAPCallException e) {
            return m_sessionId;
        }
    }

    /**
     * Turns on the fixed auto-resume values used by buildDoLaunch.
     */
    public void setAutoResume(boolean isAutoResume) {
        m_autoResume = isAutoResume;
    }
}
