package com.jalnotor.tta.soap.services.proxy;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * 
 * This class (and derived classes) know how to build and digest SOAP messages.
 * 
 * SOAP is transported via HTTP and we embed the 'payload' (ie the actual SOAP message)
 * in the HTTP message body
 * 
 *
 */
public abstract class SoapBaseMessage implements SoapMessage
{
	/*
	 * URL and XML schema constants
	 */
	protected static final String SOAPENV_PREFIX    = "soapenv";
	protected static final String SOAP_BODY         = "Body";
	protected static final String SOAP_ENV          = "Envelope";
	protected static final String SOAP_ENV_NS       = "http://schemas.xmlsoap.org/soap/envelope/";
	protected static final String XMLSCHEMA_NS      = "http://www.w3.org/2001/XMLSchema";
	protected static final String XMLSCHEMA_INST_NS = "http://www.w3.org/2001/XMLSchema-instance";
	protected static final String XML_NS            = "http://xml.apache.org/xml-soap";
	protected static final String ENCODING_NS       = "http://schemas.xmlsoap.org/soap/encoding/";
	protected static final String MESSAGE_ID        = "Message-Id";
	protected static final String XSI               = "xsi" ;
	protected static final String XSD               = "xsd";
	protected static final String XSD_STRING        = "xsd:string" ;
	protected static final String ENCODING_STYLE    = "encodingStyle";
	protected static final String NS1               = "ns1" ;
	protected static final String NS2               = "ns2";
	protected static final String TYPE              = "type";
	protected static final String XMLNS             = "xmlns" ;
	protected static final String SOAP_ENC          = "soapenc";
	protected static final String ENC_BASE64        = "soapenc:base64";
	protected static final String XMLSOAP_NS        = "http://schemas.xmlsoap.org/soap/encoding/" ;
	protected static final String RPC               = "rpc/" ;
	protected static final String ITEM              = "item"  ;
	protected static final String VECTOR            = ":Vector" ;

	private final String bean;
	private final String method;
	
	private static final Logger LOG = Logger.getLogger(SoapBaseMessage.class.getName());
	
	/*
	 * Each message takes the next id from SoapMessageId
	 */
	private final int id = SoapMessageId.getNextMessageId() ;
	
	private int contentLength ;
	private byte[] requestData ;
	private String response ;
	private int    responseStatus ;
	
	/**
	 * 
	 * @param bean		This is the bean which this services is provided by
	 * @param method	This is the method which will be called by the JID
	 */
	public SoapBaseMessage(String bean, String method)
	{
		this.bean = bean;
		this.method = method;
	}
	
	@Override
	public byte[] getData()
	{
		return requestData;
	}
	
	@Override
	public int getID()
	{
		return id ;
	}   
	
	@Override
	public int getContentLength()
	{
		return contentLength;
	}
	
	@Override
	public void setResponse(String response, int status)
	{
	    this.response = response;
	    
	    try
	    {
	        // The response is converted as UTF-8, as requests are.
	        ByteArrayInputStream is = new ByteArrayInputStream(this.response.getBytes(StandardCharsets.UTF_8));
	        XMLInputFactory factory = XMLInputFactory.newInstance();
                // Disable access to external entities (DTDs, schemas) for security
                factory.setProperty("javax.xml.stream.supportDTD", false);
                // These two properties are set before the reader is created, since only readers
                // created afterwards pick them up.
                factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
	        XMLEventReader xmlReader = factory.createXMLEventReader(is);
	        
	        /*
	         * Ignore SOAP envelopes - we don't need them here
	         */
		    stripSoapWrapper(xmlReader);
	
		    /*
		     * We hand over the 'payload' now
		     */
	        parseResponse(xmlReader);
	    }
	    catch (IllegalArgumentException | XMLStreamException e)
	    {
	        LOG.log(Level.WARNING, "Failed to parse a SOAP response: {0}\n{1}", new Object[]{response, e});
	        // A 500 is recorded only when parsing fails; the status argument is never stored.
	        responseStatus = 500;	
	    }
	   
	}
	
	/**
	 * 'Append' the given key value pair to an existing header
	 * 
	 * @param builder       This is the existing content of the header
	 * @param key
	 * @param value
	 */
	private void appendHeader(StringBuilder builder, String key, String value)
	{
		builder.append(key);
        builder.append(": ");
        builder.append(value);
        builder.append("\r\n");		
	}
	
