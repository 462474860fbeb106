package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadMessage;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.connection.IMessage;

/**
 * Lorranix derivation of AsadMessage class. It has all the
 * functionality expexted by others modules dealing with an asad
 * message.
 */
public class XAsadMessage extends AsadMessage implements IMessage {

    /** serial version id for java serialization  */
    private static final long serialVersionUID = 3834918347637513470L;

    /**
     * Identifies the protocol_version for TTA1 clients.
     */

    public static final int PROTOCOL_VERSION_TTA1 = 2;


    /**
    * Identifies the protocol_version for TTA2 clients.
    */    
	public static final int PROTOCOL_VERSION_TTA2 = 3;
    
    /**
     * Create an message attached to a buffered data.
     * @param tvpacket ASad packet buffer
     */
    public XAsadMessage(TvPacket tvpacket) {
        super(tvpacket);
    }

    /**
     * This version does not use any data.
     */
    public XAsadMessage() {
    	super();
    }


  ////////////////////////////////////////////
  // Some extended Methods
  ////////////////////////////////////////////

    /**
     * Functionality which was not into Asad Message.
     * @return true if the message has a error returned.
     */
    public final boolean hasFailed() {
        // everything but zero errorcode is a failed answer ....
        return super.errorcode() != 0;
    }

    /**
     * Functionality which was not into Asad Message.
     * @return the ID of the pre-requisite.
     */
    public final int getPrerequisiteId() {
        return super.prerequisite_transaction_id();
    }



    /**
     * Add a features into a list.
     * @param list Current list.
     * @param name Feature name.
     * @param value Value.
     */
    public static final void addFeature(AsadList list, String name, String value) {
        AsadFeature feature = new AsadFeature();
        feature.name(new AsadString(name));
        feature.data(new AsadString(value));
        list.add(feature);
    }



  ////////////////////////////////////////////
  // Implementations of the interface IMessage
  ////////////////////////////////////////////


   /**
   * Return the ID of the message.
   * @return int  transaction ID
   */
    public final int getId() {
        return super.transactionid();
    }


    /**
     * Interface implementation for a byte buffer presentation of the message.
     * @return byte array with the complete message
     */
    public final byte[] getBytes() {
        return super.where().getData();
    }


    /**
     * Interface implementation. Get the length of the message.
     * @return int length of the complete message
     */
    public final int getLength() {
        return super.howBig();
    }


   /**
   * Return if the message expect a response or not
   * (FIRE & FORGET)
    * @return boolean
    */
    public final boolean isResponseExpected() {
        return super.flag_response_expected() != 0;
    }


}
