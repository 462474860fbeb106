package com.jalnotor.tta.admin.common;

import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * An <code>IResultsModel</code> implementation that can be informed where
 * common results are stored for searching. 
 *
 */
public interface IExtendedResultsModel extends IResultsModel 
{
    /**
     * Optimisation: Same functionality as base newResult, but can 
     * now accept the context in which the name of the new object is
     *	relative to. This is more efficient than given a full or name
     *  that is relative to the root of the tree.
     *
     * @param resultsRoot the root context in which the result is relative to.
     * @param resultsRootName to the string name of the resultsRoot
     * @param result the search result (with attributes and name) to be added.
     */
    public abstract void newResult(DirContext resultsRoot, 
				   String resultsRootName, 
				   SearchResult result);
}
