/*
 * Turns prefixed names into parsed Names. A name starting with .../ has the matching prefix from
 * the given list stripped, and the remainder goes to either the shared composite parser or the
 * LDAP parser, which receives only the first composite component. Names without .../ are parsed as
 * is only when relative names are allowed. An unmatched prefix, a parse failure or any other
 * exception gives null.
 */
package com.jalnotor.jndi.toolkit.utils;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;

/**
 ** This helper class parses typed names carrying ENS or LDAP prefixes
 ** into Names.
 **/
public class TFNParserHelper {
    public static final String LDAP_PREFIX = ".../_ldap/";
    public static final String LDAPMULTI_PREFIX = ".../_ldapmulti/forest/";
    public static final String LDAPCACHE_PREFIX = ".../_service/sco/tta/ldapcache/";
    public static final String NT_PREFIX = ".../_service/sco/tta/ntauth/";

    static final String[] ENS_PREFIXES = {
        ".../_ens/"
    };
    
    static final String[] LDAP_PREFIXES = {
        LDAP_PREFIX,
        LDAPCACHE_PREFIX,
        LDAPMULTI_PREFIX
    };

    static final String[] UNIX_PREFIXES = {
        ".../_user"
    };
    
    static final String[] NT_PREFIXES = {
        NT_PREFIX
    };
    
    static NameParser ensparser, ldapparser;
    
    static {
        ensparser = new CompositeNameParser();
        ldapparser = new LdapParser();
    }
    
    public static NameParser getENSParser() {
        return ensparser;
    }
    
    public static NameParser getLDAPParser() {
        return ldapparser;
    }

    public static Name getENSName(String name, boolean relativeValid) {
        return getTypedName(name, relativeValid, ensparser, ENS_PREFIXES);
    }
    
    public static Name getLDAPName(String name, boolean relativeValid) {
        return getTypedName(name, relativeValid, ldapparser, LDAP_PREFIXES);
    }

    private static Name getTypedName(String name, boolean relativeValid,
                                     NameParser p, String[] prefixes) {
        String tmpname = null;
        try {
            if (name.startsWith(".../")) {
                // Every prefix is tested, so a later match would overwrite tmpname; none of the
                // listed LDAP prefixes starts with another.
                for (int i=0; i<prefixes.length; i++) {
                    if (name.startsWith(prefixes[i])) {
                        tmpname = name.substring(prefixes[i].length());
                        if (!(p instanceof CompositeNameParser)) {
                            // Keeps only the first component, so the remainder cn=a,o=b/extra
                            // becomes cn=a,o=b.
                            tmpname = new CompositeName(tmpname).get(0);
                        }
                    }
                }
            } else if (relativeValid) tmpname = name;

            if (tmpname == null) return null;
            return p.parse(tmpname);

        } catch(Exception e) {
            // Any exception, including the one from a null name, produces null instead of
            // propagating.
            return null;
        }
    }
}
