package com.jalnotor.tta.admin.common.xml;

import com.jalnotor.cid.xml.NormalXMLTransformer;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class strips from the output every attribute element whose name
 * is not contained in the attribute list
 */
public class AttributeStripperXMLTransformer extends NormalXMLTransformer {

    /**
     * Only the keys are tested; each name is stored as its own value. Names from both setters
     * build up, and nothing ever clears them.
     */
    private Hashtable attributes = new Hashtable();

    // when depth is 0, we echo all elements
    // when it is not 0, we don't
    // an attribute element whose name is not in the list increases depth
    private int depth = 0;

    /**
     * Constructor
     * @param writer the output
     * @throws FactoryConfigurationError   Thrown if a factory configuration error occurs
     * @throws ParserConfigurationException  Thrown if a parser configuration error occurs
     * @throws SAXException  Thrown if a parser error occurs
     * @throws XMLStreamException  Thrown if a XML stream error occurs
     * @throws IOException  Thrown if a I/O error occurs
     */
    public AttributeStripperXMLTransformer( XMLStreamWriterWriter writer )
    throws FactoryConfigurationError,ParserConfigurationException,
    SAXException,
    XMLStreamException, IOException {
        super( writer );
    }

    /**
     * Constructor.
     *
     * Construct a transformer that reads the document from input.
     * @param input    the input XML stream
     * @param writer   the output destination
     * @exception FactoryConfigurationError   Thrown if a factory configuration error occurs
     * @exception ParserConfigurationException  Thrown if a parser configuration error occurs
     * @exception SAXException  Thrown if a parser error occurs
     * @exception XMLStreamException  Thrown if a XML stream error occurs
     * @exception IOException  Thrown if a I/O error occurs
     */
    public AttributeStripperXMLTransformer( InputStream input, XMLStreamWriterWriter writer )
    throws FactoryConfigurationError,ParserConfigurationException,
    SAXException,
    XMLStreamException, IOException {
        super( input, writer );

    }

    /**
     * Set the attribute list using a String array.
     * A null array results in nothing happening.
     * @param attributeArray  the attribute list
     */
    public void setAttributeList( String[] attributeArray ) {
        // A null array leaves any existing list unchanged.
        if ( attributeArray == null ) return;
        for ( int i = 0; i < attributeArray.length; i++ )
            attributes.put( attributeArray[ i ], attributeArray[ i ] );
    }

    /**
     * Set the attribute list using a String representation delimited by
     * spaces, tabs, new line characters and carriage returns or the | symbol.
     * A null attribute list results in nothing happening.
     * @param attributeList  the attribute list array
     */
    public void setAttributeList( String attributeList ) {
        if ( attributeList == null ) return;
        // The delimiters are space, tab, newline, carriage return and '|'; runs of delimiters give
        // no empty names.
        StringTokenizer st = new StringTokenizer( attributeList, " \t\n\r|" );
        while ( st.hasMoreTokens() ) {
            String att = st.nextToken();
            attributes.put( att, att );
        }
    }

    /**
     * SAX Event handler
     * @param namespaceURI    namespace URI
     * @param localName       local name
     * @param qualifiedName   qualified name
     * @param attributes      attributes
     * @exception  SAXException  Thrown if a error with the parser error occurs
     */
    public void startElement( String namespaceURI, String localName,
                              String qualifiedName, Attributes attributes )
    throws SAXException {
        // Only elements whose qualified name is exactly "attribute" are filtered, and only by
        // their "name" attribute. Every other element is echoed only while depth is 0.
        if ( qualifiedName.equals( "attribute" ) ) {
            String subname;
            boolean echoed = false;
            for ( int i = 0; i < attributes.getLength(); i++ ) {
                if ( attributes.getQName( i ).equals( "name" ) ) {
                    subname = attributes.getValue( i );
                    if ( this.attributes.containsKey( subname ) ) {
                        // An accepted attribute nested inside a rejected one is still suppressed,
                        // because depth is above 0.
                        if ( depth == 0 ) {
                            super.startElement( namespaceURI, localName, qualifiedName, attributes );
                            echoed = true;
                        }
                    }
                }
            }
            if ( !echoed ) depth++;
        } else {
            if ( depth == 0 ) super.startElement( namespaceURI, localName, qualifiedName, attributes );
        }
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
        // An end tag of "attribute" either closes an echoed element or undoes one depth increment,
        // matching startElement.
        if ( qualifiedName.equals( "attribute" ) ) {
            if ( depth == 0 ) super.endElement( namespaceURI, localName, qualifiedName );
            else depth--;
        } else {
            if ( depth == 0 ) super.endElement( namespaceURI, localName, qualifiedName );
        }
    }

    /**
     * characters
     * @param characters   characters
     * @param start start position
     * @param length length
     * @exception  SAXException  Thrown if a error with the parser error occurs
     */
    public void  characters( char[ ] characters, int start, int length ) throws SAXException {
        // Text inside a rejected attribute is dropped.
        if ( depth == 0 ) super.characters( characters, start, length );
    }


}
