package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * A requested SOAP method parameter could not be found.
 */
public class MissingParameterException
    extends MalformedMessageException
    {
    public MissingParameterException()
	{
	super();
	}

    /**
     * @param paramName    the name of the parameter that was missing.
     */
    public MissingParameterException( String paramName )
	{
	// Only the missing parameter's name is passed on as the detail message.
	super(paramName);
	}
    }
