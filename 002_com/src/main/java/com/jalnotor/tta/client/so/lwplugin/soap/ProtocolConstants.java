/*
 * Holds the string constants the SOAP client classes share: namespace attributes and URIs, HTTP
 * header names, qualified message names, and element, attribute and value names. Interface fields
 * are implicitly public, static and final. As compile-time constants their values are copied into
 * the classes that use them, so changing a value means recompiling those classes too.
 * DoLaunchBuilder uses NS1_NAMESPACE_ATTR, SERVEROUTPOST_NAMESPACE and TTA_PREFIX when it builds a
 * reply.
 */
package com.jalnotor.tta.client.so.lwplugin.soap;

/**
 * Holds fields only, so a class may implement it to use the names unqualified; DoLaunchBuilder
 * instead qualifies them with the interface name.
 */
public interface ProtocolConstants {
    
    // SOAP prefix constants
    public static final String NS1_NAMESPACE_ATTR = "xmlns:ns1";
    
    // HTTP headers
    public static final String SO_ID_HEADER = "SO-Id";
    /**
     * Header names keep mixed case, unlike the element, attribute and value names from
     * CONNECTION_COOKIE_ELEMENT onward, which are all lowercase.
     */
    public static final String MESSAGE_ID_HEADER = "Message-Id";
    
    
    /**
     * DoLaunchBuilder binds this URN to the ns1 prefix through NS1_NAMESPACE_ATTR. In its
     * responses, the ns1 prefix of the message names below therefore resolves to this URN.
     */
    public static final String SERVEROUTPOST_NAMESPACE = "urn:lorranix-serveroutpost";

    /**
     * Same text as DoLaunchBuilder.TTA_NAMESPACE_ATTR; DoLaunchBuilder uses its own copy when it
     * declares the tta prefix on its root element, pointing it at the reply schema URL.
     */
    public static final String TTA_NAMESPACE_ATTR = "xmlns:tta";
    /**
     * Holds no colon, because DoLaunchBuilder appends the colon-led rest of the request name:
     * "ns1:doLaunch" becomes "tta" plus ":doLaunch", giving "tta:doLaunch".
     */
    public static final String TTA_PREFIX = "tta";
    
    // Request message messages
    public static final String INIT_MESSAGE = "ns1:init";
    /**
     * Every message name from init to keepAlive starts with ns1:, so DoLaunchBuilder's prefix swap
     * turns CLIENT_CAPABILITIES_MESSAGE into tta:clientCapabilities. The local part keeps its own
     * case: camel case in cancelLaunch, all lowercase in printcancel and doprint. An exact string
     * match tells these forms apart.
     */
    public static final String CLIENT_CAPABILITIES_MESSAGE = "ns1:clientCapabilities";
    public static final String WEBSERVER_MESSAGE = "ns1:webserver";
    public static final String REQUEST_LAUNCH_MESSAGE = "ns1:requestLaunch";
    public static final String DO_LAUNCH_MESSAGE = "ns1:doLaunch";
    public static final String CANCEL_LAUNCH_MESSAGE = "ns1:cancelLaunch";
    public static final String START_CDM_MESSAGE = "ns1:startCdm";
    public static final String DO_CDM_MESSAGE = "ns1:doCdm";
    public static final String PRINT_MESSAGE = "ns1:print";
    public static final String PRINT_CANCEL_MESSAGE = "ns1:printcancel";
    public static final String DO_PRINT_MESSAGE = "ns1:doprint";
    public static final String LOGOUT_MESSAGE = "ns1:logout";
    public static final String SECURITY_MESSAGE = "ns1:security";
    public static final String RESTART_DATA_MESSAGE = "ns1:restartData";
    public static final String RESTART_EVENT_MESSAGE = "ns1:restartEvent";
    public static final String RECONNECT_DATA_MESSAGE = "ns1:reconnectData";
    public static final String DOCUMENT_MESSAGE = "ns1:document";
    public static final String SET_STATE_MESSAGE = "ns1:setState";
    public static final String GET_STATE_MESSAGE = "ns1:getState";
    public static final String TOKEN_MESSAGE = "ns1:token";
    public static final String USERINFO_MESSAGE = "ns1:userinfo";
    public static final String KEEP_ALIVE_MESSAGE = "ns1:keepAlive";
    
