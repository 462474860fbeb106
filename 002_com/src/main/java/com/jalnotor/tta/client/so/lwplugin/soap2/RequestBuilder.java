package com.jalnotor.tta.client.so.lwplugin.soap2;

import com.jalnotor.tta.client.so.lwplugin.c.IRequestBuilder;

import java.util.Enumeration;

/**
 * A SOAP method request: a method name, its attributes and its
 * named parameters.
 */
public class RequestBuilder
    extends SoapCall
    implements IRequestBuilder
    {
    //
    // Data
    //

    /**
     * The names used to index this table are String objects.  The
     * values are XsdValue objects.
     */
    private AssociationList parameters = new AssociationList();

    //
    // Constructors.
    //

    /**
     * Create a new Request.
     * @param name             the name of the method.
     */
    public RequestBuilder( String name )
	{
	// Requests built here always declare the SOAP encoding style as an attribute of the method
	// element.
	super( name );
	putValue(SoapEnvelope.ENCODING_STYLE_ATTR,SoapEnvelope.SOAP_ENCODING_NS);
	}

    /**
     * Re-constitute the request carried by the given envelope: the
     * first element of the body gives the method name and attributes,
     * and its child elements give the parameters.
     * @param envelope           the envelope holding the request.
     */
    public RequestBuilder( SoapEnvelope envelope )
	{
	// Throws MalformedMessageException when the body holds no element. The implicit SoapCall()
	// leaves the name null until readFrom sets it.
	AttributedElement methodNode = findMethodElement(envelope);
	readFrom(methodNode);

	if( methodNode instanceof ContainerNode )
	    {
	    Enumeration paramsEnum = ((ContainerNode)methodNode).children();
	    while( paramsEnum.hasMoreElements() )
		{
		XmlNode node = (XmlNode)paramsEnum.nextElement();
		// Only element children become parameters, and text between them is skipped. A repeated
		// name keeps its first position but takes the last value.
		if( node instanceof ElementWithChildren )
		    {
		    ElementWithChildren child = (ElementWithChildren)node;
		    putParameter(
			child.getName(), 
			XsdValue.fromElement(child) );
		    }
		}
	    }
	}

    //
    // Request management
    //

    /**
     * Add the given parameter to a method invocation.
     * @param  name            the name of the field to associate the XsdValue with.
     * @param  value           the typed value to associate with the field.
     * @return the value previously associated with the name, or null
     * if there wasn't one.
     */
    public final XsdValue putParameter(String name, XsdValue value)
	{
	// The list rejects a null name or value with NullPointerException. A new name is appended, so
	// parameters keep insertion order.
	return (XsdValue) parameters.put(name,value);
	}

    /**
     * Add the given parameter to a method invocation.
     * @param  name             the name of the field to associate the XsdValue with.
     * @param  value            the string to associate with the field.
     * @return the value previously associated with the name, or null
     * if there wasn't one.
     */
    public final XsdValue putStringParameter(String name, String value)
	{
	return putParameter( name, new XsdString(value) );
	}

    /**
     * Add the given parameter to a method invocation.
     * @param  name             the name of the field to associate the XsdValue with.
     * @param  value            the int to associate with the field.
     * @return the value previously associated with the name, or null
     * if there wasn't one.
     */
    public final XsdValue putIntParameter(String name, int value)
	{
	return putParameter(name, new XsdInt(value) );
	}

    /**
     * Add the given parameter to a method invocation.
     * @param  name             the name of the field to associate the XsdValue with.
     * @param  value            the boolean to associate with the field.
     * @return the value previously associated with the name, or null
     * if there wasn't one.
     */
    public final XsdValue putBooleanParameter(String name, boolean value)
	{
	return putParameter(name, new XsdBoolean(value) );
	}

    /**
     * @param  name             the name of the field
     * to find the XsdValue for.
     * @return the item in the parameter list that corresponds to the given
     * parameter name.
     */
    public final XsdValue getParameter(String name)
	{
	return (XsdValue) parameters.get(name);
	}

    /**
     * @return an enumeration over the parameter names.
     */
    public final Enumeration getParameterNames()
	{
	return parameters.keys();
	}

    /**
     * Convenience method to return a specific XsdValue value as a String.
     * @param  name             the name of the field
     * @exception MissingParameterException if there's no corresponding parameter.
     * @return the String version of the parameter.
     */
    public final String getStringParameter( String name )
	{
	// A missing name gives null, and the NullPointerException from calling getValue on it is
	// turned into MissingParameterException.
	try { return (String) getParameter(name).getValue(); }
	catch( NullPointerException missing )
	    { throw new MissingParameterException( name ); }
	}

    /**
     * Convenience method to return a specific XsdValue value as an int.
     * @param  name the name of the field
     * @exception MissingParameterException if there's no corresponding parameter.
     * @return the int version of the parameter.
     */
    public final int getIntParameter( String name )
	{
	// The cast requires the stored value to be an XsdInt. Any other type throws
	// ClassCastException, which is not converted.
	try { return ((XsdInt) getParameter(name)).intValue(); }
	catch( NullPointerException missing )
	    { throw new MissingParameterException( name ); }
	}

    /**
     * Convenience method to return a specific XsdValue value as a boolean.
     * @param  name             the name of the field
     * @exception MissingParameterException if there's no corresponding parameter.
     * @return the boolean version of the parameter.
     */
    public final boolean getBooleanParameter( String name )
	{
	// Likewise, a stored value that is not an XsdBoolean gives ClassCastException.
	try { return ((XsdBoolean) getParameter(name)).booleanValue(); }
	catch( NullPointerException missing )
	    { throw new MissingParameterException( name ); }
	}

    /**
     * Tell whether a parameter is present.
     * @param  name             the name of the parameter.
     * @return true if this request builder includes the named parameter.
     */
    public boolean hasParameter( String name )
	{
	// Never throws; a missing name simply gives false.
	return getParameter(name) != null;
	}

    /**
     * Translate this request into a SoapEnvelope by converting the
     * attribute table to attributes and the parameters to children of
     * a method element.
     * @return the envelope holding this request.
     */
    @Override
    public SoapEnvelope toEnvelope()
	{
	SoapEnvelope soapEnvelope = new SoapEnvelope();
	// The method element receives the attribute table itself rather than a copy, so later putValue
	// calls change its attributes too.
	ElementWithChildren method = new ElementWithChildren( getName(), getValues() );

	// Go through the parameters table converting them to elements.
	Enumeration paramNames = parameters.keys();
	// Parameters are written in insertion order, because the list keeps it.
	while( paramNames.hasMoreElements() )
	    {
	    String paramName = (String) paramNames.nextElement();
	    XmlNode node = getParameter(paramName).toElement(paramName);
	    method.addChild( node );
	    }
	soapEnvelope.addBodyEntry( method );
	return soapEnvelope;
	}

    /**
     * @return the method name followed by each parameter name and value.
     */
    @Override
    public String toString()
	{
	StringBuffer result = new StringBuffer( getName() );
	Enumeration parameterNames = parameters.keys();

	result.append("(");
	while( parameterNames.hasMoreElements() )
	    {
	    String name = (String)parameterNames.nextElement();
	    // getParameter cannot be null here, since every name came from the same list and null
	    // values are never stored.
	    result.append(name).append("=")
		  .append( getParameter(name).getValue() );
	    if( parameterNames.hasMoreElements() )
		result.append(", ");
	    }
	result.append(")");
	return result.toString();
	}
    }
