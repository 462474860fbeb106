/*
 * Holds the admin permissions returned at login for one HTTP session, as a map from namespace to
 * permission. store parses a comma-separated list of namespace:permission pairs. The query methods
 * look a namespace up and fall back to the all namespace when it has no entry of its own.
 * currentResources creates the instance on first use and keeps it in the session, so all callers
 * within a session share one map.
 */
package com.sun.tta.confmgr.model;

import com.sun.tta.confmgr.faces.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores the administration resources available to authenticated admin user.
 * Permissions are stored in a HashMap where a keyword is mapped to a permission.
 */
public class AdminResources {

    private static final String DELIMITER = ",";
    private static final String DIVIDER = ":";
    
    public static final String NAMESPACE_ALL = "all";
    public static final String NAMESPACE_ENS = "ens";
    public static final String NAMESPACE_VIEWS = "session";
    public static final String NAMESPACE_CONFIG = "config";
    
    public static final String PERM_READ = "read";
    public static final String PERM_WRITE = "read-write";
    
    private static Log log = LogFactory.getLog(AdminResources.class);

    /**
     * Namespace keys are matched case-sensitively, while permission values are compared ignoring
     * case.
     */
    private HashMap<String, String> mUserResources;
    
    private AdminResources() {
        mUserResources = new HashMap<String, String>();
    };
    
    public static AdminResources currentResources() {
        
        AdminResources resources = 
            (AdminResources)Context.getSessionAttribute(AdminResources.class.getName());
        
        // Only the first call in a session creates and stores the object; later calls return the
        // stored one.
        if(resources == null) {
            resources = new AdminResources();
            Context.setSessionAttribute(AdminResources.class.getName(), resources);
        }
        return resources;
    }
    
    public void store(String adminResources) {
        
        try {
            // Example: "ens:read,config:read-write,bad" gives ens=read and config=read-write.
            // "bad" has no colon and "a:b:c" splits into three parts, so both are skipped.
            String[] list = adminResources.split(DELIMITER);
            for(String resource : list) {
                String[] keyPair = resource.split(DIVIDER);
                if(keyPair.length == 2) {
                    String namespace = keyPair[0];
                    String permission = keyPair[1];
                    String currentPermission = mUserResources.get(namespace);
                    // A new permission replaces the old one unless they are equal or the old one
                    // is read-write, so write access is never lowered. For example, ens=read
                    // followed by ens:read-write becomes read-write, while config=read-write
                    // followed by config:read stays read-write.
                    if(currentPermission == null 
                            || (!currentPermission.equalsIgnoreCase(permission)
                                    && !currentPermission.equalsIgnoreCase(PERM_WRITE))
                    ) {
                        mUserResources.put(namespace, permission);
                    }
                }
            }
        } catch(Exception e) {
            // A null argument fails at split and ends up here, leaving the map unchanged.
            if(log.isErrorEnabled()) {
                log.error("Exception:", e);
            }
        }
    }
    
    public boolean isReadOnly() {
        // True when no namespace holds read-write, including an empty map before store is called.
        boolean readOnly = true;
        
        for(Map.Entry<String, String> entry : mUserResources.entrySet()) {
            if(entry.getValue().equalsIgnoreCase(PERM_WRITE)) {
                readOnly = false;
                break;
            }
        }
        return readOnly;
    }
    
    public boolean isReadOnly(String KEY) {
        // With no entry for the key and none for all, this reports false, so a missing permission
        // does not count as read-only.
        boolean readOnly = false;
        String permission = getPermission(KEY);
        
        if(permission != null) {
            readOnly = permission.equalsIgnoreCase(PERM_READ);
        }
        return readOnly;
    }
    
    public boolean hasAccess(String KEY) {
        // Only read and read-write, in any letter case, grant access; other strings and missing
        // entries deny it.
        boolean accessAllowed = false;
        String permission = getPermission(KEY);
        if(permission == null) {
            accessAllowed = false;
        } else if(permission.equalsIgnoreCase(PERM_READ)
                || permission.equalsIgnoreCase(PERM_WRITE)
                ) {
            accessAllowed = true;
        }
        return accessAllowed;
    }
    
    public boolean allowEns() {
        return hasAccess(NAMESPACE_ENS);
    }
    
    public boolean allowConfig() {
        return hasAccess(NAMESPACE_CONFIG);
    }
    
    public boolean allowSession() {
        return hasAccess(NAMESPACE_VIEWS);
    }
    
    private String getPermission(String KEY) {
        // Example: with all=read-write and ens=read, ens resolves to read, while config and
        // session resolve to read-write.
        String permission = mUserResources.get(KEY);
        if(permission == null) {
            permission = mUserResources.get(NAMESPACE_ALL);
        }
        return permission;
    }
}
