package com.jalnotor.jndi.toolkit.utils;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

/**
 * Parses LDAP distinguished names (RFC 2253). The components of the result run from the most
 * significant RDN: "cn=a, o=org" gives "o=org" at index 0 and "cn=a" at index 1.
 */
public class LdapParser extends BaseParser {

    public LdapParser() {
        super("ldap");
    }

    public Name parse(String name) throws NamingException {
        return new LdapName(name);
    }
}
