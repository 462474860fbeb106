package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Enumeration;

/**
 * Represents an XMLDecl at the top of an XML document.
 */
public class XmlDecl extends XmlNode implements AttributeHolder
{
    // Constants defined for appendTo().
    public static final String XML_DECL_START = "<?xml";
    public static final String XML_DECL_END = "?>";
    public static final String VERSION_ATTR = "version";
    public static final String ENCODING_ATTR = "encoding";
    public static final String STANDALONE_ATTR = "standalone";

    /** Holds the attributes on this XMLDecl. */
    private AssociationList attributes;

    /**
     * Creates an empty XMLdecl node, typically for output.
     */
    public XmlDecl()
    {
        // Produces a declaration with version 1.0 and no other attributes.
        this( null );
    }

    /**
     * Creates an XMLDecl from the given list of attributes. The
     * list may be null to get the default attributes.
     *
     * @param attributes The attributes to use.
     */
    public XmlDecl( AssociationList attributes )
    {
        if( attributes == null )
            initDefaults();
        else
            this.attributes = attributes;
    }

    /**
     * Init the standad attribute set.
     */
    private void initDefaults()
    {
        attributes = new AssociationList();
        setAttribute( VERSION_ATTR, "1.0" );
    }

    /**
     * Sets the encoding attribute to the given value.
     *
     * @param encoding   The encoding declaration, like "UTF-8".
     */
    public final void setEncoding( String encoding )
    {
        setAttribute( ENCODING_ATTR, encoding );
    }

    /**
     * Gets the encyoding, or null if none is defined.
     *
     * @return The encoding that this XMLDecl represents, or null if
     *   none is recorded.
     */
    public final String getEncoding()
    {
        return getAttribute( ENCODING_ATTR );
    }

    /**
     * Append this node to <CODE>buffer</CODE>.
     *
     * @param buffer A StringBuffer to which the XmlDecl should be appended.
     * @param type   Which type of output should take place.
     */
    @Override
    protected void appendTo( StringBuffer buffer, int type )
    {
        // Types other than 1 and 2 write nothing, so the declaration is left out of plain-text
        // output.
        if( (type != 1) && (type != 2) )
            return;

        if( type == 1 )
            escapeTo( XML_DECL_START, buffer );
        else
            buffer.append( XML_DECL_START );

        // The output order is always version, encoding, standalone, whatever order the attributes
        // were stored in. Attributes with other names are never written.
        String s = getAttribute( VERSION_ATTR );
        if( s != null )
        {
            buffer.append( ' ' );
            appendAttribute( VERSION_ATTR, s, buffer, type );
        }

        s = getAttribute( ENCODING_ATTR );
        if( s != null )
        {
            buffer.append( ' ' );
            appendAttribute( ENCODING_ATTR, s, buffer, type );
        }

        s = getAttribute( STANDALONE_ATTR );
        if( s != null )
        {
            buffer.append( ' ' );
            appendAttribute( STANDALONE_ATTR, s, buffer, type );
        }

        if( type == 1 )
            escapeTo( XML_DECL_END, buffer );
        else
            buffer.append( XML_DECL_END );
    }

    /**
     * Gets the enumeration of all attribute names on this XMLDecl.
     *
     * @return a <CODE>Enumeration</CODE> of <CODE>String</CODE>s that represent
     * all of the attribute names of this element.
     */
    @Override
    public final Enumeration attributeNames()
    {
        return attributes.keys();
    }

    /**
     * Sets the specified attribute name to the specified value.
     *
     * @param attrName the name of the attribute to set
     * @param attrValue the value of the given attribute
     *
     * @exception InvalidNameException If attrName is not a valid XML name.
     * @exception QuoteException If the attrValue has double quotes inside
     * of it.
     *
     * @return The old value for the attribute, if any. This can be used
     * to confirm that a name was being resused with intent.
     */
    @Override
    public String setAttribute( String attrName, String attrValue )
            throws InvalidNameException, QuoteException
    {
        // Both checks run before the put, so a rejected name or value leaves the existing
        // attributes unchanged.
        checkName( attrName );
        checkQuoting( attrValue );

        return (String) attributes.put( attrName, attrValue );
    }

    /**
     * Get the value of the specfied attribute.
     *
     * @param name the key for getting the attrs associated value.
     * @return the value for the given key, or null if the attr isn't set.
     */
    @Override
    public final String getAttribute( String name )
    {
        return (String) attributes.get( name );
    }
}
