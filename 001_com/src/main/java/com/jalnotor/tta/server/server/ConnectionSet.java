package com.jalnotor.tta.server.server;

import com.jalnotor.cid.common.IntHashtable;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Holds the set of currently open connections in this
 * instance.
 */

public class ConnectionSet extends IntHashtable
    implements IConnectionSet {

    
    /**
     * Returns the owner related to the passed connection id.
     * @param connId connection id.
     * @return <code>IEnvelopeConnectOwner</code> that matches connId or null if connId isn't available.
     */
    public IEnvelopeConnectOwner getOwner( int connId ) {
        // Returns null when no entry has this id. The cast assumes every stored value is an owner.
        return (IEnvelopeConnectOwner) get( connId );
    }
    
    /**
     * Returns all the <code>IEnvelopeConnectOwner</code> instances in this set.
     * @return <code>Iterator</code> of <code>IEnvelopeConnectOwner</code>s in this set.
     */
    public Iterator iterator() {
        // Walks the elements() enumeration taken when the iterator is made. Removal has to go
        // through the table itself, so remove() always throws.
        return new Iterator() {
            private Enumeration enm;
            {
                enm = elements();
            }
            public boolean hasNext() {
                return enm.hasMoreElements();
            }
            
            public Object next() {
                return enm.nextElement();
            }
            
            public void remove() {
                throw new UnsupportedOperationException();
            }
            
        };
    }

    /**
     * Returns a clone of this <code>IConnectionSet</code>
     * @return a clone of this <code>IConnectionSet</code>
     */
    public Object clone() {
        // Delegates to IntHashtable.clone, with the return type kept as Object.
        return super.clone();
    }
}
