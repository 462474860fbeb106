/*
 * Declares a per-attribute syntax OID cache that SchemaBasedAttribute reads and fills when its
 * schema context implements it, with identifier and refresh hooks.
 */
package com.jalnotor.jndi.toolkit.utils;

import javax.naming.NamingException;

public interface SchemaCache {
    public String getCachedAttributeSyntax(String attr)
                        throws NamingException;
    public void setCachedAttributeSyntax(String attr, String syntax)
                        throws NamingException;
    public Object getIdentifier();
    public void refresh() throws NamingException;
}
