package com.jalnotor.tta.common.connection;

/**
 * Identifies messages submitted to the connection framework
 *
 */
public interface IMessage
{
    /**
     * The label used with the transaction id in messages
     */
    public static final String LBL = "msgid:";

	/**
	 * Returns the Id assigned to this message
	 * @return the id of the message
	 */
	public int getId();
    /**
     * Gets the bytes of the message.
     * @return the bytes
     */
    public byte[] getBytes();
    
    /**
     * Gets the length of the returned byte array to write
     * @return the length of the byte array to write
     */
    public int getLength();
       
    
    /**
     * Returns true if the sender is expecting a response for this message;
     * false otherwise
     */
    public boolean isResponseExpected();
}
