package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A SOAP-encoded array: an element of type ns2:Array whose child elements are its items, each
 * with its own xsi:type.
 */
public class SoapArray extends XsdValue
{
    public static final String TYPE_NAME = "ns2:Array";

    private final XsdValue[] items;

    public SoapArray( XsdValue[] items )
    {
        this.items = items;
    }

    public SoapArray( ElementWithChildren e )
    {
        Vector values = new Vector();
        for( Enumeration children = e.children(); children.hasMoreElements(); )
        {
            Object child = children.nextElement();
            // Text between the items is skipped, as for request parameters.
            if( child instanceof ElementWithChildren )
                values.addElement( XsdValue.fromElement( (ElementWithChildren) child ) );
        }
        items = new XsdValue[values.size()];
        values.copyInto( items );
    }

    @Override
    public final String getTypeName()
    {
        return TYPE_NAME;
    }

    /** @return the XsdValue array of the items. */
    @Override
    public final Object getValue()
    {
        return items;
    }

    @Override
    public ElementWithChildren toElement( String name )
    {
        ElementWithChildren el = new ElementWithChildren( name );
        el.setAttribute( XsdValue.XSI_TYPE_ATTR, getTypeName() );
        for( XsdValue item : items )
            el.addChild( item.toElement( "item" ) );
        return el;
    }
}
