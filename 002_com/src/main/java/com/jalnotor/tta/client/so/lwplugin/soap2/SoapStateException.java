package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * Something was called in the wrong state.
 */
public class SoapStateException
    extends SoapRuntimeException
    {
    /**
     * Unchecked; SoapNotSupportedException extends it for unsupported operations.
     */
    public SoapStateException()
	{
	super();
	}

    /**
     * @param msg    the detail message.
     */
    public SoapStateException( String msg )
	{
	super(msg);
	}
    }
