package com.jalnotor.jndi.toolkit.search;

import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.provider.BaseContext;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

/**
 * This class is a depth-like search that reuses GenericSearchEnumeration
 * but does not traverse into contexts of another namespace.
 * Users should realize
 * that the starting node specified is merely a starting place and the
 * search is specific to its namespace.
 *
 */
public class SearchEnumeration
    extends GenericSearchEnumeration
{
    /**
     * Only BaseContexts whose namespace ID equals this one are descended into.
     */
    private String namespaceID;

    /**
     * Constructs a Search Enumeration starting at the given name
     * relative to the given context.
     *
     * @param startctx the BaseContext the search starts from
     * @param startname the name of the starting node relative to startctx
     * @param filter the evaluation filter
     * @param controls the SearchControls (where, which attributes & count limit)
     */
    public SearchEnumeration (
        BaseContext startctx,
        Name startname,
        EvalFilter filter,
        SearchControls controls)
        throws NamingException
    {
        // By default, name matching is case-insensitive and base names are not split into RDN
        // values.
        this(startctx, startname, filter, controls, false, false);
    }

    public SearchEnumeration (
        BaseContext startctx,
        Name startname,
        EvalFilter filter,
        SearchControls controls,
        boolean useCaseSensitiveNames,
        boolean useDistinguishedNames)
        throws NamingException
    {
        super(startctx, startname, filter, controls,
            useCaseSensitiveNames, useDistinguishedNames);
        // The namespace ID is captured after the superclass constructor runs. The traversal itself
        // starts only on the first hasMore call.
        this.namespaceID = startctx.getNameSpaceID();
    }

    /**
     * Defines whether the context should be traversed or not (used when
     * searching a subtree.  It does not stop a context from processing
     * its own filter, only allowing the processing to traverse into the
     * context.
     */
    protected boolean traverseDirContext(Name parentName, String cname,
                                         DirContext ctx)
        throws NamingException
    {
        // The base rule, which stops at TerminalContext, takes precedence.
        if (!super.traverseDirContext(parentName, cname, ctx))
            return false;
        //
        // contexts other than BaseContext are always traversed
        //
        if (!(ctx instanceof BaseContext))
            return true;

        //
        // final decision is based entirely on if we're equivalent
        //
        if ( ((BaseContext) ctx).getNameSpaceID().equals(namespaceID)) {
            // A BaseContext from a different namespace is still evaluated against the filter. It
            // is just not descended into.
            return true;
        } else {
            return false;
        }
    }
}
