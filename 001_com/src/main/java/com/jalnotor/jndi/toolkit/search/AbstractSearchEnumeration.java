package com.jalnotor.jndi.toolkit.search;

import com.jalnotor.cid.common.EscapedStringSplitter;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;

import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This abstract class is a container-agnostic depth-like search.
 * Callers must provide the starting node for the search, and this
 * class traverses downward until the desired scope has been reached.
 *
 */
public abstract class AbstractSearchEnumeration
    extends BaseListEnumerator
{
    //
    // used to track our position
    //
    private int state;
    /**
     * Only getCountLimit, getSearchScope, getReturningAttributes, getReturningObjFlag and
     * getDerefLinkFlag are read from these controls.
     */
    private SearchControls controls;
    private EvalFilter filter;
    private int count;
    /**
     * Holds the current descent path, with the root at the bottom. It is null until the root has
     * been processed with a scope that needs children.
     */
    private Stack nodes;
    /**
     * Holds the first error met during traversal. It is thrown only once the search reaches
     * STATEDONE, so results found before the error still come out first.
     */
    private NamingException exception;
    /**
     * Holds a one-result lookahead. hasMore fills it and next empties it, so repeated hasMore
     * calls never advance the search.
     */
    private SearchResult nextResult;
    /* Names which are required in the user's search filter */
    private String[] getformatch;

    //
    // various search states
    //
    private final static int STATEOBJECT = 1;

    // NamingEnumeration already at the proper scope
    private final static int STATELIST = 2;

    // Need to traverse deeper into a tree
    private final static int STATETREE = 3;

    // The search has finished
    private final static int STATEDONE = 4;

    /**
     * Constructs a Search Enumeration. The starting enumeration should be
     * derived from the subclass.
     *
     * @param controls the SearchControls (where, which attributes & count limit)
     * @param filter the evaluation filter
     */
    protected AbstractSearchEnumeration(
        SearchControls controls,
        EvalFilter filter)
    {
        //
        // setup
        //
        this.controls = controls;
        this.filter = filter;
        // The root node is examined first. Its scope then decides whether the search goes on to
        // STATELIST, STATETREE or straight to STATEDONE.
        this.state = STATEOBJECT;

        /* User's fully specified list of return attributes */
        String[] getforres = controls.getReturningAttributes();

        /* The list of attributes the user's filter needs */
        String[] filtatts = filter.getAttributesNeededForMatch();

        /*
         * The list of attributes we actually need to grab for
         * the user's filter and the user.
         */
        if (getforres != null) {
            // When every returned attribute is needed, both arrays stay null. getformatch is then
            // null and means "fetch all", unlike a zero-length array, which means "fetch none".
            if (filtatts == null) {
                getformatch = getforres;
            } else {
                // The filter's attributes come first and the caller's attributes follow, so the
                // filter set is a prefix. Duplicates are kept. For example, 2 filter attributes
                // and 3 returned attributes give an array of length 5.
                getformatch = new String[
                    getforres.length + filtatts.length];
                System.arraycopy(filtatts, 0, getformatch, 0, filtatts.length);
                System.arraycopy(getforres, 0, getformatch,
                                 filtatts.length, getforres.length);
            }
        }
    }


    /**
     * Checks to see if there are any more elements in this search.
     */
    public synchronized boolean hasMore()
        throws NamingException
    {
         //
         // keep advancing until a result is cached or the search is done
         //
        while ( nextResult == null ) {

            //
            // this is called when we are at an object that might
            // be selectable
            //
            if ( state == STATEOBJECT ) {

                // This is called once for each pass through STATEOBJECT. The state always changes
                // afterwards, so the root is fetched only once.
                ISearchNode rootNode = getRootNode();

                //
                // see if this is a valid filter
                //
                boolean result = false;
                try {
                    SearchResult sr;
                    // In ONELEVEL scope the base object is never itself a result, only its
                    // children are.
                    if ( controls.getSearchScope() ==
                         SearchControls.ONELEVEL_SCOPE) {

                        // Don't include starting object of onelevel scope
                        result = false;
                    } else if (null !=
                        (sr = rootNode.getSearchResult(filter))) {

                        //
                        // yes, return this value!
                        //
                        result = true;
                        // The result is cached now, but the stack is still set up below, so the
                        // traversal can resume on a later hasMore call.
                        setNextResult(sr);
                    } else {

                        //
                        // this object wasn't valid, continue on
                        //
                        result = false;
                    }
                } catch (NamingException e) {

                    //
                    // we can cache this exception and continue on
                    //
                    setException(e);
                }

                // A terminal root has no children, so every scope ends here. This also covers a
                // root whose scope value is invalid.
                if (rootNode.isTerminal()) {
                   state = STATEDONE;

                    //
                    // we got a valid object back, if the filter was true,
                    // return this so we can get the next one
                    //
                   if ( result )
                       break;
                   // Going back to the loop with STATEDONE set throws any cached exception.
                   // Otherwise the loop exits with no result.
                   continue;
                } else
                switch ( controls.getSearchScope() ) {

                    //
                    // we don't need to search for children, so we're done
                    //
                    case SearchControls.OBJECT_SCOPE:
                        state = STATEDONE;

                        //
                        // we got a valid object back, if the filter was true,
                        // return this so we can get the next one
                        //
                        if ( result )
                            return true;
                        // A false result returns false through STATEDONE, and any cached error is
                        // thrown first.
                        continue;

                    // immediate children
                    case SearchControls.ONELEVEL_SCOPE:
                        state = STATELIST;
                        break;

                    case SearchControls.SUBTREE_SCOPE:
                        state = STATETREE;
                        break;

                    default:
                        // This is thrown only for a non-terminal root. A terminal root returned
                        // earlier without ever checking the scope.
                        throw new IllegalArgumentException(
                            "Invalid scope: " + controls.getSearchScope());
                }

                //
                // initialize the stack if we did not complete our search
                //
                nodes = new Stack();
                // The root stays at the bottom of the stack, so popping back to an empty stack
                // means the whole tree has been visited.
                nodes.push(rootNode);

                // The state has already been advanced, so the next hasMore call resumes with the
                // root's children.
                if ( result )
                    break;
            } else

            //
            // selected the appropriate subcontext
            //
            if ( state == STATELIST ) {

                // In ONELEVEL scope the stack only ever holds the root. Its getChildren returns
                // the same cached enumeration on every call, so iteration resumes where it
                // stopped.
                ISearchNode node =
                    (ISearchNode) nodes.peek();
                NamingEnumeration childList =
                    node.getChildren();

                //
                // while is not yet selected any of the contexts
                // checks for a valid entry, if not valid then we
                // continue on
                //
                SearchResult sr = null;

                // An exception thrown from hasMore here is not cached. It goes straight to the
                // caller.
                while (childList.hasMore()) {
                    try {
                        // sr is not reset on each pass. If next() throws, sr still holds the value
                        // from the previous child.
                        sr = ((ISearchNode) childList.next()).getSearchResult(filter);
                    } catch (NamingException e) {

                        //
                        // cache the exception and continue on
                        //
                        setException(e);
                    }
                    if (sr != null) {
                        setNextResult(sr);
                        return true;
                    }
                }

                //
                // no more children, so we're done
                //
                state = STATEDONE;
                continue;
            } else

            //
            // Selected every object in the tree as to whether they match
            //
            if ( state == STATETREE ) {

                //
                // if we're here, then we need to try an selectable
                // object on the top of the stack
                //
                ISearchNode parentCtx =
                    (ISearchNode) nodes.peek();
                // In STATETREE, each pass examines children of the top node until it finds a
                // match, or finds a non-terminal child that it descends into.
                NamingEnumeration childList = null;
                SearchResult sr = null;
                boolean push = false;


                try {
                    childList = parentCtx.getChildren();
                } catch (NamingException e) {
                    // If a node's children cannot be listed, that subtree is abandoned but the
                    // search continues. The error is reported only at the end.
                    setException(e);
                    // Nothing else to do.  Just go back up.
                    nodes.pop();
                    if (nodes.empty()) {
                        state = STATEDONE;
                    }
                    continue;
                }
                try {
                    // The parent's enumeration is cached inside its node. After a child's subtree
                    // has been popped, coming back here continues with the parent's next sibling.
                    while (childList.hasMore()) {
                        try {
                            ISearchNode node = (ISearchNode) childList.next();
                            if ( !node.isTerminal()) {
                                // A child is pushed before it is evaluated. If it matches and
                                // returns, the next hasMore call descends into it. This gives
                                // pre-order output.
                                nodes.push(node);
                                push = true;
                            }
                            sr = node.getSearchResult(filter);
                        } catch (NamingException e) {
                            setException(e);
                        }
                        if (sr != null) {
                            setNextResult(sr);
                            return true;
                        }

                        //
                        // if we push, then get out of this for
                        //
                        if (push)
                            break;
                    }
                } catch (NamingException e) {
                    // An error from the enumeration's hasMore ends this parent's listing. The code
                    // falls through to popping the parent.
                    setException(e);
                }

                //
                // if we pushed, then continue on
                //
                if (push)
                    continue;

                //
                // we have no more entries, so we'll back up in
                // terms of depth
                //
                nodes.pop();
                // The stack is empty once the root itself has been popped.
                if (nodes.empty()) {
                    state = STATEDONE;
                }
                continue;
            } else

            //
            // no more entries were found
            //
            if ( state == STATEDONE ) {
                // The cached error is thrown only after every reachable result has been handed
                // out. Errors are never dropped silently.
                throwException();
                break;
            }
        }
        return (nextResult != null);
    }

    /**
     * Gets the next element in this enumeration.
     */
    public synchronized Object next()
        throws NamingException
    {
        // next relies on the lookahead from hasMore. Calling next without hasMore still advances
        // correctly.
        if ( !hasMore() )
            throw new NoSuchElementException();

        // The check runs on retrieval, with count already including this result. With a limit of
        // 2, the third next call throws and that result is not returned. A limit of 0 means no
        // limit.
        checkCountLimit();

        SearchResult result = nextResult;
        // The lookahead is cleared so that the following hasMore call computes a fresh result.
        nextResult = null;
        return result;
    }

    /**
     * Close the enumeration
     */
    public synchronized void close()
        throws NamingException
    {
        try {
            // Every node still on the stack is closed, deepest first. nodes is null if traversal
            // never went past the root.
            while (nodes != null && !nodes.empty()) {
                ((ISearchNode) nodes.pop()).close();
            }
        } finally {
            // STATEDONE is set even if a close call throws, so later hasMore calls never resume
            // traversal.
            state = STATEDONE;
        }
    }

    /**
     * Called once, lazily, from the first hasMore call rather than from the constructor.
     */
    protected abstract ISearchNode getRootNode() throws NamingException;

    /**
     * The count goes up only when the slot was empty. Replacing a result that has not been
     * consumed does not count twice.
     */
    protected final void setNextResult( SearchResult result ) {
        //
        // Only update the count if at the top of the loop
        //
        if ( nextResult == null ) {count++;}
        nextResult = result;
    }

    protected void setException(NamingException exception)
    {
        //
        // Keep only the first exception for throwing later.
        // Otherwise, ignore it.
        //
        if (this.exception != null) {
            return;
        }
        this.exception = exception;

        //
        // Mutate exception to PartialResultException
        //
        if (this.exception instanceof NamingSecurityException) {
            // Security errors are wrapped as PartialResultException, with the original kept as the
            // root cause. Callers see that the result is incomplete rather than that access
            // failed.
            this.exception =
                  new PartialResultException(exception.getMessage());
              this.exception.setRootCause(exception);
        }
    }

    protected void throwException()
        throws NamingException
    {
        if (exception != null)
            throw exception;
    }

    protected void checkCountLimit()
        throws NamingException
    {
        // count goes up when a result is cached, so it can run one ahead of results that have been
        // delivered. Hence the strict comparison.
        if ((controls.getCountLimit() > 0) &&
                    controls.getCountLimit() < count)
            throw new SizeLimitExceededException("Count limit exceeded.");
    }

    public SearchControls getControls() { return controls; }

    /**
     * Splits the value of base in the filter.
     * Each "+"-separated component with exactly one "=" contributes its
     * trimmed, lower-cased value; if none does, the given base string
     * is returned as the only element.
     */
    public String[] getBaseNames(String base)
    {
        // If base is null, the result is an array holding a single null.
        String[] baselist = { base };
        //
        // split up if necesary
        //
        Vector v = new Vector();
        if (base != null) {
            // The splitter honours escapes, so an escaped "+" stays inside a component.
            StringTokenizer tok = new EscapedStringSplitter(base, "+");
            while (tok.hasMoreTokens()) {
                String dn = tok.nextToken();
                // extract value and number of = in rdn
                int firstequal = dn.indexOf('=');
                // A component with zero "=" or with several "=" is skipped entirely. For example,
                // "cn=a+ou=b=c" gives only {"a"}.
                int lastequal = dn.lastIndexOf('=');

                // add to list if only one =
                if (firstequal >= 0 && lastequal == firstequal) {
                    String val = dn.substring(firstequal+1).
                                 trim().toLowerCase();
                    if (val.length() > 0) // no empty ""
                        v.addElement(val);
                }
            }
        }
        // If no component qualifies, the original untouched base is returned.
        if (v.size() > 0) {
                baselist = new String[v.size()];
                v.copyInto(baselist);
        }

        return baselist;
    }

    /**
     * Gets the list of mandatory attributes that are needed.
     */
    public String[] getRequiredAttributes()
    {
        // This is the combined filter and return list, or null when every attribute is needed.
        return getformatch;
    }
}
