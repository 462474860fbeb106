/*
 * Declares string constants naming server configuration properties, grouped by subsystem: worker
 * and queue limits, timeouts, tier 2 and tier 3 load balancing, licensing, launch dialogs, login
 * components and services, devices, failover, password caching, OAuth and a REST API. It extends
 * IBasicConfigProperties, so any class that implements or names this interface also reaches the
 * constants declared there. Interface fields are implicitly public, static and final, and each
 * value is a compile-time constant, so a class that uses one holds the string itself and sees a
 * changed value only once that class is rebuilt. Nothing here reads or checks values: defaults,
 * units and ranges belong to the code that looks these keys up.
 */
package com.jalnotor.tta.server.config;

import com.jalnotor.tta.common.config.IBasicConfigProperties;

/******************************************************************************
 Module : IConfigProperties.java
 Purpose : WebServer server configuration property list
******************************************************************************/
public interface IConfigProperties extends IBasicConfigProperties {

   // All Servers

   public static final String PROP_MAX_WAITING_CLIENTS   = "maxwaitingclients";
   /**
    * Unlike the flat names around it, this key carries a dotted "connection." prefix, which must
    * be kept wherever the key is spelled out.
    */
   public static final String PROP_MAX_WEBTOPSESSIONS  = "connection.maxwebtopsessions";
   /**
    * The worker bounds are separate keys and nothing here ties them together, so any check that a
    * minimum does not exceed its maximum, or that free-worker limits fit inside the worker limits,
    * has to happen where the values are read.
    */
   public static final String PROP_MAX_WORKERS           = "maxworkers";
   public static final String PROP_MIN_WORKERS           = "minworkers";
   public static final String PROP_MAX_FREE_WORKERS      = "maxfreeworkers";
   public static final String PROP_MIN_FREE_WORKERS      = "minfreeworkers";
   public static final String PROP_NUM_WORKERS_TO_CREATE = "numworkerstocreate";

   public static final String PROP_MAX_TRANSACTION_HISTORY = "maxtransactionhistory";

   public static final String PROP_MAX_PENDING_REQUESTS  = "maxpendingrequests";
   public static final String PROP_MAX_PENDING_RESPONSES = "maxpendingresponses";
   public static final String PROP_MAX_PROCESSED_REQUESTS = "maxprocessedrequests";


   /**
    * None of the three timeout keys carries a unit in its value; the unit is fixed only by
    * whatever parses them.
    */
   public static final String PROP_READING_REQUEST_TIMEOUT   = "readingrequesttimeout";
   public static final String PROP_GETTING_RESPONSE_TIMEOUT  = "gettingresponsetimeout";
   public static final String PROP_WRITING_RESPONSE_TIMEOUT  = "writingresponsetimeout";

   public static final String PROP_AUDIT_INTERVAL                     = "auditinterval";

   public static final String PROP_SERVER_TFNPREFIX      = "servertfnprefix";

   /**
    * "servertfnprefix" is a substring of this value, so a contains-style search for the server
    * prefix key also hits this base key; compare whole strings.
    */
   public static final String PROP_BASE_SERVER_TFNPREFIX = "baseservertfnprefix";
   public static final String PROP_LOGIN_THEME           = "loginpage";

   // server properties

   public static final String PROP_LOAD_DISTRIBUTION_ENABLED = "loaddistributionenabled";

   /**
    * All four dialog keys begin with "dialog", so a startsWith("dialog") scan returns the whole
    * group; the values and constant names do not match word for word, so refer to the constant
    * rather than retyping the string.
    */
   public static final String PROP_DIALOG_DELAY = "dialogboxdelay";
   public static final String PROP_DISPLAY_DETAILS = "dialogdisplayshowdetails";
   public static final String PROP_DISPLAY_DETAILS_STATE  = "dialogshowdetailsstate";
   public static final String PROP_DETAILS_ON_ERROR = "dialogshowdetailsonerror";

   // auxiliary server
   public static final String PROP_DATASTORE_ROLE = "datastorerole";

   public static final String PROP_SUPPORTED_LOCALES = "supportedlocales";

   public static final String PROP_AUXSERVER_TYPE  =  "auxservertype" ;
   public static final String PROP_PIDDIR          = "piddirlocation";

   // T2 CPU Load Balancing

