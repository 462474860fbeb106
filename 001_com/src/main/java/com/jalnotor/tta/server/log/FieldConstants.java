/*
 * Key names for the fields of a log message. Each is a map key in JServerLogMessage, and
 * writeLogMessage prints it unescaped as key=value, separated by commas and ampersands. That is
 * why every value uses only lowercase letters, digits and hyphens, and any new key must avoid '&',
 * ',', '=' and line breaks. All values are distinct; a shared value would let one field overwrite
 * another in the message's Hashtable.
 */
package com.jalnotor.tta.server.log;

/**
 * This is the collection of the field (keys) used to log any fields generated 
 * in the logging for TTA server.
 */
public interface FieldConstants {
    /**
     * Set on every message from the process ID fetched once and cached; toString prints it as
     * "(pid N)".
     */
    final static public String FIELD_PID = "pid";
    /**
     * Holds the name of the thread that built the message, not the thread that later writes it
     * out.
     */
    final static public String FIELD_THREAD = "thread";
    /**
     * Holds a per-process number that rises with every message; toString prints it after '#'. It
     * is the send time in milliseconds unless that would not exceed the last id, in which case it
     * is the last id plus one.
     */
    final static public String FIELD_ID = "id";
    /**
     * Not stored in the field map; writeLogMessage always writes it first from the event's
     * category, so setting it as a field would print a second category entry.
     */
    final static public String FIELD_CATEGORY = "category";
    /**
     * Holds the epoch milliseconds read at construction; the same reading drives the id.
     */
    final static public String FIELD_SYSTIME = "systime";
    /**
     * Formatted as yyyy/MM/dd HH:mm:ss.SSS from a second clock read, so it can trail systime by a
     * millisecond or more.
     */
    final static public String FIELD_DATE = "date";
    /**
     * Holds the peer DNS name from the basic server policy, cached statically at the first
     * construction.
     */
    final static public String FIELD_LOCALHOST = "localhost";

    /**
     * Contains the explanation string for a log event.
     */
    final static public String FIELD_INFO = "info";
    /**
     * From here on, keys are set by callers through setField; a null value is skipped, and setting
     * a key again replaces its earlier value.
     */
    final static public String FIELD_EVENT = "event";
    final static public String FIELD_TIME_PERIOD = "time-period";
    final static public String FIELD_JAVA_PROPERTIES = "java-properties";
    final static public String FIELD_EXTERNAL_INFO = "external-info";
    /**
     * Distinct from "filename", so a message may carry both fields.
     */
    final static public String FIELD_FILE = "file";
    final static public String FIELD_JAVA_CLASS = "java-class";
    final static public String FIELD_JAVA_EXCEPTION = "java-exception";
    final static public String FIELD_THROWABLE_STACK_TRACE = "throwable-stack-trace";
    final static public String FIELD_USER = "user";
    final static public String FIELD_TFN_NAME = "tfn-name";
    final static public String FIELD_HOST = "host";
    final static public String FIELD_LOCATION = "location";
    final static public String FIELD_IP_ADDRESS = "ip-address";
    final static public String FIELD_IP_PORT = "ip-port";
    final static public String FIELD_NAMESPACE = "namespace";
    final static public String FIELD_ATTRIBUTES = "attributes";
    final static public String FIELD_ATTRIBUTE_NAME = "attribute-name";
    final static public String FIELD_URL = "url";
    final static public String FIELD_ENCODING_NAME = "encoding-name";
    final static public String FIELD_LOCK = "lock";
    final static public String FIELD_COMMAND_LINE = "command-line";
    /**
     * Separate from "systime", "utime", "seconds" and "timestamp"; each is its own map entry.
     */
    final static public String FIELD_TIME = "time";
    final static public String FIELD_STATE = "state";
    final static public String FIELD_TFN_FLAVOUR = "tfn-flavour";
    /**
     * Seven keys share the jndi- prefix; they are separate entries, not parts of one value.
     */
    final static public String FIELD_JNDI_EVENT_TYPE = "jndi-event-type";
    final static public String FIELD_JNDI_BINDING = "jndi-binding";
    final static public String FIELD_JNDI_CHANGE_INFO = "jndi-change-info";
    final static public String FIELD_JNDI_SEARCH_CONTROLS = "jndi-search-controls";
    final static public String FIELD_JNDI_SEARCH_FILTER = "jndi-search-filter";
    final static public String FIELD_JNDI_FILTER_ARGS = "jndi-filter-args";
    final static public String FIELD_JNDI_NAME = "jndi-name";
    final static public String FIELD_JAVA_OBJECT = "java-object";

