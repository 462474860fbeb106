package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * Represents a SOAP xsd:boolean.
 */
public class XsdBoolean extends XsdSimpleType
{
    public static final String TYPE_NAME = "xsd:boolean";

    /**
     * Stores the value held by this XsdBoolean.
     */
    private Boolean value;

    /**
     * Creates an XsdBoolean out of a native boolean.
     * @param value   The boolean value to take as a value held by this XsdBoolean.
     */
    public XsdBoolean( boolean value )
    {
        // Uses the shared Boolean constants instead of allocating.
        this( value ? Boolean.TRUE : Boolean.FALSE );
    }

    /**
     * Creates an XsdBoolean out of a <CODE>Boolean</CODE>.
     *
     * @param value  The <CODE>Boolean</CODE> to take as a value held by this XsdBoolean.
     */
    public XsdBoolean( Boolean value )
    {
        this.value = value;
    }


    /**
     * Creates an XsdBoolean out of an <CODE>ElementWithChildren</CODE>.
     *
     * @param e  The <CODE>ElementWithChildren</CODE> from which to create an XsdBoolean.
     */
    public XsdBoolean( ElementWithChildren e )
    {
        // The value is true for "1" and for "true", in any case. Any other text, such as "0", "yes"
        // or an empty string, gives false and never throws.
        this( Boolean.valueOf( "1".equals( e.getText().trim() ) || Boolean.parseBoolean( e.getText().trim() ) ) );
    }

    /**
     * The type name of an XsdBoolean.
     *
     * @return "xsd:boolean", which is the type name for the boolean type.
     */
    @Override
    public final String getTypeName() { return TYPE_NAME; }

    /**
     * The value of an XsdBoolean object.
     *
     * @return The value of an XsdBoolean object.
     */
    @Override
    public final Object getValue() { return value; }

    /**
     * The value of an XsdBoolean object.
     *
     * @return The value of an XsdBoolean object.
     */
    public final boolean booleanValue() { return value.booleanValue(); }
}