   public static final String PROP_MAX_READBLOCK = "tier2loadbalancing.maxblockonread";
   /**
    * The probe and sample-rate keys use the "tier2loadbalancing." prefix while the CPU, power and
    * tolerance keys use "load." and "leastloaded.", so no single prefix covers this block.
    */
   public static final String PROP_LOAD_PROBE = "tier2loadbalancing.probe";
   public static final String PROP_LOAD_FREQ = "tier2loadbalancing.samplerate";
   public static final String PROP_LOAD_CPU = "load.cpuload";
   public static final String PROP_LOAD_CPUREF = "load.cpuloadref";
   public static final String PROP_LOAD_POWER = "load.power";
   public static final String PROP_LEAST_LOADED_TOLERANCE = "leastloaded.tolerance";

   /**
    * The .active and .accepted keys begin with this key's full value plus a dot, so a prefix scan
    * on "tier2loadbalancing.algorithm" yields three keys while an exact lookup yields one.
    */
   public static final String PROP_TIER2_LB_ALGORITHM = "tier2loadbalancing.algorithm";
   public static final String PROP_TIER2_LB_ALGORITHM_ACTIVE = "tier2loadbalancing.algorithm.active";
   public static final String PROP_TIER2_LB_ALGORITHM_ACCEPTED = "tier2loadbalancing.algorithm.accepted";
   /**
    * Differs from the tier 2 algorithm key only in the digit, so a typo in that digit silently
    * selects the other tier's setting.
    */
   public static final String PROP_TIER3_LB_ALGORITHM = "tier3loadbalancing.algorithm";


   /**
    * Most tier 3 keys from here on are flat, unprefixed names; only the probe group and the
    * peer-name key carry a dotted prefix.
    */
   public static final String PROP_TIER3_LB_SCANINTERVAL = "scaninterval";
   public static final String PROP_TIER3_LB_WINDOWSIZE = "probe.windowsize";
   /**
    * This value ends with "listeningport", the whole value of PROP_TIER3_LB_T2PORT, so a suffix
    * match would confuse the two ports.
    */
   public static final String PROP_TIER3_LB_T3PORT = "probe.listeningport";
   public static final String PROP_TIER3_LB_SAMPLERATE = "probe.samplerate";
   public static final String PROP_TIER3_LB_REPLYFREQUENCY = "probe.replyfrequency";
   public static final String PROP_TIER3_LB_PERCENTCHANGE = "probe.percentchange";
   public static final String PROP_TIER3_LB_CAPWEIGHT = "weighting";
   /**
    * Cost and lifetime keys come in three pairs, each spelled as a kind followed by "sessioncost"
    * or "sessionlifetime".
    */
   public static final String PROP_TIER3_LB_WINSESSIONCOST = "winsessioncost";
   public static final String PROP_TIER3_LB_WINSESSIONLIFETIME = "winsessionlifetime";
   public static final String PROP_TIER3_LB_XSESSIONCOST = "xsessioncost";
   public static final String PROP_TIER3_LB_XSESSIONLIFETIME = "xsessionlifetime";
   public static final String PROP_TIER3_LB_CHARSESSIONCOST = "charsessioncost";
   public static final String PROP_TIER3_LB_CHARSESSIONLIFETIME = "charsessionlifetime";
   public static final String PROP_TIER3_LB_CONNECTRETRIES = "connectretries";
   /**
    * "shorttimeout" and "longtimeout" are also the last segments of the "sessions." launch keys,
    * so only the prefix tells the two pairs apart.
    */
   public static final String PROP_TIER3_LB_SHORTTIMEOUT = "shorttimeout";
   public static final String PROP_TIER3_LB_LONGTIMEOUT = "longtimeout";
   public static final String PROP_TIER3_LB_T2PORT = "listeningport";
   public static final String PROP_TIER3_LB_SOCKETTIMEOUT = "sockettimeout";
   public static final String PROP_TIER3_LB_UPDATELIMIT = "updatelimit";
   public static final String PROP_TIER3_LB_PEERNAME = "loadbalancing.tier3.peername";
   public static final String PROP_TIER3_LB_MAXMISSEDSAMPLES = "maxmissedsamples";

   public static final String PROP_PRINTING_STATUS = "printingstatus";
   public static final String PROP_LOCALPRINTING_STATUS = "localprinting.status";


   /**
    * A prefix scan on "log" returns these three and also "loginpage", so this group cannot be
    * picked out by that prefix alone.
    */
   public static final String PROP_LOG_DIRECTORY = "logdir";
   public static final String PROP_LOG_FILTER = "logfilter";
   public static final String PROP_LOG_LOOKUPDNS = "loglookupdns";

