package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * Parses an HTTP POST request or an HTTP response carrying a SOAP
 * envelope, and returns an OutgoingPacket or a ResponsePacket.
 */
public final class HttpMessageParser
    extends TextParser
    {
    /**
     * @param inputString the text of the HTTP message to be parsed.
     */
    public HttpMessageParser ( String inputString )
	{
	super(inputString);
	}

    /**
     * @exception SoapParseException    if the headers or the envelope can't be parsed.
     * @return an OutgoingPacket for a POST request, a ResponsePacket for
     * a response, or null if the text is neither or has no envelope.
     */
    @Override
    public Object parse()
	throws SoapParseException
	{
	AssociationList headerTable = new AssociationList();
 	boolean isOutgoing = false;

	// Only a POST request or an HTTP status line is accepted; any other start gives null.
	if( matchLiteral( "POST" ) != null )
 	    isOutgoing = true;
	else if( matchLiteral( "HTTP" ) == null )
	    return null;
	
	// Skip the request or status line.
	readLine();

	// Headers end at the blank line.
	while( ! skipLineBreak() )
	    {
	    String name = readUntilChar(':');
	    // Steps over the colon that readUntilChar left in place.
	    advance();
	    while( matchCharOf(" \t") >= 0 )
		; // Skip leading whitespace.

	    // Header names keep any spaces before the colon. A repeated name keeps its first position
	    // and takes the last value.
	    headerTable.put( name, readLine() );
	    }
	// We're at the envelope.
	Document document = (Document) new XmlParser( remainder() ).parse();
	if( document == null )
	    return null;
	// Finding a Fault element in the document selects SoapFault instead of a plain envelope.
	SoapEnvelope envelope = ( document.findElement(SoapEnvelope.FAULT_TAG) != null ) ?
	    new SoapFault( document ) :
	    new SoapEnvelope( document );
	return isOutgoing ?
	    new OutgoingPacket( headerTable, envelope ) :
	    new ResponsePacket( headerTable, envelope );
	}
    }
