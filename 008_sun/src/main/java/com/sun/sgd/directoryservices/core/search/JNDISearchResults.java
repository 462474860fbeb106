package com.sun.sgd.directoryservices.core.search;

import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * Search results read from JNDI requests, iterated over a queue of JNDI
 * result enumerations one after another.
 * 
 * <p>For leaf results, the name of each {@link javax.naming.directory.SearchResult}
 * is made absolute or relative to the base name as requested, and stored as
 * the name in namespace and as the <code>dn</code> attribute.</p>
 */
public class JNDISearchResults extends AbstractSearchResults<NamingEnumeration<SearchResult>> {

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void addResultEnumeration(String base, NamingEnumeration<SearchResult> result) throws InvalidNameException {
        addResultEnumeration(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void addResultEnumeration(NamingEnumeration<SearchResult> result) throws InvalidNameException {
        // nested search results are not a leaf level
        if (result instanceof DirectorySearchResults) {
            // This only records the leaf state.
            isDSLeaf = false;
        }
        results.add(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
        while (results.size() > 0) {
            // Exhausted enumerations are closed and dropped here through pop.
            if (results.peek().hasMoreElements()) {
                return true;
            } else {
                pop();
            }
        }
        return false;
    }

    /**
     * Remove the first element in this list and close it
     */
    private void pop() {
        NamingEnumeration first = results.remove();
        try {
            first.close();
        } catch (NamingException ne) {
            Logger.FINE.log(this, "Failed to close popped search results enum : {0}", ne);
        }
    }

    @Override
    public SearchResult next() throws NoSuchElementException {
        while (results.size() > 0) {
            if (results.peek().hasMoreElements()) {

                // Peeking rather than removing keeps the enumeration queued for later results.
                SearchResult result = results.peek().nextElement();
                if (isDSLeaf) {

                    String fullName;
                    try {
                        // Some results cannot report a full name and fall back to the name
                        // relative to the search base.
                        fullName = result.getNameInNamespace();
                    } catch (UnsupportedOperationException uoe) {
                        fullName = result.getName();
                    }

                    if (baseName != null) {
                        // this is a relative search, so must modify what is being returned
                        boolean containBaseDN = DirectoryServiceUtils.containsBaseDN(fullName, baseName);

                        // returns a full name
                        if ((forceAbsoluteName) && !containBaseDN) {
                            // For example, name cn=a with base dc=x,dc=y becomes cn=a,dc=x,dc=y.
                            fullName = fullName + "," + baseName.toString();
                        } // search results can return an absolute name for relative searches,
                        // so remove the base if needed
                        else if (!forceAbsoluteName && containBaseDN) {
                            // An absolute name containing the base is cut back to the part
                            // relative to that base.
                            fullName = DirectoryServiceUtils.getRelativeName(fullName, baseName);
                        }
                    }
                    result.setNameInNamespace(fullName);

                    Attributes fromSearch = result.getAttributes();
                    // The final name is also stored as a dn attribute so callers can read it from
                    // the attributes.
                    fromSearch.put("dn", fullName);
                    result.setAttributes(fromSearch);
                    // Only leaf results are counted; nested result sets count their own results.
                    resultsRead.incrementAndGet();
                }
                return result;
            } else {
                pop();
            }
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() throws UnsupportedOperationException, IllegalStateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<SearchResult> iterator() {
        // The iterator is this object itself, so every iteration consumes the same queue.
        return this;
    }

    @Override
    public void close() {
        // Enumerations are closed but stay in the queue.
        for (NamingEnumeration namingEnum : results) {
            try {
                namingEnum.close();
            } catch (NamingException ne) {
                Logger.FINE.log(this, "Failed to close resultset {0} : {1}", new Object[]{namingEnum, ne});
            }
        }
        if (isDSLeaf) {
            Logger.FINE.log(this, "Read {0} results, closing result set", new Object[]{resultsRead});
        }
    }

    @Override
    public boolean hasMore() throws NamingException {
        while (results.size() > 0) {
            try {
                if (results.peek().hasMore()) {
                    return true;
                }
            } catch (PartialResultException pre) {
                // a partial result ends this result set; move on to the next one
                Logger.FINE.log(this, "Partial result in {0}. Resolved {1}, remaining {2} : {3}",
                        new Object[]{baseName, pre.getResolvedName(), pre.getRemainingName(), pre});
            }
            // Both an exhausted set and one ending in a partial result are closed and dropped
            // before the next set is tried.
            pop();
        }
        return false;
    }

    @Override
    public boolean hasMoreElements() {
        while (results.size() > 0) {
            if (results.peek().hasMoreElements()) {
                return true;
            }
            pop();
        }
        return false;
    }

    @Override
    public SearchResult nextElement() throws NoSuchElementException {
        return next();
    }
}
