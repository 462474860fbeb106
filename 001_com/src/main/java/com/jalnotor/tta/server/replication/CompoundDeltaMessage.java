package com.jalnotor.tta.server.replication;

import javax.naming.NamingEnumeration;

/**
 * Interface for Delta message JOSI Compounding.
 */

public interface CompoundDeltaMessage
{

    /**
     * Get all search results encapsulated by this compound search result.
     * @return All search results encapsulated by a compound result.
     */
    public NamingEnumeration getAll();

}
