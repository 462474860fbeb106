package com.jalnotor.tta.server.soapcommands;

import com.oracle.sgd.server.webstart.JNLPFileBuilder;
import com.jalnotor.tta.common.connection.IFilterValues;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.endpoint.EndPointInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/*  
**  Routines to compose the html required to launch TCC
*/

public class TCC {

    private static final String		TCC_LINLOC="/i3li/ttatcc.sh";
    private static final String		TCC_SOLLOC="/spso/ttatcc.sh";
    private static final String		TCC_MACLOC="/i3dw/ttatcc.sh";
    private static final String		TCC_SOLX86LOC="/i3so/ttatcc.sh";
    private static final String		TCC_WINLOC="/win32/tcc_comp.exe";

    /**
     * Compared case-insensitively with the session's tcchelpertype attribute; on a match,
     * composeJava emits JNLP instead of an applet, and startClientSideListener and launcherTCC
     * return nothing at all.
     */
    private static final String		TYPE_WEBSTART="webstart";
    /**
     * makeURL appends this to the server URL to form both the applet codebase and the JNLP base
     * URL.
     */
    private static final String		JAVA_URL_SUFFIX="legacy/java";


    /**
     * Applet main classes: the first serves the lightweight path through composeJava; TDE and XDE
     * are chosen in composeHWJavaHTML by application type.
     */
    private static final String APPLET_LW =
    	"com.lorranix.tta.client.tcc.lwplugin.pluginK.TCCHelper";
    private static final String APPLET_TDE =
        "com.lorranix.tta.client.appletsK.TDE";
    private static final String APPLET_XDE =
        "com.lorranix.tta.client.appletsK.XDE";
    /**
     * The lightweight applet lists ARCHIVE_LW first and then its per-platform archive, while the
     * hardware-session applet uses ARCHIVE_HW alone.
     */
    private static final String ARCHIVE_LW =
        "ttalwK-jps.jar";
    private static final String ARCHIVE_HW =
        "ttaK-jps.jar";
    private static final String ARCHIVE_LW_I3LI =
        "ttalwi3liK-jps.jar";
    private static final String ARCHIVE_LW_I3SO =
        "ttalwi3soK-jps.jar";
    private static final String ARCHIVE_LW_I3DW =
        "ttalwi3dwK-jps.jar";
    private static final String ARCHIVE_LW_SPSO =
        "ttalwspsoK-jps.jar";
    private static final String ARCHIVE_LW_WIN32 =
        "ttalwwin32K-jps.jar";    
    /* start tcc */
    private static final String		STARTTCC="StartTCC";    
    /* location of tcc download area */
    private static final String		TCCURL="TCCURL";
    /* list of preferred languages */
    private static final String		PREFERRED_LANG="PreferredLanguage";
    /* architecture code e.g. win32, i3li, i3so etc. */
    private static final String		TCCARCH="TCCArch";
    /**
     * Only keys in this set reach the JNLP argument map. Everything else writeCommonAttributes
     * produces (gatewayserver, tccport, transactionid, ObjectName, proxyserver, boxbgcolor,
     * FailedConnectionURL) stays applet-only, so a new key must be added here too to reach a
     * webstart helper. The set is an anonymous HashSet subclass filled once when the class loads.
     */
    private static final Set<String> JNLP_ACCEPTED_ARGS = new HashSet<String>() {
        {
            add("server");
            add("port");
            add("connectioncookie");
            add("security");
            add("version");
            add("baseroute");
            add("tccportfile");
            add(STARTTCC);
            add("firewalltraversal");
            add(TCCURL);
            add(PREFERRED_LANG);
            add("tccroaming");
            add("compatclientversions");
            add(TCCARCH);
            add("tccargs");
            add("tccdir");
            add("helperid");
            add("httpcookies");
            add("features");
        }
    };
    /**
     * Source of all session data; its TCC attributes take precedence over the connection attribute
     * table in most lookups.
     */
    private ClientSessionObject		m_CSO;
    /**
     * Output accumulator shared by every compose method and by ParamWriter and NNWriter. It is
     * created once in the constructor and never cleared, so each compose call appends to whatever
     * earlier calls left and returns the whole content.
     */
    private StringBuilder		m_Buffer;
    /**
     * Receives a parallel record of most values written to the helper; StartTCC, TCCURL, TCCArch,
     * PreferredLanguage, transactionid, ObjectName, tccroaming and boxbgcolor go only to the
     * writer.
     */
    private WebservicesReply	m_xml;
    private boolean 		m_alwaysSupplyCookie; //if true, always send cookie (Java)
    /**
     * Set from the user agent in composeJava and emitted as the BrowserId param only by applets
     * that have a base archive; the hardware-session path never sets it.
     */
    private int                 m_BrowserId;
    /**
     * Read only by composeUrlScheme, to choose the security value.
     */
    IServerPolicy               m_ServerPolicy;
	/* constructor for a soap call */
    public TCC(ClientSessionObject CSO, WebservicesReply xml, boolean alwaysSupplyCookie,
    		IServerPolicy serverPolicy) {
    	m_CSO    = CSO;
    	m_Buffer = new StringBuilder();
    	m_xml    = xml;
    	m_alwaysSupplyCookie = alwaysSupplyCookie;
    	m_ServerPolicy = serverPolicy;
    }
    
