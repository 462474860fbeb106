package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * Represents a SOAP xsd:int.
 */
public class XsdInt extends XsdSimpleType
{
    public static final String TYPE_NAME = "xsd:int";

    private Integer value;

    /**
     * Creates an XsdInt out of a native int.
     * @param value   The int value to take as a value held by this XsdInt.
     */
    public XsdInt( int value )
    {
        this( Integer.valueOf( value ) );
    }

    /**
    * Creates an XsdInt out of an <CODE>Integer</CODE>.
    *
    * @param value  The <CODE>Integer</CODE> to take as a value held by this XsdInt.
    */
    public XsdInt( Integer value )
    {
        this.value = value;
    }


    /**
     * Creates an XsdInt from an <CODE>ElementWithChildren</CODE>.
     *
     * @param e  The <CODE>ElementWithChildren</CODE> from which to create the XsdInt.
     *
     * @exception XmlElementException If the element doesn't contain an int.
     */
    public XsdInt( ElementWithChildren e )
    {
        // Trimmed so that whitespace around the number is accepted. A leading sign is allowed.
        String valString = e.getText().trim();

        try
        {
            // Values outside the int range, such as "2147483648", fail here just like non-digits.
            value = Integer.valueOf( valString );
        }
        catch( NumberFormatException nfe )
        {
            // XmlElementException must be unchecked, since the constructor declares no exceptions.
            throw new XmlElementException( "Could not make XSDInt from " + e );
        }
    }

    /**
     * The type name of an XsdInt.
     *
     * @return "xsd:int", which is the type name for the int type.
     */
    @Override
    public final String getTypeName() { return TYPE_NAME; }

    /**
     * The value of an XsdInt object.
     *
     * @return The value of an XsdInt object.
     */
    @Override
    public final Object getValue() { return value; }

    /**
     * The value of an XsdInt object.
     *
     * @return The value of an XsdInt object.
     */
    public final int intValue() { return value.intValue(); }
}
