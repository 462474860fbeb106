/*
 * Adapts a parsed message to IMessage and carries the per-ID sequence numbers assigned when it was
 * read. setSequence keeps the first ID's number in two fields and moves to a Hashtable once a
 * second ID arrives. getSequenceNumber reads from whichever form is in use.
 */
package com.jalnotor.tta.common.connection.mupp;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.mupp.MuppID;
import com.jalnotor.tta.common.mupp.MuppMessage;

import java.util.Hashtable;

public class XMuppMessage extends MuppMessage implements IMessage {
    
    MuppID singleSequence;
    
    Long singleValue;
    
    Hashtable sequenceTable;

    /**
     * Constructor.
     */
    public XMuppMessage() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param tvArray
     *            The packet
     */
    public XMuppMessage(final TvPacket tvArray) {
        super(tvArray);
    }

    public byte[] getBytes() {
    	return super.where().getData();
    }
   
    public int getId() {
        return 0;
    }

    public int getLength() {
        return super.howBig();
    }

    public boolean isResponseExpected() {
        return false;
    }
    
    public void setSequence(MuppID id, SequenceNumber number) {
        if ( null == singleSequence) {
            singleSequence = id;
            // The value is copied, so later increments of the shared SequenceNumber do not change
            // it.
            singleValue = new Long(number.longValue());
        } else {
            // On the second ID, the single entry moves into the table and singleValue is set to
            // null, which sends later lookups to the table.
            if ( singleValue != null ) {
                sequenceTable = new Hashtable();
                sequenceTable.put(singleSequence, new Long(singleValue.longValue()));
                singleValue = null;
            }
            sequenceTable.put(id, new Long(number.longValue()));
        }
    }
    
    public Long getSequenceNumber(MuppID id) {
        // While only one ID is recorded, its value is returned for any ID asked for.
        if (singleValue != null) {
            return singleValue;
        }
        return (Long)sequenceTable.get(id);
    }
}