    /**
     * Uses the lightweight composeJava path with a 2x2 applet and no transaction id or working
     * directory. For a webstart helper it returns an empty string, whereas startTCC produces JNLP
     * in that case.
     */
    public String startClientSideListener(String user_agent, String server_url, 
    			String client_version, String helper_id, String gatewayToken)
        throws SOAPCallException {
        // Nothing to compose when the helper is started through Java Web Start
    	if (TYPE_WEBSTART.equalsIgnoreCase(m_CSO.getTCCAttribute("tcchelpertype")))
    	    return ("");
        return composeJava(user_agent, server_url, client_version, helper_id,
                "2", "2", null, null, gatewayToken);
    }

    public String startTCC(String user_agent, String server_url, 
    		String client_version, String helper_id, String gatewayToken)
        throws SOAPCallException {
        String helperType = m_CSO.getTCCAttribute("tcchelpertype");
        if ((helperType != null) && (helperType.equalsIgnoreCase("standalone"))) {
            return composeUrlScheme(gatewayToken);
        } else {
            return composeJava(user_agent, server_url, client_version, helper_id,
                "2", "2", null, null, gatewayToken);
        }
    }
    
    /**
     * Passes the caller's width, height, transaction id and working directory on to the
     * hardware-session applet; appType selects the applet class.
     */
    public String launcherTCC(String user_agent, String server_url,
                        String client_version, String helper_id, 
                        String w, String h, String tid, String cwd, String appType,
                        String gatewayToken)
            throws SOAPCallException {
    	if (TYPE_WEBSTART.equalsIgnoreCase(m_CSO.getTCCAttribute("tcchelpertype")))
    	    return ("");
    	// This is the launcher applet which is only needed for HW sessions, which will always be applet.
        return composeHWJavaHTML(user_agent, server_url, client_version, helper_id,
        		w,h, tid, cwd,appType, gatewayToken);
    }
    
    /*
    **  Take a base URL and a suffix and create a full URL
    */
    private String makeURL (String server_url, String suffix) {
        StringBuilder url = new StringBuilder();

        if(server_url != null) {
            url.append(server_url); 
                if(suffix != null) {
                    if(!server_url.endsWith("/") && !suffix.startsWith("/")) {
                        url.append("/");
                    }
                    url.append(suffix);
                }
        }
        else if(suffix != null) {
            url.append(suffix);
        }
        
        return url.toString();
    }


