package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * Represents a SOAP xsd:short.
 */
public class XsdShort extends XsdSimpleType
{
    public static final String TYPE_NAME = "xsd:short";

    private Short value;

    /**
     * Creates an XsdShort out of a native short.
     * @param value   The short value to take as a value held by this XsdShort.
     */
    public XsdShort( short value )
    {
        this( Short.valueOf( value ) );
    }

    /**
     * Creates an XsdShort out of an <CODE>Short</CODE>.
     *
     * @param value  The <CODE>Short</CODE> to take as a value held by this XsdShort.
     */
    public XsdShort( Short value )
    {
        this.value = value;
    }


    /**
     * Creates an XsdShort from an <CODE>ElementWithChildren</CODE>.
     *
     * @param e  The <CODE>ElementWithChildren</CODE> from which to create the XsdShort.
     *
     * @exception XmlElementException If the element doesn't contain a short.
     */
    public XsdShort( ElementWithChildren e )
    {
        // Trimmed, as for xsd:int, so that surrounding whitespace is accepted.
        String valString = e.getText().trim();
        try
        {
            // Only -32768 to 32767 is accepted, so "40000" is rejected like non-numeric text.
            value = Short.valueOf( valString );
        }
        catch( NumberFormatException nfe )
        {
            throw new XmlElementException( "Could not make XSDShort from " + e );
        }
    }

    /**
     * The type name of an XsdShort.
     *
     * @return "xsd:short", which is the type name for the short type.
     */
    @Override
    public final String getTypeName() { return TYPE_NAME; }

    /**
     * The value of an XsdShort object.
     *
     * @return The value of an XsdShort object.
     */
    @Override
    public final Object getValue() { return value; }

    /**
     * The value of an XsdShort object.
     *
     * @return The value of an XsdShort object.
     */
    public final short shortValue() { return value.shortValue(); }
}
