package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps the method element in the &lt;SOAP-ENV:Body&gt; portion of a SOAP
 * envelope to and from a Java object.
 */
public abstract class SoapCall
    {
    //
    // Data
    //

    private String name;

    /**
     * The attributes of the method element, by attribute name.
     */
    private Hashtable values;

    //
    // Constructors.
    //

    protected SoapCall()
	{
	// Hashtable rejects null keys and values, so putValue throws NullPointerException on either.
	values = new Hashtable();
	}

    /**
     * @param name             the name of the method.
     */
    protected SoapCall( String name )
	{
	this();
	this.name = name;
	}

    //
    // Construction
    //

    /**
     * Create the envelope that encapsulates this object.
     * @return the Soap envelope for this call.
     */
    public abstract SoapEnvelope toEnvelope();

    //
    // Protected constructor helpers.
    //

    /**
     * @return the first element in the body of the envelope.
     * @param envelope         a decoded SoapEnvelope.
     * @exception MalformedMessageException if the body has no element.
     */
    protected static AttributedElement findMethodElement( SoapEnvelope envelope )
	{
	// The first entry that is an AttributedElement wins, and other entries are passed over.
	Enumeration bodyEntries = envelope.getBodyEntries();
	while( bodyEntries.hasMoreElements() )
	    {
	    Object entry = bodyEntries.nextElement();
	    if( entry instanceof AttributedElement )
		return (AttributedElement)entry;
	    }
	throw new MalformedMessageException( "No method tag found" );
	}

    //
    // Attribute name/value management
    //

    /**
     * @return the name of the method.
     */
    public final String getName()
	{
	return name;
	}

    /**
     * @return the table of attributes of the method element.
     */
    public final Hashtable getValues()
	{
	return values;
	}

    /**
     * @param newName           the new method name.
     */
    public final void setName( String newName )
	{
	name = newName;
	}


    /**
     * Set an attribute of the method element.
     * @param key               the attribute name.
     * @param newValue          the attribute value.
     * @return the old value for this attribute.
     */
    public final String putValue( String key, String newValue )
	{
	return (String) values.put(key,newValue);
	}

    /**
     * Return true if the given name is the name of this method.
     * @param requestedMethodName       the name of the method
     * @return true when the given name matches the name of this method.
     */
    public boolean matchesName( String requestedMethodName )
	{
	// Null on either side gives false rather than an exception.
	return requestedMethodName != null &&
	       name != null &&
	       requestedMethodName.equals(name);
	}

    //
    // Protected methods.
    //

    /**
     * Take the method name and attributes from the given element.
     * @param methodNode        the method element.
     */
    protected final void readFrom( AttributedElement methodNode )
	{
	// Attributes are added to any already in the table, and same-named ones are replaced.
	name = methodNode.getName();
	Enumeration names = methodNode.attributeNames();
	while( names.hasMoreElements() )
	    {
	    String key = (String)names.nextElement();
	    putValue(key,methodNode.getAttribute(key));
	    }
	}
    }