   /**
    * "security." is shared only with the gateway key further down in this interface.
    */
   public static final String PROP_SECURITY_ACTIVE = "security.active";

   // T2/T3 licensing configuration parameters
   public static final String PROP_LICENSE_KEYS = "license.keys";
   public static final String PROP_LICENSE_MODE_FILENAME = "license.mode.filename";
   public static final String PROP_LICENSE_SAMPLE_FILENAME = "license.sample.filename";
   /**
    * "license.keys" is itself a prefix of this value, so a startsWith test on the keys entry also
    * matches this file-name entry.
    */
   public static final String PROP_LICENSE_KEYS_FILENAME = "license.keys.filename";
   public static final String PROP_LICENSE_SAMPLE_LENGTH = "license.sample.length";
   public static final String PROP_LICENSE_SAMPLE_STARTHOUR = "license.sample.starthour";
   /**
    * Per-mapping keys are built by concatenation: the prefix ends in a dot and each suffix starts
    * with one, so for a mapping named m, PROP_LICENSE_MAPPING + m + PROP_LMAP_REUSABLE gives
    * "license.mapping.m.reusable", and adding another dot at either join would double it. These
    * keys also start with "license.", so a scan on that prefix takes them in too.
    */
   public static final String PROP_LICENSE_MAPPING = "license.mapping."; // prefix
   public static final String PROP_LMAP_REUSABLE = ".reusable";//suffix
   public static final String PROP_LMAP_APPTYPES = ".apptypes";//suffix


   // launch properties

   public static final String PROP_LAUNCH_SAVE_PASSWORD_UI_INITIAL_STATE = "savepassworduiinitialstate";
   /**
    * Initial-state and active-state keys come in independent pairs for the save-password UI, the
    * smart-card UI and launch details; setting one of a pair leaves the other untouched.
    */
   public static final String PROP_LAUNCH_SAVE_PASSWORD_UI_ACTIVE_STATE = "savepassworduiactivestate";
   public static final String PROP_LAUNCH_AUTH_ALLOWSMARTCARD = "auth.allowsmartcard";
   public static final String PROP_LAUNCH_AUTH_SMARTCARD_ALWAYS_INITIAL_STATE = "auth.smartcard.alwaysui.initialstate";
   public static final String PROP_LAUNCH_AUTH_SMARTCARD_ALWAYS_ACTIVE_STATE = "auth.smartcard.alwaysui.activestate";
   public static final String PROP_LAUNCH_AGED_THIRD_TIER_PASSWORD = "agedthirdtierpassword";
   public static final String PROP_LAUNCH_ALLOW_THIRD_TIER_PASSWORD = "allowthirdtierpassworddialog";
   public static final String PROP_LAUNCH_DETAILS_INITIAL_STATE = "launchdetailsinitialstate";
   public static final String PROP_LAUNCH_DETAILS_ACTIVE_STATE = "launchdetailsactivestate";
   public static final String PROP_LAUNCH_DETAILS_SHOW_ON_ERROR = "launchdetailsshowonerror";
   public static final String PROP_LAUNCH_SHOW_DIALOG_AFTER = "showlaunchdialogafter";
   public static final String PROP_LAUNCH_RECONNECT_TIMEOUT = "reconnecttimeout";

   /**
    * The three "sessions." keys form their own dotted group, apart from the flat launch keys
    * around them.
    */
   public static final String PROP_LAUNCH_SESSION_LONG_TIMEOUT = "sessions.longtimeout";
   public static final String PROP_LAUNCH_SESSION_SHORT_TIMEOUT = "sessions.shorttimeout";
   public static final String PROP_LAUNCH_SESSION_AIPKEEPALIVE = "sessions.aipkeepalive";

   public static final String PROP_LAUNCH_ALLOW_CLIENT_OVERRIDES = "allowclientoverrides";
   public static final String PROP_LAUNCH_APPSERVER_AFFINITY = "appserveraffinity";

   // name mapper timeout

   public static final String PROP_NAME_MAP_TIMEOUT = "namemap.timeout";


   // anonymous users
   public static final String PROP_ANON_BASENAME = "anonusertfnprefix";


   //
   // Webserver specific properties
   //

   // Webserver Login Components


   public static final String PROP_LOGIN_COMPONENTS = "";

