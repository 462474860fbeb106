package com.sun.sgd.directoryservices.core.search;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An abstract results enumeration implements standard processing preferences
 * for enumerations across implementations such as JNDI search results.
 * 
 * <p>Results are kept as a queue of result sets. A result set may itself be
 * a {@link DirectorySearchResults}, in which case these results are not a
 * leaf level of the search.</p>
 * 
 * @param <T> type of the queued result sets
 */
public abstract class AbstractSearchResults<T> implements DirectorySearchResults {

    /**
     * A null base name means the search was not relative, and names are then left as returned.
     */
    protected String baseName = null; // always start out with a null DN
    protected DirectoryResponse dirResponse;
    protected boolean forceAbsoluteName = false;
    protected boolean isDSLeaf = true;
    /**
     * Atomic because results can be read while other threads add result sets.
     */
    protected AtomicInteger resultsRead = new AtomicInteger(0);

    // thread-safe queue of result sets
    protected BlockingQueue<T> results = new LinkedBlockingQueue<T>();

    /**
     * Add a new set of search results to the end of the queue.
     * 
     * @param results result set to add; if it is itself a
     *        DirectorySearchResults, these results are no longer a leaf
     */
    public void add(T results) {
        // nested search results add another sub-level
        if (results instanceof DirectorySearchResults) {
            // Once set false it is never reset, so one nested result set makes the whole queue
            // non-leaf.
            isDSLeaf = false;
        }

        this.results.add(results);
    }

    @Override
    public String getBaseName() {
        if (baseName == null) {
            // An unset base is reported as an empty string rather than null.
            return "";
        }
        return baseName.toString();
    }

    @Override
    public DirectoryResponse getDirectoryResponse() throws DirectoryServiceException {
        if (dirResponse == null) {
            // A new default response is built on each call while none is set, so changes to it are
            // not kept.
            return new DirectoryResponse(new DirectoryControls());
        }
        return dirResponse;
    }

    @Override
    public boolean isForceAbsoluteName() {
        return forceAbsoluteName;
    }

    @Override
    public void setBaseName(String base) {
        baseName = base;
    }

    @Override
    public void setDirectoryResponse(DirectoryResponse dirResponse) {
        this.dirResponse = dirResponse;
    }

    @Override
    public void setForceAbsoluteName(boolean forceAbsolute) {
        forceAbsoluteName = forceAbsolute;
    }
}
