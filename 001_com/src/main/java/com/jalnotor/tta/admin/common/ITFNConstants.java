/*
 * Holds shared string constants for the TTA admin code: directory path prefixes and service paths
 * that start with "...", entry names under the "o=Lorranix System Objects" organization, status
 * words, and separators. Many paths come in pairs, one with a trailing slash, so a child name can
 * be appended without adding a "/" by hand. Every field of an interface is implicitly public,
 * static and final. Each literal here is a compile-time constant, so it is copied into the classes
 * that use it, and changing one means recompiling those classes. LCTSO_DOC_VIEWER is the
 * exception: it is computed by calling toLowerCase() when the interface is initialized, so it is
 * read at run time and not inlined.
 */
package com.jalnotor.tta.admin.common;

/**
 * Interface consisting of TFN constants.
 */
public interface ITFNConstants {
    
    /** ".../_array" */
    String ARRAY = ".../_array";
    /** ".../_array/" */
    String ARRAY_SLASH = ".../_array/";
    /** ".../_dns" */
    String DNS = ".../_dns";
    /** ".../_dns/" */
    String DNS_SLASH = ".../_dns/";
    /** "..." */
    String DOTS = "...";
    /** ".../" */
    String DOTS_SLASH = ".../";
    /** ".../_ens" */
    String ENS = ".../_ens";
    /** ".../_ens/" */
    String ENS_SLASH = ".../_ens/";
    /** ".properties" */
    String DOT_PROPERTIES = ".properties";
    /** "failed" */
    String FAILED = "failed";
    /** "failure" */
    String FAILURE = "failure";
    /** "not found" */
    String NOT_FOUND = "not found";
    /** "notfound" */
    String NOTFOUND = "notfound";
    /** "_service/sco/tta" */
    String SERVICE_NAME = "_service/sco/tta";
    /** "/_service/sco/tta" */
    String SERVICE_SUFFIX = "/_service/sco/tta";
    /** ".../_service/sco/tta" */
    String SERVICE_ROOT = ".../_service/sco/tta";
    /** ".../_service/sco/tta/" */
    String SERVICE_ROOT_SLASH = ".../_service/sco/tta/";
    /** ".../_service" */
    String GLOBAL_SERVICE = ".../_service";
    /** ".../_service/" */
    String GLOBAL_SERVICE_SLASH = ".../_service/";
    /** "_app" */
    String APP = "_app";
    /** "_machine" */
    String MACHINE = "_machine";
    /** "_user" */
    String USER = "_user";   
    /** "/_service/sco/tta/applaunch" */   
    String APPLAUNCH_SUFFIX = "/_service/sco/tta/applaunch";
    /** "/_service/sco/tta/applaunch/" */   
    String APPLAUNCH_SUFFIX_SLASH = "/_service/sco/tta/applaunch/";
    /** "/_service/sco/tta/licensing" */   
    String LICENSING_SUFFIX = "/_service/sco/tta/licensing";
    /** "/_service/sco/tta/licensing/" */   
    String LICENSING_SUFFIX_SLASH = "/_service/sco/tta/licensing/";
    /** "/_service/sco/tta/config" */   
    String CONFIG_SUFFIX = "/_service/sco/tta/config";
    /** "/_service/sco/tta/config/" */   
    String CONFIG_SUFFIX_SLASH = "/_service/sco/tta/config/";
    /** "/_service/sco/tta/print" */   
    String PRINT_SUFFIX = "/_service/sco/tta/print";
    /** "/_service/sco/tta/session" */   
    String SESSION_SUFFIX = "/_service/sco/tta/session";
    /** "/_service/sco/tta/resources" */   
    String RESOURCES_SUFFIX = "/_service/sco/tta/resources";
    /** "/_service/sco/tta/resources/" */   
    String RESOURCES_SUFFIX_SLASH = "/_service/sco/tta/resources/";
    /** "/_service/sco/tta/status" */   
    String STATUS_SUFFIX = "/_service/sco/tta/status";    
    /** "/_service/sco/tta/status/" */   
    String STATUS_SUFFIX_SLASH = "/_service/sco/tta/status/";
    /** "/_user" */   
    String USER_SUFFIX = "/_user";      
    /** "/_user/" */      
    String USER_SUFFIX_SLASH = "/_user/"; 
    /** "/_service/sco/tta/webtop" */
    String WEBTOP_SUFFIX = "/_service/sco/tta/webtop";    
    /** "/_service/sco/tta/webtop/" */
    String WEBTOP_SUFFIX_SLASH = "/_service/sco/tta/webtop/";
    /** "/_service/sco/tta/messaging" */
    String MESSAGE_SUFFIX = "/_service/sco/tta/messaging";        
    /** ".../_ens/SSO" */
    String SSO_USER_SUFFIX = ".../_ens/SSO";
    /** "o=appservers" */
    String APPSERVERS = "o=appservers";
    /** ".../_ens/o=appservers" */
    String APPSERVERS_ENS = ".../_ens/o=appservers";
    /** ".../_ens/o=appservers/" */
    String APPSERVERS_ENS_SLASH = ".../_ens/o=appservers/";
    /** "_service/sco/tta/billing" */   
    String NS_BILLING = "_service/sco/tta/billing";
    /** "_service/sco/tta/billing" + slash */   
    String NS_BILLING_SLASH = "_service/sco/tta/billing/";   
    /** ".../_service/sco/tta/certstore" */   
    String NS_CERTSTORE = ".../_service/sco/tta/certstore";
    /** ".../_service/sco/tta/certstore/" */   
    String NS_CERTSTORE_SLASH = ".../_service/sco/tta/certstore/";      
    /** ".../_service/sco/tta/extauth" */   
    String NS_EXTAUTH = ".../_service/sco/tta/extauth";   
    /** ".../_service/sco/tta/extauth/" */   
    String NS_EXTAUTH_SLASH = ".../_service/sco/tta/extauth/";
    /** ".../_service/sco/tta/config" */   
    String NS_CONFIG = ".../_service/sco/tta/config";
    /** ".../_service/sco/tta/config/" */   
    String NS_CONFIG_SLASH = ".../_service/sco/tta/config/";
    /** ".../_service/sco/tta/config/beans" */   
    String NS_CONFIG_BEANS = ".../_service/sco/tta/config/beans";
    /** ".../_service/sco/tta/config/beans/" */   
    String NS_CONFIG_BEANS_SLASH = ".../_service/sco/tta/config/beans/";   
    /** ".../_service/sco/tta/ldapcache" */   
    String NS_LDAPCACHE = ".../_service/sco/tta/ldapcache";
    /** ".../_service/sco/tta/ldapcache/" */   
    String NS_LDAPCACHE_SLASH = ".../_service/sco/tta/ldapcache/";   
    /** ".../_service/sco/tta/ntauth" */   
    String NS_NTAUTH = ".../_service/sco/tta/ntauth";   
    /** ".../_service/sco/tta/ntauth/" */   
    String NS_NTAUTH_SLASH = ".../_service/sco/tta/ntauth/";       
    /** ".../_service/sco/tta/prefs" */   
    String NS_PREFS = ".../_service/sco/tta/prefs";      
    /** ".../_service/sco/tta/prefs/" */   
    String NS_PREFS_SLASH = ".../_service/sco/tta/prefs/";  
    /** ".../_service/sco/tta/securid" */   
    String NS_SECURID = ".../_service/sco/tta/securid";   
    /** ".../_service/sco/tta/securid/" */   
    String NS_SECURID_SLASH = ".../_service/sco/tta/securid/";   
    /** ".../_service/sco/tta/t3lbconfig" */   
    String NS_T3LBCONFIG = ".../_service/sco/tta/t3lbconfig";   
    /** ".../_service/sco/tta/thirdparty" */   
    String NS_THIRDPARTY = ".../_service/sco/tta/thirdparty";  
    /** ".../_service/sco/tta/thirdparty/" */   
    String NS_THIRDPARTY_SLASH = ".../_service/sco/tta/thirdparty/";      
    /** ".../_service/sco/tta/webauth" */   
    String NS_WEBAUTH = ".../_service/sco/tta/webauth";  
    /** ".../_service/sco/tta/webauth/" */   
    String NS_WEBAUTH_SLASH = ".../_service/sco/tta/webauth/";      
    /** ".../_service/sco/tta/passcache" */   
    String NS_PASSCACHE = ".../_service/sco/tta/passcache";      
    /** ".../_service/sco/tta/views" */   
    String NS_VIEWS = ".../_service/sco/tta/views";        
    /** ".../_service/sco/tta/views/" */   
    String NS_VIEWS_SLASH = ".../_service/sco/tta/views/"; 
    /** ".../_service/sco/tta/views/_app" */   
    String NS_VIEWS_APP = ".../_service/sco/tta/views/_app";       
    /** ".../_service/sco/tta/views/_user" */   
    String NS_VIEWS_USER = ".../_service/sco/tta/views/_user";  
    /** ".../_user" */   
    String NS_USER = ".../_user";  
    /** ".../_user/" */   
    String NS_USER_SLASH = ".../_user/";       
    /** "success" */   
    String SUCCESS = "success";
    /** "Lorranix System Objects" */   
    String TSO_NAME = "Lorranix System Objects";
    /** "o=Lorranix System Objects" */   
    String TSO_ORG = "o=Lorranix System Objects";
    /** ".../_ens/o=Lorranix System Objects" */   
    String TSO_TFN = ".../_ens/o=Lorranix System Objects";
    /** ".../_ens/o=Lorranix System Objects/" */   
    String TSO_TFN_SLASH = ".../_ens/o=Lorranix System Objects/";
    /** ".../_ens/o=Lorranix System Objects/cn=Aged Password Handler" */   
    String TSO_AGED_PASSWORD = ".../_ens/o=Lorranix System Objects/cn=Aged Password Handler";
    /** ".../_ens/o=Lorranix System Objects/cn=Emulator Shadow" */   
    String TSO_TTA_SHADOW  = ".../_ens/o=Lorranix System Objects/cn=Emulator Shadow";
    /** ".../_ens/o=Lorranix System Objects/cn=Native Client Doc Viewer" */   
    String TSO_DOC_VIEWER = ".../_ens/o=Lorranix System Objects/cn=Native Client Doc Viewer";  
    /** lower-case ".../_ens/o=Lorranix System Objects/cn=Native Client Doc Viewer" */      
    String LCTSO_DOC_VIEWER = TSO_DOC_VIEWER.toLowerCase();    
    /** cn=LDAP Profile */
    String SHORT_TSO_PROFILE_LDAP = "cn=LDAP Profile";
     /** anonymous TFN */   
    String TSO_PROFILE_ANON = ".../_ens/o=Lorranix System Objects/cn=Anonymous Profile";
    /** free access TFN */   
    String TSO_PROFILE_FREE = ".../_ens/o=Lorranix System Objects/cn=Free Access Profile";
    /** LDAP TFN */   
    String TSO_PROFILE_LDAP = ".../_ens/o=Lorranix System Objects/cn=LDAP Profile";
    /** NT TFN */   
    String TSO_PROFILE_NT = ".../_ens/o=Lorranix System Objects/cn=NT User Profile";
    /** securid TFN */   
    String TSO_PROFILE_SECURID = ".../_ens/o=Lorranix System Objects/cn=SecurID User Profile";
    /** third party TFN */   
    String TSO_PROFILE_THIRDPARTY = ".../_ens/o=Lorranix System Objects/cn=Third Party Profile";
    /** unix TFN */   
    String TSO_PROFILE_UNIX = ".../_ens/o=Lorranix System Objects/cn=UNIX User Profile";
    /** webuser TFN */   
    String TSO_PROFILE_WEBUSER = ".../_ens/o=Lorranix System Objects/cn=Web User Profile";            
    /** "passcache" */      
    String PASSCACHE = "passcache";
    /** "prefs" */      
    String PREFS = "prefs";                
    /** "resources" */      
    String RESOURCES = "resources";            
    /** "tokencache" */      
    String TOKENCACHE = "tokencache";          
    /** "views" */      
    String VIEWS= "views";        
    /** "diskens" */      
    String DISKENS= "diskens";    
    /** "global-config" */      
    String GLOBAL_CONFIG= "global-config";  
    /** "t3lbconfig" */      
    String T3LBCONFIG= "t3lbconfig"; 
    /** "backuplist" */      
    String BACKUPLIST= "backuplist"; 
    
    /**
     * MAPPING_SEPARATOR and ATT_SEPARATOR both hold "=", so a string built with one cannot be told
     * apart from one built with the other by its separator alone. They are still separate
     * constants, so changing one value does not change the other.
     */
    String MAPPING_SEPARATOR = "=";
    /**
     * Has the same value as MAPPING_SEPARATOR. Code that splits text on "=" will therefore also
     * split on any mapping separator in that text.
     */
    String ATT_SEPARATOR = "=";
    /**
     * Holds "," as a single-character string. Splitting "a=1,b=2" on it gives "a=1" and "b=2", and
     * splitting each of those on ATT_SEPARATOR gives their name and value.
     */
    String ATT_DELIMITER = ",";    
    /**
     * Holds the lower-case text "on". An exact String.equals comparison against this value will
     * not match "ON" or "On".
     */
    String ATT_ENABLED = "on";
   
}
