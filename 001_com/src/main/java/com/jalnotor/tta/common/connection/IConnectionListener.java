package com.jalnotor.tta.common.connection;

/**
 * Abstract definition of a TTA connection listener.
 * <p>
 */
public interface IConnectionListener
{

	    /**
	     * Event codes occupy the low byte and connection types the next byte, so one int can carry
	     * both. For example, CONNECTION_PEER | EVT_OPEN is 0x0201.
	     */
	    public static final int EVT_TYPE_MASK = 0xFF;
	    
	    public static final int EVT_NULL = 0x00;
	    public static final int EVT_OPEN = 0x01;
	    public static final int EVT_CLOSE = 0x02;
	    public static final int EVT_AUTHENTICATION = 0x03;
	    public static final int EVT_ERROR = 0x04;
	    
	    // leave a space for TTA stuff
	    public static final int EVT_CUSTOM = 0xFF;
	    
	    /**
	     * Mask this value to extract one of the CONNECTION_* values below.
	     */
	    public static final int CONNECTION_TYPE_MASK = 0xFF00;
	    
		public static final int CONNECTION_UNKNOWN = 0x00;
		public static final int CONNECTION_CLIENT = 0x0100;
		public static final int CONNECTION_PEER = 0x0200;
		
		// outgoing
		// --------
		public static final int CONNECTION_OUTGOING = 0x0300;
		
		// and space for platform specific handling
		public static final int CONNECTION_CUSTOM = 0xFF00;
	    
	public void fireEvent(int eventType, Object arg);
}