    /**
     * Keys with the repl- prefix.
     */
    final static public String FIELD_REPL_DELTA_ACTION = "repl-delta-action";
    final static public String FIELD_REPL_REPLICA_VERSION = 
	"repl-replica-version";

    /**
     * Six keys share the license- prefix.
     */
    final static public String FIELD_LICENSE_TYPE = "license-type";
    final static public String FIELD_LICENSE_CONSUMED = "license-consumed";
    final static public String FIELD_LICENSE_DELTA = "license-delta";
    final static public String FIELD_LICENSE_AVAILABLE = "license-available";
    final static public String FIELD_LICENSE_KEY = "license-key";
    final static public String FIELD_LICENSE_COMPONENTS = "license-components";

    /**
     * Keys with the lbs- prefix; the three that follow use lb- instead, a different prefix.
     */
    final static public String FIELD_LBS_IO = "lbs-io";
    final static public String FIELD_LBS_STATE = "lbs-state";
    final static public String FIELD_LBS_VARIABLE_SETTING = 
	"lbs-variable-setting";
    final static public String FIELD_LBS_ITEM_STR = "lbs-item-str";
    final static public String FIELD_LBS_ITEM_INT = "lbs-item-int";
    /**
     * A separate key from "lbs-item-int", not a second value under it.
     */
    final static public String FIELD_LBS_ITEM_INT2 = "lbs-item-int2";
    final static public String FIELD_LBS_CONFIG = "lbs-config";
    final static public String FIELD_LB_CPUTABLE_REF = "lb-cputable-ref";
    final static public String FIELD_LB_CPUTABLE_ENTRY = "lb-cputable-entry";
    final static public String FIELD_LB_SESSIONTABLE_SESSIONCOUNT = 
	"lb-sessiontable-sessioncount";
    
    final static public String FIELD_COMMAND_ROLE = "command-role";
    final static public String FIELD_HEAP_SIZE = "heap-size";
    final static public String FIELD_METRICS_ID = "metrics-id";
    
    /**
     * Distinct from "time" and "systime"; nothing shown sets it automatically.
     */
    final static public String FIELD_UTIME = "utime";
    final static public String FIELD_PRINT_JOB_NAME = "print-job-name";
    final static public String FIELD_PRINT_PACKET = "print-packet";
    final static public String FIELD_JOSI_TOKEN = "josi-token";
    final static public String FIELD_JOSI_OBJECT = "josi-object";
    /**
     * Five keys share the http- prefix.
     */
    final static public String FIELD_HTTP_METHOD = "http-method";
    final static public String FIELD_HTTP_URI = "http-uri";
    final static public String FIELD_HTTP_ERROR_CODE = "http-error-code";
    final static public String FIELD_HTTP_ERROR_DESC = "http-error-desc";
    final static public String FIELD_HTTP_ERROR_MESSAGE = "http-error-message";
    /**
     * Keys starting with launch- are spread through this interface: launch-redirect-flag,
     * launch-session-name, launch-group, launch-host-group, launch-host-group2, launch-force-auth
     * and launch-toggle.
     */
    final static public String FIELD_LAUNCH_REDIRECT_FLAG = 
	"launch-redirect-flag";
    final static public String FIELD_LAUNCH_SESSION_NAME = 
	"launch-session-name";
    final static public String FIELD_TIER2_LOAD_BALANCING_POLICY = 
	"tier2-load-balancing-policy";
    final static public String FIELD_LAUNCH_GROUP = "launch-group";

