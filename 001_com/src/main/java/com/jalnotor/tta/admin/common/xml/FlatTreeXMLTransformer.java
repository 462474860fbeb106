package com.jalnotor.tta.admin.common.xml;

import com.jalnotor.cid.xml.TreeXMLTransformer;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/**
 * This class will output all the data in a single line with no indentation
 */
public class FlatTreeXMLTransformer extends TreeXMLTransformer {


    /**
     * Constructor
     * @param writer the output
     * @throws FactoryConfigurationError   Thrown if a factory configuration error occurs
     * @throws ParserConfigurationException  Thrown if a parser configuration error occurs
     * @throws SAXException  Thrown if a parsing error occurs
     * @throws XMLStreamException  Thrown if a XML stream error occurs
     * @throws IOException  Thrown if a I/O error occurs
     */
    public FlatTreeXMLTransformer( XMLStreamWriterWriter writer )
    throws FactoryConfigurationError,ParserConfigurationException,
    SAXException,
    XMLStreamException,IOException {
        super( writer );
        // init must run after super, so these settings override the defaults the parent sets.
        init();
    }

    /**
     * Constructor
     * @param input the input XML stream
     * @param writer the output
     * @throws FactoryConfigurationError   Thrown if a factory configuration error occurs
     * @throws ParserConfigurationException  Thrown if a parser configuration error occurs
     * @throws SAXException  Thrown if a parsing error occurs
     * @throws XMLStreamException  Thrown if a XML stream error occurs
     * @throws IOException  Thrown if a I/O error occurs
     */
    public FlatTreeXMLTransformer( InputStream input, XMLStreamWriterWriter writer )
    throws FactoryConfigurationError,ParserConfigurationException,
    SAXException,
    XMLStreamException,IOException {
        super( input, writer );
        init();
    }

    /**
     * Initialize all the default values to approprite values for non-indented output.
     */
    void init() {
        // Empty indent strings and a depth of -1 put the whole tree on one line with no
        // indentation.
        setIndent( "" );
        setTerminalIndent( "" );
        setDepth( -1 );
    }


}