    // Request messages from helper
    public static final String HELPER_INIT_MESSAGE = "ns1:helperInit";
    /**
     * The helper messages carry the same ns1 prefix, so the same swap applies;
     * HELPER_LAUNCH_READY_MESSAGE gives tta:helperLaunchReady.
     */
    public static final String HELPER_LAUNCH_READY_MESSAGE = "ns1:helperLaunchReady";
    public static final String HELPER_AGED_PASSWORD_MESSAGE = "ns1:helperAgedPassword";
    public static final String HELPER_LAUNCH_TERMINATED_MESSAGE = "ns1:helperLaunchTerminated";
    
    
    /**
     * The only value in this interface that contains spaces; it is a readable phrase rather than a
     * single token.
     */
    public static final String UNDISCOVERED_PLACEHOLDER = "to be discovered";
        
    // Message Parts
    public static final String CONNECTION_COOKIE_ELEMENT = "connectioncookie";
    /**
     * PORT_ELEMENT, PORT and PORT_ALT all hold "port", and CONNECTION_COOKIE_ELEMENT holds the
     * same text as CONNECTION_COOKIE. Code comparing strings with equals cannot tell which of
     * these constants produced a value.
     */
    public static final String PORT_ELEMENT = "port";
    public static final String CLIENT_CAPABILITIES_ELEMENT = "clientcapabilities";
    public static final String CAP_ELEMENT = "cap";
    public static final String DRIVES_ELEMENT = "drives";
    public static final String DRIVE_ELEMENT = "drive";
    public static final String ATTRIBUTE_ELEMENT = "attribute";
    public static final String ALL_VALUE = "all";
    public static final String DEFAULT_PRINTER_INFO_ELEMENT = "defaultprinterinfo";
    public static final String CODE_ELEMENT = "code";
    public static final String LOG_FILE_ELEMENT = "logfile";
    public static final String HELPER_ID_ELEMENT = "helperid";
    public static final String URL_ELEMENT = "url";
    public static final String FRAME_ELEMENT = "frame";
    /**
     * Each session name is one lowercase word with no separator, so SCOTTA_SESSION_PORT is
     * "scottasessionport" and the text must be used exactly as written.
     */
    public static final String SCOTTA_SESSION_ID = "scottasessionid";
    public static final String SCOTTA_SESSION_OWNER = "scottasessionowner";
    public static final String SCOTTA_SESSION_EXTERNAL_DNS_NAME = "scottasessionexternaldnsname";
    public static final String SCOTTA_SESSION_PEER_DNS_NAME = "scottasessionpeerdnsname";
    public static final String SCOTTA_SESSION_COOKIE = "scottasessioncookie";
    public static final String SCOTTA_SESSION_APP_NAME = "scottasessionappname";
    public static final String SCOTTA_SESSION_WIDTH = "scottasessionwidth";
    public static final String SCOTTA_SESSION_HEIGHT = "scottasessionheight";
    public static final String SCOTTA_SESSION_PORT = "scottasessionport";
    public static final String OBJECT_CLASS_ATTR = "objectclass";
    public static final String SCOTTA_APPLICATION_PLACEMENT = "scottaapplicationplacement";
    public static final String SCOTTA_TRY_LOCAL_WINDOWS_APPLICATION = "scottatrylocalwindowsapplication";
    public static final String HWND_ATTR = "hwnd";
    /**
     * REQUEST_TRANSACTION_ID is a distinct key from TRANSACTION_ID, which holds the same
     * "transactionid" as TRANSACTION_ID_ELEMENT in the Misc group.
     */
    public static final String REQUEST_TRANSACTION_ID = "requesttransactionid";
    /**
     * CN_ATTR and CN_ELEMENT further down both hold "cn", so they are interchangeable in
     * comparisons.
     */
    public static final String CN_ATTR = "cn";
    public static final String SCOTTA_WEBTOP_SESSION_NAME = "scottawebtopsessionname";
    public static final String NAME_ATTR = "name";
    public static final String TRANSACTION_ID = "transactionid";
    public static final String SCOTTA_SESSION_LAUNCH_HOST_NAME = "scottasessionlaunchhostname";
    
    
    
