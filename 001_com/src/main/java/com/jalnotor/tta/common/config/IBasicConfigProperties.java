/*
 * Holds only compile-time String constants, and Java copies those into every class that uses them,
 * so changing a value means rebuilding those classes too. There are three kinds: scope prefixes,
 * complete filter expressions for directory searches, and key suffixes grouped by the scope they
 * belong to. A few constants are full hyphenated attribute names rather than suffixes, and they
 * are used as they stand, with no prefix.
 */
package com.jalnotor.tta.common.config;

/**
 * Each constant below names a property key. The *_BASE_PREFIX values give the scope the key sits
 * under, and the PROP_ and CONFIG_ values give the suffix. For example, PROP_MASTER under
 * HOST_BASE_PREFIX gives "lorranix.config.host.master". Several suffixes, such as "enabled",
 * "datadir" and "binary", repeat across scopes, so a suffix only picks out a single property once
 * a prefix is chosen.
 */
public interface IBasicConfigProperties {
   // Base TFN scopes for config properties.
   public static final String SERVER_BASE_PREFIX = "lorranix.config.server";
   /**
    * These prefixes have no trailing dot, unlike BASE_PREFIX in IBootstrapValues, so a "."
    * separator must be added when a suffix is joined on.
    */
   public static final String HOST_BASE_PREFIX = "lorranix.config.host";
   public static final String SSLDAEMON_BASE_PREFIX = "lorranix.config.ssldaemon";
   public static final String ARRAY_BASE_PREFIX = "lorranix.config.array";
   public static final String APPLAUNCH_BASE_PREFIX = "lorranix.config.applaunch";
   public static final String PASSCACHE_BASE_PREFIX = "lorranix.config.passcache";
   public static final String TOKENCACHE_BASE_PREFIX = "lorranix.config.tokencache";
   public static final String SECURITY_BASE_PREFIX = "lorranix.config.security";
   public static final String COMPONENTS_BASE_PREFIX = "lorranix.config.components";
   public static final String LDAP_BASE_PREFIX = "lorranix.config.ldap";
   public static final String CDM_BASE_PREFIX = "lorranix.config.cdm";
   public static final String DYNDEVICE_BASE_PREFIX = "lorranix.config.dyndevice";
   /**
    * The scope ends in "netletproxy", not "netlet", so a key under it reads, for example,
    * "lorranix.config.netletproxy.datadir".
    */
   public static final String NETLET_BASE_PREFIX = "lorranix.config.netletproxy";
   public static final String TUNING_BASE_PREFIX = "lorranix.config.tuning";
   public static final String LOGIN_BASE_PREFIX = "lorranix.config.login";
   /**
    * The scope segment is "tier3lb", so keys built from this prefix contain that word, not "t3lb".
    */
   public static final String T3LB_BASE_PREFIX = "lorranix.config.tier3lb";
   public static final String PRINTING_BASE_PREFIX = "lorranix.config.printing";
   public static final String AD_BASE_PREFIX = "lorranix.config.ad";
   public static final String AUDIO_BASE_PREFIX = "lorranix.config.audio";
   public static final String AUDIOIN_BASE_PREFIX = "lorranix.config.audioin";
   public static final String SCARD_BASE_PREFIX = "lorranix.config.scard";
   public static final String SERIALPORT_BASE_PREFIX = "lorranix.config.serialport";
   public static final String UNIXAUDIO_BASE_PREFIX = "lorranix.config.unixaudio";
   public static final String UNIXAUDIOIN_BASE_PREFIX = "lorranix.config.unixaudioin";
   public static final String PROFILE_BASE_PREFIX = "lorranix.config.profile";
   public static final String SERVICE_BASE_PREFIX = "lorranix.config.service";
   public static final String SSO_BASE_PREFIX = "lorranix.config.sso";
   /**
    * This scope takes up two dotted segments, "signed" and "data", which matters to any code that
    * splits keys on dots to find their scope.
    */
   public static final String SIGNED_DATA_BASE_PREFIX = "lorranix.config.signed.data";
   public static final String REST_BASE_PREFIX = "lorranix.config.rest";

   // constants for filter searches.
   public static final String SEARCH_ARRAY = "(lorranix-config-name=arraylicensemapping)";
   /**
    * Unlike the other filters, this one is a template: "{0}" is a JNDI filter-argument slot filled
    * from the first element of the arguments array given to a search such as search(query,
    * filterArgs). So an argument "hostA" gives (lorranix-config-host-master=hostA).
    */
   public static final String SEARCH_LICENSEKEYS = "(lorranix-config-host-master={0})";
   /**
    * The filters match on hyphenated attribute names such as lorranix-config-name, not on the
    * dotted property keys, and each one selects a config node by the name it holds.
    */
   public static final String SEARCH_HOST = "(lorranix-config-name=host)";
   public static final String SEARCH_ARRAYCONFIG = "(lorranix-config-name=array)";
   public static final String SEARCH_PRINTING_CONFIG =
               "(lorranix-config-name=printing)";

