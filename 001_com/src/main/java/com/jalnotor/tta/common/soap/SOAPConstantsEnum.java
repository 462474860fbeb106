package com.jalnotor.tta.common.soap;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant carries one fixed string, and getEnum maps a string back to its constant. Several
 * constants share the same string, for example "token", "POST", "*", "frame", "url", "array",
 * "security", "status", "query", "logout", "return", "profilename", "attribute", "config" and
 * "--description". For each of these, getEnum returns only the constant declared last. Adding a
 * constant with an existing string after its twin changes what getEnum returns for that string.
 */
public enum SOAPConstantsEnum {

    /* Methods */
    /** Undefined */
    UNDEFINED("<undefined>"),

    /** log */
    MTHD_LOG ("log"),

    /** launchComplete */
    MTHD_LAUNCHCOMPLETE ("launchComplete"),

    /** getBobsSKIDMark */
    MTHD_GETBOBSSKIDMARK ("getBobsSKIDMark"),

    /** authenticateAlicesMAC */
    MTHD_AUTHENTICATEALICE ("authenticateAlicesMAC"),

    /** i0 */
    ARRAY_I0("i0"),

    /** i1 */
    ARRAY_I1("i1"),

    /** i2 */
    ARRAY_I2("i2"),

    /** i3 */
    ARRAY_I3("i3"),

    /** s0 */
    ARRAY_S0("s0"),

    /** s1 */
    ARRAY_S1("s1"),

    /** s2 */
    ARRAY_S2("s2"),

    /** s3 */
    ARRAY_S3("s3"),

    /** r0 (Return String) */
    ARRAY_R0("r0"),

    /** parameters */
    ARRAY_PARAMETERS("parameters"),

    /** Default soap url */
    DEFAULTURL ("/lorranix/soap"),

    /** Response postfix */
    FUNCRESPPOSTFIX ("Response"),

    /** Axis namespace url */
    AXIS_NAMESPACE_URL ("http://sgd.sun.com/webservices/document/"),

    /** Fully Qualified Response tag */
    FQ_RESPONSE_TAG ("tta:response xmlns:tta=\"http://xml.lorranix.com/2001/soapreply.xsd\""),

    /** SRC Tag */
    SRC_TAG ("src"),

    /** Server not responding return message */
    NOT_RESPONDING ("notresponding"),

    /** Fault Exception code*/
    FAULTEXCEPTCODE (".Exception"),

    /** Fault Exception Separator */
    FAULTEXCEPTSEP (": "),

    /** Four char prefix */
    FOURCHARPREFIX ("POST"),

    /** POST Prefix */
    POSTPREFIX ("POST "),

    /** HTTP protocol prefix */
    HTTPBASE ("HTTP/"),

    /**
     * Same text as HTTPBASE plus the version. HTTP10POSTFIX and HTTP10PREFIX below are this string
     * with a space added before or after it.
     */
    HTTP10 ("HTTP/1.0"),

    /**
     * This and HTTP10 differ only in the last character. Code that matches "HTTP/1." by prefix
     * will see both.
     */
    HTTP11 ("HTTP/1.1"),

    /** HTTP 1.0 postfix */
    HTTP10POSTFIX (" HTTP/1.0"),

    /** HTTP 1.1 postfix */
    HTTP11POSTFIX (" HTTP/1.1"),

    /** HTTP 1.0 prefix */
    HTTP10PREFIX ("HTTP/1.0 "),

    /** HTTP 1.1 prefix */
    HTTP11PREFIX ("HTTP/1.1 "),

    /** HTTP 200 OK status */
    HTTPSUCCESS ("200 OK"),

    /** HTTP 500 Internal Server Error status */
    HTTPFAILURE ("500 Internal Server Error"),

    /** Content type header */
    HTTP_CONTENT_TYPE ("Content-Type"),

    /** Connection type header */
    HTTP_CONNECTION ("Connection"),

    /** HTTP POST METHOD */
    HTTP_POST ("POST"),

    /** Header Transfer-Encoding */
    PARAM_CODING ("Transfer-Encoding"),

    /** Deflate transfer encoding */
    PARAM_DEFLATE ("deflate"),

    /** Header Inflated-Length */
    PARAM_INFLATED ("Inflated-Length"),

    /** Header Accept-Encoding */
    PARAM_ACCEPT_ENCODING ("Accept-Encoding"),

    /** Header Client-IP */
    PARAM_CLIENT_IP ("Client-IP"),

    /** Header SSLFlag */
    PARAM_SSLFLAG ("SSLFlag"),

    /** SOAP Action header */
    PARAM_SOAPACTION ("SOAPAction"),

    /** Content Length Prefix */
    LENGTHPREFIX ("Content-Length: "),

    /** Content Type Prefix */
    CTYPEPREFIX ("Content-Type: "),

    /** Message ID prefix */
    MIDPREFIX ("Message-Id: "),

    /** Transaction ID prefix */
    TIDPREFIX ("Transaction-Id: "),

    /** Session ID prefix */
    SIDPREFIX ("sid: "),

    /** Session Owner prefix */
    SOPREFIX ("SO-Id: "),

    /** User Name prefix */
    USERPREFIX ("Auth-Id: "),

    /** User ID prefix*/
    USERIDPREFIX ("User-Id: "),

    /** Peer prefix */
    PEERPREFIX ("TTAPeer: "),

    /** Soap Action header */
    SOAPACTIONPREFIX ("SOAPAction: "),

    /** Client IP Address Prefix */
    CLIENTIPPREFIX ("Client-IP: "),

    /** SSL flag Prefix */
    SSLFLAGPREFIX ("SSLFlag: "),

    /** end of header */
    HEADER_END1 ("\r\n\r\n"),

    /** end of header */
    HEADER_END2 ("\n\n"),

    /** inflated length header */
    PARAM_INFLATED_HEADER ("Inflated-Length: "),

    /** webserver authentication header */
    WEBSERVERAUTHPREFIX ("Webserver-Auth: "),

    /** no response header */
    NORESPONSEPREFIX ("SGDNoResponse: "),

    /**
     * Charset name "UTF-8", which the JDK's standard charset lookup accepts.
     */
    HTTP_UTF8 ("UTF-8"),

    /** close the connection */
    HTTP_CLOSE ("close"),

    /** keep the connection open */
    HTTP_KEEPALIVE ("keep-alive"),

    /** XML content type */
    HTTP_TEXT_XML ("text/xml"),

    /** Common control delimiter */
    CC_DELIMITER ("="),

    /** DATADELIMITER */
    DATA_DELIMITER ("\uE800"),

    /** DRIVEDELIMITER */
    DRIVE_DELIMITER (";"),