    // Misc
    public static final String NON_NATIVE_PLUGIN = "nonnativeplugin";
    public static final String CN_ELEMENT = "cn";
    public static final String SESSION_ID = "sessionid";
    public static final String MAIN_BROWSER = "mainbrowser";
    public static final String NEW_BROWSER = "newbrowser";
    public static final String LOCAL_X = "localx";
    public static final String AWT_WINDOW= "awtwindow";
    public static final String MULTIPLE_WINDOWS = "multiplewindows";
    public static final String SEAMLESS_WINDOWS = "seamlesswindows";
    public static final String KIOSK = "kiosk";
    public static final String SCOTTA_X_APPLICATION = "scottaxapplication";
    public static final String SCOTTA_CHARACTER_APPLICATION = "scottacharacterapplication";
    public static final String SCOTTA_CONSOLE_APPLICATION = "scottaconsoleapplication";
    public static final String SCOTTA_WINDOWS_APPLICATION = "scottawindowsapplication";
    /**
     * These two application names embed digits inside the run-together word, for example
     * "scotta3270application".
     */
    public static final String SCOTTA_3270_APPLICATION = "scotta3270application";
    public static final String SCOTTA_5250_APPLICATION = "scotta5250application";
    public static final String AGED_PASSWORD = "agedpassword";
    public static final String TRANSACTION_ID_ELEMENT = "transactionid";
    
    
    // Attributes
    public static final String LETTER = "letter";
    public static final String TYPE = "type";
    public static final String JOB_NAME = "jobname";
    public static final String ADMIN_STATUS = "adminstatus";
    public static final String PRINT_NOW = "printnow";
    public static final String LEVEL = "level";
    public static final String HOST = "host";
    public static final String SERVER = "server";
    public static final String PORT = "port";
    public static final String CONNECTION_COOKIE = "connectioncookie";
    /**
     * CONNECTION_COOKIE_ALT repeats the text of CONNECTION_COOKIE, so either one matches wherever
     * the other is compared.
     */
    public static final String CONNECTION_COOKIE_ALT = "connectioncookie";
    public static final String SSL = "ssl";
    public static final String PRINT_STATE = "printstate";
    public static final String LOGGING = "logging";
    public static final String RECONNECT = "reconnect";
    
    
    // Values
    public static final String NONE_VALUE = "none";
    /**
     * The value tokens are lowercase single words compared as written; NONE_VALUE above and
     * NONE_ALT further down both hold "none".
     */
    public static final String ERRORS = "errors";
    public static final String WARNINGS = "warnings";
    public static final String INFO = "info";
    public static final String ALWAYS = "always";
    public static final String PROMPT = "prompt";
    public static final String NEVER = "never";
    
    
    
    
    