   // constants for server properties.
   public static final String PROP_ALLOW_ANON_LOGIN = "allowanonloginlabel";
   /**
    * The dot belongs to the suffix, so under SERVER_BASE_PREFIX this key reads
    * "lorranix.config.server.security.mechanism", singular, even though the constant name is
    * plural.
    */
   public static final String PROP_SECURITY_MECHANISMS = "security.mechanism";
   public static final String PROP_SECURITY_INSTALLED = "security.installed";
   public static final String PROP_DROPCONNECTIONSONCHANGE = "dropconnectionsonchange";

   // constants for host properties:
   public static final String PROP_MASTER = "master";
   /**
    * A whole attribute name in the hyphenated filter style, used as it stands and not appended to
    * HOST_BASE_PREFIX. It shares the lorranix-config-host- stem with the attribute that
    * SEARCH_LICENSEKEYS matches on.
    */
   public static final String ATTR_LICENSE_KEYS = "lorranix-config-host-license-keys";
   public static final String PROP_FRESHKEYONRESTART = "freshkeyonrestart";
   public static final String PROP_CRYPTKEY = "cryptkey";
   /**
    * This is the caching key; PROP_TTAPASSWD_TRIED is a separate string, so caching and trying the
    * cached password are independent settings.
    */
   public static final String PROP_TTAPASSWD_CACHED = "cachettaloginpassword";
   public static final String PROP_TTAPASSWD_TRIED = "trycachedttaloginpassword";
   public static final String PROP_SERVICEHELPER = "servicehelper";


   // constants for ssldaemon properties:
   public static final String PROP_SSLDAEMON_CERTFILES = "certfiles";
   public static final String PROP_SSLDAEMON_CAROOTFILES = "rootfiles";
   public static final String PROP_SSLDAEMON_DATADIR = "datadir";
   public static final String PROP_SSLDAEMON_LOGFILTER = "logfilter";
   public static final String PROP_SSLDAEMON_BINARYDIR = "binarydir";
   public static final String PROP_SSLDAEMON_BINARY = "binary";
   public static final String PROP_SSLDAEMON_FAILMODE = "failmode";
   public static final String PROP_SSLDAEMON_QUEUELENGTH = "queuelength";
   public static final String PROP_SSLDAEMON_KEEPALIVEENABLED = "keepaliveenabled";
   /**
    * The three mupp keys share a "mupp." segment, for example
    * "lorranix.config.ssldaemon.mupp.maxconnections", so they sit together under one sub-path.
    */
   public static final String PROP_SSLDAEMON_MAXMUPPCONS = "mupp.maxconnections";
   public static final String PROP_SSLDAEMON_MINMUPPCONS = "mupp.minconnections";
   public static final String PROP_SSLDAEMON_MAXMUPPVCONS = "mupp.maxvirtualconnections";
   public static final String PROP_SSLDAEMON_MUPPENABLED = "mupp.enabled";
   public static final String PROP_SSLDAEMON_PLAINTEXT = "proxyplain";
   /**
    * Listed with the SSL daemon keys despite its SECURITY name. Its suffix, "ciphers", is a
    * different key from "peerssl.ciphers" further down.
    */
   public static final String PROP_SECURITY_CIPHERLIST = "ciphers";
   public static final String PROP_SSLDAEMON_MINPROCESSES = "minprocesses";
   public static final String PROP_SSLDAEMON_MAXPROCESSES = "maxprocesses";
   public static final String PROP_SSLDAEMON_RESTARTDELAY = "restartdelay";
   public static final String PROP_SSLDAEMON_MAXRESTARTS = "maxrestarts";
   public static final String PROP_SSLDAEMON_SPAWNLOAD = "spawnload";
   public static final String PROP_SSLDAEMON_DHPARAMSFILE = "dhparamsfile";

   // constants for array properties:
   public static final String PROP_LOAD_DAEMON = "tier2loadbalancing.daemon";
   public static final String PROP_LOAD_LOGDIR = "tier2loadbalancing.logdir";
   /**
    * Despite the PROP_ prefix, this constant and the next are complete hyphenated attribute names,
    * not dotted suffixes, so they are not joined to ARRAY_BASE_PREFIX.
    */
   public static final String PROP_PRINT_STAT = "lorranix-config-localprint-status";
   public static final String PROP_PRINTJOBLIFETIME =
           "lorranix-config-array-printjoblifetime";