    /**
     * Keys with the admin- prefix. Several mirror other keys ("admin-tfn-name" beside "tfn-name",
     * "admin-hostname" beside "host", "admin-bean-name" beside "bean-name") yet remain separate
     * map entries.
     */
    final static public String FIELD_ADMIN_OBJECT = "admin-object";
    final static public String FIELD_ADMIN_OBJECT_LIST = "admin-object-list";
    final static public String FIELD_ADMIN_GUI_COMPONENT_NAME = 
	"admin-gui-component-name";
    final static public String FIELD_ADMIN_NAME = "admin-name";
    final static public String FIELD_ADMIN_EVENT_TYPE = "admin-event-type";
    final static public String FIELD_ADMIN_GUI_OPERATION_KEY = 
	"admin-gui-operation-key";
    final static public String FIELD_ADMIN_PROBLEM_DESCRIPTION = 
	"admin-problem-description";
    final static public String FIELD_ADMIN_TFN_NAME = "admin-tfn-name";
    final static public String FIELD_ADMIN_ENS_NAME = "admin-ens-name";
    final static public String FIELD_ADMIN_DRAG_NAME = "admin-drag-name";
    final static public String FIELD_ADMIN_DATAFLAVOR = "admin-dataflavor";
    final static public String FIELD_ADMIN_TTATYPE = "admin-ttatype";
    final static public String FIELD_ADMIN_RESOURCE_KEY = 
	"admin-resource-key";
    final static public String FIELD_ADMIN_RESOURCE_VALUE = 
	"admin-resource-value";
    final static public String FIELD_ADMIN_BEAN_NAME = "admin-bean-name";
    final static public String FIELD_ADMIN_BUNDLE_KEY = "admin-bundle-key";
    final static public String FIELD_ADMIN_BUNDLE_NAME = "admin-bundle-name";
    final static public String FIELD_ADMIN_BUNDLE_CONTENT = 
	"admin-bundle-content";
    final static public String FIELD_ADMIN_HOSTNAME = "admin-hostname";
    final static public String FIELD_EXTERNAL_PROG_EXIT_CODE = 
	"external-prog-exit-code";
    final static public String FIELD_SERVICE_METHOD = "service-method";
    final static public String FIELD_SERVICE_NAME = "service-name";
    /**
     * These three keys share the log- prefix.
     */
    final static public String FIELD_LOG_FILTER = "log-filter";
    final static public String FIELD_LOG_CATEGORY = "log-category";
    final static public String FIELD_LOG_SINK = "log-sink";

    final static public String FIELD_DISAMBIGUATION_ATTRIBUTE = 
	"disambiguation-attribute";
    final static public String FIELD_IP_FILTER_ACTION = "ip-filter-action";

    final static public String FIELD_SECURITY_TYPE = "security-type";

    final static public String FIELD_COMPONENT = "component";
    final static public String FIELD_SERVER_ROLE = "server-role";
    final static public String FIELD_SERVER_STATUS = "server-status";
    
    /**
     * Separate from "session-id" and from "admin-session-id".
     */
    final static public String FIELD_SESSION_NUMBER = "session-number";
    final static public String FIELD_SESSION_ID = "session-id";
    final static public String FIELD_WORKER_COUNT = "worker-count";
    
    final static public String FIELD_LAUNCH_HOST_GROUP = "launch-host-group";
    /**
     * Keys with the lbt3- prefix run from here through the charsession entries, mixed with
     * unprefixed keys such as mupp-id, connection-id and protocol-type.
     */
    final static public String FIELD_LBT3_SET = "lbt3-set";
    final static public String FIELD_LBT3_HOSTS = "lbt3-hosts";
    final static public String FIELD_LBT3_STATISTIC_NAME = 
    	"lbt3-statistic-name";
    final static public String FIELD_LBT3_STATISTIC_VALUE = 
    	"lbt3-statistic-value";
    final static public String FIELD_LBT3_STATISTIC_MAX = 
    	"lbt3-statistic-max";
    final static public String FIELD_LBT3_ID = "lbt3-id";
    final static public String FIELD_LBT3_SP = "lbt3-sp";
    final static public String FIELD_LBT3_TIMESTAMP = 
    	"lbt3-timestamp";
    final static public String FIELD_LBT3_ALGORITHM = "lbt3-algorithm";
    final static public String FIELD_LBT3_RETRIES = "lbt3-retries";
	
