/*
 * Gives many of the ITFNConstants strings again as enum constants, each with its text stored in
 * m_Name, so that a string can be turned back into a constant. When the class initializes, the
 * enum constants are built first, in source order. The static block then puts every constant into
 * sm_Map, keyed by its text. getEnum looks a string up in that map and returns UNDEFINED for null
 * or for text it does not know.
 */
package com.jalnotor.tta.admin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The constants are not all distinct by text. MAPPING_SEPARATOR and ATT_SEPARATOR both hold "=",
 * and only one of them can be found through getEnum.
 */
public enum ITFNConstantsEnum {
    /**
     * Returned by getEnum as the fallback. Its own text "<undefined>" also maps back to it.
     */
    UNDEFINED("<undefined>"),
    ARRAY(".../_array"),
    ARRAY_SLASH(".../_array/"),
    DNS(".../_dns"),
    DNS_SLASH(".../_dns/"),
    DOTS("..."),
    DOTS_SLASH(".../"),
    ENS(".../_ens"),
    ENS_SLASH(".../_ens/"),
    DOT_PROPERTIES(".properties"),
    FAILED("failed"),
    FAILURE("failure"),
    NOT_FOUND("not found"),
    NOTFOUND("notfound"),
    SERVICE_NAME("_service/sco/tta"),
    SERVICE_SUFFIX("/_service/sco/tta"),
    SERVICE_ROOT(".../_service/sco/tta"),
    SERVICE_ROOT_SLASH(".../_service/sco/tta/"),
    GLOBAL_SERVICE(".../_service"),
    GLOBAL_SERVICE_SLASH(".../_service/"),
    APP("_app"),
    MACHINE("_machine"),
    USER("_user"),
    APPLAUNCH_SUFFIX("/_service/sco/tta/applaunch"),
    APPLAUNCH_SUFFIX_SLASH("/_service/sco/tta/applaunch/"),
    LICENSING_SUFFIX("/_service/sco/tta/licensing"),
    LICENSING_SUFFIX_SLASH("/_service/sco/tta/licensing/"),
    CONFIG_SUFFIX("/_service/sco/tta/config"),
    CONFIG_SUFFIX_SLASH("/_service/sco/tta/config/"),
    PRINT_SUFFIX("/_service/sco/tta/print"),
    SESSION_SUFFIX("/_service/sco/tta/session"),
    RESOURCES_SUFFIX("/_service/sco/tta/resources"),
    RESOURCES_SUFFIX_SLASH("/_service/sco/tta/resources/"),
    STATUS_SUFFIX("/_service/sco/tta/status"),    
    STATUS_SUFFIX_SLASH("/_service/sco/tta/status/"),
    USER_SUFFIX("/_user"),    
    USER_SUFFIX_SLASH("/_user/"),        
    WEBTOP_SUFFIX("/_service/sco/tta/webtop"),    
    WEBTOP_SUFFIX_SLASH("/_service/sco/tta/webtop/"),
    NS_BILLING("_service/sco/tta/billing"),
    NS_BILLING_SLASH("_service/sco/tta/billing/"),
    NS_CERTSTORE(".../_service/sco/tta/certstore"),
    NS_CERTSTORE_SLASH(".../_service/sco/tta/certstore/"),     
    NS_EXTAUTH(".../_service/sco/tta/extauth"),
    NS_EXTAUTH_SLASH(".../_service/sco/tta/extauth/"),  
    NS_CONFIG(".../_service/sco/tta/config"),    
    NS_CONFIG_SLASH(".../_service/sco/tta/config/"),      
    NS_CONFIG_BEANS(".../_service/sco/tta/config/beans"),    
    NS_CONFIG_BEANS_SLASH(".../_service/sco/tta/config/beans/"),       
    NS_LDAPCACHE(".../_service/sco/tta/ldapcache"),
    NS_LDAPCACHE_SLASH(".../_service/sco/tta/ldapcache/"),    
    NS_NTAUTH(".../_service/sco/tta/ntauth"),
    NS_NTAUTH_SLASH(".../_service/sco/tta/ntauth/"),      
    NS_PREFS(".../_service/sco/tta/prefs"),  
    NS_PREFS_SLASH(".../_service/sco/tta/prefs/"),     
    NS_SECURID(".../_service/sco/tta/securid"),
    NS_T3LBCONFIG(".../_service/sco/tta/t3lbconfig"),
    NS_THIRDPARTY(".../_service/sco/tta/thirdparty"),
    NS_THIRDPARTY_SLASH(".../_service/sco/tta/thirdparty/"),      
    NS_WEBAUTH(".../_service/sco/tta/webauth"),  
    NS_WEBAUTH_SLASH(".../_service/sco/tta/webauth/"),    
    NS_PASSCACHE(".../_service/sco/tta/passcache"),        
    NS_VIEWS(".../_service/sco/tta/views"),   
    NS_VIEWS_SLASH(".../_service/sco/tta/views/"), 
    NS_VIEWS_APP(".../_service/sco/tta/views/_app"),        
    NS_VIEWS_USER(".../_service/sco/tta/views/_user"),   
    NS_USER(".../_user"),
    NS_USER_SLASH(".../_user/"),     
    SUCCESS("success"),
    TSO_NAME("Lorranix System Objects"),
    TSO_ORG("o=Lorranix System Objects"),
    TSO_TFN(".../_ens/o=Lorranix System Objects"),
    TSO_TFN_SLASH(".../_ens/o=Lorranix System Objects/"),
    TSO_AGED_PASSWORD(".../_ens/o=Lorranix System Objects/cn=Aged Password Handler"),   
    TSO_TTA_SHADOW(".../_ens/o=Lorranix System Objects/cn=Emulator Shadow"),  
    TSO_DOC_VIEWER(".../_ens/o=Lorranix System Objects/cn=Native Client Doc Viewer"),
    /**
     * Takes its text from ITFNConstants, which initializes that interface when this enum
     * initializes. The value is the lower-case TSO_DOC_VIEWER path, ".../_ens/o=lorranix system
     * objects/cn=native client doc viewer". Because map lookups are case-sensitive, the lower-case
     * path resolves to this constant and the mixed-case path resolves to TSO_DOC_VIEWER.
     */
    LCTSO_DOC_VIEWER(ITFNConstants.LCTSO_DOC_VIEWER),     
    TSO_PROFILE_ANON(".../_ens/o=Lorranix System Objects/cn=Anonymous Profile"),
    TSO_PROFILE_FREE(".../_ens/o=Lorranix System Objects/cn=Free Access Profile"),
    TSO_PROFILE_LDAP(".../_ens/o=Lorranix System Objects/cn=LDAP Profile"),
    TSO_PROFILE_NT(".../_ens/o=Lorranix System Objects/cn=NT User Profile"),
    TSO_PROFILE_SECURID(".../_ens/o=Lorranix System Objects/cn=SecurID User Profile"),
    TSO_PROFILE_THIRDPARTY(".../_ens/o=Lorranix System Objects/cn=Third Party Profile"),
    TSO_PROFILE_UNIX(".../_ens/o=Lorranix System Objects/cn=UNIX User Profile"),
    TSO_PROFILE_WEBUSER(".../_ens/o=Lorranix System Objects/cn=Web User Profile"),              
    PASSCACHE("passcache"),
    PREFS("prefs"),                
    RESOURCES("resources"),            
    TOKENCACHE("tokencache"), 
    MAPPING_SEPARATOR("="),
    ATT_SEPARATOR("="),
    ATT_DELIMITER(",");       
    
