package com.jalnotor.jndi.toolkit.search;

import com.jalnotor.jndi.search.EvalFilter;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * A search node is used to encapsulate a context or entity within
 * the search tree traversal.
 *
 */
public interface ISearchNode
{
    /**
     * Checks to see whether this reference is the leaf of the context,
     * that means, it cannot have any children.
     */
    boolean isTerminal() throws NamingException;

    /**
     * Gets a list of the node's listable children.
     *
     */
    NamingEnumeration getChildren() throws NamingException;

    /**
     * Constructs a SearchResult from this node that matches the filter
     * specified by filter.
     *
     * @return the SearchResult, or null if it does not match the filter
     */
    SearchResult getSearchResult(EvalFilter filter) throws NamingException;

    /**
     * Close the children's enumeration
     */
    void close() throws NamingException;
}