    /**
     * Emits the connection parameters through the given Writer, so the same sequence feeds both
     * applet params and the JNLP map. Many absent values are written as the placeholder "missing"
     * rather than left out. With no endpoint it throws only after helperid has been written, so
     * m_Buffer then holds a partial applet.
     */
    private void writeCommonAttributes (Writer writer,
                                        String server_url, 
                                        String client_version, 
                                        String helperId,
                                        String transaction_id,
                                        String app_cwd,
                                        String tccLoc,
                                        String gatewayToken) throws SOAPCallException {

        // A null helper id becomes "", which ParamWriter still emits as an empty value but
        // MapWriter drops.
        if (helperId == null) {
            helperId = "";
        }

        Hashtable attrs = m_CSO.getConnectionAttributes();

        writer.write("helperid", helperId);
        m_xml.element("helperid",helperId);

        /*  CSO attribute has precedence over personality  */
        String tcc_server = m_CSO.getTCCAttribute("server");
        if ( tcc_server == null ) {
            tcc_server = (String) attrs.get("server");
        }
        // get server name/ip from either the connection (possibly a gateway) or the proxy
        EndPointInfo endPointInfo = this.m_CSO.getEndPointInfo();
        if(endPointInfo == null){
            throw new SOAPCallException("Server.NoEndPoint");
        }
        // The endpoint host is what gets written as server; when a gateway is in use, the same
        // host is also written as gatewayserver.
        tcc_server = endPointInfo.getClientConnectionHost();
        if (endPointInfo.isUsingGateway()) {
            writer.write("gatewayserver", tcc_server);
            m_xml.element("gatewayserver", tcc_server);
        }

        writer.write("server", (tcc_server != null) ? tcc_server : "missing");
        m_xml.element("server", (tcc_server != null) ? tcc_server : "missing");

        // the port is only provided when a server host is known
        String sgdPort = (String) attrs.get("port");
        // With a known host the port comes from the connection attributes, and if that is null no
        // port is written at all, since both writers skip null values.
        String portToProvide = (tcc_server != null) ? sgdPort : "missing";
        writer.write("port", portToProvide);
        m_xml.element("port", portToProvide);

        // the cookie is supplied when always requested, otherwise only for a non-TCC connection
        if (m_alwaysSupplyCookie || Boolean.FALSE.toString().equals(attrs.get("tccconnection"))) {
            String tcc_cookie = m_CSO.getConnectionCookie();
            // The gateway token is merged into the cookie before it is written, the same step
            // composeUrlScheme performs.
            tcc_cookie = m_CSO.addGatewayTokenToCookie(gatewayToken, tcc_cookie);
            writer.write("connectioncookie", (tcc_cookie != null ) ? tcc_cookie : "missing");
            m_xml.element("connectioncookie", (tcc_cookie != null ) ? tcc_cookie : "missing");
        } 

        // the security level will be determined from the endpoint - either the gateway or SGD
        String tcc_security = endPointInfo.getSecurityLevel();
        writer.write("security", (tcc_security != null) ? tcc_security : "missing");
        m_xml.element("security", (tcc_security != null) ? tcc_security : "missing");

        String alturl = m_CSO.getTCCAttribute("FailedConnectionURL");
        if ( alturl == null ) {
            alturl = (String) attrs.get("FailedConnectionURL");
        }
        if ( alturl != null ) {
            writer.write("FailedConnectionURL", alturl);
            m_xml.element("FailedConnectionURL", alturl);
        }

        writer.write("version", client_version);
        m_xml.element("version", client_version);

        String routing = m_CSO.getTCCAttribute("baseroute");
        if ( routing == null ) {
            routing = (String) attrs.get("baseroute");
        }
        writer.write("baseroute", (routing != null) ? routing : "missing");
        m_xml.element("baseroute", (routing != null) ? routing : "missing");

        String tccport = m_CSO.getTCCAttribute("tccport");
        if ( tccport == null ) {
            tccport = (String) attrs.get("tccport");
        }
        writer.write("tccport", (tccport != null) ? tccport : "");
        m_xml.element("tccport", (tccport != null) ? tccport : "");
        
        String tccportfile = m_CSO.getTCCAttribute("tccportfile");
        if ( tccportfile == null ) {
            tccportfile = (String) attrs.get("tccportfile");
        }
        writer.write("tccportfile", (tccportfile != null) ? tccportfile : "missing");
        m_xml.element("tccportfile", (tccportfile != null) ? tccportfile : "missing");

        // StartTCC is the inverse of tccconnection: "true" in any case gives "false", any other
        // value gives "true", and a missing attribute gives "missing".
        String tccConnection = (String) attrs.get("tccconnection");

        if ( tccConnection == null ) {
            writer.write(STARTTCC, "missing");
        } else if ( tccConnection.equalsIgnoreCase("true")) {
            writer.write(STARTTCC, "false");
        } else {
            writer.write(STARTTCC, "true");
        }
        
        String firewalltraversal = m_CSO.getTCCAttribute("firewalltraversal");
        if ( firewalltraversal == null ) {
            firewalltraversal = (String) attrs.get("firewalltraversal");
        }
        writer.write("firewalltraversal", (firewalltraversal != null) ? 
        		firewalltraversal : "missing");
        m_xml.element("firewalltraversal",(firewalltraversal != null) ? 
        		firewalltraversal : "missing");

        // Written as an empty value, so the applet gets an empty TCCURL param while MapWriter
        // drops it from the JNLP arguments.
        writer.write(TCCURL,"");
	
        // Splitting "/i3li/ttatcc.sh" on "/" yields ["", "i3li", "ttatcc.sh"], so index 1 is the
        // directory name, here "i3li".
        writer.write(TCCARCH, tccLoc.split("/")[1]);
		
        writer.write(PREFERRED_LANG, 
        		m_CSO.getPreferredLanguage());
	
        // transactionid and ObjectName are written only when supplied, which happens on the
        // launcherTCC path; proxy handling below also depends on a working directory being
        // present.
        if (transaction_id != null) {
            writer.write("transactionid", transaction_id);
	}
	if (app_cwd != null) {
            // The working directory is first turned into UTF-8 byte characters by utf8Encode;
            // ParamWriter then escapes the result for the attribute.
            writer.write("ObjectName", utf8Encode(app_cwd));

	    /* The proxy handling validation is inadequate. proxyserver maybe null etc etc.
	       Getting around it by defaulting to "DIRECT" */

            String writerKey = "proxyserver";
            // The tcchelperproxy attribute wins. Otherwise "PROXY host:port" is built from the
            // client attributes when protocol, host and port are all non-empty: host "px" and port
            // "8080" give "PROXY px:8080". In every other case the value is "DIRECT".
            String writerValue = m_CSO.getTCCAttribute("tcchelperproxy");
            if ( writerValue == null ) {
                String proxyProtocol = m_CSO.getClientAttribute("tccproxyprotocol");

                // avoid pointless proxy server string when proxyProtocol is set to '' and host, port are blank
                if (proxyProtocol != null && proxyProtocol.length() > 0) {
                    String host = m_CSO.getClientAttribute("tccproxyhost");
                    String port = m_CSO.getClientAttribute("tccproxyport");
                    if(host != null && host.length() > 0 && port != null && port.length() > 0) {
                        StringBuilder proxyServer = new StringBuilder();
                        proxyServer.append("PROXY ").append(host).append(":").append(port);
                        writerValue = proxyServer.toString();
                    }
                }

                if(writerValue == null) {
                    writerValue = "DIRECT";
                }
            }
            writer.write(writerKey, writerValue);
            m_xml.element(writerKey, writerValue);
	}
	
   
        String tccDir = m_CSO.getTCCAttribute("tccdir");
        if ( tccDir != null ) {
            writer.write("tccdir", tccDir);
            m_xml.element("tccdir", tccDir);
        }

        String tccArgs = m_CSO.getTCCAttribute("tccargs");
        if ( tccArgs != null ) {
            writer.write("tccargs", tccArgs);
            m_xml.element("tccargs", tccArgs);
        }

        String tccroaming = m_CSO.getTCCAttribute("tccroaming");
        if ( tccroaming == null ) {
            tccroaming = (String) attrs.get("tccroaming");
        }
        // Normalised: "true" in any case stays "true", any other value becomes "false", and
        // absence becomes "missing".
        if(tccroaming == null) {
            writer.write("tccroaming", "missing");
        } else if (tccroaming.equalsIgnoreCase("true")) {
            writer.write("tccroaming", "true");
        } else {
            writer.write("tccroaming", "false");
        }
        // background colour passed to the helper
        writer.write("boxbgcolor", "#6f7c88");

        // HTTP cookies to pass to the helper
        String httpCookies = m_CSO.getTCCAttribute("httpcookies");
        // httpcookies and features are sent only when non-empty, so an empty string is treated
        // like null.
        if ((httpCookies != null) && (httpCookies.length() > 0)) {
            writer.write("httpcookies", httpCookies);
            m_xml.element("httpcookies", httpCookies);
        }
        // feature list to pass to the helper
        String features = m_CSO.getFeatureList();
        if ((features != null) && (features.length() > 0)) {
            writer.write("features", features);
            m_xml.element("features", features);
        }
    }

