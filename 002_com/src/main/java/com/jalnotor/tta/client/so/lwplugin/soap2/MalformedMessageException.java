package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * The caller asked for some information contained in a message, but the
 * structure of the message was wrong.
 */
public class MalformedMessageException
    extends SoapRuntimeException
    {
    /**
     * Unchecked, so callers need not declare it; MissingParameterException derives from it.
     */
    public MalformedMessageException()
	{
	super();
	}

    /**
     * @param msg    the detail message.
     */
    public MalformedMessageException( String msg )
	{
	super(msg);
	}
    }
