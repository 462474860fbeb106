package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * The object expected was not present or was not valid.
 */
public class SoapEncodingException
    extends SoapRuntimeException
    {
    /**
     * Unchecked, like the other SoapRuntimeException subclasses.
     */
    public SoapEncodingException()
	{
	super();
	}

    /**
     * @param msg    the detail message.
     */
    public SoapEncodingException( String msg )
	{
	super(msg);
	}
    }