    /** EVENTDATADELIMITER */
    EVENTDATA_DELIMITER ("&"),

    /** Forward slash */
    FORWARD_SLASH ("/"),

    /** Separator used for object names */
    NAME_SEPARATOR ("#"),

    /** Generic string */
    GENERIC ("*"),

    /** SSL Mode */
    SSL ("ssl"),

    /** Standard Mode */
    STD ("std"),

    /** Preferences namespace */
    PREFS_NAMESPACE ("_service/sco/tta/prefs/webtopprefs"),

    /** Views table */
    VIEWS_TABLE ("views"),

    /** Config table */
    CONFIG_TABLE ("config"),

    /** _service/sco/tta/webtop objects */
    WEBTOP_TABLE ("_service/sco/tta/webtop"),

    /** LDAP attribute name */
    DNS_PEER ("lorranix-config-host-dns-peer"),

    /** LDAP attribute name */
    PRINT_ADMIN_ATTR ("lorranix-config-host-localprinting-status"),

    /** DN of manual login password handling app */
    MANUAL_LOGIN_APP (".../_ens/o=lorranix system objects/cn=aged Password Handler"),

    /** DN parameter */
    DN ("dn"),

    /**
     * The characters in this string are taken one by one, not as a single token. Reordering them
     * does not change the set, but adding one widens it.
     */
    SPECIAL_RFC2254_CHARS ("*()"),

    /** ALL */
    ALL ("*"),

    /** ALL */
    ALL_STRING ("all"),

    /** Record the original state */
    ORIGINALSTATE ("originalstate"),

    /** Name of the default printer attribute */
    FEATURE_DEFAULTPRINTER ("defaultprinterinfo"),

    /** Name of the display name attribute */
    FEATURE_DISPLAY_NAME ("display name"),

    /** ENS equivalent name */
    FEATURE_ENSEQUIV ("ensequivname"),

    /** Name of the extended printer info attribute */
    FEATURE_EXTENDEDPRINTER ("extendedprinterinfo"),

    /** Webtop Display Url */
    FEATURE_WEBTOPDISPLAYURL ("webtopdisplayframeurl"),

    /** Webtop session name */
    FEATURE_WEBTOP_SESSION ("webtop session"),

    /** Client attribute prefix */
    CLIENT_ATTR_PREFIX ("tcc"),

    /** Connection attribute prefix */
    CONN_ATTR_PREFIX ("conn"),

    /** Server attribute prefix */
    SERVER_ATTR_PREFIX ("scotta"),

    /** Return value suffix in RPC style method calls */
    PARAM_RPC_RETURN_SUFFIX ("Return"),

    /** Integrated MODE */
    MODE_INTEGRATED ("integrated"),

    /** Browser MODE */
    MODE_BROWSER ("browser"),

    /** TCC attribute override */
    TCC_OVERRIDE_PREFIX ("tcc."),

    /** SO string */
    SONAME ("SO"),

    /**
     * Declared with no Javadoc. Its string, "serverside", is not shared with any other constant,
     * so getEnum returns it directly.
     */
    SERVERSIDE ("serverside"),

    /** LPD: */
    LPD ("LPD:"),

    /** W32x86: */
    WX ("W32x86:"),

    /** agedPassword */
    MTHD_AGEDPASSWORD ("agedPassword"),

    /** AutoLogon */
    MTHD_AUTOLOGIN ("automaticLogin"),

    /** cancelLaunch */
    MTHD_CANCELLAUNCH ("cancelLaunch"),

    /** cancel print */
    MTHD_CANCELPRINT ("printcancel"),

    /** clientCapabilities */
    MTHD_CLIENTCAPS ("clientCapabilities"),

    /** registerConnectionLost */
    MTHD_CONNECTIONLOST ("registerConnectionLost"),

    /** doCdm */
    MTHD_DOCDM ("doCdm"),

    /** doAudio */
    MTHD_DOAUDIO ("doAudio"),

    /** doSCard */
    MTHD_DOSCARD ("doSCard"),

    /** doIO */
    MTHD_DOIO ("doIO"),

    /** document */
    MTHD_DOCUMENT ("document"),

    /** doLaunch */
    MTHD_DOLAUNCH ("doLaunch"),

    /** doprint job */
    MTHD_DOPRINT ("doprint"),

    /** keep alive */
    MTHD_TCCKEEPALIVE ("keepAlive"),

    /* logout */
    MTHD_LOGOUT ("logout"),

    /** notifyApplicationsEnded */
    MTHD_NOTIFYAPPSENDED ("notifyApplicationsEnded"),

    /** profileUpdate */
    MTHD_PROFILEUPDATE ("profileUpdate"),

    /** reconnectData */
    MTHD_RECONNECT ("reconnectData"),

    /** requestLaunch */
    MTHD_REQUESTLAUNCH ("requestLaunch"),

    /** restartEvent */
    MTHD_RESTART_EVENT ("restartEvent"),

    /** restartData */
    MTHD_RESTART_DATA ("restartData"),

    /** security */
    MTHD_SECURITY ("security"),

    /** sendMessage */
    MTHD_SENDMSG ("sendMessage"),

    /** sessionJoin */
    MTHD_SESSIONJOIN ("sessionJoin"),

    /** startCdm */
    MTHD_STARTCDM ("startCdm"),

    /** webserver */
    MTHD_WEBSERVER ("webserver"),

    /** token */
    MTHD_TOKEN ("token"),

    /** userinfo */
    MTHD_USERINFO ("userinfo"),

    /** roamingAttributes */
    MTHD_ROAMING_ATTRIBUTES ("roamingAttributes"),

    //
    // the section below used for getting parameters for various methods and structures
    //

    /** aged password received */
    PARAM_AGED_PWD ("agedpassword"),

    /** auth token parameter name */
    PARAM_AUTHTOKEN ("token"),

    /** attribute */
    PARAM_ATTR ("attribute"),

    /** user name */
    PARAM_USERNAME ("username"),

    /** Roaming attribute specifier */
    PARAM_ROAMING_ROAMABLE ("roamable"),

    /* Generic parameter name */
    PARAM_CAP ("cap"),

    /** Common data name */
    PARAM_DATA ("data"),

    /** frame */
    PARAM_FRAME ("frame"),

    /** Full name parameter name */
    PARAM_FULLNAME ("fullname"),

    /** Job name */
    PARAM_JOBNAME ("jobname"),

    /** Locale Name */
    PARAM_LOCALE ("locale"),

    /** Generic name for arrays within a structure */
    PARAM_ARRAY ("array"),

    /** notify flag */
    PARAM_NOTIFY ("notify"),

    /** Short name */
    PARAM_SHORTNAME ("shortname"),

