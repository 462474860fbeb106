/*
 * Lookup request carrying an entry name and the attribute IDs to return, plus the LDAP request
 * controls kept by Request.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

import java.util.Arrays;

public class LookupRequest extends Request
{
    private final String name;
    /**
     * Stored and returned exactly as passed; a null array is accepted and prints as "null" in
     * toString.
     */
    private String[] lookupAttrs;

    public LookupRequest(String name, String[] lookupAttrs,
                         LdapControl[] reqControls)
    {
        super(Request.Type.LOOKUP, reqControls);
        this.name = name;
        this.lookupAttrs = lookupAttrs;
    }

    public String getName()
    {
        return name;
    }

    public String[] getLookupAttrs()
    {
        return lookupAttrs;
    }

    public String toString()
    {
        return name + " attrs(" + Arrays.toString(lookupAttrs) + ")";
    }
}