    /**
     * RECONNECT_ATTEMPTS and RECONNECT_WAIT extend the text of RECONNECT with a suffix in the same
     * run-together style.
     */
    public static final String RECONNECT_ATTEMPTS = "reconnectattempts";
    public static final String RECONNECT_WAIT = "reconnectwait";
    public static final String PAUSE = "pause";
    public static final String RESUME = "resume";
    public static final String CANCEL= "cancel";
    public static final String VALUE = "value";
    public static final String TIMEOUT = "timeout";
    /**
     * The state tokens from INITIALIZING to NO_PRINTER are compound words without separators;
     * CANNOT_PRINT, for instance, is "cannotprint".
     */
    public static final String INITIALIZING  = "initializing";
    public static final String READY  = "ready";
    public static final String PRINTING  = "printing";
    public static final String PAUSED  = "paused";
    public static final String OFFLINE  = "offline";
    public static final String CANNOT_PRINT  = "cannotprint";
    public static final String ADMIN_DISABLED  = "admindisabled";
    public static final String ADMIN_PAUSED  = "adminpaused";
    public static final String LOOKUP_ERROR  = "lookuperror";
    public static final String ADMIN_OFFLINE  = "adminoffline";
    public static final String NO_PRINTER_TYPE  = "noprintertype";
    public static final String LAUNCHING = "launching";
    public static final String UNKNOWN = "unknown";
    public static final String NO_PRINTER  = "noprinter";
    
    
    public static final String CONNECTION_TOKEN = "connectiontoken";
    public static final String SCREEN_WIDTH = "screenwidth";
    public static final String SCREEN_HEIGHT = "screenheight";
    public static final String MAX_OUT_OF_PLACE_WIDTH = "maxoutofplacewidth";
    public static final String MAX_OUT_OF_PLACE_HEIGHT = "maxoutofplaceheight";
    public static final String COLOR_DEPTH = "colordepth";
    public static final String OS = "os";
    public static final String OS_VERSION = "osversion";
    public static final String PRINTER_INFO = "printerinfo";
    public static final String PRINTER_URL = "printerurl";
    public static final String PRINTER_ID = "printerid";
    public static final String PRINTER_NAME = "printername";
    public static final String PRINTER_DRIVER = "printerdriver";
    public static final String PRINTER_USERNAME = "printerusername";
    public static final String PRINTER_PASSWORD = "printerpassword";
    public static final String MULTIPLE_PRINTERS = "multipleprinters";
    public static final String CLIENT_IP = "clientip";
    public static final String SHORT_NAME = "shortname";
    public static final String FULL_NAME = "fullname";
    public static final String HELPER_ID = "helperid";
    public static final String INPLACE = "inplace";
    /**
     * SERVER_ALT and PORT_ALT repeat the text of SERVER and PORT, so a string read from a message
     * matches both constants of each pair.
     */
    public static final String SERVER_ALT = "server";
    public static final String PROXY_SERVER = "proxyserver";
    public static final String PROXY_PORT = "proxyport";
    public static final String PROXY_TYPE = "proxytype";
    public static final String PORT_ALT = "port";
    public static final String SECURE = "secure";
    public static final String CODEBASE = "codebase";
    public static final String TOLD_LISTENING_PORT = "toldlisteningport";
    public static final String RUNS = "runs";
    public static final String NONE_ALT = "none";
    public static final String VERSION = "version";
    public static final String PROXY_AUTH = "proxyauth";
    public static final String TCC_PORT = "tccport";
    public static final String PORT_FILE = "portfile";
    public static final String LOG_DIR = "logdir";
    public static final String BASE_ROUTE = "baseroute";
    public static final String FAILED_CONNECTION_URL = "failedconnectionurl";
    public static final String SUCCESS = "success";
    public static final String TERMINATION_URL = "terminationurl";
    public static final String HELPER_REQUEST_ID = "helperrequestid";
    public static final String FIREWALL_TRAVERSAL = "firewalltraversal";
    /**
     * The text is "tsplicensed"; derive no spelling from the constant's name, and use the constant
     * itself when matching.
     */
    public static final String TS_LICENSED = "tsplicensed";
    public static final String PSN = "psn";
    public static final String NO_START_IMMEDIATE = "nostartimmediate";
    public static final String COMPAT_CHECKED = "compatchecked";
    public static final String PREFERRED_LANGUAGE = "preferredlanguage";
    /**
     * These two values contain hyphens. COMPAT_CHECKED_DASH and COMPAT_CHECKED differ only by that
     * hyphen, and an exact string comparison treats them as different keys.
     */
    public static final String USE_JAVA = "use-java";
    public static final String COMPAT_CHECKED_DASH = "compat-checked";
    public static final String TCC_ROAMING = "tccroaming";
    public static final String HTTP_COOKIES = "httpcookies";
    
    
    

    public static final String FEATURES= "features";
    
      
}