   /**
    * Every value in this block ends in "service" except "lbs" and "masterwatcher", so a suffix
    * test for "service" misses those two.
    */
   public static final String PROP_SERVER_STATUS_SERVICE        = "serverstatusservice";
   public static final String PROP_REDIRECTION_SERVICE          = "redirectionservice";
   public static final String PROP_BILLING_SERVICE              = "billingservice";
   public static final String PROP_SSL_SERVICE                  = "sslservice";
   public static final String PROP_STD_SERVICE                  = "stdservice";
   public static final String PROP_LBS_SERVICE                  = "lbs";
   public static final String PROP_T3CPULB_SERVICE              = "statscollectionservice";
   public static final String PROP_DECAY_SERVICE                = "decayservice";
   public static final String PROP_FLUSHER_SERVICE              = "flusherservice";
   public static final String PROP_MASTERWATCHER_SERVICE        = "masterwatcher";

   /**
    * All seven values end in "loginauthority", and several are suffixes of others:
    * "tokenloginauthority" ends both "webtokenloginauthority" and
    * "authenticationtokenloginauthority", and "externalloginauthority" ends
    * "searchexternalloginauthority", so endsWith tests match more than one key.
    */
   public static final String PROP_SEARCHENS_LOGINAUTHORITY     = "searchensloginauthority";
   public static final String PROP_MAPPEDUSER_LOGIN_AUTHORITY   = "mappeduserloginauthority";
   public static final String PROP_EXTERNAL_DELEG_LOGIN_AUTHORITY   = "searchexternalloginauthority";
   public static final String PROP_EXTERNAL_LOGIN_AUTHORITY   = "externalloginauthority";
   public static final String PROP_TOKEN_LOGINAUTHORITY         = "tokenloginauthority";
   public static final String PROP_WEBTOKEN_LOGINAUTHORITY      = "webtokenloginauthority";
   public static final String PROP_THIRDPARTY_LOGINAUTHORITY    = "thirdpartyloginauthority";

   public static final String PROP_GUESTUSER_LOGINTRANSFORMER   = "guestusertransformer";
   /**
    * Shares the "loginfilter" ending with the dsloginfilter key in the password cache group below.
    */
   public static final String PROP_USER_LOGINFILTER             = "userloginfilter";
   public static final String PROP_SERVER_LOCKOUT_FILTER        = "serverlockoutfilter";

   /**
    * Every value here ends in "loginhandler", as does the "authenticationtokenloginhandler" key
    * further down.
    */
   public static final String PROP_AUTHAGENT_LOGINHANDLER       = "authagentloginhandler";
   public static final String PROP_CACHEPASSWORD_LOGINHANDLER   = "cachepasswordloginhandler";
   public static final String PROP_ANONUSER_LOGINHANDLER        = "anonuserloginhandler";
   public static final String PROP_SESSION_LOGINHANDLER         = "sessionloginhandler";
   public static final String PROP_USERFEATURES_LOGINHANDLER    = "userfeaturesloginhandler";


   public static final String PROP_ACCEPT_NEW_CONNECTIONS          = "acceptnewconnections";

   public static final String PROP_REDIRECTION_URL                                 = "redirectionurl";


// BindAddresses

   public static final String PROP_BINDADDRESSES_PEER        = "bindaddresses.peer";
   /**
    * The two "bindaddresses." keys are the only ones with that prefix here.
    */
   public static final String PROP_BINDADDRESSES_EXTERNAL    = "bindaddresses.external";

   public static final String PROP_DOCUMENT_VIEWER                                 = "documentviewer";


   /**
    * The keys are spelled "synchronisation", so a lookup written with "synchronization" finds
    * neither.
    */
   public static final String PROP_SEARCH_SYNCH_ENABLED              = "synchronisation.search.enabled";
   public static final String PROP_SEARCH_SYNCH_START                = "synchronisation.search.start";

   /**
    * Starts with "license." although it sits apart from the licensing block, so it is part of any
    * scan on that prefix.
    */
   public static final String PROP_LICENSE_WRITESAMPLES_EVERYPEAK    = "license.writesamplesat.everypeak";
   public static final String PROP_PROXY_URL = "proxiedhttpsurl";



   // CDMs

   public static final String PROP_CDM_UNIXENABLED = "unixenabled";

   /**
    * These two differ from the bare "enabled" values used elsewhere.
    */
   public static final String PROP_CDM_WINDOWSENABLED = "windowsenabled";