    /** Request launch transaction ID */
    PARAM_REQUESTLAUNCHID ("requesttransactionid"),

    /** session id */
    PARAM_SESSIONID ("sessionid"),

    /** timeout value */
    PARAM_TIMEOUT ("timeout"),

    /** connection token parameter name */
    PARAM_TOKEN ("connectiontoken"),

    /** url */
    PARAM_URL ("url"),

    /** Launch override  */
    PARAM_OVERRIDE ("override"),

    /** new session id */
    PARAM_NEWSESSIONID ("newsessionid"),

    /** Command to use for a local launch */
    PARAM_LOCALLAUNCH_COMMAND ("locallaunchcommand"),

    /** Arguments to use for a local launch */
    PARAM_LOCALLAUNCH_ARGUMENTS ("locallauncharguments"),

    /**
     * The four ACCEPTING/NOT_RUNNING strings are distinct. Note that NOT_RUNNING's text is
     * "not_accepting", not "not_running", so lookups must use the string value.
     */
    ACCEPTING_STD ("accepting_std"),

    ACCEPTING_SSL ("accepting_ssl"),

    ACCEPTING_STD_SSL ("accepting_std_ssl"),

    /**
     * The constant name and its string differ. getEnum("not_running") returns UNDEFINED, not this
     * constant.
     */
    NOT_RUNNING ("not_accepting"),

    /** primary */
    PRIMARY ("primary"),
    /** secondary */
    SECONDARY ("secondary"),

    /**
     * Starts with "." just like FAULTEXCEPTCODE. The two differ only in the text after the dot.
     */
    ERR_CHECK_CODE (".Check error code for genuine SOAP error"),

    /** Command line tools */
    COMMAND_LINE_TOOLS ("command line tools"),


    //
    // XML tags
    //

    /** Query Uptime */
    QUERY_UPTIME_TAG ("tta:queryuptime"),

    /** Webtop session list */
    WEBTOPSESSION_LIST_TAG ("tta:webtopsessionlist"),

    /** Emulator session list */
    EMULATORSESSION_LIST_TAG ("tta:emulatorsessionlist"),

    /** Array list */
    ARRAY_LIST_TAG ("tta:arraylist"),

    /** Summary Status */
    STATUS_SUMMARY_TAG ("tta:statussummary"),

    /** Original Summary Status */
    STATUS_ORIGINAL_SUMMARY_TAG ("tta:originalstatesummary"),

    /** Status by server */
    STATUS_BYSERVER_TAG ("tta:statusbyserver"),

    /** is up status */
    STATUS_ISUP_TAG ("tta:statusisup"),

    /** Status of tier3 connection */
    STATUS_TIER3_TAG ("tta:statustier3"),

    /** Processor element */
    PROC_TAG ("tta:processor"),

    /** Application */
    PARAM_APPLICATION ("application"),

    /** Application Server Name */
    PARAM_APPSERVER ("thirdtier"),

    /** Application Server DNS Name */
    PARAM_APPSERVERDNS ("thirdtierdns"),

    /** application user */
    PARAM_APPUSER ("appuser"),

    /** Launch argument */
    PARAM_ARG ("argument"),

    /** Java class name */
    PARAM_CLASS ("javaclass"),

    /** Client IP address */
    PARAM_CLIENTIP ("clientip"),

    /** Forwarded IP address */
    PARAM_FORWARDEDIP ("forwardedip"),

    /** TCC IP address */
    PARAM_TCCIP ("tccip"),

    /** connection name */
    PARAM_CONN ("connection"),

    /** description */
    PARAM_DESC ("description"),

    /** function */
    PARAM_FUNC ("function"),

    /** java method name */
    PARAM_JAVAMETHOD ("javamethod"),

    /** login time */
    PARAM_LOGINTIME ("logintime"),

    /** peid */
    PARAM_PEID ("peid"),

    /** printstate */
    PARAM_PRINT ("printstate"),

    /** profile */
    PARAM_PROFILE ("profile"),

    /** profiles */
    PARAM_PROFILES ("profiles"),

    /** profile name */
    PARAM_PROFILENAME ("profilename"),

    /** resumable state */
    PARAM_RESUME ("resumable"),

    /** return value */
    PARAM_RET("return"),

    /** secondary tier */
    PARAM_SECONDTIER("secondtier"),

    /** user name */
    PARAM_USER ("user"),

    /** Array state */
    PARAM_ARRAYSTATE ("arraystate"),

    //
    // the section below has various parameters encoded in a method
    //

    /** profilename parameter */
    PROFILENAME ("profilename"),

    /** Default Profile Name */
    DEFAULT_PROFILE_NAME ("Default"),

    /** tobe discovered */
    TOBEDISCOVERED ("to be discovered"),

    /** OS_WINDOWS */
    OS_WINDOWS ("Windows"),

    /** Client capabilities options */
    CLIENTCAPS ("client attributes"),

    /** Connection data options */
    CONNECTIONDATA ("connection attributes"),

    /** Application object */
    OBJECT ("application object"),

    /** Overrides options */
    OVERRIDES ("launch options"),

    //
    // Command line commands and arguments
    //

    /** Emulator session ID */
    PARAM_EMSESSIONID ("emulatorsessionid"),

    /** Frame option */
    OPTION_FRAME ("frame"),

    /** Helper ID option */
    OPTION_HELPERID ("helperid"),

    /** url option */
    OPTION_URL ("url"),


    /** archive */
    ADMIN_CMD_ARCHIVE ("archive"),

    /** array */
    ADMIN_CMD_ARRAY ("array"),

    /* config */
    ADMIN_CMD_CONFIG ("config"),

    /** emulatorsession */
    ADMIN_CMD_EMSESSION("emulatorsession"),

    /** license */
    ADMIN_CMD_LICENSE ("license"),

    /** message */
    ADMIN_CMD_MESSAGE("message"),

    /** object */
    ADMIN_CMD_OBJECT ("object"),

    /** password cache */
    ADMIN_CMD_PASSCACHE ("passcache"),

    /** prefs */
    ADMIN_CMD_PREFS ("prefs"),

    /** Printers */
    ADMIN_CMD_PRINT ("print"),

    /** Query Management */
    ADMIN_CMD_QUERY ("query"),

    /** restart */
    ADMIN_CMD_RESTART ("restart"),

    /** Manage roles */
    ADMIN_CMD_ROLE ("role"),

    /** Manage security */
    ADMIN_CMD_SECURITY ("security"),

    /** Manage service */
    ADMIN_CMD_SERVICE ("service"),

    /** status */
    ADMIN_CMD_STATUS ("status"),

    /** Token Cache */
    ADMIN_CMD_TOKENCACHE ("tokencache"),

