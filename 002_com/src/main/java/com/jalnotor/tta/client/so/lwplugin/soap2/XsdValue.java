package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * The XsdValue abstract class models the notion of a strongly typed value read
 * from the xsd (schema definition). Subclasses of XsdValue model the standard
 * simple datatypes defined by the xsd spec, plus some complex ones. All XMLElement
 * objects can be written out in form compliant with the xsd, which can be
 * placed into SOAP messages, and read out into either a Java object or back into
 * a true Xml Element object.
  */
public abstract class XsdValue
{
    public static final String XMLNS_XSI = "xmlns:xsi";
    public static final String XSI_NAMESPACE = "http://www.w3.org/1999/XMLSchema-instance";
    public static final String XMLNS_XSD = "xmlns:xsd";
    public static final String XSD_NAMESPACE = "http://www.w3.org/1999/XMLSchema";
    public static final String XSI_TYPE_ATTR = "xsi:type";

    public abstract String getTypeName();
    public abstract Object getValue();


    /**
     * Creates an XsdValue object from an <CODE>ElementWithChildren</CODE>
     * of the given type.
     *
     * @param e The <CODE>ElementWithChildren</CODE> to create the XsdValue from.
     * @param type The xsi type name of the value.
     *
     * @return corresponding <CODE>XMLType</CODE> (<CODE>XsdString</CODE>,
     * <CODE>XsdInt</CODE>, etc) object for the input <CODE>ElementWithChildren</CODE>.
     *
     * @exception SoapEncodingException If the type is not known.
     */
    public final static XsdValue fromElementWithType( ElementWithChildren e, String type )
            throws XmlElementException, SoapEncodingException
    {
        // The match is exact and case-sensitive, including the prefix. A type written as "xs:int"
        // or "ns1:Array" throws SoapEncodingException. A null type throws NullPointerException.
        if( type.equals( XsdString.TYPE_NAME ) )
            return new XsdString( e );
        else if( type.equals( XsdInt.TYPE_NAME ) )
            return new XsdInt( e );
        else if( type.equals( XsdBoolean.TYPE_NAME ) )
            return new XsdBoolean( e );
        else if( type.equals( XsdShort.TYPE_NAME ) )
            return new XsdShort( e );
        else if( type.equals( "ns2:Array" ) )
            return new SoapArray( e );
        else
            throw new SoapEncodingException( type );
    }

    /**
     * Creates an XsdValue object from an <CODE>ElementWithChildren<CODE>. Parses
     * the elements xsi:type attribute to figure out what type to create.
     *
     * @param e The <CODE>ElementWithChildren</CODE> to parse.
     *
     * @exception SoapEncodingException If the element doesn't have an xsi:type attrib.
     * @exception XmlElementException If an object of the proper type can't be
     * created from the element's text.
     */
    public final static XsdValue fromElement( ElementWithChildren e )
            throws XmlElementException, SoapEncodingException
    {
        // Without an xsi:type attribute, the element cannot be mapped to a type.
        String type = e.getAttribute( XSI_TYPE_ATTR );

       if( type != null )
            return fromElementWithType( e, type );

       throw new SoapEncodingException( XSI_TYPE_ATTR );
    }

    public abstract ElementWithChildren toElement( String name );
}
