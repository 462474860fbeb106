package com.jalnotor.tta.server.directoryservices;

/**
 * This interface provides common property constants for instantiating service objects, and parsing configuration for the various properties
 * that service objects support.
 *
 *
 */
public interface IServiceObjectConstants
{
    String AD = "ad";
    String LDAP = "ldap";

    /**
     * Service property keys are built from this prefix, for example SERVICE_PREFIX + "url" gives
     * "lorranix-config-service-url".
     */
    String SERVICE_PREFIX = "lorranix-config-service-";
    String SERVICE_TYPE = "lorranix-config-type";
    String SERVICE_NAME = "lorranix-config-name";
    String SERVICE_OBJECTS = SERVICE_PREFIX + "objects";
    String PROPERTIES_SUFFIX = ".properties";

    String URL = SERVICE_PREFIX + "url";
    String OP_TIMEOUT = SERVICE_PREFIX + "operation-timeout";
    String CONN_TIMEOUT = SERVICE_PREFIX + "discovery-timeout";
    String BASE_DOMAIN = SERVICE_PREFIX + "base-domain";
    String DEFAULT_DOMAIN = SERVICE_PREFIX + "default-domain";
    String USE_CLIENT_CERTS = SERVICE_PREFIX + "pki-enabled";
    String AUTH_MODE = SERVICE_PREFIX + "auth-mode";
    String SECURITY_MODE = SERVICE_PREFIX + "security-mode";
    String AVAILABLE = SERVICE_PREFIX + "available";

    //Active Directory Specific
    String ALWAYS_USE_GC = SERVICE_PREFIX + AD + "-alwaysusegc";

    //values
    String DISABLED = "0";
    /**
     * Flag properties use "1" and "0" as their enabled and disabled values.
     */
    String ENABLED = "1";
    String CLIENT_CERTS = "clientcerts";
    String KERBEROS = "kerberos";
    String SSL = "ssl";
    String ARRAY_CONFIG = "array.properties";
    String SERVICES_CONFIG = "services/";

}
