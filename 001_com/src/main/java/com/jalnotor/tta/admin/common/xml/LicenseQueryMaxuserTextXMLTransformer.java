package com.jalnotor.tta.admin.common.xml;

import com.jalnotor.cid.xml.BaseXMLTransformer;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * license maxuser XML transformer
 */

public class LicenseQueryMaxuserTextXMLTransformer extends BaseXMLTransformer {

    /**
     * A starting offset for nesting depth: startElement adds one before printing, so a depth of -1
     * skips the root element. For example, with depthString "-1" the root reaches depth 0 and is
     * skipped, while its children reach 1 and are printed.
     */
    int depth;
    PrintWriter writer;


    /**
     * Constructor
     * @param out The output stream
     * @throws FactoryConfigurationError   Thrown if a factory configuration error occurs
     * @throws ParserConfigurationException  Thrown if a parser configuration error occurs
     * @throws SAXException  Thrown if a parser error occurs
     * @throws XMLStreamException  Thrown if a XML stream error occurs
     * @throws IOException  Thrown if a I/O error occurs
     */
    public LicenseQueryMaxuserTextXMLTransformer( OutputStream out ) throws
            FactoryConfigurationError, ParserConfigurationException, SAXException, XMLStreamException, IOException {
        // Constructors without depthString leave depth at 0, so every element is eligible for
        // printing.
        writer = new PrintWriter( out );
    }

    /**
     * Constructor
     * @param w The Java writer
     * @throws FactoryConfigurationError   Thrown if a factory configuration error occurs
     * @throws ParserConfigurationException  Thrown if a parser configuration error occurs
     * @throws SAXException  Thrown if a parser error occurs
     * @throws XMLStreamException  Thrown if a XML stream error occurs
     * @throws IOException  Thrown if a I/O error occurs
     */
    public LicenseQueryMaxuserTextXMLTransformer( Writer w ) throws FactoryConfigurationError,
            ParserConfigurationException, SAXException, XMLStreamException, IOException {
        writer = new PrintWriter( w );
    }

    /**
     * Constructor
     * @param writer XMLStream writer to use
     * @throws FactoryConfigurationError   Thrown if a factory configuration error occurs
     * @throws ParserConfigurationException  Thrown if a parser configuration error occurs
     * @throws SAXException  Thrown if a parser error occurs
     * @throws XMLStreamException  Thrown if a XML stream error occurs
     * @throws IOException  Thrown if a I/O error occurs
     */
    public LicenseQueryMaxuserTextXMLTransformer( XMLStreamWriterWriter writer ) throws FactoryConfigurationError,
            ParserConfigurationException, SAXException, XMLStreamException, IOException {
        this( ( Writer ) writer );
    }

    /**
     * Constructor
     * @param out The output stream
     * @param depthString the depth of nested elements, as a string
     * @throws FactoryConfigurationError   Thrown if a factory configuration error occurs
     * @throws ParserConfigurationException  Thrown if a parser configuration error occurs
     * @throws SAXException  Thrown if a parser error occurs
     * @throws XMLStreamException  Thrown if a XML stream error occurs
     * @throws IOException  Thrown if a I/O error occurs
     */
    public LicenseQueryMaxuserTextXMLTransformer( OutputStream out, String depthString ) throws
            FactoryConfigurationError, ParserConfigurationException, SAXException, XMLStreamException, IOException {
        writer = new PrintWriter( out );
        // A depthString that is not a number throws NumberFormatException from the constructor.
        depth = Integer.parseInt( depthString );
    }

    /**
     * Constructor
     * @param w The Java writer
     * @param depthString the depth of nested elements, as a string
     * @throws FactoryConfigurationError   Thrown if a factory configuration error occurs
     * @throws ParserConfigurationException  Thrown if a parser configuration error occurs
     * @throws SAXException  Thrown if a parser error occurs
     * @throws XMLStreamException  Thrown if a XML stream error occurs
     * @throws IOException  Thrown if a I/O error occurs
     */
    public LicenseQueryMaxuserTextXMLTransformer( Writer w, String depthString ) throws FactoryConfigurationError,
            ParserConfigurationException, SAXException, XMLStreamException, IOException {
        writer = new PrintWriter( w );
        depth = Integer.parseInt( depthString );
    }

    /**
     * Constructor
     * @param writer XMLStream writer to use
     * @param depthString the depth of nested elements, as a string
     * @throws FactoryConfigurationError   Thrown if a factory configuration error occurs
     * @throws ParserConfigurationException  Thrown if a parser configuration error occurs
     * @throws SAXException  Thrown if a parser error occurs
     * @throws XMLStreamException  Thrown if a XML stream error occurs
     * @throws IOException  Thrown if a I/O error occurs
     */
    public LicenseQueryMaxuserTextXMLTransformer( XMLStreamWriterWriter writer, String depthString ) throws FactoryConfigurationError,
            ParserConfigurationException, SAXException, XMLStreamException, IOException {
        // Runs the Writer constructor through the cast, then sets depth.
        this( ( Writer ) writer );
        depth = Integer.parseInt( depthString );
    }

    @Override
    public void flush() {
        writer.flush();
    }

    public PrintWriter getPrintWriter() {
        return writer;
    }

    /**
     * SAX Event handler.
     * Called when a new XML element is starting
     * @param namespaceURI namspace URI
     * @param localName local name
     * @param qualifiedName qualified name
     * @param attributes The attributes contained by the element
     * @exception  SAXException  Thrown if a error with the parser occurs
     */
    public void startElement( String namespaceURI, String localName, String qualifiedName, Attributes attributes )
            throws SAXException {
        String name, size;
        // Depth goes up for every element, even a skipped one, so that the decrement in endElement
        // always balances it.
        depth++;
        if ( depth <= 0 ) return;

        name = attributes.getValue( "name" );
        // Elements without a "name" attribute print nothing, but they still count toward depth.
        if ( name == null ) return;
        writer.print( name );
        size = attributes.getValue( "size" );
        if ( size != null ) {
            writer.print( ": " );
            writer.print( size );
        }
        // Each printed element is a line of the form "name" or "name: size".
        writer.print( "\n" );
    }

    /**
     * SAX Event handler
     * @param namespaceURI    namespace URI
     * @param localName       local name
     * @param qualifiedName   qualified name
     * @exception  SAXException  Thrown if a error with the parser error occurs
     */
    public void  endElement( String namespaceURI, String localName, String qualifiedName )
            throws SAXException {
        depth--;
    }

    /**
     * SAX Event handler
     * @exception  SAXException  Thrown if a error with the parser error occurs
     */
    public void  endDocument() throws SAXException {
        // Closing at end of document also closes the underlying stream or writer, so this
        // transformer can't be reused on the same output.
        writer.close();
    }

    /**
     * characters
     * @param characters   characters
     * @param start start position
     * @param length length
     * @exception  SAXException  Thrown if a error with the parser error occurs
     */
    public void  characters( char[ ] characters, int start, int length ) throws SAXException {
        // output whitespace equivalent to optional depth argument
        for ( int i = 0; i < depth; i++ ) writer.print( " " );
        writer.write( characters, start, length );
        writer.print( "\n" );
    }

}
