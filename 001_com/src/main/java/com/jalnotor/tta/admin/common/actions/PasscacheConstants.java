package com.jalnotor.tta.admin.common.actions;

/**
 * Keys and name prefixes shared by the passcache list and delete commands.
 */
public interface PasscacheConstants {
    String ANON = "anon";
    String LDAP = "ldap";
    String LDAP_PW = "ldap_pw";
    String RESOURCE = "resource";
    String RESUSER = "resuser";
    String RESPASS = "respass";
    String ATTRIBUTES = "attributes";
    String NAMES = "names";
    /**
     * Resources starting with these prefixes are left unqualified by the argument parsers.
     */
    String LDAP_PRE = "ldap://";
    String AD_PRE = "ad://";
    String PASSCACHETYPE = "type";
}
