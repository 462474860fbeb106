package com.jalnotor.tta.server.replication;

import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

/**
 * Utility class only supporting insertion of SearchResult objects.
 */

class DeltaMessageList implements CompoundDeltaMessage, Serializable
{ 	
    private static final long serialVersionUID = -1424188454665829295L;
    /**
     * Read once when the class loads from the system property delta.josicompound.threshold; the
     * default is 10.
     */
    static final int JOSI_COMPOUND_THRESHOLD = Integer.getInteger("delta.josicompound.threshold", 10); 
    
    Vector list;
    int threshold;
    
    /**
     * Constructs a DeltaMessageList with JOSI_COMPOUND_THRESHOLD limit.
     */
    public DeltaMessageList() 
    {
        this(JOSI_COMPOUND_THRESHOLD);
    }

    /**
     * Constructs a DeltaMessageList with user defined limit.
     * @param threshold Bulking limit.
     */
    public DeltaMessageList(int threshold) 
    {
        this(new Vector(), threshold);
    }


    /**
     * Creates instance of DeltaMessageList
     */
    protected DeltaMessageList(Vector list, int threshold)
    {
        this.list = list;
        this.threshold = threshold;
    }
    
    /**
     * Returns the number of messages in the delta message list
     * @return number of bound messages
     */
    public int size() 
    {
        return list.size();
    }


    /**
     * Joins messages and checks for threshold.
     * @param msg Search result message to join in the message list.
     */
    public DeltaMessageList join(SearchResult msg) 
    {
        list.addElement(msg);
        
        // A negative threshold means no limit; otherwise a list of 9 stays here and the 10th
        // message, with a threshold of 10, triggers the switch.
        if (threshold < 0 || list.size() < threshold)
        {
            return this;
        }

        // The Vector is shared, not copied, so this list and the returned one hold the same
        // elements.
        return new JosiDeltaMessageList(list);
    }
        

    /**
     * Return enumerator of all search results.
     */
    public NamingEnumeration getAll() 
    {
        return new BaseListEnumerator() 
        {
            // A Vector enumeration is not fail-fast, so a join during enumeration can add or skip
            // elements.
            Enumeration enm = DeltaMessageList.this.list.elements();

            public boolean hasMore()
            {
                return enm.hasMoreElements();
            }

            public Object next()
            {
                return enm.nextElement();
            }
        };
    }    
}
