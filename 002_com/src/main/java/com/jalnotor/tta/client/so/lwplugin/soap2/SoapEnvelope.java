package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Enumeration;

/**
 * A SOAP envelope document.  A new envelope has this form:
 * <PRE>
 * &lt;SOAP-ENV:Envelope xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/" xmlns:xsi="http://www.w3.org/1999/XMLSchema-instance" xmlns:xsd="http://www.w3.org/1999/XMLSchema"&gt; 
 *  &lt;SOAP-ENV:Body&gt; 
 *  &lt;/SOAP-ENV:Body&gt; 
 * &lt;/SOAP-ENV:Envelope&gt;
 * </PRE>
 */
public class SoapEnvelope
    extends Document
    {
    //
    // _Static_ Constants used to parse the incoming message.
    //

    public static final String ENVELOPE_TAG          = "SOAP-ENV:Envelope";
    public static final String BODY_TAG              = "SOAP-ENV:Body";
    public static final String FAULT_TAG             = "SOAP-ENV:Fault";
    public static final String ENCODING_STYLE_ATTR   = "SOAP-ENV:encodingStyle";

    public static final String SOAP_ENCODING_NS      = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XMLNS_SOAP_ENV_ATTR   = "xmlns:SOAP-ENV";
    public static final String SOAP_ENVELOPE_NS      = "http://schemas.xmlsoap.org/soap/envelope/";

    //
    // Data
    //

    /**
     * The SOAP-ENV:Body element, looked up on first use.
     */
    private AttributedElement body;

    //
    // Constructors.
    //

    /**
     * Just create the template for an empty Envelope.
     */
    public SoapEnvelope()
	{
	// Passes a null prolog with a fresh Envelope that already holds an empty Body.
	super( null, buildEnvelopeTemplate() );
	}

    /**
     * Partially construct the envelope wrapper from the given Document.
     * @param document            the Soap document; may contain faults.
     */
    public SoapEnvelope( Document document )
	{
	// Wraps the given document's prolog and root element.
	this( document.getProlog(), document.getElement() );
	}

    /**
     * Partially construct the envelope wrapper from the given node and element.
     * @param parent           the containing node.
     * @param element         the Soap envelope element.
     */
    public SoapEnvelope( XmlNode parent, AttributedElement element )
	{
	super( parent, element );
	}

    /**
     * @return a template Envelope element with an empty Body.
     */
    private static ElementWithChildren buildEnvelopeTemplate()
	{
	ElementWithChildren envelope =
	new ElementWithChildren( ENVELOPE_TAG );
	envelope.setAttribute(XMLNS_SOAP_ENV_ATTR, SOAP_ENVELOPE_NS );
	envelope.setAttribute("xmlns:xsi","http://www.w3.org/1999/XMLSchema-instance");
	envelope.setAttribute("xmlns:xsd","http://www.w3.org/1999/XMLSchema");
	ElementWithChildren body = new ElementWithChildren( BODY_TAG );
	envelope.addChild(body);
	return envelope;
	}

    //
    // Body -- the place to hang application data
    //

    /**
     * Add a new main body element.  Nothing is added if the body is
     * missing or can't hold children.
     * @param newChild the node to add to the body.
     */
    public final void addBodyEntry(XmlNode newChild)
	{
	// The Body is looked up on first use and cached; while it is missing, each call searches
	// again.
	if( body == null )
	    body = findElement(BODY_TAG);
	if( body == null )
	    return;
	// A Body that cannot hold children drops the entry without error.
	if( body instanceof ElementWithChildren )
	    ((ElementWithChildren)body).addChild(newChild);
	}

    /**
     * Return an enumeration of the body entries.
     * @return an enumeration of any nodes that are children of &lt;SOAP-ENV:Body&gt;.
     */
    public Enumeration getBodyEntries()
	{
	if( body == null )
	    body = findElement(BODY_TAG);
	if( body == null )
	    return EmptyEnumeration.getInstance();		// No Body.

	// An absent Body and a Body without children both give an empty enumeration, never null.
	if( body instanceof ContainerNode )
	    return ((ContainerNode)body).children();
	return EmptyEnumeration.getInstance();	// A Body that can't hold children.
	}

    /**
     * Return the body node for this soap envelope.
     * @return the SOAP-ENV:Body element.
     */
    protected AttributedElement getBody()
	{
	// May return null when the envelope has no Body.
	if( body == null )
	    body = findElement(BODY_TAG);
	return body;
	}
    }
