package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A SoapEnvelope whose body holds a SOAP-ENV:Fault element with
 * a fault code, string, actor and detail.
 */
public class SoapFault
    extends SoapEnvelope
    {
    //
    // _Static_ Constants
    //

    public static final String FAULT_CODE    = "faultcode";
    /**
     * These are the child tag names looked up and added under the SOAP-ENV:Fault element.
     */
    public static final String FAULT_STRING  = "faultstring";
    public static final String FAULT_ACTOR   = "faultactor";
    public static final String FAULT_DETAIL  = "detail";

    //
    // Data
    //

    /**
     * The SOAP-ENV:Fault element.
     */
    private ElementWithChildren fault;

    //
    // Constructors.
    //

    /**
     * Create a minimal fault template.
     */
    public SoapFault()
	{
	// The no-arg SoapEnvelope constructor runs first and builds the empty Body that receives this
	// element.
	fault = new ElementWithChildren( FAULT_TAG );
	addBodyEntry(fault);
	}

    /**
     * Partially construct the envelope wrapper from the given AttributedElement,
     * throwing exceptions if the structure
     * doesn't match what we're looking for.
     * @param parent           the containing node.
     * @param fault            the Soap element,
     * which we will map onto a SoapFault object.
     */
    public SoapFault( XmlNode parent, AttributedElement fault )
	{
	// Here fault is the parameter, which hides the field; the field stays null until the lookup
	// below succeeds.
	super( parent, fault );
	if( fault instanceof ElementWithChildren )
	    this.fault = (ElementWithChildren)fault.findElement(FAULT_TAG);
	// A missing Fault element, or an argument that cannot hold children, ends construction with
	// SoapEncodingException.
	if( this.fault == null )
	    throw new SoapEncodingException( "No non-empty SOAP-ENV:Fault tag in " + fault );
	}

    /**
     * Create a new Fault with a code and string -- those are required in
     * a Fault.
     * @param faultCode        the Soap fault code for this fault.
     * @param faultString      the Soap fault string for this fault.
     */
    public SoapFault( String faultCode, String faultString )
	{
	this();		// Create minimal Fault.
	// The set-if-absent calls never replace a value, so on this fresh fault both are always added.
	setFaultCodeIfAbsent(faultCode);
	setFaultStringIfAbsent(faultString);
	}

    /**
     * Create a new Fault from an exception: its message becomes the
     * fault string and its stack trace the fault detail.
     * @param faultCode        the Soap fault code for this fault.
     * @param faultPlusDetail  the exception to report.
     */
    public SoapFault( String faultCode, Exception faultPlusDetail )
	{
	this();		// Create minimal Fault.

	setFaultCodeIfAbsent(faultCode);
	// The exception's message becomes the fault string, and its full stack trace becomes the
	// detail.
	setFaultStringIfAbsent(faultPlusDetail.getMessage());
	
	StringWriter sw = new StringWriter();
	faultPlusDetail.printStackTrace(new PrintWriter(sw));
	setFaultDetailIfAbsent(sw.toString());
	}

    /**
     * Partially construct the envelope wrapper from a Document object model,
     * throwing exceptions if that structure doesn't match what we
     * think it should.
     * @param document       the Soap document we'll wrap.
     */
    public SoapFault( Document document )
	{
	super( document );
	// Only a Fault element found through the Body counts, and it must be able to hold children.
	AttributedElement f = getBody().findElement(FAULT_TAG);
	if( f instanceof ElementWithChildren )
	    this.fault = (ElementWithChildren)f;
	if( this.fault == null )
	    throw new SoapEncodingException( "No non-empty SOAP-ENV:Fault tag in " + document );
	}

    //
    // Fault fields
    //

    /**
     * Return the (required) fault code.
     * @return the fault code, or an empty string if there is none.
     */
    public final String getFaultCode()
	{
	// A missing child yields an empty string rather than null; the three getters below do the
	// same.
	AttributedElement faultCodeElement = fault.findElement(SoapFault.FAULT_CODE);
	return (faultCodeElement == null) ? "" : faultCodeElement.toText();
	}

    /**
     * Return the (required) fault string.
     * @return the fault string.
     */
    public final String getFaultString()
	{
	AttributedElement faultStringElement = fault.findElement(FAULT_STRING);
	return (faultStringElement == null) ? "" : faultStringElement.toText();
	}

    /**
     * Return the (optional) actor for the fault.
     * @return the optional actor for the fault.
     */
    public final String getFaultActor()
	{
	AttributedElement faultActorElement = fault.findElement(FAULT_ACTOR);
	return (faultActorElement == null) ? "" : faultActorElement.toText();
	}

    /**
     * Return the (optional) detail for the fault.
     * @return the optional detail for the fault.
     */
    public final String getFaultDetail()
	{
	AttributedElement faultDetailElement = fault.findElement(FAULT_DETAIL);
	return (faultDetailElement == null) ? "" : faultDetailElement.toText();
	}

    /**
     * Set the (required) fault code if it isn't set yet.
     * @param faultCode           the fault code.
     */
    public final void setFaultCodeIfAbsent(String faultCode)
	{
	// An existing faultcode is kept, and the new value is dropped.
	if( fault.findElement(FAULT_CODE) == null )
	    {
	    ElementWithChildren faultCodeElement = new ElementWithChildren(FAULT_CODE,faultCode);
	    fault.addChild(faultCodeElement);
	    }
	}

    /**
     * Set the (required) fault string if it isn't set yet.
     * @param faultString           the fault string.
     */
    public final void setFaultStringIfAbsent(String faultString)
	{
	if( fault.findElement(FAULT_STRING) == null )
	    {
	    ElementWithChildren node = new ElementWithChildren(FAULT_STRING,faultString);
	    fault.addChild(node);
	    }
	}

    /**
     * Set the (optional) fault actor if it isn't set yet.
     * @param faultActor           the fault actor.
     */
    public final void setFaultActorIfAbsent(String faultActor)
	{
	if( fault.findElement(FAULT_ACTOR) == null )
	    {
	    ElementWithChildren node = new ElementWithChildren(FAULT_ACTOR,faultActor);
	    fault.addChild(node);
	    }
	}

    /**
     * Set the (optional) fault detail if it isn't set yet.
     * @param faultDetail           additional fault data.
     */
    public final void setFaultDetailIfAbsent(String faultDetail)
	{
	if( fault.findElement(FAULT_DETAIL) == null )
	    {
	    ElementWithChildren node = new ElementWithChildren(FAULT_DETAIL,faultDetail);
	    fault.addChild(node);
	    }
	}
    }
