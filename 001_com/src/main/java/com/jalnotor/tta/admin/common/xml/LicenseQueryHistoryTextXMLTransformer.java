package com.jalnotor.tta.admin.common.xml;

import com.jalnotor.cid.common.StringUtils;
import com.jalnotor.cid.xml.BaseXMLTransformer;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ResourceBundle;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * license query history XML transformer
 */

public class LicenseQueryHistoryTextXMLTransformer extends BaseXMLTransformer {

    /**
     * Message formats are loaded from the LicenseMessage bundle in init; every constructor calls
     * init.
     */
    ResourceBundle resourceBundle;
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
    public LicenseQueryHistoryTextXMLTransformer( OutputStream out ) throws
            FactoryConfigurationError, ParserConfigurationException, SAXException, XMLStreamException, IOException {
        // Output is written through this PrintWriter. Nothing in this class flushes or closes it,
        // so the caller must flush the output.
        writer = new PrintWriter( out );
        init();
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
    public LicenseQueryHistoryTextXMLTransformer( Writer w ) throws FactoryConfigurationError,
            ParserConfigurationException, SAXException, XMLStreamException, IOException {
        writer = new PrintWriter( w );
        init();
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
    public LicenseQueryHistoryTextXMLTransformer( XMLStreamWriterWriter writer ) throws FactoryConfigurationError,
            ParserConfigurationException, SAXException, XMLStreamException, IOException {
        // The cast makes this call the Writer constructor, so an XMLStreamWriterWriter is treated
        // as a plain character Writer.
        this( ( Writer ) writer );
    }

    protected void init() {
        resourceBundle = ResourceBundle.getBundle( "com.jalnotor.tta.server.license.LicenseMessage" );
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
        String[] args;
        // A "licenses" element prints a header from its date and time; a "type" element prints one
        // line with name, in use, total and peak. Any other element prints nothing.
        if ( qualifiedName.equals( "licenses" ) ) {
            args = new String[ 2 ];
            // Missing attributes come back as null and are passed to fprintf as they are.
            args[ 0 ] = attributes.getValue( "date" );
            args[ 1 ] = attributes.getValue( "time" );
            StringUtils.fprintf( writer, resourceBundle.getString( "Query.history.text.licenses" ), args );
        }
        if ( qualifiedName.equals( "type" ) ) {
            args = new String[ 4 ];
            args[ 0 ] = attributes.getValue( "name" );
            args[ 1 ] = attributes.getValue( "inuse" );
            args[ 2 ] = attributes.getValue( "total" );
            args[ 3 ] = attributes.getValue( "peak" );
            StringUtils.fprintf( writer, resourceBundle.getString( "Query.history.text.output" ), args );
        }
    }

}