   /**
    * Seven constants in this interface hold the same bare value "enabled"; a map keyed by that
    * string alone keeps one entry for all of them, and comparing values cannot tell them apart.
    */
   public static final String PROP_DYNDEVICE_ENABLED = "enabled";
   public static final String PROP_CDM_EMERGENCY_DRIVE = "emergencydriveletter";

// Debug HTTPD

   public static final String PROP_DEBUG_HTTPD = "debug.httpd";

   public static final String PROP_MAX_HEAP = "heapsize.max";

   /**
    * The five "webauth." keys form one dotted group.
    */
   public static final String PROP_WEBAUTH_SEARCHENS = "webauth.searchens";
   public static final String PROP_WEBAUTH_SEARCHLDAP = "webauth.searchldap";
   public static final String PROP_WEBAUTH_USEWEBUSERPROFILE = "webauth.usewebuserprofile";
   public static final String PROP_WEBAUTH_USELDAPUSERPROFILE = "webauth.useldapuserprofile";
   public static final String PROP_WEBAUTH_TOKENLIFETIME = "webauth.tokenlifetime";
   /**
    * The last of seven keys in this interface that begin with "tier2loadbalancing."; the others
    * sit in the load balancing block above.
    */
   public static final String PROP_TIER2_WEIGHTING = "tier2loadbalancing.weighting";
   public static final String PROP_MAX_CSH_EVENTS = "maxeventsregistered";
   public static final String PROP_SO_RECONNECT = "restartconnectiontimeout";
   public static final String PROP_USE_SKID = "useskidauth";
   public static final String PROP_ALLOW_SESSION_JOIN = "allowsessionjoin";

   public static final String PROP_LIMIT_TO_WEBTOP_LAUNCH = "limittowebtoplaunches";
   public static final String PROP_JOIN_COOKIE_TIMEOUT = "sessionjoincookietimeout";
   public static final String PROP_SERVER_SIDE_PERMANENT = "serversidepermanentconnection";
   public static final String PROP_FAIL_BEFORE_CLIENTID_TIMESTAMP = "failclientidbeforetimestamp";

   public static final String PROP_SOAP_WORKER_POOL_CONFIG = "soapworkerpoolconfig";

   // Third party

   public static final String PROP_THIRDPARTY_SUPERUSERS = "thirdparty.superusers";
   /**
    * Together with the super-users key these four are the only "thirdparty." keys here.
    */
   public static final String PROP_THIRDPARTY_ALLOW_ADMINS = "thirdparty.allowadmins";
   public static final String PROP_THIRDPARTY_ALLOW_NONENS = "thirdparty.allownonens";
   public static final String PROP_THIRDPARTY_SEARCH_ENS = "thirdparty.searchens";

	public static final String PROP_SOAPFAULT_DETAILS                 = "soapfaultdetails";
	public static final String PROP_ENHANCED_LOGGING                  = "enhancedlogging";


	/**
	 * Both audio keys repeat the bare "enabled" value, so they match each other and the device key
	 * above.
	 */
	public static final String PROP_AUDIO_ENABLED                     = "enabled";
	public static final String PROP_AUDIOIN_ENABLED                   = "enabled";
	public static final String PROP_EDIT_PROFILE                      = "editprofile";
	/**
	 * Three keys share the "clipboard." prefix; the third, clipboard.key, appears further down.
	 */
	public static final String PROP_CLIPBOARD_ENABLED                 = "clipboard.enabled";
	public static final String PROP_CLIPBOARD_CLIENTLEVEL             = "clipboard.clientlevel";
	public static final String PROP_XRANDR_ENABLED                    = "xrandr.enabled";
   public static final String PROP_SERIALPORT_ENABLED = "enabled";
   /**
    * Despite the _ENABLED names, these two values follow the loginauthority and loginhandler
    * endings of the login component keys above.
    */
   public static final String PROP_AUTOLOGIN_ENABLED = "authenticationtokenloginauthority";
   public static final String PROP_TOKENGEN_ENABLED = "authenticationtokenloginhandler";


   public static final String PROP_HOST_ROOTCERTS = "rootcerts";

   public static final String PROP_CLIPBOARD_KEY = "clipboard.key";

   /**
    * Unix audio uses the flat names "enabled" and "quality", again equal to or generic enough to
    * clash with other flat keys.
    */
   public static final String PROP_UNIXAUDIO_ENABLED = "enabled";
   public static final String PROP_UNIXAUDIO_QUALITY = "quality";

