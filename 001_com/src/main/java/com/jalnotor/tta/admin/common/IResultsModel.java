package com.jalnotor.tta.admin.common;

import javax.naming.Name;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * A model that collects the results of a search.
 *
 */
public interface IResultsModel 
{
    /**
     * Begin a set of results - can be used to run monitoring
     * code, e.g., for updating internal state of a table.
     */
    public abstract void begin();

    /**
     * End a set of results - can be used in combination with 
     * method {@link #begin()} for updating internal state of a table.
     */
    public abstract void end();

    /**
     * The result from one matching object.
     *
     * @param dirContext the root context in which the result is relative to.
     * @param resultsRootName the JNDI name of the result root.
     * @param result the search result (with attributes and name) to be added.
     */
    public abstract void newResult(DirContext dirContext, 
				   Name resultsRootName, 
				   SearchResult result);

}