    /** Version information */
    ADMIN_CMD_VERSION ("version"),

    /** webtopsession */
    ADMIN_CMD_WEBSESSION ("webtopsession"),

    /** detach */
    ADMIN_SUBCMD_DETACH ("detach"),

    /** join */
    ADMIN_SUBCMD_JOIN ("join"),

    /** List */
    ADMIN_SUBCMD_LIST ("list"),

    /** make primary */
    ADMIN_SUBCMD_MAKEPRIMARY ("make_primary"),

    /** Edit */
    ADMIN_SUBCMD_EDIT ("edit"),

    /** End */
    ADMIN_SUBCMD_END ("end"),

    /** shadow subcommand */
    ADMIN_SUBCMD_SHADOW ("shadow"),

    /** Suspend */
    ADMIN_SUBCMD_SUSPEND ("suspend"),

    /* Add */
    ADMIN_SUBCMD_ADD ("add"),

    /** Information */
    ADMIN_SUBCMD_INFO ("info"),

    /** query */
    ADMIN_SUBCMD_QUERY("query"),

    /* Remove */
    ADMIN_SUBCMD_REMOVE ("remove"),

    /** Resume */
    ADMIN_SUBCMD_RESUME ("resume"),

    /** Remove Drive letter */
    ADMIN_SUBCMD_RMDRIVELETTER ("rmdriveletter"),

    /** Upgrade data for legacy VDI brokers */
    ADMIN_SUBCMD_UPGRADELEGACYVDIBROKERS ("upgradelegacyvdibrokers"),

    /** add default Custom Launch Controls */
    ADMIN_SUBCMD_ADDCUSTOMLAUNCHCONTROLSDEFAULTS ("addcustomlaunchcontrolsdefaults"),

    /** Status */
    ADMIN_SUBCMD_STATUS ("status"),

    /** add_host */
    ADMIN_SUBCMD_ADDHOST ("add_host"),

    /** add_link */
    ADMIN_SUBCMD_ADDLINK ("add_link"),

    /** add_member */
    ADMIN_SUBCMD_ADDMEMBER("add_member"),

    /** delete */
    ADMIN_SUBCMD_DELETE("delete"),

    /** list attributes */
    ADMIN_SUBCMD_LISTATTRS ("list_attributes"),

    /** list contents */
    ADMIN_SUBCMD_LISTCONTENTS("list_contents"),

    /** new_charapp */
    ADMIN_SUBCMD_NEWCHARAPP("new_charapp"),

    /** new_container */
    ADMIN_SUBCMD_NEWCONTAINER ("new_container"),

    /** new_dc */
    ADMIN_SUBCMD_NEWDC ("new_dc"),

    /** new_doc */
    ADMIN_SUBCMD_NEWDOC ("new_doc"),

    /** new_group */
    ADMIN_SUBCMD_NEWGROUP ("new_group"),

    /** new_host */
    ADMIN_SUBCMD_NEWHOST ("new_host"),

    /** new_org */
    ADMIN_SUBCMD_NEWORG ("new_org"),

    /** new_orgunit */
    ADMIN_SUBCMD_NEWORGUNIT ("new_orgunit"),

    /** new_person */
    ADMIN_SUBCMD_NEWPERSON ("new_person"),

    /** new Windows application */
    ADMIN_SUBCMD_NEWWINAPP ("new_windowsapp"),

    /** new_xapp */
    ADMIN_SUBCMD_NEWXAPP ("new_xapp"),

    /** remove_host */
    ADMIN_SUBCMD_REMOVEHOST ("remove_host"),

    /** remove_link */
    ADMIN_SUBCMD_REMOVELINK ("remove_link"),

    /** rename */
    ADMIN_SUBCMD_RENAME ("rename"),

    /** new */
    ADMIN_SUBCMD_NEW ("new"),

    /** cancel */
    ADMIN_SUBCMD_CANCEL ("cancel"),

    /** Pause */
    ADMIN_SUBCMD_PAUSE ("pause"),
    /** Move */
    ADMIN_SUBCMD_MOVE ("move"),
    /** Start up */
    ADMIN_SUBCMD_START ("start"),
    /** Stop */
    ADMIN_SUBCMD_STOP ("stop"),

    /**
     * These five subcommand strings are unique within the enum, so each maps back to its own
     * constant.
     */
    ADMIN_SUBCMD_AUDIT ("audit"),
    ADMIN_SUBCMD_BILLING ("billing"),
    ADMIN_SUBCMD_ERRLOG ("errlog"),
    ADMIN_SUBCMD_UPTIME ("uptime"),
    ADMIN_SUBCMD_WARM ("warm"),


    /**
     * The bare word "force" is distinct from ADMIN_ARG_FORCE's "--force". Both round-trip through
     * getEnum independently.
     */
    ADMIN_SUBCMD_FORCE ("force"),
    /** kill */
    ADMIN_SUBCMD_KILL ("kill"),


    /**
     * "quiet" here and "--quiet" in ADMIN_ARG_QUIET are separate keys. Only the leading "--" tells
     * them apart.
     */
    ADMIN_SUBCMD_QUIET ("quiet"),

    /** list links */
    ADMIN_SUBCMD_LISTLINKS ("list_links"),

    /** list members */
    ADMIN_SUBCMD_LISTMEMBERS ("list_members"),

    /** remove member */
    ADMIN_SUBCMD_REMOVEMEMBER ("remove_member"),

    /** Cert info */
    ADMIN_SUBCMD_CERTINFO ("certinfo"),

    /** Cert request */
    ADMIN_SUBCMD_CERTREQ ("certrequest"),

    /** Cert use */
    ADMIN_SUBCMD_CERTUSE ("certuse"),

    /** Custom CA */
    ADMIN_SUBCMD_CUSTOMCA ("customca"),

    /** Decrypt key */
    ADMIN_SUBCMD_DECRYPTKEY ("decryptkey"),

    /**
     * ADMIN_SUBCMD_RETURN shares "return" with PARAM_RET. Because it is declared later,
     * getEnum("return") yields ADMIN_SUBCMD_RETURN and never PARAM_RET.
     */
    ADMIN_SUBCMD_FREE ("free"), ADMIN_SUBCMD_RETURN ("return"),

    /** Logout */
    ADMIN_SUBCMD_LOGOUT ("logout"),

    /** Sync */
    ADMIN_SUBCMD_SYNC ("sync"),

    /** upgrade440 */
    ADMIN_SUBCMD_UPGRADE440 ("upgrade440"),

    /** reorg */
    ADMIN_SUBCMD_REORG ("reorg"),

    /** 3270 Application */
    ADMIN_SUBCMD_NEW3270APP ("new_3270app"),

