package com.sun.directoryservices.control;

/**
 * Interface containing constants defining advanced configuration controls
 * supported by the Java Directory Services API.
 *
 * <p>These control constants are split into several interfaces depending on
 * their scope.  For example, {@link AdvancedControls.Connect} defines controls
 * that affect how connections are managed, whereas {@link
 * AdvancedControls.Query} defines controls that affect how search queries are
 * built and executed.</p>
 */
public interface AdvancedControls {

    /**
     * Language Culture specifier in locale format:
     * {@code <language>[_<country>[_<variant>]]}, interpreted using
     * Java standard {@link java.util.Locale} conventions.
     *
     * <p>If not specified, the control value is {@code service.LOCALE}.
     * @see java.util.Locale
     * @see java.util.Locale#toString()
     */
    public static final String LOCALE = "service.LOCALE";

    /**
     * If true, ignore the configured Base URL. If not specified, the control value is
     * {@code service.IGNORE_URL_BASE}.
     */
    public static final String IGNORE_URL_BASE = "service.IGNORE_URL_BASE";

    /**
     * Maximum number of attempts to retry an operation.  If not specified, the
     * control value is {@code connector.MAX_RETRY_ATTEMPTS}.
     */
    public static final String MAX_RETRY_ATTEMPTS = "connector.MAX_RETRY_ATTEMPTS";

    /**
     * Naming syntax used for user and service identifiers.
     *
     * If not specified, the control value is {@code service.NAMING_SYNTAX}
     */
    public static final String NAMING_SYNTAX = "service.NAMING_SYNTAX";


    /**
     * Advanced controls applicable to Active Directory data sources.
     */
    public static interface ActiveDirectory {
        /**
         * Scope to search.
         * If not specified, the control value is {@code service.ad.forest.DOMAIN_SCOPE}.
         */
        public static final String DOMAIN_SCOPE         = "service.ad.forest.DOMAIN_SCOPE";

        /**
         * Ignore the domain base when determining the initial search base context.
         * If not specified, the control value is {@code service.ad.IGNORE_DOMAIN_BASE}.
         */
        public static final String IGNORE_DOMAIN_BASE   = "service.ad.IGNORE_DOMAIN_BASE";

        /**
         * Domain search base specifiers. The domains in this list correspond to the domains
         * available for LDAP authentication.
         * If not specified, the control value is {@code service.ad.forest.DOMAIN_INIT_LIST}.
         */
        public static final String DOMAIN_INIT_LIST     = "service.ad.forest.DOMAIN_INIT_LIST";

        /**
         * Domain id filter used to select the domains searched when identifying a user.
         * If not specified, the control value is {@code service.ad.forest.DOMAIN_ID_FILTER}.
         */
        public static final String DOMAIN_ID_FILTER     = "service.ad.forest.DOMAIN_ID_FILTER";

        /**
         * Require that the Forest Domain context is explicitly identified,
         * and do not attempt domain detection.
         * If not specified, the control value is {@code service.ad.forest.SKIP_DOMAIN_DETECTION}.
         */
        public static final String SKIP_DOMAIN_DETECTION = "service.ad.forest.SKIP_DOMAIN_DETECTION";


        /**
         * User suffix to domain name mapping (format &lt;suffix&gt;=&lt;domain&gt;).
         * Using a user suffix construct, the user name can be matched to its directory
         * domain. For example, {@code user@corp.example} can be used with the following
         * user suffix map: {@code corp.example=corp.example.com}.
         * If not specified, the control value is {@code auth.ad.USER_SUFFIX_MAP}.
         */
        public static final String USER_SUFFIX_MAP = "auth.ad.USER_SUFFIX_MAP";

        /**
         * Whether Active Directory sites configuration is used.
         * If not specified, the control value is {@code service.ad.IS_SITE_AWARE}.
         */
        public static final String IS_SITE_AWARE = "service.ad.IS_SITE_AWARE";

        /**
         * Explicit site name specifier, such as "Default-First-Site-Name".
         * If not specified, the control value is {@code service.ad.LOCAL_SITE_NAME}.
         */
        public static final String LOCAL_SITE_NAME = "service.ad.LOCAL_SITE_NAME";

        /**
         * Enable the use of the tokenGroups attribute to find group tokens.
         * If not specified, the control value is {@code search.USE_TOKEN_GROUPS}.
         */
        public static final String USE_TOKEN_GROUPS = "search.USE_TOKEN_GROUPS";

        /**
         * tokenGroups attributes used to find group tokens.
         * If not specified, the control value is {@code search.TOKENGROUPS_ATTRIBUTES}.
         */
        public static final String TOKENGROUPS_ATTRIBUTES = "search.TOKENGROUPS_ATTRIBUTES";

