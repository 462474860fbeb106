package com.jalnotor.tta.server.roles;

/**
 * Names and separators for role permission strings of the form namespace:permission, with several
 * pairs joined by commas.
 */
public interface RoleDefinitions {

    // Namespaces used by the server
    public static final String NAMESPACE_ALL = "all";

    public static final String NAMESPACE_ENS = "ens";

    public static final String NAMESPACE_VIEWS = "session";

    public static final String NAMESPACE_CONFIG = "config";

    // Permissions

    /** Permission to read entries in the defined namespace */
    public static final String PERM_READ = "read";

    /** Permission to write entries in the defined namespace */
    public static final String PERM_WRITE = "read-write";

    /** Delimiter used to split the permissions string */
    public static final String DELIMITER = ",";
    
    /** Divider used to split namespace from permission */
    public static final String DIVIDER = ":";
}
