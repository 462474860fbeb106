/*
 * Runs one directory search per value of a context's namingContexts attribute and presents all the
 * results as a single enumeration. The string and Name overloads resolve the search root, look it
 * up as a DirContext and pass it to the six-argument overload, which reads the attribute once and
 * returns a lazy enumerator. That enumerator walks the values in order, looks each one up beneath
 * the search root, searches it with the same filter, arguments and controls, and renames each
 * result to include that value.
 */
package com.jalnotor.jndi.toolkit.search;

import com.jalnotor.cid.common.StringUtils;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.jndi.toolkit.utils.LdapParser;

import java.util.NoSuchElementException;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ENSSearch
{
    public final static String NAMINGCTX_ATTR = "namingContexts";

    public static NamingEnumeration searchNamingContexts(
        final DirContext ctx,
        final String searchroot,
        final String filter,
        final Object[] filterargs,
        final SearchControls cons )
        throws NamingException
    {
        //
        // get the name
        //
        Name name;
        // The root string is parsed with the given context's parser for the empty name, so it
        // follows that context's naming syntax.
        name = ctx.getNameParser("").parse(searchroot);

        return searchNamingContexts(
            ctx, name, filter, filterargs, cons);
    }

    public static NamingEnumeration searchNamingContexts(
        final DirContext ctx,
        final Name searchroot,
        final String filter,
        final Object[] filterargs,
        final SearchControls cons )
        throws NamingException
    {
        //
        // get the name
        //
        DirContext start = (DirContext) ctx.lookup(searchroot );

        try {
            return searchNamingContexts(
                ctx, searchroot, filter, filterargs, cons, start);
        } finally {
            // start is used only to read the namingContexts attribute before the enumerator is
            // returned, so closing it here is done before any result is fetched; the enumerator
            // resolves every context through ctx instead.
            start.close();
        }
    }

    /**
     * Searches each naming context listed in the namingContexts
     * attribute of the given context, one after another
     */
    public static NamingEnumeration searchNamingContexts(
        final DirContext parentctx,
        final Name searchRoot,
        final String filter,
        final Object[] filterargs,
        final SearchControls cons,
        final DirContext namingctx)
        throws NamingException
    {
        //
        // now retrieve all the namingcontexts
        //
        NamingEnumeration attrenum;
        // The attribute is read from namingctx's own entry, the empty name, and each value is
        // later cast to String.
        Attribute nctxs =
            namingctx.getAttributes("", new String[] { NAMINGCTX_ATTR }).
                      get(NAMINGCTX_ATTR);

        // With no namingContexts values, one empty value is substituted so a single search still
        // runs; if it parses to a name with no components, communityRoot stays equal to searchRoot
        // and the root itself is searched.
        if (nctxs == null || nctxs.size() == 0) {
            nctxs = new BasicAttribute(NAMINGCTX_ATTR, "");
        }

        attrenum = nctxs.getAll();

        //
        // enumerate an aggregate object
        //
        return new BaseListEnumerator() {

            NamingEnumeration contexts = attrenum;
            Name currentName;
            NamingEnumeration currentSearch;
            // Holds the latest failure from a search's hasMore; it is thrown only once every
            // context is exhausted, so results from the remaining contexts are still delivered
            // first.
            NamingException exception;
            DirContext currCtx;

            public boolean hasMore() throws NamingException {
                while (currentName == null) {

                    //
                    // once all contexts are exhausted, throw any
                    // cached exception
                    //
                    if (!contexts.hasMore()) {
                        if (exception != null)
                            throw exception;
                        return false;
                    }

                    //
                    // for each element, grab the elemnt name
                    //
                    String newName = (String) contexts.next();

                    //
                    // grab an enumeration of the object
                    //
                    currentName =
                        new LdapParser().parse( newName );
                    // searchRoot is shared by every context and add mutates a Name, so it is
                    // cloned; the whole value is appended as one component, not as its parsed
                    // parts.
                    Name communityRoot = (Name) searchRoot.clone();
                    if (currentName.size() > 0) {
                        communityRoot.add(newName);
                    }

                    currCtx = (DirContext) parentctx.lookup(communityRoot);

                    //
                    // run the search
                    //
                    currentSearch = currCtx.search(
                        "", filter, filterargs, cons );
                }

                //
                // reflect the Exception
                //
                boolean hasmore = false;
                try {
                    hasmore = currentSearch.hasMore();
                } catch (NamingException e) {
                    // A failing search is treated as finished and a later failure replaces this
                    // one; exceptions from lookup or search above are not caught and propagate at
                    // once.
                    exception = e;
                }

                //
                // if there aren't any more results, we'll keep calling this
                // method again
                //
                if (!hasmore) {
                    currentName = null;
                    if (currCtx != null) {
                        currCtx.close();
                        currCtx = null;
                    }
                    // Recursing moves on to the next context; each context that yields nothing
                    // adds one stack frame.
                    return hasMore();
                }

                //
                // we got a match!
                //
                return true;
            }

            public Object next() throws NamingException {
                // hasMore leaves currentSearch on a context with a pending result, so
                // currentSearch, currCtx and currentName here all belong to that same context.
                if (!hasMore())
                    throw new NoSuchElementException();

                //
                // setup the result
                //
                SearchResult result = (SearchResult) currentSearch.next();
                // Surrounding quotes are trimmed from the result's name, which is then composed
                // under currCtx with the naming-context value as prefix and passed through
                // CompositeName for its string form.
                String name = StringUtils.trimQuotes(result.getName());
                String composedname =
                    currCtx.composeName(name, currentName.toString());

                //
                // compose the name
                //
                result.setName(new CompositeName(composedname).toString());

                return result;
            }

            public void close() throws NamingException {
                if (currentSearch != null)
                    currentSearch.close();
                if (currCtx != null) {
                    currCtx.close();
                    currCtx = null;
                }
                currentName = null;
                currentSearch = null;
                exception = null;
            }
        };
    }
}