        /**
         * objectSID attribute to identify binary encoded SIDs
         * If not specified, the control value is {@code search.OBJECTSID_ATTRIBUTES}.
         */
        public static final String OBJECTSID_ATTRIBUTE = "search.OBJECTSID_ATTRIBUTES";

        /**
         * Use the domain id_filter to perform the user lookup.
         * If not specified, the control value is {@code auth.ad.DOMAIN_USER_ID_FILTER}.
         */
        public static final String DOMAIN_USER_ID_FILTER = "auth.ad.DOMAIN_USER_ID_FILTER";

    }

    /**
     * Advanced controls used to configure online password updates.
     */
    public static interface PasswordUpdate {
        /**
         * The user password attribute used with directory services.
         * If not specified, the control value is {@code user.PASSWORD_ATTRIBUTE}.
         */
        public static final String USER_PASSWORD_ATTRIBUTE = "user.PASSWORD_ATTRIBUTE";

        /**
         * Use the current user credential with directory service
         * password update mechanism.
         */
        public static final String MODE_LDAPUSER = "ldapuser";

        /**
         * Use the service administration credential with directory service
         * password update mechanism.
         */
        public static final String MODE_LDAPADMIN = "ldapadmin";

        /**
         * Use Kerberos password update mechanism with current user credential.
         */
        public static final String MODE_KPASSWD = "kpasswd";

        /**
         * Use the service administration credential and Kerberos password update
         * protocol to update the user password.
         */
        public static final String MODE_TTAKPASSWD = "ttakpasswd";

        /**
         * Full path and command for {@code kpasswd}.
         * If not specified, the control value is {@code auth.password.KPASSWD_CMD}.
         */
        public static final String KPASSWD_COMMAND = "auth.password.KPASSWD_CMD";

        /**
         * Treat a non-zero return code from kpasswd as a password update failure.
         * If not specified, the control value is {@code auth.password.KPASSWD_EXITCODE_FOR_ERRS}.
         */
        public static final String KPASSWD_USE_EXITCODE_FOR_ERRORS = "auth.password.KPASSWD_EXITCODE_FOR_ERRS";

        /**
         * Prefix of the controls holding regular expression patterns used to
         * search {@code kpasswd} result output.
         */
        public static final String KPASSWD_ERR_RE_PREFIX = "auth.password.KPASSWD_ERR_RE";

        /**
         * Full path and command for the ttakpasswd password update.
         * If not specified, the control value is {@code auth.password.TTAKPASSWD_CMD}.
         */
        public static final String TTAKPASSWD_COMMAND = "auth.password.TTAKPASSWD_CMD";

        /**
         * Properties passed to create runtime environment for the
         * ttakpasswd password update.
         * If not specified, the control value is {@code auth.password.TTAKPASSWD_ENV}.
         */
        public static final String TTAKPASSWD_ENV = "auth.password.TTAKPASSWD_ENV";

        /**
         * Identifies a password operation that should use the LDAP administrator
         * credential to attempt user password update, rather than the user signon
         * credential.
         * If not specified, the control value is {@code auth.password.FORCE_LDAPADMIN_UPDATE}.
         */
        public static final String FORCE_LDAPADMIN_UPDATE = "auth.password.FORCE_LDAPADMIN_UPDATE";
    }

    /**
     * Advanced controls used to support configuration of search queries.
     */
    static public interface Query {
        /**
         * List of <em>binary</em> attributes to be converted to Java byte[]
         * for the duration of this operation.
         */
        public static final String BINARY_ATTRIBUTES = "search.BINARY_ATTRIBUTES";

        /**
         * Alias dereferencing setting for the operation.
         */
        public static final String DEREF_ALIASES = "search.DEREF_ALIASES";

        /**
         * Maximum number of search results to include in any search result
         * set.
         */
        public static final String COUNT_LIMIT = "search.COUNT_LIMIT";
    }

    /**
     * Authentication and password-change controls. Each constant is the key itself, so the "if not
     * specified" value equals the key string. The Java name AUTH_MODE_OVERRIDES and its key
     * "core.auth.MODE_OVERRIDE" differ, so search by the key string, not the field name.
     */
    public static interface Auth {
        /**
         * Controls if the user password should be checked against the directory password policy
         * before executing a password change operation.
         * If not specified, the control value is {@code auth.CHECK_PWD_POLICY}.
         */
        public static final String CHECK_PWD_POLICY = "auth.CHECK_PWD_POLICY";

        /**
         * Password expiry warning threshold used when retrieving password expiry details.
         *
         * If not specified, the control value is {@code auth.PWD_EXPIRY_WARNING_THRESHOLD}.
         */
        public static final String PWD_EXPIRY_WARNING_THRESHOLD = "auth.PWD_EXPIRY_WARNING_THRESHOLD";

