package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
* Represents an xsd:string SOAP type.
*/
public class XsdString extends XsdSimpleType
{
    /**
     * The SOAP type name for a string.
     */
    public static final String TYPE_NAME = "xsd:string";

    /**
     * Holds the <CODE>String</CODE> that backs this <CODE>XsdString</CODE>
     */
    private String value;

    /**
     * Creates an XsdString from a <CODE>String</CODE>.
     *
     * @param value  The <CODE>String</CODE> to back this <CODE>XsdString</CODE>.
     */
    public XsdString( String value )
    {
        this.value = value;
    }

   /**
    * Creates an <CODE>XsdString</CODE> from an <CODE>ElementWithChildren</CODE>.
    *
    * @param element  The <CODE>ElementWithChildren</CODE> from which to
    * extract the value and create this <CODE>XsdString</CODE>.
    */
    public XsdString( ElementWithChildren element )
    {
        // Not trimmed, unlike the numeric types, so leading and trailing whitespace is part of the
        // value.
        this( element.getText() );
    }

    /**
     * Tells the type name of this <CODE>XsdString</CODE>. This is the xsd
     * designation for the type.
     *
     * @return A string with the type name of this <CODE>XsdString</CODE>
     */
    @Override
    public final String getTypeName()
    {
        return TYPE_NAME;
    }

    /**
     * Gets the value of this <CODE>XsdString</CODE>.
     *
     * @return The value of this <CODE>XsdString</CODE>.
     */
    @Override
    public final Object getValue()
    {
        return value;
    }

    /**
     * An override of XsdSimpleType.toElement(). For an XsdString, the string
     * is escaped.
     *
     * @param elName The name the resulting element should have.
     *
     * @return An <CODE>ElementWithChildren</CODE> of the given name with type
     * name and value set appropriately for this <CODE>XsdString</CODE>.
     */
    @Override
    public ElementWithChildren toElement( String elName )
    {
        ElementWithChildren el = new ElementWithChildren( elName );
        el.setAttribute( XsdValue.XSI_TYPE_ATTR, getTypeName() );

        // The value is escaped here, so the Text is created unchecked to avoid testing escaped
        // text again.
        el.addChild( new Text( XmlNode.escape( value ), false ) );

        return el;
    }
}
