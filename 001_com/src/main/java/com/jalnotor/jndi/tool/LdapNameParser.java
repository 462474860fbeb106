package com.jalnotor.jndi.tool;

import com.jalnotor.jndi.toolkit.utils.LdapParser;

/**
 * The LDIF tools' parser of distinguished names: the toolkit's LDAP name parser.
 */
public class LdapNameParser extends LdapParser {
}