        /**
         * Password expiry failure threshold used when retrieving password expiry details.
         *
         * If not specified, the control value is {@code auth.PWD_EXPIRY_FAILURE_THRESHOLD}.
         */
        public static final String PWD_EXPIRY_FAILURE_THRESHOLD = "auth.PWD_EXPIRY_FAILURE_THRESHOLD";

        /**
         * Controls if password policy should only cause a warning rather than causing change
         * password operation to fail if the password does not comply with policy.
         *
         * If not specified, the control value is {@code auth.PWD_POLICY_WARN_ONLY}.
         */
        public static final String PWD_POLICY_WARN_ONLY = "auth.PWD_POLICY_WARN_ONLY";

        /**
         * Override the configured authentication mode for the operation.
         * If not specified, the control value is {@code core.auth.MODE_OVERRIDE}.
         */
        public static final String AUTH_MODE_OVERRIDES = "core.auth.MODE_OVERRIDE";

        /**
         * Authentication exceptions that cause an automatic failure.
         * If not specified, the control value is {@code auth.AUTO_FAIL_EXCEPTIONS}.
         */
        public static final String AUTO_FAIL_EXCEPTIONS = "auth.AUTO_FAIL_EXCEPTIONS";

        /**
         * Variable identifier in filter templates.
         */
        public static final String FILTER_VAR_IDENTIFIER = "auth.FILTER_VAR_IDENTIFIER";

        /**
         * Variable terminator in filter templates.
         */
        public static final String FILTER_VAR_TERMINATOR = "auth.FILTER_VAR_TERMINATOR";

        /**
         * If true, this control permits the use of empty (zero length) passwords when
         * performing user authentications.
         * If not specified, the control value is {@code auth.ALLOW_EMPTY_PASSWORDS}.
         */
        public static final String ALLOW_EMPTY_PASSWORDS = "auth.ALLOW_EMPTY_PASSWORDS";
    }

    /**
     * Advanced controls used to configure Connector connection behavior.
     *
     */
    public static interface Connect {
        /**
         * If specified, only hosts (URLs) in this control should be contacted.
         * If not specified, the control value is {@code service.HOST_WHITE_LIST}.
         */
        public static final String HOST_WHITE_LIST = "service.HOST_WHITE_LIST";

        /**
         * Specifies a list of URLs, which should <b>never</b> be tried by the
         * connector.
         * If not specified, the control value is {@code service.HOST_BLACK_LIST}.
         */
        public static final String HOST_BLACK_LIST = "service.HOST_BLACK_LIST";

        /**
         * Check all hosts identified in the connector descriptor.
         * If not specified, the control value is {@code service.CHECK_ALL_HOSTS}.
         */
        public static final String CHECK_ALL_HOSTS = "service.CHECK_ALL_HOSTS";

        /**
         * If the connection is found to fail, this is the maximum number of
         * times to reset the connection before throwing an exception.
         * If not specified, the control value is {@code connector.MAX_RESET_ATTEMPTS}.
         */
        public static final String MAX_RESET_ATTEMPTS = "connector.MAX_RESET_ATTEMPTS";

        /**
         * LDAP referrals policy.
         * If not specified, the control value is {@code service.REFERRAL_POLICY}.
         */
        public static final String REFERRAL_POLICY = "service.REFERRAL_POLICY";

        /**
         * Map of service URL to corresponding base value for base context lookups.
         * If not specified, the control value is {@code service.BASE_LOOKUP_ATTRIBUTES}.
         */
        public static final String BASE_LOOKUP_ATTRIBUTES = "service.BASE_LOOKUP_ATTRIBUTES";

        /**
         * Kerberos security level.
         * If not specified, the control value is {@code service.KRB_SECURITY_LEVEL}.
         */
        public static final String KRB_SECURITY_LEVEL = "service.KRB_SECURITY_LEVEL";

        /**
         * Enable state-safe read operations.
         * If not specified, the control value is {@code connector.STATESAFE_READ_ENABLED}.
         */
        public static final String STATESAFE_READ_ENABLED = "connector.STATESAFE_READ_ENABLED";

        /**
         * State-safe read connection timeout.
         * If not specified, the control value is {@code connector.STATESAFE_READ_TIMEOUT}
         */
        public static final String STATESAFE_READ_TIMEOUT = "connector.STATESAFE_READ_TIMEOUT";

        /**
         * Enable automatic connection to the data source when establishing a
         * user context.
         */
        public static final String AUTO_CONNECT = "service.AUTO_CONNECT";

        /**
         * LDAP connection idle timeout.
         * If not specified, the control value is {@code connector.CONN_IDLE_TIMEOUT}
         */
        public static final String IDLE_TIMEOUT = "connector.CONN_IDLE_TIMEOUT";

        /**
         * Provide an {@link javax.net.ssl.SSLContext} to be used for creating Connections.
         */
        public static final String SSL_CONTEXT = "connect.sslcontext";
    }
}