    /** 5250 Application */
    ADMIN_SUBCMD_NEW5250APP ("new_5250app"),

    /** dynamic application */
    ADMIN_SUBCMD_NEWDYNAMICAPP ("new_dynamicapp"),

    /* mapping subcommands */
    ADMIN_SUBCMD_ADD_MAPPING ("add_mapping"),
    /**
     * The add and remove mapping subcommands have distinct strings, so each looks up its own
     * constant.
     */
    ADMIN_SUBCMD_REMOVE_MAPPING ("remove_mapping"),

    /** Acceleration */
    ADMIN_ARG_ACCEL ("--accel"),

    /** activepass argument */
    ADMIN_ARG_ACTIVEPASS ("--activepass"),

    /** activeuser argument */
    ADMIN_ARG_ACTIVEUSER ("--activeuser"),

    /** address argument */
    ADMIN_ARG_ADDRESS ("--address"),

    /* all option */
    ADMIN_ARG_ALL ("--all"),

    /** anonymous flag */
    ADMIN_ARG_ANON ("--anon"),

    /** Answer message */
    ADMIN_ARG_ANSWERMSG ("--answermsg"),

    /** application */
    ADMIN_ARG_APP ("--app"),

    /** application key mode */
    ADMIN_ARG_APPKEYMODE ("--appkeymode"),

    /** application */
    ADMIN_ARG_APPLICATION ("--application"),

    /** appserv */
    ADMIN_ARG_APPSERV ("--appserv"),

    /** application server */
    ADMIN_ARG_APPSERVER ("--appserver"),

    /** args */
    ADMIN_ARG_ARGS("--args"),

    /** array */
    ADMIN_ARG_ARRAY ("--array"),

    /** Attribute map */
    ADMIN_ARG_ATTRIBUTEMAP ("--attributemap"),

    /** authentication argument */
    ADMIN_ARG_AUTH ("--auth"),

    /** AutoWrap flag */
    ADMIN_ARG_AUTOWRAP("--autowrap"),

    /** Available */
    ADMIN_ARG_AVAILABLE ("--available"),

    /** Bandwidth */
    ADMIN_ARG_BANDWIDTH ("--bandwidth"),

    /** Border */
    ADMIN_ARG_BORDER ("--border"),

    /** By server status */
    ADMIN_ARG_BYSERVER ("--byserver"),

    /** cdm argument */
    ADMIN_ARG_CDM ("--cdm"),

    /** Certificate file */
    ADMIN_ARG_CERTFILE ("--certfile"),

    /** Check key */
    ADMIN_ARG_CHECKKEY ("--checkkey"),

    /** children */
    ADMIN_ARG_CHILDREN ("--children"),

    /** clipboard */
    ADMIN_ARG_CLIPBOARD ("--clipboard"),

    /**
     * A separate key from ADMIN_ARG_CLIPBOARD. A string lookup needs the exact text, so
     * "--clipboard" does not match here.
     */
    ADMIN_ARG_CLIPBOARDLEVEL ("--clipboardlevel"),

    /** Code page */
    ADMIN_ARG_CODEPAGE ("--codepage"),

    /** Colormap */
    ADMIN_ARG_COLORMAP ("--colormap"),

    /** Number of columns */
    ADMIN_ARG_COLS ("--cols"),

    /** compression parameter */
    ADMIN_ARG_COMPRESSION ("--compression"),

    /** Connection type argument */
    ADMIN_ARG_CONNTYPE ("--conntype"),

    /** country */
    ADMIN_ARG_COUNTRY ("--country"),

    /** CSR File location */
    ADMIN_ARG_CSRFILE ("--csrfile"),

    /** creation time */
    ADMIN_ARG_CREATIONTIME ("--creationtime"),

    /** Custom cursor */
    ADMIN_ARG_CURSOR ("--cursor"),

    /** Cursor keys flag */
    ADMIN_ARG_CURSORKEYS ("--cursorkeys"),

    /** Days */
    ADMIN_ARG_DAYS ("--days"),

    /** DecKey */
    ADMIN_ARG_DECKEY ("--deckey"),

    /** Launch Delayed flag */
    ADMIN_ARG_DELAYED ("--delayed"),

    /** Depth argument */
    ADMIN_ARG_DEPTH ("--depth"),

    /** description argument */
    ADMIN_ARG_DESC ("--description"),

    /** Description argument */
    ADMIN_ARG_DESCRIPTION ("--description"),

    /** displayusing argument */
    ADMIN_ARG_DISPLAYUSING("--displayusing"),

    /**
     * The string "--dpi" is unique, so lookup returns this constant.
     */
    ADMIN_ARG_DPI("--dpi"),

    /** edit profile argument */
    ADMIN_ARG_EDITPROFILE ("--editprofile"),

    /** Email address */
    ADMIN_ARG_EMAIL ("--email"),

    /** empage */
    ADMIN_ARG_EMPAGE ("--empage"),

    /** Emulator */
    ADMIN_ARG_EMULATOR ("--emulator"),

    /** Whether something is enabled */
    ADMIN_ARG_ENABLED ("--enabled"),

    /** Encryption key */
    ADMIN_ARG_ENCKEY ("--enckey"),

    /** End */
    ADMIN_ARG_END ("--end"),

    /** Ends when */
    ADMIN_ARG_ENDSWHEN ("--endswhen"),

    /** Environment */
    ADMIN_ARG_ENV ("--env"),

    /** Emulator escape */
    ADMIN_ARG_ESCAPE ("--escape"),

    /** Exclusive flag */
    ADMIN_ARG_EXCLUSIVE ("--exclusive"),

    /** execution parameter */
    ADMIN_ARG_EXECUTION ("--execution"),

    /** file argument */
    ADMIN_ARG_FILE ("--file"),

    /** Filter */
    ADMIN_ARG_FILTER ("--filter"),

    /** Fixed font */
    ADMIN_ARG_FIXEDFONT ("--fixedfont"),

    /** Font */
    ADMIN_ARG_FONT ("--font"),

    /** Font Size */
    ADMIN_ARG_FONTSIZE ("--fontsize"),

    /*
     * Whether to force a 3 button mouse
     */
    ADMIN_ARG_FORCE3BUTTON ("--force3button"),

    /** Force */
    ADMIN_ARG_FORCE ("--force"),

    /** format argument */
    ADMIN_ARG_FORMAT ("--format"),

    /**
     * "--full" is distinct from "--force" and other prefixes. getEnum does not do prefix matching.
     */
    ADMIN_ARG_FULL ("--full"),

    /** Height */
    ADMIN_ARG_HEIGHT ("--height"),

