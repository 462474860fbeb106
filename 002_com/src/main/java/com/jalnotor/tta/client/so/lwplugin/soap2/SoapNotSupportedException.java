package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * The caller tried to do something that is not supported.
 */
public class SoapNotSupportedException
    extends SoapStateException
    {
    /**
     * Unchecked, since SoapStateException derives from SoapRuntimeException.
     */
    public SoapNotSupportedException()
	{
	super();
	}

    /**
     * @param msg the detail message
     */
    public SoapNotSupportedException( String msg )
	{
	super(msg);
	}
    }