    /**
     * The capacity argument is only the starting size of the HashMap; the map grows if it needs
     * more entries.
     */
    private final static Map<String, ITFNConstantsEnum> sm_Map = new HashMap<>(186);    
    static {
        // values() returns the constants in declaration order, so a later constant with the same
        // text replaces an earlier one. getEnum("=") therefore returns ATT_SEPARATOR, not
        // MAPPING_SEPARATOR.
        for (ITFNConstantsEnum itfnce : ITFNConstantsEnum.values()) {            
            sm_Map.put(itfnce.m_Name,itfnce);
        }
    }  
    /**
     * Used only as the lookup key. No accessor returns it.
     */
    private final String m_Name;          
    private ITFNConstantsEnum(String name) {
        m_Name = name;        
    }        
    /**
     * Works as an exact, case-sensitive reverse lookup from text to constant. For example,
     * getEnum(".../_dns") returns DNS, while getEnum(".../_DNS"), getEnum("") and getEnum(null)
     * all return UNDEFINED. The method never returns null.
     */
    public static ITFNConstantsEnum getEnum(String key) {
        ITFNConstantsEnum result = null;         
        // A null key skips the map lookup, so the result stays null and becomes UNDEFINED on the
        // next line.
        if (key != null)
        result = sm_Map.get(key);                                   
        return result == null ? UNDEFINED : result;
    }
}