    final static public String FIELD_LBT3_TIMEOUT = "lbt3-timeout";
    /**
     * A distinct key from "launch-host-group"; the trailing 2 is part of the name.
     */
    final static public String FIELD_LAUNCH_HOST_GROUP2 = 
    	"launch-host-group2";
    final static public String FIELD_LBT3_STATUS = "lbt3-status";
    final static public String FIELD_LBT3_LAUNCHSTATE = 
    	"lbt3-launchstate";
    final static public String FIELD_LBT3_WINDOWSIZE = 
    	"lbt3-windowsize";
    final static public String FIELD_LBT3_SAMPLERATE = 
    	"lbt3-samplerate";
    final static public String FIELD_LBT3_REPLYFREQUENCY = 
    	"lbt3-replyfrequency";
    final static public String FIELD_LBT3_PERCENTCHANGE = 
    	"lbt3-percentchange";
    final static public String FIELD_LBT3_WEIGHTING = "lbt3-weighting";
    final static public String FIELD_LBT3_WINSESSIONCOST = 
    	"lbt3-winsessioncost";
    final static public String FIELD_LBT3_WINSESSIONLIFETIME = 
    	"lbt3-winsessionlifetime";
    final static public String FIELD_LBT3_ADDRESS = "lbt3-address";
    final static public String FIELD_LBT3_REQUEST = "lbt3-request";
    final static public String FIELD_LBT3_RESPONSE = "lbt3-response";
    final static public String FIELD_LBT3_SPARECAPACITIES = 
    	"lbt3-sparecapacities";
    final static public String FIELD_LBT3_STATISTICS = "lbt3-statistics";
    final static public String FIELD_LBT3_XSESSIONCOST = 
    	"lbt3-xsessioncost";
    final static public String FIELD_LBT3_XSESSIONLIFETIME = 
    	"lbt3-xsessionlifetime";
    final static public String FIELD_MUPP_ID = "mupp-id";
    final static public String FIELD_CONNECTION_ID = "connection-id";
    final static public String FIELD_PROTOCOL_TYPE = "protocol-type";
    
    final static public String FIELD_LBT3_CHARSESSIONCOST = 
    	"lbt3-charsessioncost";
    
    final static public String FIELD_LBT3_CHARSESSIONLIFETIME = 
    	"lbt3-charsessionlifetime";
    
    /**
     * Set by callers only; if the value is an Object[], writeLogMessage prints its elements joined
     * by '&'.
     */
    final static public String FIELD_ARRAY_SIZE = "array-size";
    final static public String FIELD_NUMBER_OF_ENTRIES = 
    	"number-of-entries";
	
    final static public String FIELD_SHORT_NAME = "short-name";
    final static public String FIELD_SECONDS = "seconds";
    /**
     * A plain field; the error and warning headers in toString are chosen from the category
     * suffix, not from this field.
     */
    final static public String FIELD_LEVEL = "level";
    