   // constants for printing properties:
   public static final String CONFIG_PRINTING_MAPCLIENTPRINTERS =
           "mapclientprinters";
   /**
    * The printing keys are bare words that go under PRINTING_BASE_PREFIX, so this one gives
    * "lorranix.config.printing.pdfenabled".
    */
   public static final String CONFIG_PRINTING_PDFENABLED =
           "pdfenabled";
   public static final String CONFIG_PRINTING_PDFVIEWERENABLED =
           "pdfviewerenabled";
   public static final String CONFIG_PRINTING_PDFPRINTER =
           "pdfprinter";
   public static final String CONFIG_PRINTING_PDFVIEWER =
           "pdfviewer";
   public static final String CONFIG_PRINTING_PDFDRIVER =
           "pdfdriver";
   public static final String CONFIG_PRINTING_PDFPROMPT =
           "pdfprompt";
   public static final String CONFIG_PRINTING_PDFISDEFAULT =
           "pdfisdefault";
   public static final String CONFIG_PRINTING_PDFVIEWERISDEFAULT =
           "pdfviewerisdefault";

   // constants for audio properties:
   public static final String CONFIG_AUDIO_ENABLED =
           "enabled";
   /**
    * This string equals CONFIG_AUDIO_ENABLED, so an equals test on the key text alone cannot tell
    * audio from audio input. Code must track which prefix it used.
    */
   public static final String CONFIG_AUDIOIN_ENABLED =
           "enabled";

   // constants for scard properties:
   public static final String CONFIG_SCARD_ENABLED = "enabled";

   // constants for serialport properties:
   public static final String CONFIG_SERIALPORT_ENABLED = "enabled";

   // constants for Unix audio properties:
   public static final String CONFIG_UNIXAUDIO_ENABLED = "enabled";
   /**
    * This is the same string as CONFIG_UNIXAUDIO_ENABLED, so only UNIXAUDIOIN_BASE_PREFIX selects
    * the input setting.
    */
   public static final String CONFIG_UNIXAUDIOIN_ENABLED = "enabled";

   // constants for all config nodes.
   public static final String PROP_URL = "url";

   // constants for servers (in nodes and profile).
   public static final String PROP_USE_PROFILE = "useprofile";
   /**
    * The key word is "useens" although the constant says SEARCH_ENS. The same word reappears as
    * the last segment of PROP_3RDPARTY_LDAPPROFILE_CLOSEST.
    */
   public static final String PROP_SEARCH_ENS = "useens";
   public static final String PROP_SAFEMODE_LOGINAUTHORITY = "safemodeloginauthority";
   public static final String PROP_SERVER_LICENSING_LOGIN_FILTER = "licensingloginfilter";
   public static final String PROP_LICENSE_SEED = "seed";

   // constants for netlet proxy (in nodes and profile).
   public static final String PROP_NETLETPROXY_LISTENPORT = "netletproxy.listenport";

   // constants for a netlet properties.
   public static final String PROP_NETLETPROXY_DATADIR = "datadir";
   /**
    * These are the same strings as the SSL daemon's binarydir and binary keys, so netlet proxy
    * settings are told apart only through NETLET_BASE_PREFIX.
    */
   public static final String PROP_NETLETPROXY_BINARYDIR = "binarydir";
   public static final String PROP_NETLETPROXY_BINARY = "binary";

   // constants for tuning properties.
   public static final String PROP_NOTRESPONDING_TIMEOUT = "notresponding.status.timeout";
   public static final String PROP_GETSESSIONS_TIMEOUT = "getsessions.status.timeout";
   public static final String PROP_PEERSOAP_TIMEOUT = "peer.soap.timeout";

   // constants for AD properties.
   public static final String PROP_AD_DEFAULT_DOMAIN = "default.domain";
   public static final String PROP_AD_BASE_DOMAIN = "base.domain";
   public static final String PROP_AD_SSL         = "usessl";
   /**
    * The two SSL ports are separate keys, dc.ssl.port and gc.ssl.port, so each holds its own
    * value.
    */
   public static final String PROP_AD_DC_SSL_PORT = "dc.ssl.port";
   public static final String PROP_AD_GC_SSL_PORT = "gc.ssl.port";
   public static final String PROP_AD_ALWAYSUSEGC = "alwaysusegc";