    /*
     * create a java applet, one configuration for all hardware sessions
     */
    private String composeHWJavaHTML(String user_agent,
                               String server_url, 
                               String client_version, 
                               String client_attrs_tag, 
                               String w, 
                               String h,
                               String tid, 
                               String app_cwd,
                               String appType, 
                               String gatewayToken) throws SOAPCallException {
    	
       // Every platform uses ARCHIVE_HW with no base archive, so no BrowserId param is written
       // here; only the helper location passed to generalApplet differs per OS code.
       UserAgent ua = new UserAgent(user_agent);
       String mainClassName;
       // "scottacharacterapplication", in any case, selects TDE; every other app type, including
       // null, gets XDE.
       if("scottacharacterapplication".equalsIgnoreCase(appType)) {
    	   mainClassName = APPLET_TDE;
       } else {
    	   mainClassName = APPLET_XDE;
       }
			       
       // OS codes as returned by UserAgent.getOS()
       switch (ua.getOS()) {
        	case 1: // Windows
		generalApplet(server_url, 
						client_version, 
						client_attrs_tag, 
						w, 
						h, 
						tid, 
						app_cwd,
						mainClassName,
						ARCHIVE_HW, 
						null,
                                                TCC_WINLOC,
                                                gatewayToken);
						break;
                case 2: // Linux
		generalApplet(server_url, 
						client_version, 
						client_attrs_tag, 
						w, 
						h, 
						tid, 
						app_cwd,
						mainClassName,
						ARCHIVE_HW, 
						null,
                                                TCC_LINLOC,
                                                gatewayToken);
						break;
                case 3: // Mac
                generalApplet(server_url, 
						client_version, 
						client_attrs_tag, 
						w, 
						h, 
						tid, 
						app_cwd,
						mainClassName,
						ARCHIVE_HW, 
						null, 
                                                TCC_MACLOC,
						gatewayToken);
						break;
				case 5: // Solaris x86
				generalApplet(server_url, 
						client_version, 
						client_attrs_tag, 
						w, 
						h, 
						tid, 
						app_cwd,
						mainClassName,
						ARCHIVE_HW, 
						null, 
						TCC_SOLX86LOC,
						gatewayToken);
						break;
				case 4: // Solaris SPARC
				generalApplet(server_url, 
						client_version, 
						client_attrs_tag, 
						w, 
						h, 
						tid, 
						app_cwd,
						mainClassName,
						ARCHIVE_HW, 
						null, 
						TCC_SOLLOC,
						gatewayToken);
						break;
			}

       // An OS code not covered by the switch appends nothing, so the result is then just what
       // earlier calls left in the buffer.
       return m_Buffer.toString();
    }