    protected void buildRequest ()
	{
        StringWriter sw = new StringWriter();
        
        try
        {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter xmlWriter = factory.createXMLStreamWriter(sw);
            
            /*
             * This is the boilerplate which surrounds the actual method and parameters 
             */
            xmlWriter.writeStartDocument("UTF-8", "1.0");
            xmlWriter.writeStartElement(SOAPENV_PREFIX, SOAP_ENV, SOAP_ENV_NS);
            xmlWriter.writeNamespace(SOAPENV_PREFIX, SOAP_ENV_NS);
            xmlWriter.writeNamespace(XSD, XMLSCHEMA_NS);
            xmlWriter.writeNamespace(XSI, XMLSCHEMA_INST_NS);
            xmlWriter.writeStartElement(SOAPENV_PREFIX, SOAP_BODY, SOAP_ENV_NS);
            // The method element is qualified by the bean name as its namespace, under the ns1
            // prefix.
            xmlWriter.writeStartElement(NS1, method, bean);
            xmlWriter.writeAttribute(SOAPENV_PREFIX, "", ENCODING_STYLE, ENCODING_NS);
            xmlWriter.writeNamespace(NS1, bean);
                   
            /*
             * Now plug in the method, its parameters and their values
             */
            addMessageParameters(xmlWriter);
            
            // Three closes for Body-method, Body and Envelope; the subclass must leave its own
            // elements balanced.
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
            xmlWriter.flush();
            xmlWriter.close();
        }
        catch (XMLStreamException e)
        {
            LOG.log(Level.WARNING, "Failed to build a SOAP request: {0}:{1}\n{2}", new Object[]{bean, method, e});
        }
        
        // Marshal the SOAP Call
        String soapCall = sw.toString();
        // This counts the bytes of the payload once encoded as UTF-8.
        contentLength = soapCall.getBytes(StandardCharsets.UTF_8).length;

		StringBuilder data = new StringBuilder();

		// A bare request line; the request is sent over the proxy connection, not to a standard
		// HTTP server.
		data.append("POST /\r\n");
		
		appendHeader(data, MESSAGE_ID, Integer.toString(id));
		appendHeader(data, "SOAPAction", this.getFullAction());
		appendHeader(data, "Content-Length", Integer.toString(contentLength));

		data.append("\r\n");                                        

		data.append(soapCall);

		LOG.log (Level.FINEST, "Constructed SOAP request: {0}", soapCall);

		requestData = data.toString().getBytes(StandardCharsets.UTF_8);
	    
	}
    	
	
	/*
	 * Here we know we have to set up at least the bean name and the method
	 * 
	 * Each message to it has its own set of parameters, so we handover to the
	 * concrete class to provide for plumbing all of those supplied to the writer
	 */
	abstract protected void addMessageParameters(XMLStreamWriter xmlWriter) throws XMLStreamException;
	
	/**
	 * We get back the 'payload' of SOAP - we handover to the concrete class to 
	 * interpret it how it sees fit
	 * 
	 * @param parser
	 * @throws XMLStreamException
	 */
    abstract protected void parseResponse(XMLEventReader parser) throws XMLStreamException;

    /**
     * Skip the SOAP envelope up to and including the start of the Body element
     * 
     * @param eventReader
     * @throws XMLStreamException If anything other than elements and characters precedes the Body
     */
	private void stripSoapWrapper(XMLEventReader eventReader) throws XMLStreamException
	{
		boolean foundBody = false;
		while (eventReader.hasNext() && !foundBody)
		{
			XMLEvent event = eventReader.nextEvent();
			// Whitespace character events and any elements are skipped; comments, processing
			// instructions or a DTD before Body make parsing fail.
			if (event.isStartDocument())
			{
				continue;
			}
			if (event.isStartElement())
			{
				if (event.asStartElement().getName().getLocalPart().equals(SOAP_BODY))
				{
					foundBody = true;
				}
				continue;
			}
			if (!event.isCharacters() && !event.isEndElement())
			{
				LOG.log(Level.WARNING, "Unable to parse SOAP packet: {0}", response);
				throw new XMLStreamException("Not a valid SOAP packet");
			}
		}
	}
}