   // constants for ldap properties.
   public static final String PROP_LDAP_TIMEOUT = "timeout";
   /**
    * The plain "timeout" key above and the dotted ".timeout" keys are distinct. For example,
    * "discovery.timeout" never replaces "timeout" under the same prefix.
    */
   public static final String PROP_LDAP_DISCOVERY_TIMEOUT = "discovery.timeout";
   public static final String PROP_SERVER_KEYFILE = "keyfile";
   /**
    * The peer SSL keys share a "peerssl." segment. Because "peerssl.ciphers.order" begins with
    * "peerssl.ciphers", any prefix match on the shorter key also catches the longer one.
    */
   public static final String PROP_PEERSSL_ENABLED = "peerssl.enabled";
   public static final String PROP_PEERSSL_CIPHERS = "peerssl.ciphers";
   public static final String PROP_PEERSSL_CIPHERS_ORDER = "peerssl.ciphers.order";
   public static final String PROP_LDAP_LDAPGROUPS_TIMEOUT = "ldapgroups.timeout";
   public static final String PROP_LDAP_LDAPCONNS_TIMEOUT = "ldapconns.timeout";
   public static final String PROP_LDAP_LDAPCONNLOOKUPS_TIMEOUT = "ldapconnlookups.timeout";
   public static final String PROP_LDAP_USE_PKI = "pki.enabled";

   // constants for login properties.
   public static final String PROP_LDAP_ENABLED = "searchldaploginauthority";
   /**
    * Login authority switches are single words ending in "loginauthority", not dotted ".enabled"
    * keys. The key for PROP_LDAP_ENABLED is "searchldaploginauthority".
    */
   public static final String PROP_AD_ENABLED = "adloginauthority";

   // constants for ldap groups properties.
   public static final String PROP_SERVICE_OBJECTS = "objects";
   public static final String PROP_LDAPGROUPS_ENABLED = "ldapgroups.enabled";
   public static final String PROP_NESTED_GROUP_DEPTH = "nested.group.depth";
   public static final String PROP_OBJECT_MEMBER_ATTRIBUTES = "object.member.attributes";
   public static final String PROP_OBJECT_SHORT_ATTRIBUTES = "object.short.attributes";
   public static final String PROP_GROUP_MEMBER_ATTRIBUTES = "group.member.attributes";
   public static final String PROP_GROUP_SHORT_ATTRIBUTES = "group.short.attributes";
   public static final String PROP_SUPPORT_TOKEN_GROUPS = "support.token.groups";
   /**
    * Two pairs are easy to confuse: this key and "thirdparty.enabled", and "securidloginauthority"
    * and "securid.enabled". Within each pair the strings differ, so they are separate settings.
    */
   public static final String PROP_3RDPARTY_LOGIN_ENABLED = "thirdpartyloginauthority";
   /**
    * This is "thirdpartyldapcandidate." joined to the words used by PROP_SEARCH_ENS and
    * PROP_USE_PROFILE. The result stays distinct from plain "useens" and "useprofile".
    */
   public static final String PROP_3RDPARTY_LDAPPROFILE_CLOSEST
                                                 = "thirdpartyldapcandidate.useens";
   public static final String PROP_3RDPARTY_LDAPPROFILE_DEFAULT
                                                 = "thirdpartyldapcandidate.useprofile";
   public static final String PROP_SECURID_LOGIN_ENABLED = "securidloginauthority";

   // constants for ldap group filter.
   public static final String PROP_GROUP_NAME_FILTER = "group.name.filter";

   // constants for third party login properties.
   public static final String PROP_3RDPARTY_ENABLED = "thirdparty.enabled";

   // constants for securid login properties.
   public static final String PROP_SECURID_SEARCHENS = "securid.searchens";
   /**
    * The SecurID keys share a "securid." segment, so these search flags are separate from the
    * plain "useens" key.
    */
   public static final String PROP_SECURID_SEARCHDS = "securid.searchds";
   public static final String PROP_SECURID_ALLOWPROFILE = "securid.allowprofile";
   public static final String PROP_SECURID_ENABLED = "securid.enabled";

   // constants for server properties:
   public static final String PROP_COMMAND_CONSTRAINTS = "commandconstraints";
   /**
    * Several keys from here on are dotted suffixes meant for SIGNED_DATA_BASE_PREFIX. For example,
    * "auth.enabled" becomes "lorranix.config.signed.data.auth.enabled".
    */
   public static final String PROP_SIGNED_DATA_AUTH_ENABLED = "auth.enabled";
   public static final String PROP_SIGNED_DATA_AUTH_ATTRIBS = "auth.uid.attributes";
   public static final String PROP_SIGNED_DATA_TIME_RANGE = "time.range";
   public static final String PROP_SIGNED_DATA_ALGORITHM_WHITELIST = "signature.algorithm.whitelist";
   public static final String PROP_SERVER_ALLOW_CLIENT_ACCESS_URL = "allow.client.access.url";
}