    /** History */
    ADMIN_ARG_HISTORY("--history"),

    /** host argument */
    ADMIN_ARG_HOST ("--host"),

    /** Hostname */
    ADMIN_ARG_HOSTNAME ("--hostname"),

    /** HTTP Flag */
    ADMIN_ARG_HTTP ("--http"),

    /** Icon */
    ADMIN_ARG_ICON ("--icon"),

    /** Inherits attribute value argument */
    ADMIN_ARG_INHERIT ("--inherit"),

    /** Interlaced */
    ADMIN_ARG_INTERLACED("--interlaced"),

    /** In use by */
    ADMIN_ARG_INUSEBY ("--inuseby"),

    /** JobID */
    ADMIN_ARG_JOBID ("--jobid"),

    /** Keep */
    ADMIN_ARG_KEEP ("--keep"),

    /** Keep open option */
    ADMIN_ARG_KEEPOPEN("--keepopen"),

    /** Key file argument */
    ADMIN_ARG_KEYFILE ("--keyfile"),

    /** Keylength */
    ADMIN_ARG_KEYLENGTH ("--keylength"),

    /** Keymap */
    ADMIN_ARG_KEYMAP ("--keymap"),

    /** Keypad */
    ADMIN_ARG_KEYPAD ("--keypad"),

    /** Kill parameter */
    ADMIN_ARG_KILL ("--kill"),

    /** LDAP argument */
    ADMIN_ARG_LDAPGROUPS ("--ldapgroups"),

    /** LDAP argument */
    ADMIN_ARG_LDAP ("--ldap"),

    /** LDAP argument */
    ADMIN_ARG_LDAP_PW ("--ldap_pw"),

    /** LDAP Search flag */
    ADMIN_ARG_LDAPSEARCH ("--ldapsearch"),

    /** LDAP users */
    ADMIN_ARG_LDAPUSERS ("--ldapusers"),

    /** Lines */
    ADMIN_ARG_LINES ("--lines"),

    /** link argument */
    ADMIN_ARG_LINK ("--link"),

    /**
     * "--links" is a different key from ADMIN_ARG_LINK's "--link". Lookups are exact, so the
     * plural never resolves to the singular.
     */
    ADMIN_ARG_LINKS ("--links"),

    /**
     * "--loadbal" is a unique key in the map.
     */
    ADMIN_ARG_LOADBAL("--loadbal"),

    /** Locality */
    ADMIN_ARG_LOCALITY ("--locality"),

    /** Location argument */
    ADMIN_ARG_LOCATION ("--location"),

    /** Login */
    ADMIN_ARG_LOGIN ("--login"),

    /** Map printers flag */
    ADMIN_ARG_MAPPRINTERS ("--mapprinters"),

    /** Maximise flag */
    ADMIN_ARG_MAXIMIZE ("--maximize"),

    /** Maximum number of instances */
    ADMIN_ARG_MAXINSTANCES ("--maxinstances"),

    /**
     * "--maxusers" is a unique key in the map.
     */
    ADMIN_ARG_MAXUSERS ("--maxusers"),

    /**
     * "--member" is distinct from the subcommand strings "add_member" and "remove_member".
     */
    ADMIN_ARG_MEMBER ("--member"),

    /** Launch method */
    ADMIN_ARG_METHOD ("--method"),

    /** Middlemouseflag */
    ADMIN_ARG_MIDDLEMOUSE ("--middlemouse"),

    /**
     * "--namemapping" is separate from the "add_mapping" and "remove_mapping" subcommands.
     */
    ADMIN_ARG_NAMEMAPPING ("--namemapping"),

    /** Name argument */
    ADMIN_ARG_NAME ("--name"),

    /** New */
    ADMIN_ARG_NEW ("--new"),

    /** Start a new browser */
    ADMIN_ARG_NEWBROWSER ("--newbrowser"),

    /** --newname */
    ADMIN_ARG_NEWNAME ("--newname"),

    /** Now argument */
    ADMIN_ARG_NOW ("--now"),

    /** Windows authentication domain specifier */
    ADMIN_ARG_NTDOMAIN ("--ntdomain"),

    /** org name parameter */
    ADMIN_ARG_ORGNAME ("--orgname"),

    /** org unit parameter */
    ADMIN_ARG_OUNAME ("--ouname"),

    /** PDF Driver */
    ADMIN_ARG_PDFDRIVER ("--pdfdriver"),

    /** Whether PDF printing is enabled */
    ADMIN_ARG_PDFENABLED ("--pdfenabled"),

    /** Whether PDF printing is the default */
    ADMIN_ARG_PDFISDEFAULT ("--pdfisdefault"),

    /** PDFPRINTER parameter */
    ADMIN_ARG_PDFPRINTER ("--pdfprinter"),

    /** PDF prompt */
    ADMIN_ARG_PDFPROMPT ("--pdfprompt"),

    /** PDF Viewer flag */
    ADMIN_ARG_PDFVIEWERENABLED ("--pdfviewerenabled"),

    /** whether PDF viewer is the default */
    ADMIN_ARG_PDFVIEWERISDEFAULT ("--pdfviewerisdefault"),

    /** PDF Viewer */
    ADMIN_ARG_PDFVIEWER ("--pdfviewer"),

    /** peid argument */
    ADMIN_ARG_PEID ("--peid"),

    /** Person argument */
    ADMIN_ARG_PERSON ("--person"),

    /**
     * "--ping" is a unique key in the map.
     */
    ADMIN_ARG_PING ("--ping"),

    /** Port Number argument */
    ADMIN_ARG_PORTNUMBER ("--portnumber"),

    /** ppass argument */
    ADMIN_ARG_PPASS ("--ppass"),

    /** Preferred locale */
    ADMIN_ARG_PREFLOCALE ("--preflocale"),

    /** Primary array host */
    ADMIN_ARG_PRIMARY ("--primary"),

    /** Protocol arguments */
    ADMIN_ARG_PROTOARGS ("--protoargs"),

    /** puser argument */
    ADMIN_ARG_PUSER ("--puser"),

    /** purge argument */
    ADMIN_ARG_PURGE ("--purge"),

    /** quality */
    ADMIN_ARG_QUALITY ("--quality"),

    /** quiet argument */
    ADMIN_ARG_QUIET ("--quiet"),

    /** readonly parameter */
    ADMIN_ARG_READONLY ("--read-only"),

    /** resource argument */
    ADMIN_ARG_RESOURCE ("--resource"),

    /** respass argument */
    ADMIN_ARG_RESPASS ("--respass"),

    /** Is object resumable */
    ADMIN_ARG_RESUMABLE ("--resumable"),

    /** Resume timeout */
    ADMIN_ARG_RESUMETIMEOUT ("--resumetimeout"),