    /**
     * Keys and values are appended to the URL without escaping. Unlike writeCommonAttributes,
     * absent values are not replaced by "missing". Port, server, cookie and firewalltraversal are
     * appended even when null, and StringBuilder writes those as the text "null". Baseroute,
     * language, httpcookies and features are skipped when absent or empty.
     */
    private String composeUrlScheme(String gatewayToken) throws SOAPCallException {
        String urlScheme;
        StringBuilder url = new StringBuilder("sgd:///");
        Hashtable attrs = m_CSO.getConnectionAttributes();
        // get server name/ip from either the connection (possibly a gateway) or the proxy
        EndPointInfo endPointInfo = this.m_CSO.getEndPointInfo();
        if(endPointInfo == null){
            throw new SOAPCallException("Server.NoEndPoint");
        }
        String serverAddress = endPointInfo.getClientConnectionHost();
        // the port is only added when no gateway is being used
        if (!endPointInfo.isUsingGateway()) {
            String port = (String) attrs.get("port");
            String writerKey = "port";
            String writerValue = port;
            m_xml.element(writerKey, writerValue);
            addUrlParam(url, writerKey, writerValue);
        }    
        String writerKey = "server";
        String writerValue = serverAddress;
        m_xml.element(writerKey, writerValue);
        addUrlParam(url, writerKey, writerValue);
        String tccCookie = m_CSO.getConnectionCookie();
        tccCookie = m_CSO.addGatewayTokenToCookie(gatewayToken, tccCookie);
        writerKey = "connectioncookie";
        writerValue = tccCookie;
        m_xml.element(writerKey, writerValue);
        addUrlParam(url, writerKey, writerValue);
        // Security here comes from the server policy rather than from the endpoint: index 1 of
        // CONNECTION_STRING when SSL connections are accepted, otherwise index 0.
        String tccSecurity = IFilterValues.CONNECTION_STRING[0];
        if(m_ServerPolicy.acceptingSSLConnections()) {
            tccSecurity = IFilterValues.CONNECTION_STRING[1]; 
        }
        writerKey = "security";
        writerValue = tccSecurity;
        m_xml.element(writerKey, writerValue);
        addUrlParam(url, writerKey, writerValue);
        String firewalltraversal = m_CSO.getTCCAttribute("firewalltraversal");
        if ( firewalltraversal == null ) {
            firewalltraversal = (String) attrs.get("firewalltraversal");
        }
        writerKey = "firewalltraversal";
        writerValue = firewalltraversal;
        m_xml.element(writerKey, writerValue);
        addUrlParam(url, writerKey, writerValue);
        String routing = m_CSO.getTCCAttribute("baseroute");
        if (routing == null) {    
            routing = (String) attrs.get("baseroute");
        }
        if (routing != null) {    
            writerKey = "baseroute";
            writerValue = routing;
            m_xml.element(writerKey, writerValue);
            addUrlParam(url, writerKey, writerValue);
        }
        String preferredLanguage = m_CSO.getPreferredLanguage();
        if ((preferredLanguage != null) && (preferredLanguage.length() > 0)) {
            // The key is lowercase "preferredlanguage" here, not the PreferredLanguage key that
            // writeCommonAttributes uses.
            writerKey = "preferredlanguage";
            writerValue = preferredLanguage;
            m_xml.element(writerKey, writerValue);
            addUrlParam(url, writerKey, writerValue);
        }    
        String httpCookies = m_CSO.getTCCAttribute("httpcookies");
        if ((httpCookies != null) && (httpCookies.length() > 0)) {
            writerKey = "httpcookies";
            writerValue = httpCookies;
            m_xml.element(writerKey, writerValue);
            addUrlParam(url, writerKey, writerValue);
        }    
        String features = m_CSO.getFeatureList();
        if ((features != null) && (features.length() > 0)) {
            writerKey = "features";
            writerValue = features;
            m_xml.element(writerKey, writerValue);
            addUrlParam(url, writerKey, writerValue);
        }
        urlScheme = url.toString();
        return urlScheme;
    }

