package com.sun.sgd.directoryservices.core.service;

/**
 * Various codes used throughout AD API.
 */
public interface Codes {
    
    /** 
     *  Directory error codes
     */
    
    public static final int ERROR = -1;
    /**
     * Codes below 100 share their values with standard LDAP result codes, such as 49 for invalid
     * credentials.
     */
    public static final int SUCCESS = 0;
    public static final int OP_ERR = 1;
    public static final int PROTOCOL_ERR = 2;
    public static final int OP_TIMEOUT = 3;
    public static final int AUTH_NOT_SUPPORTED = 7;
    public static final int STRONG_AUTH_REQ = 8;
    public static final int INV_ATT_SYNTAX = 21;
    public static final int NO_SUCH_OBJ = 32;
    public static final int INV_CREDS = 49;
    public static final int SERVICE_UNAVAIL = 52;
        
    /*
     *  Connection messages
     */
    
    public static final int DISCON_FAILED = 101;
    
    /**
     * Codes in the 1xx range report connection problems raised by the API rather than by the
     * directory server.
     */
    public static final int REQUEST_NOT_CONN = 102;
    
    public static final int CONN_CHECK_FAILED = 112;
    
    // try to authenticate a null credential
    public static final int NULL_CREDS = 105;

    // a connection to one of the AD servers could not be obtained
    public static final int FAILED_CON = 106;

    // no connection response received
    public static final int NO_CON_RES= 107;
    
    // none of the connection retry attempts succeeded
    public static final int MAX_RETRIES = 108;

    // no servers are configured/available for this domain
    public static final int NO_SERVERS = 109;

    // service access request failed
    public static final int FAILED_REQ = 110;
    
    /**
     * Distinct from MAX_RETRIES, which counts connection attempts rather than request attempts.
     */
    public static final int MAX_REQ_ATTEMPTS = 111;

    // missing credentials during connection
    public static final int MISSING_CREDS = 113;

    // Kerberos connection failed (ie. no/expired TGT)
    public static final int KRB_CONN_FAILED = 114;

    // invalid action for Kerberos connection attempt (ie. bind for Kerberos creds)
    public static final int KRB_INVALID_ACTION = 115;
    
    // TLS with KRB5 negotiation failed
    public static final int TLS_NEG_FAILED = 116;
    
    /**
     * Connection succeeded but authenticating over it did not.
     */
    public static final int CONN_AUTH_FAILED = 117;
    
    // supplied connection URL was malformed (should start with "ldap(s)://")
    public static final int INVALID_URL = 118;
    
    /**
     * Codes may be added within each range only; values must stay unique across the whole
     * interface.
     */
    public static final int NO_SERVICES = 119;
    
    public static final int COMM_FAILURE = 120;
    
    public static final int DOMAIN_NOT_IN_FOREST = 121;

    /*
     * Error codes for AD
     */
    
    //-------------------------------------------------
    // Authentication errors (range 2xx)
    //-------------------------------------------------
    
    public static final int AUTH_UNKNOWN_EX = 201;
    
    /**
     * Codes in the 2xx range report authentication outcomes, including password policy states.
     */
    public static final int AUTH_CANT_IDENTIFY = 202;
    
    public static final int CRED_LOGIN_FAILED = 203;
    
    public static final int FAILED_DN_LOOKUP = 204;
    
    public static final int USER_IN_GRACE = 205;
    
    public static final int USER_PWD_EXPIRING = 206;
    
    public static final int NO_SUCH_USER = 207;
    
    public static final int AMBIG_USER = 208;
    
    public static final int PWD_EXPIRED = 209;
    
    public static final int ACC_LOCKED = 210;

    /**
     * Separate from PWD_CHANGE_REQ so callers can tell an administrator reset from an ordinary
     * required change.
     */
    public static final int PWD_RESET_CHANGE_REQ = 211;

    public static final int PWD_CHANGE_REQ = 212;
    
    public static final int PWD_EXCEEDED_THRESHOLD = 213;
    
    public static final int EMPTY_PWD_NOT_ALLOWED = 214;
    
    public static final int AUTH_DOMAIN_NOT_IN_FOREST = 215;
    