    /**
     * Distinct from "event"; both may appear in one message.
     */
    final static public String FIELD_EVENTNAME = "eventname";
    final static public String FIELD_FAULT_CODE = "fault-code";
    final static public String FIELD_FAULT_STRING = "fault-string";
    /**
     * Keys with the soap- prefix are separate from "connection-id" and "transaction-id".
     */
    final static public String FIELD_SOAP_CONNECTION_ID = 
    	"soap-connection-id";
    final static public String FIELD_CLIENT_ID = "client-id";
    final static public String FIELD_EMULATORSESSION_ID = 
    	"emulatorsession-id";
    final static public String FIELD_EVENTKEYS = "eventkeys";
    final static public String FIELD_ENTRYNAME = "entryname";
    final static public String FIELD_LAUNCH_FORCE_AUTH = "launch-force-auth";
    final static public String FIELD_LAUNCH_TOGGLE = "launch-toggle";
    final static public String FIELD_TRANSACTION_ID = "transaction-id";
    final static public String FIELD_SOAP_RESPONSE = "soap-response";
    /**
     * Separate from "attributes" and "attribute-name"; all three can coexist.
     */
    final static public String FIELD_ATTRIBUTE = "attribute";
    final static public String FIELD_JOIN = "join";
    final static public String FIELD_CLIENT_IP = "client-ip";
    final static public String FIELD_CALL_COUNT = "call-count";
    final static public String FIELD_SERVER_NAME = "server-name";
    final static public String FIELD_BEAN_NAME = "bean-name";
    final static public String FIELD_METHOD_NAME = "method-name";
    final static public String FIELD_REQUEST_COUNT = "request-count";
    final static public String FIELD_POOL_NAME = "pool-name";
    final static public String FIELD_OBJECT_ARRAY = "object-array";
    final static public String FIELD_ADMIN_SESSION_ID = 
    	"admin-session-id";
    final static public String FIELD_KEYWORD = "keyword";
    final static public String FIELD_AUTH_NAME = "auth-name";
    final static public String FIELD_TCC_VERSION = "tcc-version";
    final static public String FIELD_EMULATOR_SESSIONS = 
    	"emulator-sessions";
    final static public String FIELD_REALM = "realm";
    final static public String FIELD_OBJECT_TYPE = "object-type";
    final static public String FIELD_TREE_NAME = "tree-name";
    /**
     * Paired keys for a before-and-after integer; each is written as its own key=value entry.
     */
    final static public String FIELD_ORIGINAL_INT = "original-int";
    final static public String FIELD_NEW_INT = "new-int";
    final static public String FIELD_SERVER_LIST = "server-list";
    final static public String FIELD_DOWN_SERVER_LIST = 
    	"down-server-list";
    final static public String FIELD_LISTENER_ACTION = 
    	"listener-action";
    /**
     * Three related keys, each written as its own entry.
     */
    final static public String FIELD_OBJECTSCREATED = 
    	"objectscreated";
    final static public String FIELD_OBJECTSMODIFIED = 
    	"objectsmodified";
    final static public String FIELD_OBJECTSDELETED = 
    	"objectsdeleted";
    final static public String FIELD_CURRENTDSSIZE = 
    	"currentdssize";
    final static public String FIELD_NEWDSSIZE = "newdssize";
    final static public String FIELD_DETAILS = "details";
    final static public String FIELD_SECURID_SESSION = 
    	"securid-session";
    final static public String FIELD_FQ_NAME = "fq-name";
    final static public String FIELD_RESOURCE = "resource";
    final static public String FIELD_PASSCACHE_LENGTH = 
    	"passcache-length";
    final static public String FIELD_FILENAME = "filename";
    final static public String FIELD_PASSCACHEEVENT = 
    	"passcacheevent";
    final static public String FIELD_LOGIN_CODE = "login-code";
    /**
     * Four keys end in -ciphersuites; an Object[] value prints as elements joined by '&'.
     */
    final static public String FIELD_SUPPORTED_CIPHERSUITES = 
    	"supported-ciphersuites";
    final static public String FIELD_CONFIGURED_CIPHERSUITES = 
    	"configured-ciphersuites";
    final static public String FIELD_ENABLED_CIPHERSUITES = 
    	"enabled-ciphersuites";
    final static public String FIELD_UNSUPPORTED_CIPHERSUITES = 
    	"unsupported-ciphersuites";
    /**
     * Distinct from "time", "systime" and "utime".
     */
    final static public String FIELD_TIMESTAMP = "timestamp";
}