    private void addUrlParam(final StringBuilder url, final String key, final String value) {
        // first param in URL following scheme should have ? before it; others should preceded by &
        if (url.indexOf("?") < 0) {
            url.append("?");
        } else {
            url.append("&");
        }        
        url.append(key);
        url.append("=");
        url.append(value);
    }
    
    /**
     * Records the browser id first, then picks the per-platform archive and helper location from
     * the OS code. Each platform pairs its own archive with the ARCHIVE_LW base, and that base is
     * what makes generalApplet add the BrowserId param. OS codes not in the switch append nothing.
     */
    private String composeJava(String user_agent, 
                               String server_url, 
                               String client_version, 
                               String client_attrs_tag, 
                               String w, String h, 
                               String tid, 
                               String app_cwd,
                               String gatewayToken) throws SOAPCallException {
    	
       UserAgent ua = new UserAgent(user_agent);
       m_BrowserId = ua.getBrowser();
       
       // OS codes as returned by UserAgent.getOS()
       switch (ua.getOS()) {
        	
		    case 1: // Windows
				generalJava(server_url, 
						client_version, 
						client_attrs_tag, 
						w, 
						h, 
						tid, 
						app_cwd,
						APPLET_LW,
						ARCHIVE_LW_WIN32, 
						ARCHIVE_LW,
                        TCC_WINLOC,
                        gatewayToken);
				break;	
		    
			case 3: // Mac
				generalJava(server_url, 
						client_version, 
						client_attrs_tag, 
						w, 
						h, 
						tid, 
						app_cwd,
						APPLET_LW,
						ARCHIVE_LW_I3DW, 
						ARCHIVE_LW,
                        TCC_MACLOC,
                        gatewayToken);
						break;
			case 2: // Linux
				generalJava(server_url, 
						client_version, 
						client_attrs_tag, 
						w, 
						h, 
						tid, 
						app_cwd,
						APPLET_LW,
						ARCHIVE_LW_I3LI, 
						ARCHIVE_LW,
						TCC_LINLOC,
						gatewayToken);
						break;

			case 5: // Solaris x86
				generalJava(server_url, 
						client_version, 
						client_attrs_tag, 
						w, 
						h, 
						tid, 
						app_cwd,
						APPLET_LW,
						ARCHIVE_LW_I3SO, 
						ARCHIVE_LW,
						TCC_SOLX86LOC,
						gatewayToken);
						break;

			case 4: // Solaris SPARC
				generalJava(server_url, 
						client_version, 
						client_attrs_tag, 
						w, 
						h, 
						tid, 
						app_cwd,
						APPLET_LW,
						ARCHIVE_LW_SPSO, 
						ARCHIVE_LW,
						TCC_SOLLOC,
						gatewayToken);
						break;
		}
	
        return m_Buffer.toString();
    }

    /*
     * pick the JAVA type applet creator based upon helper type
     */
    private void generalJava(String server_url,
            String client_version,
            String client_attrs_tag, 
            String w, 
            String h, 
            String transaction_id,
            String app_cwd,
            String name,
            String archive,
            String baseArchive,
            String tccLoc,
            String gatewayToken) throws SOAPCallException {

        //use Java Web Start when the helper type is webstart
        if(TYPE_WEBSTART.equalsIgnoreCase(m_CSO.getTCCAttribute("tcchelpertype"))) {
            // Width and height are not passed on, since the JNLP map has no place for them.
            generalJNLP(server_url, 
                client_version, 
                client_attrs_tag, 
                transaction_id,
                app_cwd,
                tccLoc,
                gatewayToken);
        } else {
            generalApplet(server_url, 
                    client_version, 
                    client_attrs_tag, 
                    w, 
                    h, 
                    transaction_id,
                    app_cwd,
                    name,
                    archive,
                    baseArchive,
                    tccLoc,
                    gatewayToken);
        }    
    }
    
