package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * The <CODE>XmlException</CODE> class represents an exception related to XML
 * document processing. XML processing spans the range of document parsing,
 * searching, etc.
 */
public class XmlException extends SoapRuntimeException
{
    /**
     * Both constructors only pass the optional message on to the superclass.
     */
    public XmlException() {}

    public XmlException( String s ) { super( s ); }
}