    //-------------------------------------------------
    // Password change/reset errors (range 3xx)
    //-------------------------------------------------

    // password change failed, socket closed
    public static final int KPASSWD_FAILED_DISCON = 301; 
    
    /**
     * Codes 301 to 306 cover the kpasswd exchange; 307 to 312 cover the ttakpasswd process.
     */
    public static final int KPASSWD_FAILED_TIMEOUT = 302;

    public static final int KPASSWD_IO_ERROR = 303;

    public static final int KPASSWD_START_FAILED = 304;
    
    // no return code from kpasswd response while changing password
    public static final int KPASSWD_NO_RET_CODE = 305; 
    
    public static final int KPASSWD_NO_MESSAGE = 306; 
    
    public static final int TTAKPASSWD_START_FAILED = 307;
    
    public static final int TTAKPASSWD_STREAM_CLOSED = 308;
    
    public static final int TTAKPASSWD_CONFIG_FAILED = 309;
    
    public static final int TTAKPASSWD_NOT_CONNECTED = 310;
    
    public static final int TTAKPASSWD_IO_EX = 311;
    
    // no return code from ttakpasswd response while changing password
    public static final int TTAKPASSWD_NO_RES = 312; 

    // can't generate UTF-16LE hash when storing passwords
    public static final int NO_UTF16LE = 313; 
    
    // new password missing from Credential while changing password
    public static final int CRED_NEWPWD_MISSING = 314; 
    
    // password update operation is not allowed in current mode
    public static final int PWD_UPDATE_NOT_ALLOWED = 315; 
    
    // old password is required
    public static final int OLD_PWD_REQUIRED = 316;
    
    // cannot reset to a password that does not satisfy quality standards
    public static final int INSUFF_QUALITY = 317;
    
    // cannot reset to a password that is shorter than the configured minimum length
    public static final int PWD_TOO_SHORT = 318; 
    
    // cannot reset a password that is younger than the configured minimum password age
    public static final int PWD_TOO_YOUNG = 319; 
    
    // cannot reset a password that is already in the password history
    public static final int PWD_IN_HISTORY = 320; 
    
    // cannot reset the password
    public static final int PWD_UPDATE_FAILED= 321; 
    
    // bad kpasswd request message returned
    public static final int KRB5_KPASSWD_MALFORMED = 322; 

    // server hard error
    public static final int KRB5_KPASSWD_HARDERROR = 323; 
    
    // authentication error
    public static final int KRB5_KPASSWD_AUTHERROR = 324; 
    
    // server soft error (try again later)
    public static final int KRB5_KPASSWD_SOFTERROR = 325; 
    
    // The server did not allow, generally this occurs when a non-admin user atempts to change another user's password
    public static final int KRB5_KPASSWD_ACCESSDENIED = 326; 
    
    /**
     * Codes 322 to 327 match the result codes a kpasswd server can return.
     */
    public static final int KRB5_KPASSWD_BAD_VERSION = 327; 
    
    // the server determined that new pwd wasn't strong enough or out of history
    public static final int PWD_CHANGE_REJECTED = 328; 
    
    // password has no numeric char while 'contain at least one number' is on
    public static final int PWD_NUMERIC_CHARS = 329; 
    
    //-------------------------------------------------
    // Directory service error codes (range 4xx)
    //-------------------------------------------------
    // attempt to connect when already connected
    public static final int ALREADY_CONN = 401; 
    
    // attempt to disconnect when not connected
    public static final int NOT_CONN = 402; 
    
    /**
     * Codes in the 4xx range report errors from the directory service layer itself.
     */
    public static final int AUTH_FAILED = 403;
    
    public static final int NON_NUM_PORT = 404;
    
    // error reading blacklist
    public static final int ERR_READING_BLIST = 405; 
    
    /**
     * Raised when every server in the list has been tried without success.
     */
    public static final int NO_MORE_SERVERS = 406;
    
    public static final int INV_URL_FORMAT = 407;
    
    public static final int NETLOGON_PARSE_FAILED = 408;
    
    // A DNS error occurred
    public static final int DNS_FAILED = 409;
    
}