    private void generalApplet (String server_url, 
                                String client_version, 
                                String client_attrs_tag, 
                                String w, 
                                String h, 
                                String transaction_id,
                                String app_cwd,
                                String name,
                                String archive,
                                String baseArchive,
                                String tccLoc,
                                String gatewayToken) throws SOAPCallException {
    	
        // ParamWriter appends straight into m_Buffer, so writeCommonAttributes must run after the
        // opening tag is complete and before </applet>, which is the order kept here.
        ParamWriter pWriter = new ParamWriter();
	
        m_Buffer.append("<applet archive=\"");
	// On Windows the lightweight path gives archive="ttalwK-jps.jar,ttalwwin32K-jps.jar"; the
	// hardware path, having no base, gives only ttaK-jps.jar.
	if(baseArchive != null)
	{
		m_Buffer.append(baseArchive);
		m_Buffer.append(",");
	}
        m_Buffer.append(archive);
	m_Buffer.append("\"\nwidth=\"");
        // escapeAttribute returns null for null, which StringBuilder appends as the text "null";
        // the callers here pass "2" or the launcher's own values.
        m_Buffer.append(escapeAttribute(w));
        m_Buffer.append("\"\nheight=\"");
        m_Buffer.append(escapeAttribute(h));
        try {
            m_Buffer.append("\"\ncodebase=\"");
            m_Buffer.append(escapeAttribute(makeURL(server_url, JAVA_URL_SUFFIX)));
        } catch ( NullPointerException e ) {
        }
        m_Buffer.append("\"\ncode=\"");
        m_Buffer.append(name);
        m_Buffer.append("\"\nalt=\"");
        m_Buffer.append("Please enable Java before continuing.");
        m_Buffer.append("\"\n>\n");
        
        writeCommonAttributes(pWriter,
                              server_url, 
                              client_version,
                              client_attrs_tag, 
                              transaction_id,
                              app_cwd,
                              tccLoc,
                              gatewayToken);

		// Having a base archive is what marks the lightweight applet, so only that applet gets
		// BrowserId.
		if (baseArchive != null)
	    m_Buffer.append("<param name=\"BrowserId\" value=\""+Integer.toString (m_BrowserId)+"\">\n");
        m_Buffer.append("<param name=\"name\" value=\"Oracle Secure Global Desktop\">\n");
        
        m_Buffer.append("</applet>\n");
    }
    
    private void generalJNLP (String server_url,
                                String client_version, 
                                String client_attrs_tag,
                                String transaction_id,
                                String app_cwd,
                                String tccLoc,
                                String gatewayToken) throws SOAPCallException {
        // MapWriter collects into its own map instead of m_Buffer, so only the final JNLP text
        // reaches the buffer.
        MapWriter mWriter = new MapWriter();
        // write attributes into the map
        writeCommonAttributes(mWriter, server_url, client_version, client_attrs_tag, transaction_id, app_cwd, tccLoc, gatewayToken);
        Map<String,String> allArgMap = mWriter.getMap(); 
        //extract JNLP specific params
        HashMap<String,String> argMap = new HashMap<String,String>();
        // Keys are matched exactly and case-sensitively: "StartTCC" passes, but a key spelled
        // "starttcc" would not.
        allArgMap.forEach((key, value) -> {
            if(JNLP_ACCEPTED_ARGS.contains(key)) {
                argMap.put(key, value);
            }
        });
        // A null result from the builder appends nothing.
        String jnlpAttrs = new JNLPFileBuilder().generateJNLP(makeURL(server_url, JAVA_URL_SUFFIX),argMap);
        m_Buffer.append((jnlpAttrs != null) ? jnlpAttrs : "");
    }
    
    /*
     * Writes connection information to a writer object
     * Each writer object writes the connection information in its own form:
     * an HTML parameter tag, tag=value text or a map of arguments
     */
    
    abstract class Writer{
        /**
         * Each implementation decides both where output goes and which key and value pairs it
         * skips.
         */
        public abstract void write(String key, String val);
    }