    /** resuser argument */
    ADMIN_ARG_RESUSER ("--resuser"),

    /** role name */
    ADMIN_ARG_ROLE ("--role"),

    /** Rootcolor */
    ADMIN_ARG_ROOTCOLOR ("--rootcolor"),

    /** Roottype parameter */
    ADMIN_ARG_ROOTTYPE ("--roottype"),

    /** Scalable bit */
    ADMIN_ARG_SCALABLE ("--scalable"),

    /** Scroll Style */
    ADMIN_ARG_SCROLLSTYLE ("--scrollstyle"),

    /** secondary */
    ADMIN_ARG_SECONDARY ("--secondary"),

    /** Serial Port argument */
    ADMIN_ARG_SERIALPORT ("--serialport"),

    /** Server argument */
    ADMIN_ARG_SERVER ("--server"),

    /** servers argument */
    ADMIN_ARG_SERVERS ("--servers"),

    /** Whether to do a servlet launch */
    ADMIN_ARG_SERVLET ("--servlet"),

    /** Session ID */
    ADMIN_ARG_SESSID ("--sessid"),

    /** Sessions */
    ADMIN_ARG_SESSIONS ("--sessions"),

    /** Shared Flag */
    ADMIN_ARG_SHARED ("--shared"),

    /** Share */
    ADMIN_ARG_SHARE ("--share"),

    /** Silent flag */
    ADMIN_ARG_SILENT ("--silent"),

    /** spass argument */
    ADMIN_ARG_SPASS ("--spass"),

    /** SSH Arguments */
    ADMIN_ARG_SSHARGUMENTS ("--ssharguments"),

    /**
     * "--ssl" differs from SSL's "ssl" only by the leading dashes. Both are kept as separate keys.
     */
    ADMIN_ARG_SSL ("--ssl"),

    /**
     * "--start" and ADMIN_SUBCMD_START's "start" are separate keys.
     */
    ADMIN_ARG_START ("--start"),

    /**
     * "--state" is a unique key in the map.
     */
    ADMIN_ARG_STATE ("--state"),

    /** Status Line */
    ADMIN_ARG_STATUSLINE ("--statusline"),

    /**
     * "--summary" is a unique key in the map.
     */
    ADMIN_ARG_SUMMARY ("--summary"),

    /**
     * "--suser" is a unique key, separate from ADMIN_ARG_USER and ADMIN_ARG_USERS.
     */
    ADMIN_ARG_SUSER ("--suser"),

    /** Surname */
    ADMIN_ARG_SURNAME ("--surname"),

    /** Termtype */
    ADMIN_ARG_TERMTYPE ("--termtype"),

    /** Trylocal */
    ADMIN_ARG_TRYLOCAL ("--trylocal"),

    /** url argument */
    ADMIN_ARG_URL ("--url"),

    /** Per-User printing configuration flag */
    ADMIN_ARG_USERPRINTINGCONFIG ("--userprintingconfig"),

    /** users argument */
    ADMIN_ARG_USERS ("--users"),

    /** User argument */
    ADMIN_ARG_USER ("--user"),

    /**
     * "--username" is distinct from ADMIN_ARG_USER's "--user". Exact matching keeps them apart.
     */
    ADMIN_ARG_USERNAME ("--username"),

    /** Verbose flag */
    ADMIN_ARG_VERBOSE ("--verbose"),

    /** Whether to perform a warm stop */
    ADMIN_ARG_WARM ("--warm"),

    /** Webtop display */
    ADMIN_ARG_WEBTOP ("--webtop"),

    /** Width */
    ADMIN_ARG_WIDTH ("--width"),

    /** winclient cursor flag */
    ADMIN_ARG_WINCURSOR ("--wincursor"),

    /** Window close */
    ADMIN_ARG_WINDOWCLOSE ("--windowclose"),

    /** Window manager */
    ADMIN_ARG_WINMGR ("--winmgr"),

    /** Windows Protocol Flag */
    ADMIN_ARG_WINPROTO ("--winproto"),

    /** 3270 argument prefix */
    ADMIN_ARG_3270PREFIX ("3270"),

    /** quote character */
    QUOTE ("\""),

    // chars
    /** double minus */
    MINUSMINUS ("--"),

    /** key */
    ADMIN_REQUIRED_KEY ("key"),

    /** attribute */
    ATTRIBUTE ("attribute"),

    /** HTTP */
    HTTP_PREFIX ("http"),

    /** Output as text */
    ADMIN_FORMAT_TEXT ("text"),

    /** Output as XML */
    ADMIN_FORMAT_XML ("xml"),

    /** Begin CData */
    CDATA_OPEN ("<![CDATA["),

    /** End CData */
    CDATA_CLOSE ("]]"),

    /** clientid query parameter */
    CLIENTID_QUERY_PARAM ("ttaclientid"),

    //
    // Names of TCC events & data tags
    //
    /** Event name tag */
    EVT_NAME_TAG ("name="),

    /** Event action tag */
    EVT_ACTION_TAG ("action="),

    /** Event data tag */
    EVT_DATA_TAG ("data="),

    /** events */
    TCC_LOGOUT_EVT ("tcclogout"),

    /**
     * The TCC_ and CLIENT_CAP_ constants from here on are all unique strings. Their spelling must
     * match exactly for getEnum to find them.
     */
    TCC_SESSIONDEVICERAWDATA ("tccscottadevicerawdata"),

    CLIENTXDISPLAY ("localxdisplay"),

    TCC_HAVE_PROFILE ("tcchaveprofile"),

    TCC_RECONNECTING ("tccreconnecting"),

    TCC_INPUTLOCALE_RFC ("tccinputlangrfc"),

    TCC_INPUTLOCALE_MS ("tccinputlangms"),

    TCC_INPUTLOCALE_KEYBDLAYOUT ("tcckeyboardlayout"),

    TCC_INPUTLOCALE_IME ("tccime"),

    TCC_TIMEZONE_FLAG_DST ("tcctimezoneindst"),

    TCC_TIMEZONE_STD ("tcctimezonestd"),

    TCC_TIMEZONE_STDOFFSET ("tcctimezonestdoffset"),

    TCC_TIMEZONE_DST ("tcctimezonedst"),

    TCC_TIMEZONE_DSTOFFSET ("tcctimezonedstoffset"),

    TCC_TIMEZONE_DAYLIGHTYEAR ("tcctimezonedaylightyear"),

    TCC_TIMEZONE_DAYLIGHTMONTH ("tcctimezonedaylightmonth"),

    TCC_TIMEZONE_DAYLIGHTDAYOFWEEK ("tcctimezonedaylightdayofweek"),

