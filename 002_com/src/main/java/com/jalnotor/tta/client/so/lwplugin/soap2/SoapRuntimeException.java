package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * The superclass of the unchecked Soap exceptions.
 */
public class SoapRuntimeException
    extends RuntimeException
    {
    /**
     * An unchecked base, so none of its subclasses need a throws clause.
     */
    public SoapRuntimeException()
	{
	super();
	}

    /**
     * @param msg    the detail message.
     */
    public SoapRuntimeException( String msg )
	{
	super(msg);
	}
    }