    /*
     * Writes connection information into an Html parameter tag
     */
    class ParamWriter extends Writer{
        public void write(String key, String val){
            // A null key or value writes nothing, but an empty value still produces a param tag,
            // unlike MapWriter.
            if( key == null || val == null ){
                return;
            }
            m_Buffer.append("<param name=\"");
            m_Buffer.append(escapeAttribute(key));
            m_Buffer.append("\" value=\"");
            m_Buffer.append(escapeAttribute(val));
            m_Buffer.append("\">\n");
        }
    }

    /*
     * Writes connection information as key="value" lines
     */
    class NNWriter extends Writer  {
	
        /**
         * Writes into m_Buffer like ParamWriter, but neither the key nor the value is escaped.
         */
        public void write(String key, String val){
            if( key == null || val == null ){
                return;
            }
            m_Buffer.append(key);
            m_Buffer.append("=\"");
            m_Buffer.append(val);
            m_Buffer.append("\"\n");
        }
    }

    /*
     * Encodes a value for use inside a double-quoted HTML attribute
     */
    private static String escapeAttribute(String s) {
        // Null is returned as null rather than "", which leaves the caller's append to write the
        // text "null".
        if (s == null) {
            return null;
        }
        // Five characters are replaced: & < > " and the single quote, so "a<b" becomes "a&lt;b".
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private class MapWriter extends Writer {
        /**
         * A later write of the same key replaces the earlier value. "missing" placeholders are
         * kept, but empty values never reach the map.
         */
        private final Map<String, String> argMap = new HashMap<>();

        private MapWriter() {
        }

        public Map<String, String> getMap() {
            return argMap;
        }

        @Override
        public void write(String key, String value) {
            if(value != null && value.length() > 0) {
                argMap.put(key, value);
            }
        }
    }   

    /**
     * Takes in a String and converts any characters with a value greater than 0x007F 
     * to their UTF-8 equivalents.
     * @param str:The String to encode
     * @return UTF-8 encoded String
     */
    public String utf8Encode(String str) {
    	if (str == null)
    		return str;
    	
		// Find the index of the first char in the String with
		// an int Value of 0x0080 or greater
		// (NB: the first 128 chars have the same values as the ASCII codes) 
		int encodeIndex = -1;
		int strLength = str.length();
		for (int i = 0; i < strLength; i++)
		{
			// The scan finds the first char above 0x7F, so pure ASCII input is returned as the
			// same String without being copied.
			if (str.charAt(i) > 0x007F)
			{
				encodeIndex = i;
				break;
			}
		}
	
		// If the string contains no chars suitable for UTF-8 encoding, 
		// return it unaltered
		if (encodeIndex == -1)
			return str;
	
		StringBuilder encodedStr = new StringBuilder();
	
		// Copy over the part of the String up to, but not including the first 
		// char to be encoded
		encodedStr.append(str.substring(0, encodeIndex));
	
		for (int i = encodeIndex; i < strLength; i++)
		{
			// charAt yields UTF-16 code units, so each value handled here is at most 0xFFFF.
			int c = (int)str.charAt(i);
	
			// Each char at or above 0x80 is replaced by chars whose values are its UTF-8 bytes:
			// 'é' (0xE9) gives 0xC3 then 0xA9, and '€' (0x20AC) gives 0xE2, 0x82, 0xAC.
			if (c < 0x0080)
			{
				encodedStr.append((char)c);
			}
			else if (c < 0x0800)
			{
				// two-byte UTF-8 sequence
				encodedStr.append((char)(0x000000C0 | (c >> 6)));
				encodedStr.append((char)(0x00000080 | (c & 0x0000003F)));
			}
			else if (c < 0x00010000)
			{
				// three-byte UTF-8 sequence
				encodedStr.append((char)(0x000000E0 | (c >> 12)));
				encodedStr.append((char)(0x00000080 | ((c >> 6) & 0x0000003F)));
				encodedStr.append((char)(0x00000080 | (c & 0x0000003F)));
			} else if (c < 0x00200000) {
				// four-byte UTF-8 sequence
				encodedStr.append((char)(0x000000F0 | (c >> 18)));
				encodedStr.append((char)(0x00000080 | ((c >> 12) & 0x0000003F)));
				encodedStr.append((char)(0x00000080 | ((c >> 6) & 0x0000003F)));
				encodedStr.append((char)(0x00000080 | (c & 0x0000003F)));
			}
		}
	
		// The result is still a Java String holding one char per UTF-8 byte, which ParamWriter
		// then escapes like any other text.
		return encodedStr.toString();
    }
}