    TCC_TIMEZONE_DAYLIGHTDAY ("tcctimezonedaylightday"),

    TCC_TIMEZONE_DAYLIGHTHOUR ("tcctimezonedaylighthour"),

    TCC_TIMEZONE_DAYLIGHTMINUTE ("tcctimezonedaylightminute"),

    TCC_TIMEZONE_DAYLIGHTSECOND ("tcctimezonedaylightsecond"),

    TCC_TIMEZONE_DAYLIGHTMILLISEC ("tcctimezonedaylightmillisec"),

    TCC_TIMEZONE_STANDARDYEAR ("tcctimezonestandardyear"),

    TCC_TIMEZONE_STANDARDMONTH ("tcctimezonestandardmonth"),

    /**
     * This string is spelled "stanard", unlike its neighbours. getEnum matches only this exact
     * spelling.
     */
    TCC_TIMEZONE_STANDARDDAYOFWEEK ("tcctimezonestanarddayofweek"),

    TCC_TIMEZONE_STANDARDDAY ("tcctimezonestandardday"),

    TCC_TIMEZONE_STANDARDHOUR ("tcctimezonestandardhour"),

    TCC_TIMEZONE_STANDARDMINUTE ("tcctimezonestandardminute"),

    TCC_TIMEZONE_STANDARDSECOND ("tcctimezonestandardsecond"),

    TCC_TIMEZONE_STANDARDMILLISEC ("tcctimezonestandardmillisec"),

    TCC_CLIENT_NAME ("tccclientname"),

    TCC_CLIENT_PLATFORM_ID ("tccclientplatformid"),

    TCC_CLIENT_PLATFORM_VER_MAJOR ("tccclientplatformversionmajor"),

    TCC_CLIENT_PLATFORM_VER_MINOR ("tccclientplatformversionminor"),

    /**
     * The CLIENT_CAP_ strings are short words. "cdm" here is a separate key from "--cdm" in
     * ADMIN_ARG_CDM.
     */
    CLIENT_CAP_AUDIO ("audio"),

    CLIENT_CAP_AUDIOIN ("audioin"),

    CLIENT_CAP_CLIENTCAPS ("clientcaps"),

    CLIENT_CAP_CDM ("cdm"),

    CLIENT_CAP_LAUNCH ("launch"),

    CLIENT_CAP_SMARTCARD ("smartcard"),

    CLIENT_CAP_IO ("io"),

    /**
     * Same host and path shape as AXIS_NAMESPACE_URL, but ending in "rpc/SO" rather than
     * "document/".
     */
    SO_RPC_NAMESPACE ("http://sgd.sun.com/webservices/rpc/SO"),

    /**
     * The constants from here down to the managed-listener methods have no Javadoc, but each
     * string is unique, so lookup returns the constant itself.
     */
    ADMIN_ARG_VSBCLASS("--vsbclass"),
    ADMIN_ARG_VSBPARAMS("--vsbparams"),

    ADMIN_ARG_AUTOSTART("--autostart"),
    ADMIN_ARG_AUTOSTOP("--autostop"),
    ADMIN_ARG_IDLETIMEOUT("--idletimeout"),

    ADMIN_ARG_VMSUBNET("--vmsubnet"),
    ADMIN_ARG_VMNAMES("--vmnames"),
    ADMIN_ARG_VMOSTYPES("--vmostypes"),

    ADMIN_ARG_OVMTAGS("--ovmtags"),
    ADMIN_ARG_OVMPOOLS("--ovmpools"),
    ADMIN_ARG_OVMSERVERS("--ovmservers"),

    ADMIN_ARG_VBOXGROUPS("--vboxgroups"),


    // ------------------------------------------------------------------------
    // Managed event listener methods
    // ------------------------------------------------------------------------

    /** startManagedEventListener */
    MTHD_STARTMANAGEDLISTEN ("startManagedEventListener"),

    /** createManagedEventConnection */
    MTHD_CREATEMANAGEDCONN ("createManagedEventConnection"),

    /** registerManagedEventListener */
    MTHD_REGISTERMANAGED ("registerManagedEventListener"),

    /** deregisterAllManagedEventListeners */
    MTHD_DEREGISTERMANAGEDALL ("deregisterAllManagedEventListeners"),

    /** deregisterManagedEventListener */
    MTHD_DEREGISTERMANAGED ("deregisterManagedEventListener"),

    /** deregisterNamedManagedEventListener */
    MTHD_DEREGISTERNAMEDMANAGED ("deregisterNamedManagedEventListener");

    /** Map of Strings to enums; for duplicate values the later constant wins */
    private static final Map<String, SOAPConstantsEnum> sm_Map;

    /**
     * static initializer for static Map.
     */
    static {
        // Runs after every constant has been built, so values() is complete here. With the default
        // load factor of 0.75, a capacity of 1050 rounds up to 2048 buckets inside HashMap, which
        // holds 1536 entries before any rehash. Going past that only triggers a resize; it does
        // not fail.
        sm_Map = new HashMap<String, SOAPConstantsEnum>(1050);
        // Iterates in declaration order. This order is what makes the last-declared constant win
        // when strings repeat.
        for (SOAPConstantsEnum soapce : SOAPConstantsEnum.values()) {
            // put overwrites an existing entry with the same string. The map therefore ends up
            // with fewer entries than there are constants, and the earlier twin becomes
            // unreachable through getEnum.
            sm_Map.put(soapce.m_Name, soapce);
        }
    }

    /** Name/value of constant enum */
    private final String m_Name;

    /**
     * constructor
     *
     * @param   name    Name of enum
     */
    private SOAPConstantsEnum(String name) {
        // Every constant passes a string literal, so this field is never null. That matters
        // because the map uses it as a key.
        m_Name = name;
    }

    /**
     * Get enum from Map.
     *
     * @param   name    Name of enum to fetch
     *
     * @return  enum with the given name, or UNDEFINED
     */
    public static SOAPConstantsEnum getEnum(String name) {

        // Starts as null so that a null name skips the lookup and falls through to UNDEFINED.
        SOAPConstantsEnum soapce = null;

        // Guards the lookup against a null name. Without the guard, a null would simply miss in
        // the HashMap and give the same result, but this makes the intent explicit.
        if (name != null) {
            // The match is exact and case-sensitive, with no trimming. " status" or "Status" will
            // not find ADMIN_SUBCMD_STATUS.
            soapce = sm_Map.get(name);
        }

        // Unknown, empty and null names all return UNDEFINED, never null. "<undefined>" also maps
        // to UNDEFINED, so callers cannot tell that string apart from an unknown name by the
        // result alone.
        return soapce == null ? UNDEFINED : soapce;
    }

}
