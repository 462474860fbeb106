package com.jalnotor.tta.client.so.lwplugin.soap2;

import com.jalnotor.tta.client.so.lwplugin.c.ISoapResponse;

/**
 * A SOAP method response: a method element named after the request
 * with the "Response" suffix, holding a "return" element.
 */
public class SoapResponse
    extends SoapCall
    implements ISoapResponse
    {
    //
    // _Static_ Data
    //

    public static final String RETURN_TAG      = "return";
    public static final String RESPONSE_SUFFIX = "Response";

    /**
     * The return value, or null if there is none.
     */
    private XmlNode  returnValue;

    //
    // Constructors
    //

    /**
     * Create the Java object that represents the Soap response.
     * @param envelope     the Envelope returned by this request.
     * @exception SoapParseException if the return text can't be parsed.
     */
    public SoapResponse( SoapEnvelope envelope )
    	throws SoapParseException
	{
 	// The first body element is the response method, and its name and attributes are copied in.
 	AttributedElement methodResponseElement = findMethodElement(envelope);
	readFrom(methodResponseElement);
	AttributedElement returnElement = methodResponseElement.findElement(RETURN_TAG);
	// A response without a return child raises MalformedMessageException naming the tag.
	if( returnElement == null )
	    throw new MalformedMessageException(RETURN_TAG);
	String responseText = returnElement.toText();
	// Empty return text gives an empty Text node without parsing. Other text is parsed as XML, and
	// its root element is kept.
	if( (responseText == null) || (responseText.length() == 0) )
	    returnValue = new Text("",false);
	else
	    returnValue = ((Document)(new XmlParser(responseText).parse())).getElement();
	}

    /**
     * Create the Java object that represents the response to a request,
     * with no return value.
     * @param request       the request that caused this response to be sent.
     */
    public SoapResponse( RequestBuilder request )
	{
	setName( request.getName() + RESPONSE_SUFFIX );
	returnValue = null;
	}

    /**
     * Create the Java object that represents the Soap response.
     * @param request       the request that caused this response to be sent.
     * @param returnText    the payload for the response.
     */
    public SoapResponse( RequestBuilder request, XmlNode returnText )
	{
	setName( request.getName() + RESPONSE_SUFFIX );
	returnValue = returnText;
	}

    /**
     * Create the Java object that represents the response to a request,
     * with no return value.
     * @param requestName   the name of the request that caused this response to be sent.
     */
    public SoapResponse( String requestName )
	{
	// Avoids a doubled suffix: "add" becomes "addResponse", while "addResponse" stays as it is.
	setName( requestName.endsWith( RESPONSE_SUFFIX ) ? requestName :
						  requestName + RESPONSE_SUFFIX );
	returnValue = null;
	}


    //
    // Name matching
    //

    /**
     * Return true if the response method name is the method name minus the
     * "Response" suffix.
     * @param requestedMethodName       the name of the method
     * @return true when the request method name minus RESPONSE_SUFFIX
     * matches the response method name minus RESPONSE_SUFFIX.
     */
    @Override
    public final boolean matchesName( String requestedMethodName )
	{
	String requestedNoSuffix = getName();
	String responseNoSuffix  = requestedMethodName;
	// Each name loses a trailing "Response", so "addResponse" matches "add", and
	// "getResponseCode" stays as it is. A null argument throws NullPointerException, unlike the
	// base class.
	int suffixStart = requestedNoSuffix.endsWith( RESPONSE_SUFFIX ) ?
		requestedNoSuffix.length() - RESPONSE_SUFFIX.length() : -1;
	if( suffixStart >= 0 )
	    requestedNoSuffix = requestedNoSuffix.substring( 0, suffixStart );
	suffixStart = responseNoSuffix.endsWith( RESPONSE_SUFFIX ) ?
		responseNoSuffix.length() - RESPONSE_SUFFIX.length() : -1;
	if( suffixStart >= 0 )
	    responseNoSuffix = responseNoSuffix.substring( 0, suffixStart );

	return requestedNoSuffix.equals(responseNoSuffix);
	}

    //
    // Return values manager
    //

    /**
     * @return  the value carried in the SOAP response.
     */
    public final XmlNode getReturnValue()
	{
	return returnValue;
	}

    /**
     * @param newReturnValue  the new return value.
     */
    public final void setReturnValue( XmlNode newReturnValue )
	{
	returnValue = newReturnValue;
	}

    //
    // Base overrides.
    //

    /**
     * Build a Soap response envelope.
     * @return the Soap envelope for this response.
     */
    @Override
    public SoapEnvelope toEnvelope()
	{
	SoapEnvelope soapEnvelope = new SoapEnvelope();
	ElementWithChildren methodResponse = 
		new ElementWithChildren( getName(), getValues() );
	// A null return value leaves the method element without a return child.
	if( this.returnValue != null )
	    {
	    // The return value is written as its toString text, inside an XsdString return element.
	    XmlNode returnNode = new XsdString(returnValue.toString()).toElement(RETURN_TAG);
	    methodResponse.addChild( returnNode );
	    }
	soapEnvelope.addBodyEntry( methodResponse );
	return soapEnvelope;
	}
    }
