package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * XML elements are parsed from text and consist of a name or tag
 * and zero or more attributes.  Each attribute is a name and value
 * pair.
 */
public abstract class AttributedElement
    extends XmlNode
    implements AttributeHolder
    {
    //
    // _Static_ Constants
    //

    public static final String TAG_START           = "<";

    //
    // Data
    //

    private String name;

    /**
     * The attributes of this element, by name.
     */
    private Hashtable attributes;

    //
    // Constructors
    //

    /**
     * Create an object that represents an empty XML element.
     * @param name the tag name of the element.
     */
    public AttributedElement( String name )
	{
	this.name  = name;
	attributes = new Hashtable();
	}

    /**
     * Create an object that represents an empty XML element with one
     * attribute.
     * @param name the tag name of the element.
     * @param attributeName the name of a single attribute for the new element.
     * @param attributeValue the value of a single attribute for the new element.
     */
    public AttributedElement( String name, 
			  String attributeName,
			  String attributeValue )
	{
	this(name);
	// Both null checks run before setAttribute, which also checks the name and the quoting.
	if( attributeName == null )
	    throw new NullPointerException("Can't have a null attribute name");
	if( attributeValue == null )
	    throw new NullPointerException("Can't have a null attribute value");
	setAttribute( attributeName, attributeValue );
	}

    /**
     * Create an object that represents an empty XML element and its attributes.
     * @param name the tag name of the element.
     * @param attrs the attributes of the new element.
     */
    public AttributedElement( String name, Hashtable attrs )
	{
	this.name   = name;
	// The table is stored as given: it is not copied, and its names and values are not checked as
	// setAttribute would check them.
	attributes  = (attrs == null) ? new Hashtable() : attrs;
	}

    //
    // Attribute queries
    //

    /**
     * Return the name of this element.
     * @return the name of the parsed element.
     */
    public final String getName()
	{
	return name;
	}

    //
    // Output.
    //

    /**
     * Append an opening tag with the attributes.  Format 1 escapes the
     * delimiters, format 2 appends them as they are.
     * @param buf     the string buffer to append to.
     * @param format  the output format.
     */
    protected void writeOpenTag( StringBuffer buf, int format,
				String xmlTag, String postscriptTag )
	{
	// Only formats 1 and 2 write anything; any other value appends nothing.
	switch( format )
	    {
	    case 1:
		{
		escapeTo(xmlTag, buf);
		buf.append(getName());
		appendAttributes(buf,format);
		escapeTo(postscriptTag, buf);
		break;
		}

	    case 2:
		{
		buf.append(xmlTag);
		buf.append(getName());
		appendAttributes(buf,format);
		buf.append(postscriptTag);
		break;
		}
	    }
	}

    /**
     * Append a closing tag.  Format 1 escapes the delimiters, format 2
     * appends them as they are.
     * @param buf     the string buffer to append to.
     * @param format  the output format.
     */
    protected void writeCloseTag( StringBuffer buf, int format,
				 String xmlTag, String postscriptTag )
	{
	// As with the open tag, any format other than 1 or 2 appends nothing.
	switch( format )
	    {
	    case 1:
		{
		escapeTo(xmlTag, buf);
		buf.append(getName());
		escapeTo(postscriptTag, buf);
		break;
		}

	    case 2:
		{
		buf.append(xmlTag);
		buf.append(getName());
		buf.append(postscriptTag);
		break;
		}
	    }
	}

    //
    // Attribute queries
    //

    /**
     * @return an enumeration of the names of this element's attributes.
     */
    @Override
    public final Enumeration attributeNames()
	{
	// Hashtable keys come in no defined order, so attributes may be written in any order.
	return attributes.keys();
	}

    //
    // Simple attribute-setting support
    //

    /**
     * Set an attribute after checking its name and value.
     * @param key the key value to associate with the field.
     * @param value the new value for the field.
     * @exception InvalidNameException if the key is not a valid name.
     * @exception QuoteException if the value can't be quoted.
     * @return the old value for this field.
     */
    @Override
    public String setAttribute( String key, String value )
	throws InvalidNameException, QuoteException
	{
	// Both checks run before storing, so a rejected name or value leaves the table unchanged.
	checkName(key);
	checkQuoting(value);
	return (String) attributes.put( key, value );
	}


    /**
     * @param key the key value to associate with the field.
     * @return the value for this field, or null if there's no such attribute.
     */
    @Override
    public final String getAttribute( String key )
	{
	// Returns null for an attribute that is not present.
	return (String) attributes.get(key);
	}
    }
