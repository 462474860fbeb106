/*
 * Holds the shared constants for IP filter rules: the characters and separator of a rule, the
 * privileged port range, the filter actions and connection types with their names, and feature
 * names used in negotiation. Numeric codes double as indexes into the matching name arrays.
 */
package com.jalnotor.tta.common.connection;

/**
 * Define all values needed to handle Filters in various different Connection
 * classes.
 */
public interface IFilterValues
{
    /**
     * Characters of a pattern that IpAccess treats as a numeric address: digits, dots and the glob
     * signs * and ?, so "*" alone counts as numeric too.
     */
    public static final String LEGAL_IP_CHARS = "0123456789.*?";
    
    /**
     * Separates the local, remote and action parts of a rule, as in "10.0.*:*:SSL".
     */
    public static final String DELIMITER = ":";
    
    public static final String FILTER_ATTRIBUTE_DELIMITER = "|";
    
    // Privileged port range
    //----------------------
    public static final int    PRIVILEDGE_PORT_LOWEST  = 1;
    /**
     * Inclusive upper end of the range IpAccess.isPrivilegedConnection accepts, which is ports 1
     * to 1023.
     */
    public static final int    PRIVILEDGE_PORT_HIGHEST = 1023;
    
    public static final String TTA_IPFILTER_ATTRIB_NAME = "scottasecureconnection";
    
    //Filter TTA Action values
    //------------------------
    public static final int NUMBER_OF_ACTIONS = 4;
     
    /**
     * Each action code equals its index in ACTION_STRING, so ACTION_SSL (1) is named "SSL";
     * IpAccess relies on this when parsing actions.
     */
    public static final int ACTION_STD         = 0;
    public static final int ACTION_SSL         = 1;
    public static final int ACTION_DENY        = 2;
    public static final int ACTION_DEFAULT     = 3;
      
    public static final String actionStrSTD     = "STD";
    public static final String actionStrSSL     = "SSL";
    
    public static final String actionStrDENY    = "DENY";
    public static final String actionStrDEFAULT = "DEFAULT";
    
    /**
     * Order must match the ACTION_ codes above; NUMBER_OF_ACTIONS bounds the lookup over this
     * array.
     */
    public static final String[] ACTION_STRING = new String[] {
          actionStrSTD,
          actionStrSSL,
          actionStrDENY,
          actionStrDEFAULT};
          
    public static final String actionStrVerboseSTD  = "Standard connection";
    public static final String actionStrVerboseSSL  = "SSL connection";
    public static final String actionStrVerboseDENY = "Access denied";
    
    
    
    // Connection types
    // ----------------
    public static final int NUMBER_OF_CONNECTIONS = 4;
    
    /**
     * Each connection code is also its index in CONNECTION_STRING, e.g. CONNECTION_SPOOF (2) maps
     * to "SPOOF".
     */
    public static final int CONNECTION_STD      = 0;
    public static final int CONNECTION_SSL      = 1;
    public static final int CONNECTION_SPOOF    = 2;
    public static final int CONNECTION_UNKNOWN  = 3;
    
    public static final String connectionStrSTD      = "STD";
    public static final String connectionStrSSL      = "SSL";
    public static final String connectionStrSPOOF    = "SPOOF";
    public static final String connectionStrUNKNOWN  = "UNKNOWN";
    
    public static final String[] CONNECTION_STRING = new String[] {
          connectionStrSTD,
          connectionStrSSL,
          connectionStrSPOOF,
          connectionStrUNKNOWN };
          
    
    // Verbose strings
    // ---------------
    public static final String connectionStrVerboseSTD   = "non-encrypted connection";
    public static final String connectionStrVerboseSSL   = "SSL connection";
    public static final String connectionStrVerboseSPOOF = "Spoofing connection as SSL";
    public static final String connectionStrVerboseUNKNOWN = "Unknown connection type";
    
    
    // NEGOTIATION features
    // --------------------
    public static final String negfeatureStrSSLNEGOTIATED = "SSLNegotiated";
    public static final String negfeatureStrSSLSTAMP      = "ssldaemon.stamp";
    
    public static final String negfeatureStrNATIVECLIENTIP  = "nativeclientip";
    public static final String negfeatureStrCLIENTIP        = "proxiedClientIP";
    public static final String negfeatureStrSSLFLAG         = "sslused";
    
    
    public static final String negconstSSLUSED    = "true";
    public static final String negconstSSLNOTUSED = "false";
    
    /**
     * Lists only the client IP and SSL flag names, not all of the feature names above.
     */
    public static final String[] NEGFEATURE_STRING = new String[] {
            negfeatureStrCLIENTIP,
            negfeatureStrSSLFLAG };
            
    public static final String IPFILTERLOG = "server/security/ipfilter";
    
}
