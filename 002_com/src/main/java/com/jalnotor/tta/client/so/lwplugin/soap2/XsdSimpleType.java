package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * The XsdSimpleType abstract class abstracts the close similarity between a
 * number of the Xsd types.
 */
public abstract class XsdSimpleType extends XsdValue
{
    /**
     * All of the Xsd simple types look essentially the same. They look like:
     * <[name] xsi:type="type">[value]</[name]>
     *
     * @return A <CODE>ElementWithChildren</CODE> which conforms to the XSD
     * standard.
     */
    @Override
    public ElementWithChildren toElement( String elName )
    {
        ElementWithChildren el = new ElementWithChildren( elName );
        el.setAttribute( XsdValue.XSI_TYPE_ATTR, getTypeName() );

        // The one-argument Text constructor checks the text. Throws NullPointerException if
        // getValue() is null.
        el.addChild( new Text( getValue().toString() ) );

        return el;
    }
}