   // input
   public static final String PROP_UNIXAUDIOIN_ENABLED = "enabled";



   public static final String PROP_WEBTOPSESSION_IDLE_TIMEOUT = "webtopsessionidletimeout";

   public static final String PROP_ROAMING_ATTRIBUTES = "roamingattributes";

   /**
    * The peer monitoring time and the allowed number of missed monitors are separate keys with no
    * relation enforced here.
    */
   public static final String PROP_PEER_MONITORING_TIME = "peermonitortime";
   public static final String PROP_MAX_PEER_MONITORS_MISSED = "maxpeermonitorsmissed";

   public static final String PROP_SECURE_GATEWAY                     = "security.gateway";

   // Resubmit/Failover

   public static final String PROP_FAILOVER_ENABLED                   = "failoverenabled";
   /**
    * The two retry keys share "resubmit.findprimary.", while the failover flag itself is a flat
    * name.
    */
   public static final String PROP_FAILOVER_MAX_FINDPRIMARY_RETRIES  = "resubmit.findprimary.max";
   public static final String PROP_FAILOVER_WAIT_TIME                = "resubmit.findprimary.wait";

   public static final String PROP_PRIVILEGEDUSER                    = "privilegeduser";
   public static final String PROP_PRIVILEGEDGROUP                   = "privilegedgroup";
   public static final String PROP_WEBSERVERUSER                     = "webserveruser";
   
   public static final String PROP_WEBSOCKETCOMPRESSION              = "websocketcompression";


   /**
    * "url" and "enabled" are fully generic; "enabled" is the seventh use of that value here.
    */
   public static final String PROP_SSOURL                            = "url";
   public static final String PROP_SSO_ENABLED                       = "enabled";
   
   /**
    * These four are dotted relative names, while the three service and handler keys that follow
    * are flat.
    */
   public static final String PROP_PASSCACHE_SALT_LENGTH             = "salt.length";
   public static final String PROP_PASSCACHE_UPGRADE_TIMEOUT         = "upgrade.timeout";
   public static final String PROP_PASSCACHE_CACHE_SCOPE             = "default.scope";
   public static final String PROP_PASSCACHE_AUDIT_ON_DISCONNECT     = "audit.on.disconnect";
   /**
    * All three password cache component names start with "passcache".
    */
   public static final String PROP_PASSCACHE_MANAGER_SERVICE         = "passcachemanagerservice";
   public static final String PROP_PASSCACHE_AUDIT_SERVICE           = "passcacheauditservice";
   public static final String PROP_PASSCACHE_LIFE_CYCLE              = "passcachelifecyclehandler";
   public static final String PROP_DSLOGIN_FILTER                    = "dsloginfilter";

   public static final String PROP_ALLOWSHAREDLOGINADMINS               = "allowsharedloginadmins";
   
   public static final String PROP_FEATURE_LIST                      = "featurelist";

   public static final String PROP_GATEWAY_TOKEN_ALGORITHM           = "gatewaytokenalgorithm";
   public static final String PROP_LEGACY_GATEWAY_ALGORITHM_PERMITTED= "allowlegacygatewaytokens";
   
   public static final String PROP_WEBSERVER_PORT                    = "webserver.port";

   // OAuth
   public static final String PROP_OAUTH_SERVER                      = "oauth.serverurl";
   /**
    * Four keys share the "oauth." prefix, counting the server URL key.
    */
   public static final String PROP_OAUTH_PROXYHOST                   = "oauth.proxyhost";
   public static final String PROP_OAUTH_PROXYPORT                   = "oauth.proxyport";
   public static final String PROP_OAUTH_CLIENTID                    = "oauth.clientid";

   // REST API Properties
   public static final String PROP_REST_AUTHENTICATION_MODE                    = "authentication.mode";
   /**
    * "maxthreads" and "timeout" are bare names; "timeout" is also the last segment of
    * "upgrade.timeout" in the password cache group, so a suffix match would join the two.
    */
   public static final String PROP_REST_MAX_THREADS = "maxthreads";
   public static final String PROP_REST_TIMEOUT = "timeout";
   public static final String PROP_REST_ADDRESS = "apiaddress";
   public static final String PROP_REST_PORT = "apiport";
   /**
    * Only this key and the authentication mode key carry dotted names in the REST group.
    */
   public static final String PROP_REST_ORIGIN_ALLOWEDLIST = "origin.allowedlist";
}
