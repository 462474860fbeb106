/*
 * Search request holding base DN, scope, filter and attributes to return, plus service
 * DirectoryControls for the search alongside the LDAP request controls kept by Request.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.sgd.directoryservices.core.util.LdapControl;

import java.util.Arrays;

public class SearchRequest extends Request
{
    private final String baseDN;
    /**
     * Passed through unchanged; no range check is made.
     */
    private final int scope;
    private final String filter;
    private final String[] attrs;
    /**
     * Separate from the LdapControl array held by Request; this field is returned by
     * getDirectoryControls.
     */
    private final DirectoryControls controls;

    public SearchRequest(String baseDN, int scope, String filter,
                         String[] attrs, DirectoryControls controls,
                         LdapControl[] reqControls)
    {
        super(Request.Type.SEARCH, reqControls);
        this.baseDN = baseDN;
        this.scope = scope;
        this.filter = filter;
        this.attrs = attrs;
        this.controls = controls;
    }

    public String[] getAttrs()
    {
        return attrs;
    }

    public String getBaseDN()
    {
        return baseDN;
    }

    public String getFilter()
    {
        return filter;
    }

    public int getScope()
    {
        return scope;
    }

    public DirectoryControls getDirectoryControls()
    {
        return controls;
    }

    /**
     * Example: "ou=people scope(2) filter((uid=a)) atts([cn])".
     */
    public String toString()
    {
        return baseDN + " scope(" + scope + ") filter(" + filter +
            ") atts(" + Arrays.toString(attrs) + ")";
    }
}
