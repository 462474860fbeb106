/*
 * Wraps two SearchResult values as one compound delta message; getAll returns them first, then
 * second. Each getAll call builds a new enumerator with its own position, so the pair can be
 * walked more than once.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;

import java.io.Serializable;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

/**
 * Implementation of CompoundDeltaMessage holding a pair of search results.
 */

class DeltaMessagePair implements CompoundDeltaMessage, Serializable
{  
    private static final long serialVersionUID = -889309098040116205L;

    SearchResult first;
    SearchResult second;

    public DeltaMessagePair(SearchResult first, SearchResult second) 
    {
        this.first = first;
        this.second = second;
    }

    
    /**
     * Return enumerator of all search results.
     */
    public NamingEnumeration getAll() 
    {
        return new BaseListEnumerator() 
        {
            // Starts at 0; hasMore is true for 0 and 1, so two elements are always reported, even
            // if one is null.
            int i;

            public boolean hasMore() 
            {
                return i < 2;
            }

            public Object next() 
            {
                // Post-increment returns the current slot, then advances; a third call sees 2 and
                // throws NoSuchElementException.
                switch(i++) 
                {
                case 0: return DeltaMessagePair.this.first;
                case 1: return DeltaMessagePair.this.second;
                default:
                    throw new NoSuchElementException();
                }
            }            
        };    
    }
    
}
