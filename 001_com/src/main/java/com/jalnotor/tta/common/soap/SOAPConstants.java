/*
 * Gathers the string and int constants shared by the SOAP request handling: method and parameter
 * names, HTTP request-line and header text, XML tag names, status and error codes, and the
 * adminutil command, subcommand and argument strings. The interface has no methods. A class gains
 * these names by implementing it, along with the constants of the six interfaces it extends.
 * Fields are implicitly public, static and final, and each one set from a literal or another
 * constant is a compile-time constant. Java copies such a value into every class that reads it, so
 * changing a value means recompiling those classes. Many different names hold the same text.
 */
package com.jalnotor.tta.common.soap;

import com.lorranix.tta.webservices.IAttributeNames;
import com.lorranix.tta.webservices.IConstantsSSO;
import com.lorranix.tta.webservices.IConstantsWSDL;
import com.lorranix.tta.webservices.IConstantsXML;
import com.lorranix.tta.webservices.IFaultCodes;
import com.lorranix.tta.webservices.impl.ImplConstants;

/**
 * Defines constant used in the SOAP request classes
 */
public interface SOAPConstants extends ImplConstants, IAttributeNames,
                                       IConstantsXML, IConstantsWSDL,
				       IFaultCodes, IConstantsSSO {

    /**
     * String.equals is case-sensitive, so a method name such as getData matches only that exact
     * spelling. Appending FUNCRESPPOSTFIX gives the response name, e.g. MTHD_LOG, log, becomes
     * logResponse. A field declared here hides any same-named field of the extended interfaces. If
     * two of those interfaces declare one name and this interface does not, an unqualified use of
     * that name does not compile because it is ambiguous.
     */
    public static final String MTHD_LOG              = "log";
    public static final String MTHD_LAUNCHCOMPLETE   = "launchComplete";
    public static final String MTHD_GETBOBSSKIDMARK  = "getBobsSKIDMark";
    public static final String MTHD_AUTHENTICATEALICE  = "authenticateAlicesMAC";
    /**
     * NS_ARRAY holds the same text as PARAM_ARRAY and ADMIN_CMD_ARRAY. Compile-time constant
     * strings with equal text are interned to one object, so even == treats them as equal. The
     * different names only document intent and cannot be told apart at run time.
     */
    public static final String NS_ARRAY              = "array";
    /**
     * MTHD_SYNCHRONISELOCAL uses the British spelling, as does SYNCHRONISE_TAG, so a search for
     * synchronize will find neither.
     */
    public static final String MTHD_SYNCHRONISELOCAL = "synchroniseLocal";
    public static final String MTHD_GETDATA          = "getData";


    /**
     * The ARRAY_ keys form an i group and an s group of four each, numbered 0 to 3, plus a single
     * r0. No key here names a fifth item of either group.
     */
    public static final String ARRAY_I0              = "i0";
    public static final String ARRAY_I1              = "i1";
    public static final String ARRAY_I2              = "i2";
    public static final String ARRAY_I3              = "i3";
    public static final String ARRAY_S0              = "s0";
    public static final String ARRAY_S1              = "s1";
    public static final String ARRAY_S2              = "s2";
    public static final String ARRAY_S3              = "s3";
    public static final String ARRAY_R0              = "r0";
    /**
     * ARRAY_PARAMETERS is a full word, while every other ARRAY_ value is two characters long.
     */
    public static final String ARRAY_PARAMETERS      = "parameters";

    /*
     * A default soap url  to use when the specified one is invalid
     */
    public static final String DEFAULTURL	      = "/lorranix/soap";

    /** The postfix to the SOAP function to obtain the SOAP response function.
	This is the Axis response method.
    */
    public static final String FUNCRESPPOSTFIX  = "Response";

    /**
     * An XML namespace name is compared as an exact string, so the trailing slash is part of this
     * namespace's identity, and the same text without it names a different namespace. Text
     * appended directly, e.g. + "x", adds one more path segment with no separator needed.
     */
    public static final String AXIS_NAMESPACE_URL = "http://sgd.sun.com/webservices/document/";

    /**
     * This is an element name plus its namespace declaration, without angle brackets, so an
     * opening tag is "<" + FQ_RESPONSE_TAG + ">". A closing tag cannot carry the xmlns attribute
     * and must be written as </tta:response>. The tta prefix bound here is the one that the RPC
     * response tags further down begin with.
     */
    public static final String FQ_RESPONSE_TAG  = "tta:response xmlns:tta=\"http://xml.lorranix.com/2001/soapreply.xsd\"";

    public static final String SRC_TAG          = "src";

    /**
     * NOT_RESPONDING and TIMED_OUT are single lower-case words with no separators. An equals test
     * will not match variants such as timed_out or Timed Out.
     */
    public static final String NOT_RESPONDING   = "notresponding";
    public static final String TIMED_OUT        = "timedout";

    /** The exception fault prefix */
    public static final String FAULTEXCEPTCODE  = ".Exception";
    /** The separator for the exception code and its fault string */
    public static final String FAULTEXCEPTSEP   = ": ";
    /** The OK HTTP fault code */
    public static final int    FAULTOK          = 200;


    /** The HTTP Fourcharprefix text minimum string */
    public static final String FOURCHARPREFIX = "POST";

    /** The HTTP Postprefix text */
    public static final String POSTPREFIX    = "POST ";
    /** The HTTP base text */
    public static final String HTTPBASE      = "HTTP/";
    /** The HTTP Postfix text for HTTP 1.0 */
    public static final String HTTP10        = "HTTP/1.0";
    /** The HTTP Postfix text for HTTP 1.1 */
    public static final String HTTP11        = "HTTP/1.1";
    /** The HTTP Postfix text for HTTP 1.0 */
    public static final String HTTP10POSTFIX = " HTTP/1.0";
    /** The HTTP Postfix text for HTTP 1.1 */
    public static final String HTTP11POSTFIX = " HTTP/1.1";
    /** The HTTP Prefix text for HTTP 1.0 */
    public static final String HTTP10PREFIX = "HTTP/1.0 ";
    /** The HTTP Prefix text for HTTP 1.1 */
    public static final String HTTP11PREFIX = "HTTP/1.1 ";
    /** The HTTP SUCCESS TEXT */
    public static final String HTTPSUCCESS = "200 OK";
    /** The HTTP FAILURE TEXT */
    public static final String HTTPFAILURE = "500 Internal Server Error";

    /** The HTTP header "Content Type" */
    public static final String HTTP_CONTENT_TYPE = "Content-Type";
    /** The HTTP header "Connection" */
    public static final String HTTP_CONNECTION = "Connection";

    /** The HTTP method "POST" */
    public static final String HTTP_POST = "POST";

    /** HTTP parameter coding is the Transfer-Encoding parameter */
    public static final String PARAM_CODING       = "Transfer-Encoding";
    /** The indicator that the data is deflated, and can be inflated by java */
    public static final String PARAM_DEFLATE      = "deflate";
    /** HTTP parameter for the length of data, once inflated */
    public static final String PARAM_INFLATED          = "Inflated-Length";
    /**
     * These bare header names are for looking a header up by name. The same names followed by a
     * colon and a space appear again as SOAPACTIONPREFIX, CLIENTIPPREFIX and SSLFLAGPREFIX for
     * writing raw header lines. HTTP matches header names without regard to case, so a received
     * header may differ in case from these values.
     */
    public static final String PARAM_ACCEPT_ENCODING   = "Accept-Encoding";
    public static final String PARAM_CLIENT_IP         = "Client-IP";
    public static final String PARAM_SSLFLAG           = "SSLFlag";
    public static final String PARAM_SOAPACTION        = "SOAPAction";

    /** The non standard prefix for the length of the data */
    public static final String LENGTHPREFIX = "Content-Length: ";
    /** The non standard prefix for the type of data */
    public static final String CTYPEPREFIX  = "Content-Type: ";
    /** The non standard prefix for the message ID */
    public static final String MIDPREFIX   = "Message-Id: ";
    /** The non standard prefix for the transaction Id */
    public static final String TIDPREFIX   = "Transaction-Id: ";
    /** The non standard prefix for the sessionID */
    public static final String SIDPREFIX   = "sid: ";
    /** The non standard prefix for the Session Object Id */
    public static final String SOPREFIX    = "SO-Id: ";
    /** The non standard prefix for the User */
    public static final String USERPREFIX  = "Auth-Id: ";
    /** The non standard prefix for the User */
    public static final String USERIDPREFIX  = "User-Id: ";
    /** The non standard prefix for the peer */
    public static final String PEERPREFIX    = "TTAPeer: ";

    public static final String SOAPACTIONPREFIX = "SOAPAction: ";
    public static final String CLIENTIPPREFIX   = "Client-IP: ";
    public static final String SSLFLAGPREFIX    = "SSLFlag: ";

    /**
     * HEADER_END1 is the four-character CR LF CR LF blank line that ends an HTTP header block, so
     * the body starts at its index plus 4. A request head can be built as POSTPREFIX + path +
     * HTTP11POSTFIX, then the header lines, then this marker, e.g. POST /x HTTP/1.1. A reply head
     * begins with HTTP11PREFIX + HTTPSUCCESS, which gives HTTP/1.1 200 OK, and its status code
     * equals FAULTOK.
     */
    public static final String HEADER_END1 = "\r\n\r\n";
    /**
     * HEADER_END2 is the two-character LF LF form, so the body offset is its index plus 2, not 4.
     * A head that ends in CR LF CR LF does not contain LF LF anywhere in that ending, so accepting
     * either line ending means searching for both markers.
     */
    public static final String HEADER_END2 = "\n\n";
    /**
     * PARAM_INFLATED_HEADER is PARAM_INFLATED followed by a colon and a space, the same header in
     * raw-line form. It is written as its own literal, so renaming one leaves the other unchanged.
     */
    public static final String PARAM_INFLATED_HEADER      = "Inflated-Length: ";
    /**
     * WEBSERVERAUTHPREFIX and NORESPONSEPREFIX follow the same name, colon and space pattern, so
     * header + value forms a complete line before its CR LF.
     */
    public static final String WEBSERVERAUTHPREFIX = "Webserver-Auth: ";
    public static final String NORESPONSEPREFIX     = "SGDNoResponse: ";

    /** The HTTP_UTF8 format string for character set serialisation */
    public static final String HTTP_UTF8 = "UTF-8";
    /** The HTTP CLOSE connection id */
    public static final String HTTP_CLOSE = "close";

    /** HTTP Keepalive connection */
    public static final String HTTP_KEEPALIVE      = "keep-alive";

    /** The HTTP connection content type TEXT */
    public static final String HTTP_TEXT_XML       = "text/xml";
    /** Delimiter to separate config key from push commands to browser */
    public static final String CC_DELIMITER        = "=";
    /** Delimeter used to separate mulitple items within a push command to browser */
    public static final String DATA_DELIMITER      = "\uE800";
    /** Delimeter used to separate the drives when redirecting to client */
    public static final String DRIVE_DELIMITER     = ";";
    /**
     * The delimiter used to separate event data name/value pairs for called SOAP event functions
     */
    public static final String EVENTDATA_DELIMITER = "&";
    /** The forward slash character */
    public static final String FORWARD_SLASH = "/";

    /** The numeric name separator to seperate the host name from the port */
    public static final String NAME_SEPARATOR = "#";
    /**
     * GENERIC and ALL both hold an asterisk, so either name yields the same wildcard.
     * NAME_SEPARATOR joins a host and a port in one string, e.g. myhost#8080, and the text after
     * the '#' is the port.
     */
    public static final String GENERIC = "*";
    /**
     * SSL and STD are the short lower-case names ssl and std. The same words end ACCEPTING_SSL and
     * ACCEPTING_STD.
     */
    public static final String SSL = "ssl";
    /** The TCP protocol name value */
    public static final String STD = "std";

    /**
     * WEBTOPPREFS is also the last segment of PREFS_NAMESPACE. PREFS_NAMESPACE spells that segment
     * out in its own literal, so changing one of them leaves the other as it was.
     */
    public static final String WEBTOPPREFS = "webtopprefs";

    /**
     * PREFS_NAMESPACE and WEBTOP_TABLE are slash-separated paths that share their first three
     * segments. Neither ends in a slash, so adding a further segment needs FORWARD_SLASH placed
     * before it.
     */
    public static final String PREFS_NAMESPACE = "_service/sco/tta/prefs/webtopprefs";
    /**
     * VIEWS_TABLE, CONFIG_TABLE and PRINT_TABLE are single words with no path. CONFIG_TABLE holds
     * the same text as ADMIN_CMD_CONFIG, and PRINT_TABLE the same as MTHD_PRINT, ADMIN_CMD_PRINT
     * and CLIENT_CAP_PRINT.
     */
    public static final String VIEWS_TABLE = "views";
    public static final String CONFIG_TABLE = "config";
    public static final String WEBTOP_TABLE = "_service/sco/tta/webtop";
    public static final String PRINT_TABLE = "print";

    /**
     * DNS_PEER and PRINT_ADMIN_ATTR are hyphenated attribute names with the same leading segments.
     * Only the exact text, hyphens included, is equal to them.
     */
    public static final String DNS_PEER = "lorranix-config-host-dns-peer";

    /** Local print delegation status attribute */
    public static final String PRINT_ADMIN_ATTR =
        "lorranix-config-host-localprinting-status";

    /** Reference to actual Entry used for authenticating users */
    public static final String MANUAL_LOGIN_APP =
        ".../_ens/o=lorranix system objects/cn=aged Password Handler";

    /** special wildcard '*' RFC 2254 characters that require escaping */
    public static final String SPECIAL_RFC2254_CHARS = "*()";
    /** RFC2254 match all wildcard */
    public static final String ALL = "*";

    /**
     * The filter characters above follow RFC 2254, which writes each special character inside a
     * value as a backslash and two hex digits: * as \2a, ( as \28 and ) as \29. MANUAL_LOGIN_APP
     * uses o= and cn= components, the LDAP attribute types for organization and common name, and
     * its cn part contains spaces.
     */
    public static final String DN = "dn";
    public static final String ALL_STRING = "all";
    /**
     * ORIGINALSTATE is the opening text of originalstatesummary, the local part of
     * STATUS_ORIGINAL_SUMMARY_TAG. ALL_STRING is the word all, distinct from ALL, which holds the
     * asterisk.
     */
    public static final String ORIGINALSTATE = "originalstate";

    /**
     * FEATURE_DISPLAY_NAME and FEATURE_WEBTOP_SESSION contain a space, unlike the other four
     * FEATURE_ values. A step that splits input on whitespace would cut them in two, and inside an
     * adminutil command they need QUOTE on each side.
     */
    public static final String FEATURE_DEFAULTPRINTER = "defaultprinterinfo";
    public static final String FEATURE_DISPLAY_NAME = "display name";
    public static final String FEATURE_ENSEQUIV = "ensequivname";
    public static final String FEATURE_EXTENDEDPRINTER = "extendedprinterinfo";
    public static final String FEATURE_WEBTOPDISPLAYURL = "webtopdisplayframeurl";
    public static final String FEATURE_WEBTOP_SESSION = "webtop session";

    // + Only used for web services
    public static final String CLIENT_ATTR_PREFIX = "tcc";
    /**
     * Every TCC_ value, and also PARAM_TCCIP, ACTIVE and INACTIVE, begins with the text of
     * CLIENT_ATTR_PREFIX, so a startsWith test on tcc selects them all. CLIENTXDISPLAY does not
     * begin with it. The same test also accepts keys built on TCC_OVERRIDE_PREFIX. startsWith is
     * case-sensitive, so a test on SGD_ATTR_PREFIX, sgd, does not match values that begin with
     * SGDC_ATTR_PREFIX.
     */
    public static final String CONN_ATTR_PREFIX   = "conn";
    public static final String SERVER_ATTR_PREFIX = "scotta";
    public static final String SGDC_ATTR_PREFIX   = "SGDC_";
    public static final String SGD_ATTR_PREFIX    = "sgd";
    /**
     * This suffix starts with a capital letter, so appending it to a method name keeps camel case,
     * e.g. getData becomes getDataReturn. It differs from PARAM_RET, which is return in lower
     * case.
     */
    public static final String PARAM_RPC_RETURN_SUFFIX = "Return";
    // - Only used for web services

    public static final String MODE_INTEGRATED = "integrated";
    /**
     * MODE_INTEGRATED and MODE_BROWSER are lower-case words, so equals will not match Browser or
     * BROWSER.
     */
    public static final String MODE_BROWSER = "browser";
    /**
     * TCC_OVERRIDE_PREFIX is four characters including the dot. A key is prefix + name, e.g. tcc.
     * + locale gives tcc.locale, and substring(4) recovers the name.
     */
    public static final String TCC_OVERRIDE_PREFIX = "tcc.";


    /**
     * SONAME is the same text as the last path segment of SO_RPC_NAMESPACE. The namespace repeats
     * it in its own literal and is not built from this field.
     */
    public static final String SONAME = "SO";
    public static final String SERVERSIDE = "serverside";

    public static final String LPD = "LPD:";
    public static final String WX = "W32x86:";


    /**
     * MTHD_AGEDPASSWORD and PARAM_AGED_PWD differ only in the case of one letter, agedPassword
     * against agedpassword. A case-insensitive comparison would treat the method name and the
     * parameter name as one.
     */
    public static final String MTHD_AGEDPASSWORD            = "agedPassword";
    public static final String MTHD_AUTOLOGIN               = "automaticLogin";
    public static final String MTHD_CANCELLAUNCH            = "cancelLaunch";
    public static final String MTHD_CANCELPRINT             = "printcancel";
    public static final String MTHD_CLIENTCAPS              = "clientCapabilities";
    /* Client callback stuff */
    public static final String MTHD_TCCEVENTRESPONSE       = "tccEventResponse";
    public static final String MTHD_CONNECTIONLOST         = "registerConnectionLost";
    /**
     * The do method values mix casing. doCdm, doAudio, doAudioIn, doSCard, doIO and doLaunch are
     * camel case, while MTHD_DOPRINT is all lower case, doprint. String.equals is case-sensitive,
     * so each must be used exactly as spelled here.
     */
    public static final String MTHD_DOCDM                  = "doCdm";
    public static final String MTHD_DOAUDIO                = "doAudio";
    public static final String MTHD_DOAUDIOIN              = "doAudioIn";
    public static final String MTHD_DOSCARD                = "doSCard";
    public static final String MTHD_DOIO                   = "doIO";
    public static final String MTHD_DOCUMENT               = "document";
    public static final String MTHD_DOLAUNCH               = "doLaunch";
    public static final String MTHD_DOPRINT                = "doprint";
    /**
     * MTHD_TCCKEEPALIVE holds keepAlive, a method name. It is not the same text as HTTP_KEEPALIVE,
     * keep-alive, the Connection header value.
     */
    public static final String MTHD_TCCKEEPALIVE           = "keepAlive";
    public static final String MTHD_LOGOUT                 = "logout";
    public static final String MTHD_NOTIFYAPPSENDED        = "notifyApplicationsEnded";
    public static final String MTHD_PRINT                  = "print";
    public static final String MTHD_PROFILEUPDATE          = "profileUpdate";
    public static final String MTHD_RECONNECT              = "reconnectData";
    public static final String MTHD_REQUESTLAUNCH          = "requestLaunch";
    public static final String MTHD_RESTART_EVENT          = "restartEvent";
    public static final String MTHD_RESTART_DATA           = "restartData";
    public static final String MTHD_SECURITY               = "security";
    public static final String MTHD_SENDMSG                = "sendMessage";
    public static final String MTHD_SESSIONJOIN            = "sessionJoin";
    public static final String MTHD_STARTCDM               = "startCdm";
    public static final String MTHD_WEBSERVER              = "webserver";


    /**
     * MTHD_TOKEN also supplies the value of PARAM_AUTHTOKEN, so changing it renames that parameter
     * as well.
     */
    public static final String MTHD_TOKEN                  = "token";
    public static final String MTHD_USERINFO               = "userinfo";
    public static final String MTHD_ROAMING_ATTRIBUTES     = "roamingAttributes";


    public static final String PARAM_AGED_PWD           = "agedpassword";
    /**
     * PARAM_AUTHTOKEN is defined from MTHD_TOKEN rather than from a literal. It is still a
     * compile-time constant, and both names hold token. It is distinct from PARAM_TOKEN, which
     * holds connectiontoken.
     */
    public static final String PARAM_AUTHTOKEN             = MTHD_TOKEN;
    public static final String PARAM_ATTR                  = "attribute";
    public static final String PARAM_USERNAME              = "username";
    public static final String PARAM_ROAMING_ROAMABLE      = "roamable";


    public static final String PARAM_TRANSPORT          = "transport";
    public static final String PARAM_CAP                = "cap";
    public static final String PARAM_DATA               = "data";


    /**
     * PARAM_FRAME and OPTION_FRAME hold the same word, frame. PARAM_URL, OPTION_URL and
     * ADMIN_REQUIRED_URL all hold url.
     */
    public static final String PARAM_FRAME              = "frame";
    public static final String PARAM_FULLNAME           = "fullname";
    public static final String PARAM_JOBNAME            = "jobname";
    public static final String PARAM_LOCALE             = "locale";
    public static final String PARAM_ARRAY              = "array";
    public static final String PARAM_NOTIFY             = "notify";
    public static final String PARAM_SHORTNAME          = "shortname";
    /**
     * The value of PARAM_REQUESTLAUNCHID is requesttransactionid, so a lookup by literal text must
     * use that word and not the field name.
     */
    public static final String PARAM_REQUESTLAUNCHID    = "requesttransactionid";
    public static final String PARAM_SESSIONID          = "sessionid";
    public static final String PARAM_STATUS             = "status";
    public static final String PARAM_TIMEOUT            = "timeout";
    public static final String PARAM_TOKEN              = "connectiontoken";
    public static final String PARAM_URL                = "url";
    public static final String PARAM_OVERRIDE           = "override";
    public static final String PARAM_NEWSESSIONID       = "newsessionid";
    /**
     * PARAM_IGRVERSIONS is a parameter name. IGR_VERSION_STRINGS, declared near the end, holds the
     * version words themselves as a one-element array.
     */
    public static final String PARAM_IGRVERSIONS        = "igrversions";
    public static final String PARAM_LOCALLAUNCH_COMMAND   = "locallaunchcommand";
    public static final String PARAM_LOCALLAUNCH_ARGUMENTS = "locallauncharguments";


    /** ArrayState constants, used for arrayState attribute */
    public static final String ACCEPTING_STD     = "accepting_std";
    /**
     * ACCEPTING_STD_SSL starts with the full text of ACCEPTING_STD, so startsWith(ACCEPTING_STD)
     * is true for both, and only equals tells them apart. NOT_RUNNING holds not_accepting, which
     * contains accepting but does not start with accepting_.
     */
    public static final String ACCEPTING_SSL     = "accepting_ssl";
    public static final String ACCEPTING_STD_SSL = "accepting_std_ssl";
    public static final String NOT_RUNNING       = "not_accepting";
    /**
     * PRIMARY and SECONDARY are plain lower-case words. PARAM_BACKUPPRIMARY and the backup-primary
     * subcommands join other words to primary, so none of them equals PRIMARY.
     */
    public static final String PRIMARY           = "primary";
    public static final String SECONDARY         = "secondary";


    /**
     * The ERR_ codes are lower-case words run together with no spaces or separators. ERR_ALL is
     * allnotsupported, which is distinct from ALL_STRING, all, and from ALL, the asterisk.
     */
    public static final String ERR_LOCAL           = "localsynch";
    public static final String ERR_NOSYNCH         = "missingsynch";
    public static final String ERR_INVALIDSYNCH    = "invalidsynch";
    public static final String ERR_CONTACTFAILED   = "contactfailed";
    public static final String ERR_NOT_IN_ARRAY    = "notinarray";
    public static final String ERR_ALL             = "allnotsupported";

    public static final String NODE = "node";

    /**
     * ERR_CHECK_CODE starts with a dot, like FAULTEXCEPTCODE. Unlike the ERR_ codes above, it is a
     * phrase containing spaces.
     */
    public static final String ERR_CHECK_CODE      = ".Check error code for genuine SOAP error";

    /**
     * COMMAND_LINE_TOOLS contains two spaces, so in an adminutil command it needs QUOTE on each
     * side to stay one argument.
     */
    public static final String COMMAND_LINE_TOOLS  = "command line tools";

    // RPC response tag prefixes for web service multi-reference use.

	public static final String QUERY_UPTIME_TAG    = "tta:queryuptime";
	/**
	 * Each tag here is a qualified name with the tta prefix, the prefix that FQ_RESPONSE_TAG
	 * declares. Under XML Namespaces an element named this way is well-formed only where tta is
	 * bound in scope. Every value but PROC_TAG, SYNCHRONISE_TAG and GATEWAY_TOKEN_TAG names a
	 * list, summary or status element.
	 */
	public static final String WEBTOPSESSION_LIST_TAG    = "tta:webtopsessionlist";
	public static final String EMULATORSESSION_LIST_TAG  = "tta:emulatorsessionlist";
	public static final String ARRAY_LIST_TAG            = "tta:arraylist";
	public static final String STATUS_SUMMARY_TAG        = "tta:statussummary";
	/**
	 * The local part here is originalstatesummary, not statusoriginalsummary, so a prefix test on
	 * tta:status misses this tag even though its neighbours match.
	 */
	public static final String STATUS_ORIGINAL_SUMMARY_TAG = "tta:originalstatesummary";
	public static final String STATUS_BYSERVER_TAG       = "tta:statusbyserver";
	public static final String STATUS_ISUP_TAG           = "tta:statusisup";
	public static final String STATUS_TIER3_TAG          = "tta:statustier3";
	public static final String PROC_TAG                  = "tta:processor";
    public static final String SYNCHRONISE_TAG = "tta:arraysynchronise";
    public static final String GATEWAY_TOKEN_TAG = "tta:gatewaytoken";
    // End RPC response tag prefixes


    public static final String PARAM_APPLICATION     = "application";
    /**
     * PARAM_APPSERVER holds thirdtier, and PARAM_APPSERVERDNS is that same text plus dns. They are
     * separate literals, so renaming one does not rename the other.
     */
    public static final String PARAM_APPSERVER       = "thirdtier";
    public static final String PARAM_APPUSER         = "appuser";
    public static final String PARAM_ARG             = "argument";
    public static final String PARAM_CLASS           = "javaclass";
    /**
     * PARAM_CLIENTIP, clientip, is the same text as SIGNED_DATA_CLIENTIP. It differs from
     * PARAM_CLIENT_IP, which is the Client-IP header name with capitals and a hyphen.
     */
    public static final String PARAM_CLIENTIP        = "clientip";
    public static final String PARAM_FORWARDEDIP     = "forwardedip";
    /**
     * PARAM_TCCIP begins with the tcc of CLIENT_ATTR_PREFIX, so a startsWith test on that prefix
     * selects this parameter together with the client attribute keys.
     */
    public static final String PARAM_TCCIP         = "tccip";
    public static final String PARAM_CONN            = "connection";
    public static final String PARAM_DESC            = "description";
    public static final String PARAM_APPSERVERDNS  = "thirdtierdns";
    public static final String PARAM_FUNC            = "function";
    public static final String PARAM_JAVAMETHOD      = "javamethod";
    public static final String PARAM_LOGINTIME       = "logintime";
    public static final String PARAM_PEID            = "peid";
    public static final String PARAM_PRINT           = "printstate";
    /**
     * PARAM_PROFILE, PARAM_PROFILES and PARAM_PROFILENAME all start with profile, so a prefix test
     * on profile matches all three, and only equals tells them apart.
     */
    public static final String PARAM_PROFILE           = "profile";
    public static final String PARAM_PROFILES          = "profiles";
    public static final String PARAM_PROFILENAME       = "profilename";
    public static final String PARAM_RESUME            = "resumable";
    /**
     * PARAM_RET holds return, the same text as ADMIN_SUBCMD_RETURN. PARAM_RPC_RETURN_SUFFIX holds
     * Return, capitalised.
     */
    public static final String PARAM_RET             = "return";
    public static final String PARAM_SECONDTIER      = "secondtier";
    public static final String PARAM_USER            = "user";
    /**
     * The comment on the array-state values writes the attribute as arrayState with a capital S,
     * while this field holds arraystate in lower case, and equals tells the two apart.
     */
    public static final String PARAM_ARRAYSTATE      = "arraystate";
    public static final String PARAM_BACKUPPRIMARY   = "backupprimary";
    public static final String PARAM_POSITION        = "position";
    public static final String PARAM_QUERYSTRING     = "querystring";

    /**
     * PROFILENAME holds profilename, identical to PARAM_PROFILENAME, so both names reach the same
     * interned string.
     */
    public static final String PROFILENAME                = "profilename";
    /**
     * DEFAULT_PROFILE_NAME starts with a capital D. String.equals does not match it against
     * default, while equalsIgnoreCase does. DEFAULT_APPSERVER_TYPE, further down, is all upper
     * case.
     */
    public static final String DEFAULT_PROFILE_NAME       = "Default";

    /** text strings - returned to browser */
    public static final String TOBEDISCOVERED = "to be discovered";
    /**
     * Unlike the keys elsewhere here, these are readable phrases, several with spaces, and
     * OS_WINDOWS starts with a capital. Because they are the text given to the browser, editing
     * one changes what appears there.
     */
    public static final String OS_WINDOWS     = "Windows";
    /**
     * CLIENTCAPS holds client attributes, not clientcaps. The word clientcaps is the value of
     * CLIENT_CAP_CLIENTCAPS further down.
     */
    public static final String CLIENTCAPS     = "client attributes";
    public static final String CONNECTIONDATA  = "connection attributes";
    public static final String OBJECT         = "application object";
    public static final String OVERRIDES      = "launch options";

    public static final String PARAM_EMSESSIONID = "emulatorsessionid";

    /**
     * The print states run from 0 to 4 with no gaps: INITIALIZING 0, READY 1, PRINTING 2, PAUSED 3
     * and OFFLINE 4. As int compile-time constants they can serve as switch case labels, and any
     * int outside 0 to 4 equals none of them.
     */
    public static final int PRINT_INITIALIZING = 0;
    public static final int PRINT_READY = 1;
    public static final int PRINT_PRINTING = 2;
    public static final int PRINT_PAUSED = 3;
    public static final int PRINT_OFFLINE = 4;

    /**
     * OPTION_HELPERID, helperid, is the only option key here that no PARAM_ field repeats.
     */
    public static final String OPTION_FRAME = "frame";
    public static final String OPTION_HELPERID = "helperid";
    public static final String OPTION_URL = "url";

    /** adminutil command strings */
    public static final String ADMIN_CMD_ARCHIVE = "archive";
    /**
     * The commands are all lower case. Those made of several words, such as emulatorsession,
     * passcache, tokencache and webtopsession, run the words together with no separator.
     * ADMIN_CMD_ARRAY shares its text with NS_ARRAY and PARAM_ARRAY.
     */
    public static final String ADMIN_CMD_ARRAY = "array";
    public static final String ADMIN_CMD_CONFIG = "config";
    public static final String ADMIN_CMD_EMSESSION = "emulatorsession";
    public static final String ADMIN_CMD_LICENSE = "license";
    public static final String ADMIN_CMD_MESSAGE = "message";
    public static final String ADMIN_CMD_OBJECT = "object";
    public static final String ADMIN_CMD_PASSCACHE = "passcache";
    public static final String ADMIN_CMD_PREFS = "prefs";
    public static final String ADMIN_CMD_PRINT = "print";
    /**
     * query and status appear both as commands here and as subcommands below with identical text,
     * so the value alone does not show which role it plays.
     */
    public static final String ADMIN_CMD_QUERY = "query";
    public static final String ADMIN_CMD_RESTART = "restart";
    public static final String ADMIN_CMD_ROLE = "role";
    public static final String ADMIN_CMD_SECURITY = "security";
    public static final String ADMIN_CMD_SERVICE = "service";
    public static final String ADMIN_CMD_STATUS = "status";
    public static final String ADMIN_CMD_TOKENCACHE = "tokencache";
    public static final String ADMIN_CMD_VERSION  = "version";
    public static final String ADMIN_CMD_WEBSESSION = "webtopsession";

    /** adminutil subcommand strings */
    public static final String ADMIN_SUBCMD_DETACH = "detach";
    /**
     * Most multi-word subcommands join their words with underscores, e.g. make_primary and
     * list_attributes. Some later ones run the words together, e.g. upgradelegacyvdibrokers and
     * addcustomlaunchcontrolsdefaults. Only the exact spelling compares equal.
     */
    public static final String ADMIN_SUBCMD_JOIN = "join";
    public static final String ADMIN_SUBCMD_LIST = "list";
    public static final String ADMIN_SUBCMD_MAKEPRIMARY = "make_primary";
    public static final String ADMIN_SUBCMD_EDIT = "edit";
    public static final String ADMIN_SUBCMD_END = "end";
    public static final String ADMIN_SUBCMD_SHADOW = "shadow";
    public static final String ADMIN_SUBCMD_SUSPEND = "suspend";
    public static final String ADMIN_SUBCMD_ADD = "add";
    public static final String ADMIN_SUBCMD_INFO = "info";
    public static final String ADMIN_SUBCMD_QUERY = "query";
    public static final String ADMIN_SUBCMD_REMOVE = "remove";
    public static final String ADMIN_SUBCMD_RESUME = "resume";
    public static final String ADMIN_SUBCMD_STATUS = "status";
    public static final String ADMIN_SUBCMD_ADDHOST = "add_host";
    public static final String ADMIN_SUBCMD_ADDLINK = "add_link";
    public static final String ADMIN_SUBCMD_ADDMEMBER = "add_member";
    public static final String ADMIN_SUBCMD_DELETE = "delete";
    public static final String ADMIN_SUBCMD_LISTATTRS = "list_attributes";
    public static final String ADMIN_SUBCMD_LISTCONTENTS = "list_contents";
    public static final String ADMIN_SUBCMD_NEWCHARAPP = "new_charapp";
    public static final String ADMIN_SUBCMD_NEWCONTAINER = "new_container";
    public static final String ADMIN_SUBCMD_NEWDC = "new_dc";
    public static final String ADMIN_SUBCMD_NEWDOC = "new_doc";
    public static final String ADMIN_SUBCMD_NEWGROUP = "new_group";
    public static final String ADMIN_SUBCMD_NEWHOST = "new_host";
    public static final String ADMIN_SUBCMD_NEWORG = "new_org";
    public static final String ADMIN_SUBCMD_NEWORGUNIT = "new_orgunit";
    public static final String ADMIN_SUBCMD_NEWPERSON = "new_person";
    public static final String ADMIN_SUBCMD_NEWWINAPP = "new_windowsapp";
    public static final String ADMIN_SUBCMD_NEWXAPP = "new_xapp";
    public static final String ADMIN_SUBCMD_REMOVEHOST = "remove_host";
    public static final String ADMIN_SUBCMD_REMOVELINK = "remove_link";
    public static final String ADMIN_SUBCMD_RENAME = "rename";
    public static final String ADMIN_SUBCMD_NEW = "new";
    public static final String ADMIN_SUBCMD_CANCEL = "cancel";
    public static final String ADMIN_SUBCMD_PAUSE = "pause";
    public static final String ADMIN_SUBCMD_MOVE = "move";
    public static final String ADMIN_SUBCMD_START = "start";
    public static final String ADMIN_SUBCMD_STOP = "stop";
    public static final String ADMIN_SUBCMD_AUDIT = "audit";
    public static final String ADMIN_SUBCMD_BILLING = "billing";
    public static final String ADMIN_SUBCMD_ERRLOG = "errlog";
    public static final String ADMIN_SUBCMD_UPTIME = "uptime";
    /**
     * ADMIN_SUBCMD_WARM, FORCE, KILL and QUIET share their words with ADMIN_ARG_WARM,
     * ADMIN_ARG_FORCE, ADMIN_ARG_KILL and ADMIN_ARG_QUIET. Those argument values differ only by
     * the leading --.
     */
    public static final String ADMIN_SUBCMD_WARM = "warm";
    public static final String ADMIN_SUBCMD_FORCE = "force";
    public static final String ADMIN_SUBCMD_KILL = "kill";
    public static final String ADMIN_SUBCMD_QUIET = "quiet";
    public static final String ADMIN_SUBCMD_LISTLINKS = "list_links";
    public static final String ADMIN_SUBCMD_LISTMEMBERS = "list_members";
    public static final String ADMIN_SUBCMD_REMOVEMEMBER = "remove_member";
    public static final String ADMIN_SUBCMD_CERTINFO = "certinfo";
    public static final String ADMIN_SUBCMD_CERTREQ = "certrequest";
    public static final String ADMIN_SUBCMD_CERTUSE = "certuse";
    public static final String ADMIN_SUBCMD_CUSTOMCA = "customca";
    public static final String ADMIN_SUBCMD_DECRYPTKEY = "decryptkey";
    public static final String ADMIN_SUBCMD_FREE = "free";
    public static final String ADMIN_SUBCMD_RETURN = "return";
    public static final String ADMIN_SUBCMD_LOGOUT = "logout";
    public static final String ADMIN_SUBCMD_SYNC = "sync";

    public static final String ADMIN_SUBCMD_UPGRADE440 = "upgrade440";

    /*
     * Removes drive letters from dynamic application objects.
     */
    public static final String ADMIN_SUBCMD_RMDRIVELETTER = "rmdriveletter";

    /*
     * Convert legacy vdibroker details to VDI Director format
     */ public static final String ADMIN_SUBCMD_UPGRADELEGACYVDIBROKERS = "upgradelegacyvdibrokers";

    public static final String ADMIN_SUBCMD_ADDCUSTOMLAUNCHCONTROLSDEFAULTS = "addcustomlaunchcontrolsdefaults";
    public static final String ADMIN_SUBCMD_REORG = "reorg";
    /**
     * These two subcommands put digits between new_ and app. ADMIN_ARG_3270PREFIX holds the same
     * 3270 digits with no dashes.
     */
    public static final String ADMIN_SUBCMD_NEW3270APP = "new_3270app";
    public static final String ADMIN_SUBCMD_NEW5250APP = "new_5250app";
    public static final String ADMIN_SUBCMD_LIST_BACKUP = "list_backup_primaries";
    public static final String ADMIN_SUBCMD_ADD_BACKUP = "add_backup_primary";
    public static final String ADMIN_SUBCMD_REMOVE_BACKUP = "remove_backup_primary";
    public static final String ADMIN_SUBCMD_EDIT_BACKUP = "edit_backup_primary";
    public static final String ADMIN_SUBCMD_NEWDYNAMICAPP = "new_dynamicapp";
    public static final String ADMIN_SUBCMD_ADD_MAPPING = "add_mapping";
    public static final String ADMIN_SUBCMD_REMOVE_MAPPING = "remove_mapping";
    public static final String ADMIN_SUBCMD_VERIFY = "verify";
    public static final String ADMIN_SUBCMD_SEARCH = "search";
    public static final String ADMIN_SUBCMD_SEND = "send";
    public static final String ADMIN_SUBCMD_CLEAR = "clear";

    /** adminutil command-line argument strings */
    public static final String ADMIN_ARG_ACCEL = "--accel";
    /**
     * Every ADMIN_ARG_ value except ADMIN_ARG_3270PREFIX starts with MINUSMINUS. Dropping the
     * first two characters with substring(2) gives the bare word, e.g. --name becomes name. Some
     * words carry inner hyphens or underscores, such as --auth-mode, --read-only and --ldap_pw,
     * and these marks belong to the argument.
     */
    public static final String ADMIN_ARG_ACTIVEPASS = "--activepass";
    public static final String ADMIN_ARG_ACTIVEUSER = "--activeuser";
    public static final String ADMIN_ARG_ADDRESS = "--address";
    public static final String ADMIN_ARG_ALL = "--all";
    public static final String ADMIN_ARG_ANON = "--anon";
    public static final String ADMIN_ARG_ANSWERMSG = "--answermsg";
    public static final String ADMIN_ARG_APP = "--app";
    public static final String ADMIN_ARG_APPKEYMODE = "--appkeymode";
    public static final String ADMIN_ARG_APPLICATION = "--application";
    public static final String ADMIN_ARG_APPSERV = "--appserv";
    public static final String ADMIN_ARG_APPSERVER = "--appserver";
    public static final String ADMIN_ARG_ARGS = "--args";
    public static final String ADMIN_ARG_ARRAY = "--array";
    public static final String ADMIN_ARG_ATTRIBUTEMAP = "--attributemap";
    public static final String ADMIN_ARG_ATTRS = "--attrs";
    public static final String ADMIN_ARG_AUTH = "--auth";
    public static final String ADMIN_ARG_AUTHMODE = "--auth-mode";
    public static final String ADMIN_ARG_AUTOWRAP = "--autowrap";
    public static final String ADMIN_ARG_AVAILABLE = "--available";
    public static final String ADMIN_ARG_BANDWIDTH = "--bandwidth";
    public static final String ADMIN_ARG_BASEDOMAIN = "--base-domain";
    public static final String ADMIN_ARG_BORDER = "--border";
    public static final String ADMIN_ARG_BYSERVER = "--byserver";
    public static final String ADMIN_ARG_CDM = "--cdm";
    public static final String ADMIN_ARG_CERTFILE = "--certfile";
    public static final String ADMIN_ARG_CHECKKEY = "--checkkey";
    public static final String ADMIN_ARG_CHILDREN = "--children";
    public static final String ADMIN_ARG_CLIPBOARD = "--clipboard";
    public static final String ADMIN_ARG_CLIPBOARDLEVEL = "--clipboardlevel";
    public static final String ADMIN_ARG_CODEPAGE = "--codepage";
    public static final String ADMIN_ARG_COLORMAP = "--colormap";
    public static final String ADMIN_ARG_COLS = "--cols";
    public static final String ADMIN_ARG_COMPRESSION = "--compression";
    public static final String ADMIN_ARG_CONNTYPE = "--conntype";
    public static final String ADMIN_ARG_COUNTRY = "--country";
    public static final String ADMIN_ARG_CSRFILE = "--csrfile";
    public static final String ADMIN_ARG_CREATIONTIME = "--creationtime";
    public static final String ADMIN_ARG_CURSOR = "--cursor";
    public static final String ADMIN_ARG_CURSORKEYS = "--cursorkeys";
    public static final String ADMIN_ARG_DAYS = "--days";
    public static final String ADMIN_ARG_DECKEY = "--deckey";
    public static final String ADMIN_ARG_DEFAULTDOMAIN = "--default-domain";
    public static final String ADMIN_ARG_DELAYED = "--delayed";
    public static final String ADMIN_ARG_DEPTH = "--depth";
    /**
     * ADMIN_ARG_DESC and ADMIN_ARG_DESCRIPTION both hold --description, so either name yields the
     * same argument. A switch that used both as case labels would not compile, because the labels
     * would be duplicates.
     */
    public static final String ADMIN_ARG_DESC = "--description";
    public static final String ADMIN_ARG_DESCRIPTION = "--description";
    public static final String ADMIN_ARG_DISPLAYUSING = "--displayusing";
    public static final String ADMIN_ARG_DPI = "--dpi";
    public static final String ADMIN_ARG_EDITPROFILE = "--editprofile";
    public static final String ADMIN_ARG_EMAIL = "--email";
    public static final String ADMIN_ARG_EMPAGE = "--empage";
    public static final String ADMIN_ARG_EMULATOR = "--emulator";
    public static final String ADMIN_ARG_ENABLED = "--enabled";
    public static final String ADMIN_ARG_ENCKEY = "--enckey";
    public static final String ADMIN_ARG_END = "--end";
    public static final String ADMIN_ARG_ENDSWHEN = "--endswhen";
    public static final String ADMIN_ARG_ENV = "--env";
    public static final String ADMIN_ARG_ESCAPE = "--escape";
    public static final String ADMIN_ARG_EXCLUSIVE = "--exclusive";
    public static final String ADMIN_ARG_EXECUTION = "--execution";
    public static final String ADMIN_ARG_FILE = "--file";
    public static final String ADMIN_ARG_FILTER = "--filter";
    public static final String ADMIN_ARG_FIRST = "--first";
    public static final String ADMIN_ARG_FIXEDFONT = "--fixedfont";
    public static final String ADMIN_ARG_FONT = "--font";
    public static final String ADMIN_ARG_FONTSIZE = "--fontsize";
    public static final String ADMIN_ARG_FORCE3BUTTON = "--force3button";
    public static final String ADMIN_ARG_FORCE = "--force";
    public static final String ADMIN_ARG_FORMAT = "--format";
    public static final String ADMIN_ARG_FULL = "--full";
    public static final String ADMIN_ARG_HEIGHT = "--height";
    public static final String ADMIN_ARG_HISTORY = "--history";
    public static final String ADMIN_ARG_HOST = "--host";
    public static final String ADMIN_ARG_HOSTNAME = "--hostname";
    public static final String ADMIN_ARG_HTTP = "--http";
    public static final String ADMIN_ARG_ICON = "--icon";
    public static final String ADMIN_ARG_INHERIT = "--inherit";
    public static final String ADMIN_ARG_INTERLACED = "--interlaced";
    public static final String ADMIN_ARG_INUSEBY = "--inuseby";
    public static final String ADMIN_ARG_JOBID = "--jobid";
    public static final String ADMIN_ARG_KEEP = "--keep";
    public static final String ADMIN_ARG_KEEPOPEN = "--keepopen";
    public static final String ADMIN_ARG_KEYFILE = "--keyfile";
    public static final String ADMIN_ARG_KEYLENGTH = "--keylength";
    public static final String ADMIN_ARG_KEYMAP = "--keymap";
    public static final String ADMIN_ARG_KEYPAD = "--keypad";
    public static final String ADMIN_ARG_KILL = "--kill";
    public static final String ADMIN_ARG_LAST = "--last";
    public static final String ADMIN_ARG_LDAPGROUPS = "--ldapgroups";
    public static final String ADMIN_ARG_LDAP = "--ldap";
    public static final String ADMIN_ARG_LDAP_PW = "--ldap_pw";
    public static final String ADMIN_ARG_LDAPSEARCH = "--ldapsearch";
    public static final String ADMIN_ARG_LDAPUSERS = "--ldapusers";
    public static final String ADMIN_ARG_LINES = "--lines";
    public static final String ADMIN_ARG_LINK = "--link";
    public static final String ADMIN_ARG_LINKS = "--links";
    public static final String ADMIN_ARG_LOADBAL = "--loadbal";
    public static final String ADMIN_ARG_LOCALITY = "--locality";
    public static final String ADMIN_ARG_LOCATION = "--location";
    public static final String ADMIN_ARG_LOGIN = "--login";
    public static final String ADMIN_ARG_MAPPING = "--mapping";
    public static final String ADMIN_ARG_MAPPINGTYPE = "--mappingtype";
    public static final String ADMIN_ARG_MAPPRINTERS = "--mapprinters";
    public static final String ADMIN_ARG_MAXCOUNT = "--maxcount";
    public static final String ADMIN_ARG_MAXIMIZE = "--maximize";
    public static final String ADMIN_ARG_MAXINSTANCES = "--maxinstances";
    public static final String ADMIN_ARG_MAXUSERS = "--maxusers";
    public static final String ADMIN_ARG_MEMBER = "--member";
    public static final String ADMIN_ARG_METHOD = "--method";
    public static final String ADMIN_ARG_MIDDLEMOUSE = "--middlemouse";
    public static final String ADMIN_ARG_NAMEMAPPING = "--namemapping";
    public static final String ADMIN_ARG_NAME = "--name";
    public static final String ADMIN_ARG_NEW = "--new";
    public static final String ADMIN_ARG_NEWBROWSER = "--newbrowser";
    public static final String ADMIN_ARG_NEWNAME = "--newname";
    public static final String ADMIN_ARG_NOW = "--now";
    public static final String ADMIN_ARG_NTDOMAIN = "--ntdomain";
    public static final String ADMIN_ARG_ORGNAME = "--orgname";
    public static final String ADMIN_ARG_OUNAME = "--ouname";
    public static final String ADMIN_ARG_PASSWD = "--passwd";
    public static final String ADMIN_ARG_PDFDRIVER = "--pdfdriver";
    public static final String ADMIN_ARG_PDFENABLED = "--pdfenabled";
    public static final String ADMIN_ARG_PDFISDEFAULT = "--pdfisdefault";
    public static final String ADMIN_ARG_PDFPRINTER = "--pdfprinter";
    public static final String ADMIN_ARG_PDFPROMPT = "--pdfprompt";
    public static final String ADMIN_ARG_PDFVIEWERENABLED = "--pdfviewerenabled";
    public static final String ADMIN_ARG_PDFVIEWERISDEFAULT = "--pdfviewerisdefault";
    public static final String ADMIN_ARG_PDFVIEWER = "--pdfviewer";
    public static final String ADMIN_ARG_PEID = "--peid";
    public static final String ADMIN_ARG_PERSON = "--person";
    public static final String ADMIN_ARG_PING = "--ping";
    public static final String ADMIN_ARG_PORTNUMBER = "--portnumber";
    public static final String ADMIN_ARG_POSITION = "--position";
    public static final String ADMIN_ARG_PPASS = "--ppass";
    public static final String ADMIN_ARG_PREFLOCALE = "--preflocale";
    public static final String ADMIN_ARG_PRIMARY = "--primary";
    public static final String ADMIN_ARG_PROTOARGS = "--protoargs";
    public static final String ADMIN_ARG_PUSER = "--puser";
    public static final String ADMIN_ARG_PURGE = "--purge";
    public static final String ADMIN_ARG_QUALITY = "--quality";
    public static final String ADMIN_ARG_QUIET = "--quiet";
    public static final String ADMIN_ARG_READONLY = "--read-only";
    public static final String ADMIN_ARG_RESOURCE = "--resource";
    public static final String ADMIN_ARG_RESPASS = "--respass";
    public static final String ADMIN_ARG_RESUMABLE = "--resumable";
    public static final String ADMIN_ARG_RESUMETIMEOUT = "--resumetimeout";
    public static final String ADMIN_ARG_RESUSER = "--resuser";
    public static final String ADMIN_ARG_ROLE = "--role";
    public static final String ADMIN_ARG_ROOT = "--root";
    public static final String ADMIN_ARG_ROOTCOLOR = "--rootcolor";
    public static final String ADMIN_ARG_ROOTTYPE = "--roottype";
    public static final String ADMIN_ARG_SCALABLE = "--scalable";
    public static final String ADMIN_ARG_SCROLLSTYLE = "--scrollstyle";
    public static final String ADMIN_ARG_SCOPE = "--scope";
    public static final String ADMIN_ARG_SECONDARY = "--secondary";
    public static final String ADMIN_ARG_SECURITY_MODE = "--security-mode";
    public static final String ADMIN_ARG_SERIALPORT = "--serialport";
    public static final String ADMIN_ARG_SERVER = "--server";
    public static final String ADMIN_ARG_SERVERS = "--servers";
    public static final String ADMIN_ARG_SERVICEID = "--service-id";
    public static final String ADMIN_ARG_SERVLET = "--servlet";
    public static final String ADMIN_ARG_SESSID = "--sessid";
    public static final String ADMIN_ARG_SESSIONS = "--sessions";
    public static final String ADMIN_ARG_SHA1FP = "--sha1fp";
    public static final String ADMIN_ARG_SHARED = "--shared";
    public static final String ADMIN_ARG_SHARE = "--share";
    public static final String ADMIN_ARG_SILENT = "--silent";
    public static final String ADMIN_ARG_SPASS = "--spass";
    public static final String ADMIN_ARG_SSHARGUMENTS = "--ssharguments";
    public static final String ADMIN_ARG_SSL = "--ssl";
    public static final String ADMIN_ARG_START = "--start";
    public static final String ADMIN_ARG_STATE = "--state";
    public static final String ADMIN_ARG_STATUSLINE = "--statusline";
    public static final String ADMIN_ARG_SUMMARY = "--summary";
    public static final String ADMIN_ARG_SUSER = "--suser";
    public static final String ADMIN_ARG_SURNAME = "--surname";
    public static final String ADMIN_ARG_TERMTYPE = "--termtype";
    public static final String ADMIN_ARG_TRYLOCAL = "--trylocal";
    public static final String ADMIN_ARG_TYPE = "--type";
    public static final String ADMIN_ARG_URL = "--url";
    public static final String ADMIN_ARG_USERPRINTINGCONFIG = "--userprintingconfig";
    public static final String ADMIN_ARG_USERS = "--users";
    public static final String ADMIN_ARG_USER = "--user";
    public static final String ADMIN_ARG_USERASSIGN = "--userassign";
    public static final String ADMIN_ARG_USERNAME = "--username";
    public static final String ADMIN_ARG_VERBOSE = "--verbose";
    public static final String ADMIN_ARG_VBOX = "--vbox";
    public static final String ADMIN_ARG_OVM = "--ovm";
    public static final String ADMIN_ARG_AUTOSTART = "--autostart";
    public static final String ADMIN_ARG_AUTOSTOP = "--autostop";
    public static final String ADMIN_ARG_IDLETIMEOUT = "--idletimeout";
    public static final String ADMIN_ARG_OVMPOOLS = "--ovmpools";
    public static final String ADMIN_ARG_OVMTAGS = "--ovmtags";
    public static final String ADMIN_ARG_OVMSERVERS = "--ovmservers";
    public static final String ADMIN_ARG_VMNAMES = "--vmnames";
    public static final String ADMIN_ARG_VMOSTYPES = "--vmostypes";
    public static final String ADMIN_ARG_VMSUBNET = "--vmsubnet";
    public static final String ADMIN_ARG_VBOXGROUPS = "--vboxgroups";
    public static final String ADMIN_ARG_VSBCLASS = "--vsbclass";
    public static final String ADMIN_ARG_VSBPARAMS = "--vsbparams";
	
    public static final String ADMIN_ARG_DYNAMIC = "--dynamic";
    public static final String ADMIN_ARG_WARM = "--warm";
    public static final String ADMIN_ARG_WEBTOP = "--webtop";
    public static final String ADMIN_ARG_WIDTH = "--width";
    public static final String ADMIN_ARG_WINCURSOR = "--wincursor";
    public static final String ADMIN_ARG_WINDOWCLOSE = "--windowclose";
    public static final String ADMIN_ARG_WINMGR = "--winmgr";
    public static final String ADMIN_ARG_WINPROTO = "--winproto";
    public static final String ADMIN_ARG_COUNTLIMIT = "--countlimit";
    public static final String ADMIN_ARG_TIMELIMIT = "--timelimit";

    /**
     * ADMIN_ARG_3270PREFIX is the only ADMIN_ARG_ value with no leading MINUSMINUS.
     */
    public static final String ADMIN_ARG_3270PREFIX = "3270";
    /* Quote for string when using in an adminutil command. eg "string with spaces"  */
    public static final String QUOTE = "\"";
    // minus style prefix.
    public static final String MINUSMINUS = "--";


    /**
     * For each required name except ADMIN_REQUIRED_KEY, MINUSMINUS + value equals an ADMIN_ARG_
     * constant, e.g. passwd gives --passwd, which is ADMIN_ARG_PASSWD. No ADMIN_ARG_ value is
     * --key.
     */
    public static final String ADMIN_REQUIRED_NAME = "name";
    public static final String ADMIN_REQUIRED_KEY  = "key";
    public static final String ADMIN_REQUIRED_TYPE = "type";
    public static final String ADMIN_REQUIRED_URL  = "url";
    public static final String ADMIN_REQUIRED_USER = "user";
    public static final String ADMIN_REQUIRED_PASSWD = "passwd";
    public static final String ADMIN_REQUIRED_ROOT = "root";
    public static final String ADMIN_REQUIRED_FILTER   = "filter";
    public static final String ADMIN_REQUIRED_SCOPE    = "scope";
    public static final String ADMIN_REQUIRED_ATTRS    = "attrs";


    /**
     * ATTRIBUTE holds attribute, the same text as PARAM_ATTR.
     */
    public static final String ATTRIBUTE            = "attribute";

    public static final String HTTP_PREFIX = "http";

    // String to indicate format response required
    public static final String ADMIN_FORMAT_TEXT   = "text";
    public static final String ADMIN_FORMAT_XML    = "xml";

    // CDATA delimiters
    public static final String CDATA_OPEN = "<![CDATA[";
    public static final String CDATA_CLOSE = "]]";

    /* SOAP faultdetail codes */
    public static final String SOAP_DETAIL         = "detail";
    /**
     * SOAP_DETAIL is the name SOAP 1.1 gives the detail element of a Fault, which carries no
     * namespace prefix. SOAP_DETAIL_STR is the plain word string.
     */
    public static final String SOAP_DETAIL_STR     = "string";

    // Special parameters used inside a SOAP message
    public static final String CLIENTID_QUERY_PARAM = "ttaclientid";

    /* Enums for the event details */
    public static final String EVT_NAME_TAG            = "name=";
    /**
     * Each event tag ends in '=', so tag + value pairs joined with EVENTDATA_DELIMITER form text
     * such as name=a&action=b&data=c. Splitting on & and then at the first = reverses this, and a
     * raw & or = inside a value makes that split ambiguous.
     */
    public static final String EVT_ACTION_TAG          = "action=";
    public static final String EVT_DATA_TAG            = "data=";
    public static final String TCC_LOGOUT_EVT          = "tcclogout";

    public static final String TCC_SESSIONDEVICERAWDATA = "tccscottadevicerawdata";
    /**
     * CLIENTXDISPLAY, localxdisplay, is the one key in this block without the tcc prefix, so a
     * prefix test on tcc does not select it.
     */
    public static final String CLIENTXDISPLAY          = "localxdisplay";
    public static final String TCC_HAVE_PROFILE        = "tcchaveprofile";
    public static final String TCC_RECONNECTING        = "tccreconnecting";

    public static final String TCC_INPUTLOCALE_RFC = "tccinputlangrfc";
    public static final String TCC_INPUTLOCALE_MS = "tccinputlangms";
    public static final String TCC_INPUTLOCALE_KEYBDLAYOUT = "tcckeyboardlayout";
    public static final String TCC_INPUTLOCALE_IME = "tccime";
    public static final String TCC_TIMEZONE_FLAG_DST = "tcctimezoneindst";
    public static final String TCC_TIMEZONE_STD = "tcctimezonestd";
    public static final String TCC_TIMEZONE_STDOFFSET = "tcctimezonestdoffset";
    public static final String TCC_TIMEZONE_DST = "tcctimezonedst";
    public static final String TCC_TIMEZONE_DSTOFFSET = "tcctimezonedstoffset";

    /**
     * The daylight group and the standard group each hold eight keys, year through millisecond, in
     * the same order. Their names differ only in the daylight or standard word, so the two groups
     * correspond field for field.
     */
    public static final String TCC_TIMEZONE_DAYLIGHTYEAR = "tcctimezonedaylightyear";
    public static final String TCC_TIMEZONE_DAYLIGHTMONTH = "tcctimezonedaylightmonth";
    public static final String TCC_TIMEZONE_DAYLIGHTDAYOFWEEK = "tcctimezonedaylightdayofweek";
    public static final String TCC_TIMEZONE_DAYLIGHTDAY = "tcctimezonedaylightday";
    public static final String TCC_TIMEZONE_DAYLIGHTHOUR = "tcctimezonedaylighthour";
    public static final String TCC_TIMEZONE_DAYLIGHTMINUTE = "tcctimezonedaylightminute";
    public static final String TCC_TIMEZONE_DAYLIGHTSECOND = "tcctimezonedaylightsecond";
    public static final String TCC_TIMEZONE_DAYLIGHTMILLISEC = "tcctimezonedaylightmillisec";

    public static final String TCC_TIMEZONE_STANDARDYEAR = "tcctimezonestandardyear";
    public static final String TCC_TIMEZONE_STANDARDMONTH = "tcctimezonestandardmonth";
    public static final String TCC_TIMEZONE_STANDARDDAYOFWEEK = "tcctimezonestanarddayofweek";
    public static final String TCC_TIMEZONE_STANDARDDAY = "tcctimezonestandardday";
    public static final String TCC_TIMEZONE_STANDARDHOUR = "tcctimezonestandardhour";
    public static final String TCC_TIMEZONE_STANDARDMINUTE = "tcctimezonestandardminute";
    public static final String TCC_TIMEZONE_STANDARDSECOND = "tcctimezonestandardsecond";
    public static final String TCC_TIMEZONE_STANDARDMILLISEC = "tcctimezonestandardmillisec";

    /**
     * The client name and platform keys all begin with tccclient. The platform version is split
     * across two keys, one ending in major and one in minor.
     */
    public static final String TCC_CLIENT_NAME           = "tccclientname";
    public static final String TCC_CLIENT_PLATFORM_ID    = "tccclientplatformid";
    public static final String TCC_CLIENT_PLATFORM_VER_MAJOR  = "tccclientplatformversionmajor";
    public static final String TCC_CLIENT_PLATFORM_VER_MINOR  = "tccclientplatformversionminor";

    /**
     * These are eight lower-case words. CLIENT_CAP_PRINT holds print, like MTHD_PRINT, and cdm
     * appears inside MTHD_DOCDM and MTHD_STARTCDM but with a capital C there, as doCdm and
     * startCdm.
     */
    public static final String CLIENT_CAP_AUDIO       = "audio";
    public static final String CLIENT_CAP_AUDIOIN     = "audioin";
    public static final String CLIENT_CAP_CLIENTCAPS  = "clientcaps";
    public static final String CLIENT_CAP_CDM         = "cdm";
    public static final String CLIENT_CAP_LAUNCH      = "launch";
    public static final String CLIENT_CAP_PRINT       = "print";
    public static final String CLIENT_CAP_SMARTCARD   = "smartcard";
    public static final String CLIENT_CAP_IO          = "io";

    /**
     * SO_RPC_NAMESPACE has no trailing slash, unlike AXIS_NAMESPACE_URL. Namespace names compare
     * as exact strings, so each must be used exactly as written here.
     */
    public static final String SO_RPC_NAMESPACE = "http://sgd.sun.com/webservices/rpc/SO";

    /**
     * DYNAMIC_ENS_SERVER is dotted, dynamic.server.ens. DEFAULT_APPSERVER_TYPE is all upper case,
     * DEFAULT, while DEFAULT_PROFILE_NAME is Default.
     */
    public static final String DYNAMIC_ENS_SERVER = "dynamic.server.ens";
    public static final String DEFAULT_APPSERVER_TYPE = "DEFAULT";

    /**
     * CLIENT_RESOURCES and SERVER_RESOURCES share resource- and differ only in the last word.
     */
    public static final String CLIENT_RESOURCES = "resource-client";
    public static final String SERVER_RESOURCES = "resource-server";

    /**
     * SSO_TOKEN, SSO_BASEURL and PASSCACHE_SCOPE hold their own names in upper case, while
     * SSO_AUTOPROVISION holds a lower-case word. equals does not match across that case
     * difference.
     */
    public static final String SSO_TOKEN = "SSO_TOKEN";
    public static final String SSO_BASEURL = "SSO_BASEURL";
    public static final String SSO_AUTOPROVISION = "ssoautoprovision";
    public static final String PASSCACHE_SCOPE = "PASSCACHE_SCOPE";


    /**
     * ADMIN_ARG_PASSCACHETYPE holds --type, the same text as ADMIN_ARG_TYPE, so the argument text
     * alone cannot tell the two apart.
     */
    public static final String ADMIN_ARG_PASSCACHETYPE = "--type";

    /**
     * The helper type values are mixed case, and String.equals is case-sensitive, so each matches
     * only its exact spelling.
     */
    public static final String HELPERTYPE_H5C = "H5C";
    public static final String HELPERTYPE_WEBSTART = "Webstart";

    /**
     * The signed-data keys are lower-case words. SIGNED_DATA_CLIENTIP shares clientip with
     * PARAM_CLIENTIP.
     */
    public static final String SIGNED_DATA_UID = "uid";
    public static final String SIGNED_DATA_CHALLENGE = "challenge";
    public static final String SIGNED_DATA_CLIENTIP = "clientip";

    /**
     * The xforward keys run their words together with no separators. The CONNINFO_ keys below
     * spell similar words with hyphens, e.g. forwarded-host against xforwardhost, so the two sets
     * hold different text and neither set's keys equal the other's.
     */
    public static final String SIGNED_DATA_XFORWARDCLIENTIP = "xforwardclientip";
    public static final String SIGNED_DATA_XFORWARD_HOST = "xforwardhost";
    public static final String SIGNED_DATA_XFORWARD_PORT = "xforwardport";
    public static final String SIGNED_DATA_XFORWARD_PROTO = "xforwardproto";
    public static final String SIGNED_DATA_FORWARD_CONNINFO = "forwardedconninfo";

    public static final String SIGNED_DATA_GATEWAY_PROTO = "gatewayproto";

    public static final String CONNINFO_FORWARD_HOST = "forwarded-host";
    public static final String CONNINFO_FORWARD_PORT = "forwarded-port";
    public static final String CONNINFO_FORWARD_PROTO = "forwarded-proto";

    /**
     * CONNINFO_FORWARDED is the common start of the three CONNINFO_FORWARD_ values, each of which
     * is forwarded- plus a word, so startsWith(CONNINFO_FORWARDED) is true for all four.
     */
    public static final String CONNINFO_FORWARDED = "forwarded";
    public static final String CONNINFO_GATEWAY_PROTO = "gateway-proto";


    public static final String SGD_URL_TYPE = "sgd:///";


    /**
     * RESOURCE_PROPERTY_SSHKEY starts with the text of SGD_ATTR_PREFIX, so a startsWith test on
     * sgd selects it.
     */
    public static final String RESOURCE_PROPERTY_SSHKEY = "sgdresourcesshkey";
    /**
     * IGR_VERSION_STRINGS is the only array field and is not a compile-time constant. Every reader
     * shares the one array object, and final fixes only the reference. Its single element, igrV1,
     * can still be reassigned, and every user would see the change.
     */
    public static final String [] IGR_VERSION_STRINGS =  {"igrV1"};

    /**
     * INACTIVE does not start with ACTIVE's text, so startsWith(ACTIVE) is false for tccinactive,
     * while contains("active") is true for both.
     */
    public static final String ACTIVE = "tccactive";
    public static final String INACTIVE = "tccinactive";

    /**
     * SHOW_AFTER_AUTO_RESUME is an int compile-time constant, 30, and Java copies it into its
     * users like the print states. The signed-data header names that follow end in a colon with no
     * trailing space, unlike the prefixes near the top, so a value appended directly sits against
     * the colon.
     */
    public static final int SHOW_AFTER_AUTO_RESUME = 30;

    // + Data Signing
    /** Header for the type or encoding for the signed data */
    public static final String SIGNED_DATA_ENCODING_HEADER  = "OSGD-Signed-Data-Encoding:";
    /** Header for the signature value of the signed data */
    public static final String SIGNED_DATA_SIGNATURE_HEADER = "OSGD-Data-Signature:";
    /** Header for the data to sign */
    public static final String SIGNED_DATA_HEADER           = "OSGD-Signed-Data:";
    /** Header that specifies the signature algorithm used */
    public static final String SIGNED_DATA_ALGORITHM_HEADER = "OSGD-Signature-Algorithm:";
    // - Data signing

}
